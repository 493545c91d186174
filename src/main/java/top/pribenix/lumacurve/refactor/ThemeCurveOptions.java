/*
 * Holds the dark-mode curve settings stored under one key of a JSON config. parse reads and
 * validates them, put writes them back, and select swaps them into a base profile when dark mode
 * applies. verify checks the saved curve and the planned curve against factory data and the
 * display range, and memoryScope picks a suffix that keeps remembered samples apart by theme. A
 * null config or a missing key yields the defaults: disabled, all factors 1 and memory mode 0.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeCurveOptions {
    public static final String KEY = "dark_mode_curve";

    public boolean enabled;
    public boolean initialized;
    public float[] factors = { 1F, 1F, 1F, 1F };
    public float floor;
    public int memoryMode;
    public SavedCurve saved;

    public static ThemeCurveOptions parse(JSONObject config) throws JSONException {
        ThemeCurveOptions options = new ThemeCurveOptions();
        if (config == null || !config.has(KEY)) {
            return options;
        }
        Object value = config.get(KEY);
        // A present key of the wrong type throws IllegalArgumentException; only an absent key
        // falls back to defaults.
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("深色模式基础曲线格式无效");
        }
        JSONObject curve = (JSONObject) value;
        // A present value must be a real Boolean, so other types are rejected here instead of
        // being read by optBoolean.
        if (curve.has("enabled") && !(curve.get("enabled") instanceof Boolean)) {
            throw new IllegalArgumentException("深色模式曲线开关无效");
        }
        options.enabled = curve.optBoolean("enabled", false);
        options.factors = CurvePlan.factors(curve.optString("factors", "1,1,1,1"));
        if (curve.has("initialized") && !(curve.get("initialized") instanceof Boolean)) {
            throw new IllegalArgumentException("深色模式曲线初始化状态无效");
        }
        // Without an explicit flag, the curve counts as initialized when it is enabled or has its
        // own factors or a saved base curve.
        options.initialized = curve.optBoolean("initialized",
                options.enabled || curve.has("factors") || curve.has("saved_base_curve"));
        Object modeValue = curve.opt("memory_mode");
        double mode = modeValue == null ? 0D : modeValue instanceof Number ? ((Number) modeValue).doubleValue()
                : Double.NaN;
        // Accepts only the whole numbers 0, 1 or 2. An absent value means 0, a non-number becomes
        // NaN and fails, and 1.5 fails the rint test.
        if (!Double.isFinite(mode) || mode < 0D || mode > 2D || mode != Math.rint(mode)) {
            throw new IllegalArgumentException("深浅色模式记忆策略无效");
        }
        options.memoryMode = (int) mode;
        options.floor = CurvePlan.floor(curve.has("curve_floor_nit") ? curve.opt("curve_floor_nit") : null);
        options.saved = SavedCurve.parse(curve);
        return options;
    }

    public void verify(String route, float[] factoryLux, float[] factoryNit, float minDisplay, float maxDisplay) {
        if (saved != null) {
            // The backend route is checked only when a saved curve exists; the plan check
            // always runs.
            saved.verifyBackend(route);
        }
        SavedCurve.plan(saved, factoryLux, factoryNit, minDisplay, maxDisplay, factors, floor);
    }

    public JSONObject profile() throws JSONException {
        JSONObject result = new JSONObject()
                .put("factors", CurvePlan.encode(factors))
                .put("curve_floor_nit", floor);
        if (saved != null) {
            saved.put(result);
        }
        return result;
    }

    public void put(JSONObject config) throws JSONException {
        // The written initialized flag is true once the flag, enabled or a saved curve holds, so
        // after a save it does not go back to false.
        config.put(KEY, profile()
                .put("enabled", enabled)
                .put("initialized", initialized || enabled || saved != null)
                .put("memory_mode", memoryMode));
    }

    public JSONObject select(JSONObject base, boolean dark) throws JSONException {
        if (!enabled || !dark) {
            return base;
        }
        // Copies base through a string round trip, so the caller's object stays unchanged. The
        // base's saved curve is removed and replaced only by this one's, if any.
        JSONObject result = new JSONObject(base.toString())
                .put("factors", CurvePlan.encode(factors))
                .put("curve_floor_nit", floor);
        result.remove("saved_base_curve");
        if (saved != null) {
            saved.put(result);
        }
        return result;
    }

    public String memoryScope(boolean dark) {
        // Example: enabled with mode 2 in dark gives ":independent-dark", and enabled with mode 0
        // in dark gives ":theme-dark". Mode 1 or disabled gives "".
        if (enabled && memoryMode == 2) {
            return dark ? ":independent-dark" : ":independent-light";
        }
        return scope(enabled && memoryMode == 0, dark);
    }

    public static String scope(boolean enabled, boolean dark) {
        return enabled ? (dark ? ":theme-dark" : ":theme-light") : "";
    }
}
