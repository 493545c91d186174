/*
 * Validates the low-light and dark-lock keys of a configuration, throwing IllegalArgumentException
 * at the first bad value; the returned instance holds no data. Switch keys must be absent or
 * boolean, numbers absent or finite and non-negative, the exit lux above the enter lux and the
 * waiting minutes above zero.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONObject;

/** Checks the low-light and dark-lock settings before they are stored. */
final class LowLightThresholds {
    private static final String[] SWITCHES = {"low_light_stability", "low_light_threshold",
            "low_light_assist_gate", "dark_lock_enabled", "dark_lock_sunset_only", "dark_lock_manual_exit"};

    private LowLightThresholds() {
    }

    static LowLightThresholds parse(JSONObject config) {
        for (String key : SWITCHES) {
            Object value = config.opt(key);
            if (value != null && !(value instanceof Boolean)) throw new IllegalArgumentException("暗光设置开关无效");
        }
        // Absent keys fall back to 10 and 50 lux, which pass. Enter 20 with exit 20 is refused.
        double enter = number(config, "dark_lock_enter_lux", 10d), exit = number(config, "dark_lock_exit_lux", 50d);
        // The lock leaves only at a brighter level than it entered, so it cannot flap.
        if (exit <= enter) throw new IllegalArgumentException("暗光锁定的恢复照度须高于锁定照度");
        if (number(config, "dark_lock_minutes", 1d) <= 0d) throw new IllegalArgumentException("暗光锁定等待时间无效");
        // These three are checked only for range; their values are not used.
        number(config, "dark_lock_exit_seconds", 1d);
        number(config, "low_light_assist_wait", 0d);
        number(config, "low_light_assist_tolerance", 0d);
        return new LowLightThresholds();
    }

    private static double number(JSONObject config, String key, double fallback) {
        if (!config.has(key)) return fallback;
        double value = config.optDouble(key);
        if (!Double.isFinite(value) || value < 0d) throw new IllegalArgumentException("暗光设置数值无效");
        return value;
    }
}
