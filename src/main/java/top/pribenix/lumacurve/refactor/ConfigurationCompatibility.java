/*
 * Adjusts a brightness settings JSON object to what the device reports it can do. fit copies the
 * settings, switches off each feature it checks whose capability flag is present and false, clears
 * dependants of disabled outdoor options, and appends a label to the caller's changed array for
 * most drops. submissionValidation also works on a copy, but only after canReuse accepts the
 * stored baseline, and it only clears unsupported features whose values still equal that baseline.
 * canReuse compares backend, baseline id and user serial, then defers to revalidate, which accepts
 * a changed fingerprint only when its hardware prefix matches.
 */
package top.pribenix.lumacurve.refactor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigurationCompatibility {
    /**
     * Message of the IllegalArgumentException that revalidate throws; canReuse catches it and
     * reports false.
     */
    static final String REAPPLY = "系统曲线基准或控制路径已变化，请重新应用设置";

    /**
     * Only the copy is modified. When the baseline can't be reused, the copy comes back unchanged.
     */
    public static JSONObject submissionValidation(JSONObject raw, JSONObject capabilities, JSONObject baseline, String deviceFingerprint) throws JSONException {
        JSONObject next = new JSONObject(raw.toString());
        if (!canReuse(baseline, capabilities, deviceFingerprint)) return next;
        // BrightnessControlOptions picks the capability key from the mode value, so mode 0 still
        // maps to a key; the mode > 0 test below keeps mode 0 from being touched.
        String nodeCapability = BrightnessControlOptions.capability(raw.optInt("control_center_node_mode"));
        // Clears the node mode only when the device rejects it and the user kept the baseline's
        // mode; a different mode chosen by the user is left as submitted.
        if (capabilities.has(nodeCapability) && !capabilities.optBoolean(nodeCapability)
                && raw.optInt("control_center_node_mode", 0) > 0 && raw.optInt("control_center_node_mode") == baseline.optInt("control_center_node_mode"))
            next.put("control_center_node_mode", 0);
        // Node boost is dropped only if it is on in both raw and baseline and the parsed outdoor
        // options match, so an edited outdoor setup stays as submitted.
        if (capabilities.has("outdoor_node_supported") && !capabilities.optBoolean("outdoor_node_supported") && raw.optBoolean("outdoor_node_boost")
                && baseline.optBoolean("outdoor_node_boost") && OutdoorOptions.parse(raw).same(OutdoorOptions.parse(baseline)))
            next.put("outdoor_node_boost", false);
        // Each group: switch key, capability key, then the value keys that must match the baseline
        String[][] groups = {
            {"assist_override", "assist_override_supported", "assist_brighten", "assist_darken", "assist_small"},
            {"low_light_assist_gate", "low_light_assist_gate_supported", "low_light_assist_wait", "low_light_assist_tolerance"}};
        // Boolean.TRUE.equals accepts only a real boolean true, so a string "true" or a missing
        // switch skips the group.
        for (String[] group : groups) if (Boolean.TRUE.equals(raw.opt(group[0])) && Boolean.TRUE.equals(baseline.opt(group[0])) && capabilities.has(group[1]) && !capabilities.optBoolean(group[1])) {
            boolean same = true;
            for (int index = 2; index < group.length; index++) {
                // opt gives null for a missing key, so a key absent on both sides counts as
                // matching through Objects.equals.
                Object left = raw.opt(group[index]);
                Object right = baseline.opt(group[index]);
                // Numbers compare by double value, so 3 and 3.0 match. NaN or infinity on the raw
                // side never matches, and Double.compare treats 0.0 and -0.0 as different.
                if (left instanceof Number && right instanceof Number) {
                    double leftValue = ((Number) left).doubleValue();
                    double rightValue = ((Number) right).doubleValue();
                    if (!(Double.isFinite(leftValue) && Double.compare(leftValue, rightValue) == 0)) same = false;
                } else if (!Objects.equals(left, right)) same = false;
            }
            if (same) next.put(group[0], false);
        }
        return next;
    }

    /**
     * Unlike submissionValidation, this ignores any baseline. It appends labels to changed, which
     * the caller passes in and which is mutated.
     */
    public static JSONObject fit(JSONObject raw, JSONObject capabilities, JSONArray changed) throws JSONException {
        JSONObject next = new JSONObject(raw.toString());
        // memory.put writes the parsed memory settings back into next before any check below reads
        // them.
        MemoryOptions memory = MemoryOptions.parse(next);
        memory.put(next);
        if (capabilities.has("persistent_memory_supported") && !capabilities.optBoolean("persistent_memory_supported") && memory.enabled()) {
            next.put("memory_persist", false).put("memory_restore_unlock", false).put("memory_hold_switch", false)
                    .put("memory_hold_forever", false).put("memory_hold_theme", false);
            changed.put("保持记忆");
        }
        // modeSwitch and forever come from the parse above, not from next, so after the
        // persistence block clears them this block can still fire and add its own label.
        if (capabilities.has("memory_mode_supported") && !capabilities.optBoolean("memory_mode_supported")
                && (memory.modeSwitch || memory.forever)) {
            next.put("memory_hold_switch", false).put("memory_hold_forever", false);
            changed.put("跨自动亮度开关保持记忆");
        }
        if (capabilities.has("memory_forever_supported") && !capabilities.optBoolean("memory_forever_supported") && next.optBoolean("memory_hold_forever")) {
            next.put("memory_hold_forever", false);
            changed.put("永久保持记忆");
        }
        String nodeCapability = BrightnessControlOptions.capability(next.optInt("control_center_node_mode"));
        if (next.optInt("control_center_node_mode", 0) > 0 && capabilities.has(nodeCapability) && !capabilities.optBoolean(nodeCapability)) {
            next.put("control_center_node_mode", 0);
            changed.put("控制中心节点映射");
        }
        // Catches memory_persist left true when memory.enabled() was false, which the first block
        // skips.
        if (capabilities.has("persistent_memory_supported") && !capabilities.optBoolean("persistent_memory_supported") && next.optBoolean("memory_persist", false)) {
            next.put("memory_persist", false);
            changed.put("记忆持久化");
        }
        // Each entry: setting key, capability key, label reported when the setting is dropped
        String[][] switches = {
                {"app_brightness_isolation", "app_brightness_isolation_supported", "应用亮度隔离"},
                {"dark_lock_enabled", "dark_lock_supported", "暗光锁定"},
                {"manual_panel_enabled", "manual_panel_supported", "主屏手动亮度"},
                {"memory_persist", "persistent_memory_supported", "记忆持久化"},
                {"thermal_relax", "thermal_supported", "温控调整"},
                {"response_override", "response_supported", "变化确认"},
                {"small_brighten_override", "small_response_supported", "微小变亮确认"},
                {"low_light_stability", "low_light_supported", "暗光稳定"},
                {"low_light_threshold", "low_light_threshold_supported", "暗光阈值"},
                {"low_light_assist_gate", "low_light_assist_gate_supported", "辅助光感闸门"},
                {"outdoor_enabled", "outdoor_supported", "户外增强"},
                {"outdoor_hbm_tuning", "outdoor_hbm_supported", "HBM 预算"},
                {"outdoor_range_unlock", "outdoor_range_supported", "高亮范围"},
                {"outdoor_opr_relax", "outdoor_opr_supported", "画面限亮放宽"},
                {"outdoor_node_boost", "outdoor_node_supported", "节点高亮兼容"},
                {"memory_reset_override", "memory_reset_supported", "记忆重置条件"},
                {"memory_timeout_override", "memory_timeout_supported", "记忆超时"},
                {"threshold_override", "threshold_override_supported", "光感阈值"},
                {"assist_override", "assist_override_supported", "辅助光感确认"},
                {"animation_override", "animation_override_supported", "亮度过渡"},
                {"sunlight_override", "sunlight_override_supported", "阳光模式条件"},
                {"touch_override", "touch_override_supported", "触摸遮挡"}};
        // memory_persist is already false here whenever its capability is false, so the earlier
        // blocks' labels are not repeated for it.
        for (String[] sw : switches) if (Boolean.TRUE.equals(next.opt(sw[0])) && capabilities.has(sw[1]) && !capabilities.optBoolean(sw[1])) {
            next.put(sw[0], false);
            changed.put(sw[2]);
        }
        // Outdoor options form a chain: enabled, range unlock, OPR relax, node boost. Each link
        // that is off clears every link after it, and no label is added. For example, enabled true
        // with range_unlock false clears opr_relax and node_boost.
        if (!next.optBoolean("outdoor_enabled"))
            next.put("outdoor_hbm_tuning", false).put("outdoor_range_unlock", false).put("outdoor_opr_relax", false).put("outdoor_node_boost", false);
        if (!next.optBoolean("outdoor_range_unlock")) next.put("outdoor_opr_relax", false).put("outdoor_node_boost", false);
        if (!next.optBoolean("outdoor_opr_relax")) next.put("outdoor_node_boost", false);
        // A missing or non-positive nit cap is left alone; only a positive cap is reset to 0.
        if (next.optDouble("outdoor_max_nit", 0.0) > 0 && capabilities.has("outdoor_nit_limit_supported")
                && !capabilities.optBoolean("outdoor_nit_limit_supported")) {
            next.put("outdoor_max_nit", 0);
            changed.put("户外 nit 上限");
        }
        JSONArray apps = next.optJSONArray("manual_brightness_apps");
        // The list is replaced by an empty array rather than removed, and it is only reported if
        // it had entries.
        if (apps != null && apps.length() > 0 && capabilities.has("app_auto_supported") && !capabilities.optBoolean("app_auto_supported")) {
            next.put("manual_brightness_apps", new JSONArray());
            changed.put("暂停自动亮度名单");
        }
        JSONObject scenes = next.optJSONObject("scene_options");
        JSONObject policies = scenes == null ? null : scenes.optJSONObject("policies");
        if (policies != null) {
            // Keys are collected first and removed afterwards so the policies object is not
            // changed while its key iterator is in use.
            List<String> remove = new ArrayList<>();
            Iterator<String> keys = policies.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // For example, policy key "night" is checked against "scene_night_supported".
                String capability = "scene_" + key + "_supported";
                if (capabilities.has(capability) && !capabilities.optBoolean(capability)) remove.add(key);
            }
            for (String key : remove) {
                // policies belongs to next, so this edits the returned copy.
                policies.remove(key);
                // One label is added per removed policy, so several removals repeat the same
                // label.
                changed.put("部分场景自定义");
            }
        }
        return next;
    }

    /**
     * Returns the text before the first colon, for example "abc:42" gives "abc"; no colon or a
     * leading colon gives "".
     */
    static String hardware(String fingerprint) {
        int at = fingerprint.indexOf(':');
        return at > 0 ? fingerprint.substring(0, at) : "";
    }

    /**
     * Only revalidate's exception matters here, turning into false; its boolean result is ignored,
     * so identical and compatible fingerprints both return true.
     */
    public static boolean canReuse(JSONObject baseline, JSONObject capabilities, String fingerprint) {
        if (baseline == null || capabilities == null) return false;
        String backend = capabilities.optString("curve_backend");
        String baselineId = capabilities.optString("baseline_id");
        // A baseline without curve_backend counts as "refactor" when the device backend is
        // "refactor" and as empty otherwise. baseline_id and user_serial are compared only when
        // the baseline stores them, and a user_serial missing from capabilities defaults to -1.
        if (!backend.equals(baseline.optString("curve_backend", backend.equals("refactor") ? "refactor" : "")) ||
                baseline.has("baseline_id") && !baselineId.equals(baseline.optString("baseline_id")) ||
                baseline.has("user_serial") && baseline.optInt("user_serial", -1) != capabilities.optInt("user_serial", -1)) return false;
        try {
            revalidate(baseline, fingerprint, backend, baselineId);
            return true;
        }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Returns false for an identical fingerprint and true for a different one that passes the
     * checks; anything else throws. Unlike canReuse, a changed fingerprint here needs baseline_id
     * and curve_backend stored in the baseline and a non-empty baselineId.
     */
    public static boolean revalidate(JSONObject baseline, String fingerprint, String backend, String baselineId) {
        String stored = baseline.optString("fingerprint");
        if (fingerprint.equals(stored)) return false;
        // A fingerprint with no hardware prefix, such as "abc" with no colon, is always rejected
        // here.
        if (hardware(fingerprint).isEmpty() || !hardware(fingerprint).equals(hardware(stored)) ||
                baselineId == null || baselineId.isEmpty() || !baselineId.equals(baseline.optString("baseline_id")) ||
                !backend.equals(baseline.optString("curve_backend")))
            throw new IllegalArgumentException(REAPPLY);
        return true;
    }
}
