package top.pribenix.lumacurve.refactor;

import org.json.JSONException;
import org.json.JSONObject;

/** How long manual brightness memory is held, and where it is restored. */
final class MemoryOptions {
    boolean persist, restoreUnlock, modeSwitch, forever, theme, resetOverride, timeoutOverride;
    int schema;
    double strength = 1d;

    static MemoryOptions parse(JSONObject config) {
        MemoryOptions options = new MemoryOptions();
        options.persist = flag(config, "memory_persist");
        options.restoreUnlock = flag(config, "memory_restore_unlock");
        options.modeSwitch = flag(config, "memory_hold_switch");
        options.forever = flag(config, "memory_hold_forever");
        options.theme = flag(config, "memory_hold_theme");
        options.resetOverride = flag(config, "memory_reset_override");
        options.timeoutOverride = flag(config, "memory_timeout_override");
        options.schema = config.optInt("memory_hold_schema", 0);
        options.strength = config.has("memory_strength") ? config.optDouble("memory_strength") : 1d;
        if (!Double.isFinite(options.strength) || options.strength < 0d) {
            throw new IllegalArgumentException("记忆强度无效");
        }
        // Each wider hold includes the narrower ones: forever survives the auto switch, restarts
        // and unlock; surviving restarts includes surviving the lock screen.
        if (options.forever) options.modeSwitch = options.persist = true;
        if (options.persist) options.restoreUnlock = true;
        return options;
    }

    private static boolean flag(JSONObject config, String key) {
        Object value = config.opt(key);
        if (value != null && !(value instanceof Boolean)) throw new IllegalArgumentException("记忆设置无效：" + key);
        return Boolean.TRUE.equals(value);
    }

    /** Writes the normalised memory keys back into a configuration. */
    void put(JSONObject config) throws JSONException {
        config.put("memory_persist", persist).put("memory_restore_unlock", restoreUnlock)
                .put("memory_hold_switch", modeSwitch).put("memory_hold_forever", forever)
                .put("memory_hold_theme", theme).put("memory_reset_override", resetOverride)
                .put("memory_timeout_override", timeoutOverride).put("memory_strength", strength);
        if (schema > 0) config.put("memory_hold_schema", schema);
    }

    /** Whether any memory is kept beyond the system's own hold. */
    boolean enabled() {
        return persist || restoreUnlock || modeSwitch || forever || theme;
    }
}
