/*
 * Helpers around the status JSON that identifies a mapping session. generation accepts a status
 * only when it passes a fixed set of checks, then serializes its IDENTITY fields, and returns an
 * empty string on any failure. acknowledged checks that a status reports a bound profile whose
 * IDENTITY fields match a requested identity. Gate limits claims per generation and never claims
 * an empty one.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONException;
import org.json.JSONObject;

final class MappingRecoveryState {
    /**
     * The same keys build the generation string and are compared in acknowledged, so editing this
     * list changes both.
     */
    static final String[] IDENTITY =
            {"build", "pid", "process_start", "boot_count", "revision", "user_serial", "mode", "maximum", "physical"};

    static JSONObject identity(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : IDENTITY) {
            // Absent keys are skipped rather than stored as null.
            if (source.has(key)) result.put(key, source.get(key));
        }
        return result;
    }

    /**
     * Every condition must hold: enabled, the fixed build, a positive pid, non-empty process_start
     * and revision, user_serial 0, mode 1 to 4, boot_count equal to bootId, and a calibration
     * object.
     */
    static String generation(JSONObject status, String bootId) {
        if (status == null || !status.optBoolean("enabled")
                || !AppBuild.BUILD.equals(status.optString("build"))
                || status.optInt("pid", 0) <= 0
                || status.optString("process_start").isEmpty()
                || status.optString("revision").isEmpty()
                || status.optInt("user_serial", -1) != 0
                || status.optInt("mode", 0) < 1
                || status.optInt("mode", 0) > 4
                || bootId == null
                || !bootId.equals(status.optString("boot_count"))
                || status.optJSONObject("calibration") == null) return "";
        try {
            return identity(status).toString();
        } catch (JSONException error) {
            return "";
        }
    }

    static boolean acknowledged(JSONObject requested, JSONObject status) {
        if (requested == null
                || !AppBuild.BUILD.equals(requested.optString("build"))
                || status == null
                || !AppBuild.BUILD.equals(status.optString("build"))
                || status.optInt("pid", 0) <= 0
                || status.optString("process_start").isEmpty()
                || !status.optBoolean("coordinate_abi")
                || !status.optBoolean("profile_ready")) return false;
        JSONObject profile = status.optJSONObject("bound_profile");
        if (profile == null) return false;
        for (String key : IDENTITY) {
            // Compares string forms, so a key missing on both sides matches as "null" against
            // "null", and 5 matches "5".
            if (!String.valueOf(requested.opt(key))
                    .equals(String.valueOf(profile.opt(key)))) return false;
        }
        return true;
    }

    /**
     * Tracks one generation at a time; a different generation resets the count.
     */
    static final class Gate {
        String key = "";
        int attempts;
        long last;

        // At most two claims per generation, the second no sooner than 5 s after the first.
        synchronized boolean claim(String generation, long now) {
            if (generation.isEmpty()) return false;
            if (!generation.equals(key)) {
                key = generation;
                attempts = 0;
            }
            // With claims at 0 and 3000 ms, the second is refused; a claim at 6000 succeeds, and
            // any third is refused, as is one whose clock runs backwards.
            if (attempts >= 2 || attempts > 0 && (
                    now < last || now - last < 5000)) return false;
            attempts++;
            last = now;
            return true;
        }
    }
}
