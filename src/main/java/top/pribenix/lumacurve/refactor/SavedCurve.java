/*
 * Holds a base brightness curve as paired lux and nit arrays, reads and writes it as one JSON
 * field, and turns it into a CurvePlan. capture builds a curve from a status object's live anchors
 * after checking the phase and output route, while parse and put handle stored JSON. plan samples
 * the saved curve at the factory lux breakpoints, lets CurvePlan adjust those control nits, then
 * re-projects each saved point onto the adjusted segments.
 */
package top.pribenix.lumacurve.refactor;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SavedCurve {
    public static final String KEY = "saved_base_curve";
    public static final int MAX_POINTS = 512;
    public final float[] lux;
    public final float[] nit;

    /**
     * The CurvePlan.points call with a 0 to Float.MAX_VALUE range runs before cloning, so no
     * instance is created when it throws. The clones keep later edits to the caller's arrays out
     * of this curve.
     */
    public SavedCurve(float[] lux, float[] nit) {
        if (lux == null || nit == null || lux.length != nit.length || lux.length < 2
                || lux.length > MAX_POINTS) {
            throw new IllegalArgumentException("当前曲线节点数量无法安全保存");
        }
        CurvePlan.points(lux, nit, 0f, Float.MAX_VALUE);
        this.lux = lux.clone();
        this.nit = nit.clone();
    }

    /**
     * The length is checked before any element is read. Strings, nulls, NaN and infinities are
     * rejected rather than coerced.
     */
    static float[] numbers(JSONArray array) throws JSONException {
        if (array == null || array.length() > MAX_POINTS) {
            throw new IllegalArgumentException("保存的曲线数据无效");
        }
        float[] result = new float[array.length()];
        for (int i = 0; i < result.length; i++) {
            Object value = array.get(i);
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
                throw new IllegalArgumentException("保存的曲线数值无效");
            }
            result[i] = ((Number) value).floatValue();
        }
        return result;
    }

    /**
     * Returns null when the key is absent. A key holding anything but an object throws, and so
     * does a missing lux or nit array.
     */
    public static SavedCurve parse(JSONObject object) throws JSONException {
        if (object == null || !object.has(KEY)) return null;
        Object value = object.get(KEY);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("保存的基础曲线格式无效");
        }
        JSONObject curve = (JSONObject) value;
        return new SavedCurve(
                numbers(curve.getJSONArray("lux")),
                numbers(curve.getJSONArray("nit")));
    }

    /**
     * The last lux must equal factoryMaximum exactly as a float, so a curve saved on a device with
     * a different top lux is rejected.
     */
    public void validate(float minimum, float maximum, float factoryMaximum) {
        CurvePlan.points(lux, nit, minimum, maximum);
        if (lux[lux.length - 1] != factoryMaximum) {
            throw new IllegalArgumentException("保存的曲线与本机照度范围不同");
        }
    }

    /**
     * Only the two named routes pass. The refactor route also caps the curve at seven points.
     */
    public void verifyBackend(String route) {
        if ("refactor".equals(route) && lux.length > 7) {
            throw new IllegalArgumentException("本机最多支持 7 个基础曲线节点");
        }
        if (!"refactor".equals(route)
                && !"physical_mapping".equals(route)) {
            throw new IllegalArgumentException("当前曲线路径不支持保存基础曲线");
        }
    }

    /**
     * Piecewise-linear lookup, held flat outside the first and last lux. For lux {0,100} and nit
     * {10,50}, at(25) gives 10 + 40*25/100 = 20. The loop only reaches a cursor when current is
     * above lux[cursor-1], so equal neighbouring lux never divide by zero.
     */
    public float at(float current) {
        if (current <= lux[0]) return nit[0];
        for (int cursor = 1; cursor < lux.length; cursor++) {
            if (current <= lux[cursor]) {
                return nit[cursor - 1] + (nit[cursor] - nit[cursor - 1])
                        * (current - lux[cursor - 1]) / (lux[cursor] - lux[cursor - 1]);
            }
        }
        return nit[nit.length - 1];
    }

    public float[] controls(float[] factoryLux) {
        float[] result = new float[factoryLux.length];
        for (int cursor = 0; cursor < result.length; cursor++) {
            result[cursor] = at(factoryLux[cursor]);
        }
        return result;
    }

    public void put(JSONObject object) throws JSONException {
        object.put(KEY, new JSONObject()
                .put("lux", new JSONArray(lux)).put("nit", new JSONArray(nit)));
    }

    public static CurvePlan plan(SavedCurve saved, float[] factoryLux, float[] factoryNit,
                                 float min, float max, float[] factors, float floor) {
        // factoryLux needs at least four entries. They form three segments, and factoryLux[3] is
        // the maximum lux.
        if (saved == null) return new CurvePlan(factoryLux, factoryNit, min, max, factors, floor);
        saved.validate(min, max, factoryLux[3]);
        // The saved curve's nit at each factory lux becomes the control value CurvePlan would
        // otherwise take from factoryNit.
        float[] controls = saved.controls(factoryLux);
        CurvePlan factory = new CurvePlan(factoryLux, controls, min, max, factors, floor);
        float[] factoryNits = factory.nits();
        // The TreeSet sorts the saved lux and drops duplicates, so the output can have fewer
        // points than the saved curve.
        TreeSet<Float> values = new TreeSet<>();
        for (float value : saved.lux) values.add(value);

        float[] outputLux = new float[values.size()];
        float[] outputNit = new float[outputLux.length];
        int index = 0;
        for (float input : values) {
            // Picks the first segment whose upper lux is at or above the input, capped at 2. With
            // factoryLux {0,10,100,1000}, input 50 gives segment 1.
            int segment = 0;
            while (segment < 2 && input > factoryLux[segment + 1]) segment++;
            float factoryTargetNit = saved.at(input);
            float factoryNitSpan = controls[segment + 1] - controls[segment];
            // Position of the saved nit within the segment's control rise. A flat segment falls
            // back to the lux position instead.
            float ratio = factoryNitSpan > 0f
                    ? (factoryTargetNit - controls[segment]) / factoryNitSpan
                    : (input - factoryLux[segment]) / (factoryLux[segment + 1] - factoryLux[segment]);
            outputLux[index] = input;
            // When CurvePlan left both endpoints unchanged, the saved nit is used as is, so
            // untouched segments do not pick up rounding from re-interpolation.
            boolean moved = factoryNits[segment] != controls[segment]
                    || factoryNits[segment + 1] != controls[segment + 1];
            outputNit[index] = moved
                    ? factoryNits[segment] + ratio * (factoryNits[segment + 1] - factoryNits[segment])
                    : factoryTargetNit;
            index++;
        }
        return CurvePlan.points(outputLux, outputNit, min, max);
    }

    /**
     * The identity check also returns true when both are null.
     */
    public static boolean same(SavedCurve first, SavedCurve second) {
        return first == second || first != null && second != null
                && Arrays.equals(first.lux, second.lux)
                && Arrays.equals(first.nit, second.nit);
    }

    private static boolean roundingOnly(float captured, float limit) {
        // Allows four ulps of the larger magnitude. Anything further off counts as a real
        // difference.
        float tolerance = Math.max(Math.ulp(captured), Math.ulp(limit)) * 4f;
        return Math.abs(captured - limit) <= tolerance;
    }

    /**
     * Snaps values that sit just outside the range, or just below the previous node, onto that
     * bound. Larger deviations are left for validate to reject.
     */
    private static float[] physicalCapture(float[] values, float minimum, float maximum) {
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum)
                || minimum < 0f || maximum <= minimum) {
            throw new IllegalArgumentException("保存的基础曲线无效");
        }
        float[] result = values.clone();
        for (int index = 0; index < result.length; index++) {
            float captured = result[index];
            if (!Float.isFinite(captured)) {
                throw new IllegalArgumentException("保存的基础曲线节点无效");
            }
            if (captured < minimum && roundingOnly(captured, minimum)) captured = minimum;
            if (captured > maximum && roundingOnly(captured, maximum)) captured = maximum;
            // result[index - 1] already holds the snapped previous value, so the comparison is
            // against what will be stored.
            if (index > 0 && captured < result[index - 1]
                    && roundingOnly(captured, result[index - 1])) {
                captured = result[index - 1];
            }
            result[index] = captured;
        }
        return result;
    }

    public static SavedCurve capture(JSONObject status) throws JSONException {
        if ("refactor_coefficients".equals(status.optString("curve_route"))) {
            throw new IllegalArgumentException("此系数路线尚不支持记忆转基础曲线");
        }
        if (!"active".equals(status.optString("phase")) || status.optInt("memory_live_count") == 0) {
            throw new IllegalArgumentException("当前没有可保存的手动记忆曲线");
        }
        String route = status.optString("curve_backend");
        JSONObject pipeline = status.optJSONObject("last_pipeline");
        // Rejects HDR output, a physical mapping backend that is not active, and a last pipeline
        // whose route does not match the backend.
        if (status.optBoolean("hdr_active")
                || "physical_mapping".equals(route)
                        && !status.optBoolean("physical_mapping_active")
                || pipeline != null
                        && (!"refactor".equals(route) || !"refactor".equals(pipeline.optString("route")))
                        && (!"physical_mapping".equals(route)
                                || !"mapping".equals(pipeline.optString("route")))) {
            throw new IllegalArgumentException("当前输出路径不是可保存的普通亮度曲线");
        }
        float minimum = (float) status.getDouble("min_logical_nit");
        float maximum = (float) status.getDouble("max_logical_nit");
        float[] captured = numbers(status.getJSONArray("current_anchors_nit"));
        if ("physical_mapping".equals(route)) {
            captured = physicalCapture(captured, minimum, maximum);
        }
        // Only the nit anchors are snapped. The lux anchors are used as read.
        SavedCurve result = new SavedCurve(numbers(status.getJSONArray("current_anchors_lux")), captured);
        result.verifyBackend(route);
        // The factory lux array needs at least four entries. Its fourth entry is the top lux the
        // captured curve must end on.
        result.validate(minimum, maximum, numbers(status.getJSONArray("factory_lux"))[3]);
        return result;
    }
}
