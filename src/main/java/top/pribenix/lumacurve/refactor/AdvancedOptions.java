package top.pribenix.lumacurve.refactor;

import org.json.JSONObject;

/**
 * The advanced tuning groups: each has a switch stored under its own name, with the capability
 * "<name>_supported" beside it.
 */
final class AdvancedOptions {
    static final String[] GROUPS = {"threshold_override", "assist_override", "animation_override",
            "sunlight_override", "touch_override"};
    private static final String[] VALUES = {"assist_brighten", "assist_darken", "assist_small"};
    /** The stored transition slow-downs, brightening then darkening, kept in values[9] and [10]. */
    static final String[] SPEEDS = {"animation_brighten_factor", "animation_darken_factor"};

    final boolean[] enabled = new boolean[GROUPS.length];
    /** [9] and [10]: the transition slow-down when brightening and darkening, 1 = system speed. */
    final double[] values = new double[11];

    static AdvancedOptions parse(JSONObject config) {
        AdvancedOptions options = new AdvancedOptions();
        options.values[9] = options.values[10] = 1d;
        for (int i = 0; i < GROUPS.length; i++) {
            Object value = config.opt(GROUPS[i]);
            if (value != null && !(value instanceof Boolean)) throw new IllegalArgumentException("高级参数开关无效");
            options.enabled[i] = Boolean.TRUE.equals(value);
        }
        for (String key : VALUES) {
            if (config.has(key)) AdvancedPolicy.range(config.optDouble(key), 0d, Double.MAX_VALUE);
        }
        // TraditionalAnimation scales the ramp only within 0.5..3.
        for (int i = 0; i < SPEEDS.length; i++) {
            if (!config.has(SPEEDS[i])) continue;
            options.values[9 + i] = config.optDouble(SPEEDS[i]);
            AdvancedPolicy.range(options.values[9 + i], 0.5d, 3d);
        }
        return options;
    }
}
