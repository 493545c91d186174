package top.pribenix.lumacurve.refactor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named presets as configuration patches. Choice 0 is always the system default; a choice the
 * device cannot carry throws with the reason shown to the user.
 */
final class SettingsPresets {
    /** A copy of base with every key of patch put over it. */
    static JSONObject merge(JSONObject base, JSONObject patch) throws JSONException {
        JSONObject result = new JSONObject(base.toString());
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, patch.get(key));
        }
        return result;
    }

    static JSONObject patch(String name, int choice, JSONObject caps) throws JSONException {
        JSONObject patch = new JSONObject();
        switch (name) {
            case "response":
                // 1 sensitive, 2 gentle: both confirm changes under the module's own rule.
                return choice(choice, 2).put("response_override", choice > 0);
            case "threshold_override":
            case "assist_override":
                return choice(choice, 2).put(name, choice > 0);
            case "low":
                // 2 is "暗光更稳": every low-light aid this device carries.
                if (choice != 2) throw new IllegalArgumentException("未知预设");
                require(caps, "low_light_supported", true);
                return patch.put("low_light_stability", true)
                        .put("low_light_threshold", caps.optBoolean("low_light_threshold_supported"))
                        .put("low_light_assist_gate", caps.optBoolean("low_light_assist_gate_supported"));
            case "outdoor":
                choice(choice, 3);
                if (choice > 0) require(caps, "outdoor_supported", true);
                if (choice == 3) require(caps, "outdoor_range_supported", true);
                // Forced node boost is never switched on by a preset; the nit cap and node
                // target are left as set.
                if (choice > 0) patch.put("outdoor_strength", new int[] {50, 85, 100}[choice - 1]);
                return patch.put("outdoor_enabled", choice > 0).put("outdoor_range_unlock", choice == 3)
                        .put("outdoor_node_boost", false);
            case "thermal":
                choice(choice, 3);
                if (choice > 0) require(caps, "thermal_supported", true);
                patch.put("thermal_relax", choice > 0);
                return choice > 0 ? patch.put("thermal_ceiling", new int[] {43, 46, 50}[choice - 1]) : patch;
            default:
                throw new IllegalArgumentException("未知预设");
        }
    }

    private static JSONObject choice(int choice, int last) {
        if (choice < 0 || choice > last) throw new IllegalArgumentException("未知预设");
        return new JSONObject();
    }

    static void require(JSONObject caps, String key, boolean expected) {
        if (caps == null || caps.optBoolean(key) != expected) {
            throw new IllegalArgumentException(expected ? "本机暂不支持此项" : "本机当前状态不适用此项");
        }
    }
}
