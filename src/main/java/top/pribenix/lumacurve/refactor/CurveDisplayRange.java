/*
 * Finds the highest nit value the curve editor may use, and converts between nits and percentages
 * of the factory maximum. capture gets that maximum by reflection into the display system. The
 * logical backend uses the slider's value at 1.0, and the physical backend passes the ordinary
 * brightness boundary through the backlight and nits conversions. maximum later reads the recorded
 * range from the status, uses it only when it matches the current backend and coordinate, and
 * otherwise falls back to the factory maximum.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

final class CurveDisplayRange {
    /**
     * Dispatches on backend and rejects anything other than physical_mapping or refactor. For
     * refactor, the utility class is loaded without initialization through the control center's
     * own class loader.
     */
    static JSONObject capture(
            Object controlCenter, String backend, float minimumNits, float maximumNits)
            throws Exception {
        if ("physical_mapping".equals(backend)) {
            return capture(controlCenter, minimumNits, maximumNits)
                    .put("backend", backend).put("coordinate", "physical_nit");
        }
        if (!"refactor".equals(backend)) {
            throw new IllegalArgumentException("未知曲线坐标");
        }
        Class<?> loadedClass = Class.forName("com.android.server.display.RefactorBrightnessUtil",
                false, controlCenter.getClass().getClassLoader());
        Method sliderToLogicalBrightness = ControlCenterCalibration.method(
                loadedClass, "sliderToLogicalBrightness", float.class, float.class);
        // The method is invoked with a null receiver, so it must be static.
        if (!Modifier.isStatic(sliderToLogicalBrightness.getModifiers())) {
            throw new IllegalArgumentException("未知逻辑手动亮度接口");
        }
        // Logical brightness at the slider's upper end.
        float nits = ControlCenterCalibration.value(sliderToLogicalBrightness, null, 1.0F);
        // The endpoint must lie in the half-open range (minimumNits, maximumNits].
        if (!Float.isFinite(nits) || nits <= minimumNits || nits > maximumNits) {
            throw new IllegalArgumentException("逻辑手动亮度范围无效");
        }
        return new JSONObject()
                .put("state", "available").put("profile", "logical_slider_endpoint")
                .put("maximum_nit", nits).put("backend", backend)
                .put("coordinate", "logical_nit");
    }

    /**
     * Both conversions are instance methods on the configuration object. The result may exceed
     * maximumNits by up to 16 ULPs and is then clamped down to it. The configuration is fetched
     * again afterwards, so the result is rejected if a different configuration appeared during the
     * calls.
     */
    static JSONObject capture(Object controlCenter, float minimumNits, float maximumNits)
            throws Exception {
        Object configuration = ControlCenterCalibration.configuration(controlCenter);
        JSONObject boundary = ControlCenterPartition.boundary(controlCenter);
        Method backlightFromBrightness = ControlCenterCalibration.method(
                configuration.getClass(), "getBacklightFromBrightness", float.class, float.class);
        Method nitsFromBacklight = ControlCenterCalibration.method(
                configuration.getClass(), "getNitsFromBacklight", float.class, float.class);
        if (Modifier.isStatic(backlightFromBrightness.getModifiers())
                || Modifier.isStatic(nitsFromBacklight.getModifiers())) {
            throw new IllegalArgumentException("曲线手动范围换算接口无效");
        }
        float backlight = ControlCenterCalibration.value(backlightFromBrightness,
                configuration, (float) boundary.getDouble("brightness"));
        float nits = ControlCenterCalibration.value(nitsFromBacklight, configuration, backlight);
        if (!Float.isFinite(backlight) || backlight < 0f || backlight > 1f
                || !Float.isFinite(nits) || nits <= minimumNits
                || nits > maximumNits + Math.ulp(maximumNits) * 16f
                || ControlCenterCalibration.configuration(controlCenter) != configuration) {
            throw new IllegalArgumentException("曲线手动范围尚未确认");
        }
        return new JSONObject()
                .put("state", "available").put("profile", boundary.getString("profile"))
                .put("maximum_nit", Math.min(nits, maximumNits))
                .put("ordinary_brightness", boundary.getDouble("brightness"));
    }

    /**
     * Returns the recorded limit only when backend, coordinate and state all match and the limit
     * lies above min_logical_nit and at or below the factory maximum. Every other case, including
     * a null status, returns factoryMaximumNits.
     */
    static float maximum(JSONObject status, float factoryMaximumNits) {
        if (status == null) return factoryMaximumNits;
        JSONObject range = status.optJSONObject("curve_display_range");
        double limit = range == null ? Double.NaN : range.optDouble("maximum_nit", Double.NaN);
        return range != null
                && range.optString("backend").equals(status.optString("curve_backend"))
                && range.optString("coordinate").equals(status.optString("curve_coordinate"))
                && "available".equals(range.optString("state"))
                && Double.isFinite(limit)
                && limit > status.optDouble("min_logical_nit", 0D)
                && limit <= factoryMaximumNits
                ? (float) limit : factoryMaximumNits;
    }

    /**
     * maximumNits must be positive and at least the factory maximum.
     */
    static void validate(float maximumNits, float factoryMaximumNits) {
        if (!Float.isFinite(maximumNits) || !Float.isFinite(factoryMaximumNits)
                || maximumNits <= 0f || factoryMaximumNits <= 0f
                || factoryMaximumNits > maximumNits) {
            throw new IllegalArgumentException("曲线坐标不兼容");
        }
    }

    /**
     * The percentage is relative to the factory maximum, so values above it exceed 100: 600 nits
     * against a factory maximum of 500 gives 120. The division is done in double.
     */
    static float percent(float value, float maximumNits, float factoryMaximumNits) {
        validate(maximumNits, factoryMaximumNits);
        if (!Float.isFinite(value) || value < 0f || value > maximumNits) {
            throw new IllegalArgumentException("曲线坐标不兼容");
        }
        return (float) ((double) value / factoryMaximumNits * 100D);
    }

    /**
     * Inverse of percent, bounded above by the percentage of maximumNits itself, with the result
     * clamped to maximumNits to absorb rounding.
     */
    static float fromPercent(float percent, float maximumNits, float factoryMaximumNits) {
        validate(maximumNits, factoryMaximumNits);
        if (!Float.isFinite(percent) || percent < 0f
                || percent > percent(maximumNits, maximumNits, factoryMaximumNits)) {
            throw new IllegalArgumentException("请输入范围内的数值");
        }
        return Math.min(maximumNits,
                (float) (percent / 100D * factoryMaximumNits));
    }
}
