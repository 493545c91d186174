/*
 * Checks, through reflection, whether a brightness mapping strategy clamps a curve's out-of-range
 * nit values onto its calibrated endpoints, and records how many values fall outside. capture
 * first counts the values outside [min, max] and returns straight away when there are none.
 * Otherwise it reads the strategy's nit and brightness tables and validates them. It then compares
 * both splines and both conversion methods against those tables and against the expected clamped
 * results, throwing on any mismatch. effective and keepOriginal use the recorded clamped state
 * afterwards.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

final class PhysicalCurveCalibration {
    static final String CLAMPED_ROUTE = "aosp_physical_clamped";

    final int clippedPoints;
    final boolean clamped;
    final float min;
    final float max;
    final float originalMinimum;
    final float originalMaximum;

    private PhysicalCurveCalibration(
            float min,
            float max,
            float[] nit,
            int clippedPoints
    ) {
        this.min = min;
        this.max = max;
        // The nit array must be non-empty, or reading index 0 throws.
        this.originalMinimum = nit[0];
        this.originalMaximum = nit[nit.length - 1];
        this.clippedPoints = clippedPoints;
        this.clamped = clippedPoints != 0;
    }

    // When the curve leaves the calibrated nit range, the strategy's tables, splines and
    // conversions must be verified to clamp those points onto the calibration endpoints.
    static PhysicalCurveCalibration capture(
            Object strategy,
            TraditionalCurve traditional,
            float min,
            float max
    ) throws Exception {
        float[] original = traditional.nit();
        int clipped = 0;
        // The comparisons are strict, so a value equal to min or max is not clipped, and NaN is
        // never counted. Example: nit {1, 50, 600} with min 2 and max 500 gives clipped = 2.
        for (float value : original) if (value < min || value > max) clipped++;
        PhysicalCurveCalibration calibration = new PhysicalCurveCalibration(min, max, original, clipped);
        // With nothing clipped, the strategy is not inspected at all.
        if (clipped == 0) return calibration;
        if (!strategy.getClass().getName().equals(
                "com.android.server.display.BrightnessMappingStrategy$PhysicalMappingStrategy")) {
            throw new IllegalArgumentException("此物理映射尚未验证超出标定范围的原生曲线");
        }

        Object rawNit = TraditionalAdapter.read(strategy, "mNits");
        Object rawBrightness = TraditionalAdapter.read(strategy, "mBrightness");
        if (!(rawNit instanceof float[]) || !(rawBrightness instanceof float[])) {
            throw new IllegalArgumentException("物理标定坐标类型不兼容");
        }
        float[] nit = (float[]) rawNit;
        float[] brightness = (float[]) rawBrightness;
        // The table endpoints must match the given min and max exactly, with no tolerance.
        if (nit.length < 2 || nit.length != brightness.length
                || nit[0] != min || nit[nit.length - 1] != max) {
            throw new IllegalArgumentException("物理标定坐标不一致");
        }
        for (int i = 0; i < nit.length; i++) {
            // Both columns must be finite and non-negative, brightness must stay within [0, 1],
            // and both must rise strictly, so each direction of the conversion is one-to-one.
            if (!Float.isFinite(nit[i]) || nit[i] < 0f
                    || !Float.isFinite(brightness[i]) || brightness[i] < 0f || brightness[i] > 1f
                    || i > 0 && (nit[i] <= nit[i - 1] || brightness[i] <= brightness[i - 1])) {
                throw new IllegalArgumentException("物理标定表不可单调换算");
            }
        }
        // Only an actual Boolean.FALSE passes; null or any other value throws.
        if (!Boolean.FALSE.equals(TraditionalAdapter.read(
                strategy, "mBrightnessRangeAdjustmentApplied"))) {
            throw new IllegalStateException("物理标定范围正在调整，等待原生标定恢复");
        }
        Object nitToBrightness = TraditionalAdapter.read(strategy, "mNitsToBrightnessSpline");
        Object brightnessToNit = TraditionalAdapter.read(strategy, "mBrightnessToNitsSpline");
        // These are reference comparisons: the adjusted splines must be the very same objects as
        // the native ones.
        if (TraditionalAdapter.read(strategy, "mAdjustedNitsToBrightnessSpline") != nitToBrightness
                || TraditionalAdapter.read(strategy, "mBrightnessToAdjustedNitsSpline") != brightnessToNit) {
            throw new IllegalStateException("修正标定与原生标定尚未一致");
        }
        verifySpline(nitToBrightness, nit, brightness);
        verifySpline(brightnessToNit, brightness, nit);

        Method toBrightness = conversion(strategy, "convertToBrightness");
        Method toNit = conversion(strategy, "convertToNits");
        for (int i = 0; i < nit.length; i++) {
            // Every table point must round-trip through both conversions to within a few ulps.
            requireNear(value(toBrightness, strategy, nit[i]), brightness[i]);
            requireNear(value(toNit, strategy, brightness[i]), nit[i]);
        }
        for (float value : original) {
            if (value < min || value > max) {
                // Example: with min 2, the value 1 must map to brightness[0], and converting that
                // brightness back must give 2.
                float expected = value < min ? brightness[0] : brightness[brightness.length - 1];
                float actual = value(toBrightness, strategy, value);
                requireNear(actual, expected);
                requireNear(value(toNit, strategy, actual), Math.max(min, Math.min(max, value)));
            }
        }
        return calibration;
    }

    private static Method conversion(Object strategy, String name) throws Exception {
        Method method = TraditionalAdapter.method(strategy.getClass(), name, float.class);
        // Accepts only an instance method that returns a primitive float, since value() calls it
        // on the strategy.
        if (method.getReturnType() != float.class
                || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("物理换算方法不兼容");
        }
        return method;
    }

    private static void verifySpline(Object spline, float[] x, float[] y) throws Exception {
        if (spline == null) throw new IllegalArgumentException("物理标定样条尚未就绪");
        String type = spline.getClass().getName();
        // Only these two spline classes are accepted; any other class throws.
        if (!type.equals("android.util.Spline$LinearSpline")
                && !type.equals("android.util.Spline$MonotoneCubicSpline")) {
            throw new IllegalArgumentException("物理标定样条的端点行为尚未验证");
        }
        Object rawX = TraditionalAdapter.read(spline, "mX");
        Object rawY = TraditionalAdapter.read(spline, "mY");
        // The spline's own knots must equal the strategy's tables element for element.
        if (!(rawX instanceof float[]) || !(rawY instanceof float[])
                || !Arrays.equals(x, (float[]) rawX)
                || !Arrays.equals(y, (float[]) rawY)) {
            throw new IllegalArgumentException("物理标定样条与坐标表不一致");
        }
        Method interpolate = TraditionalAdapter.interpolator(spline);
        if (Modifier.isStatic(interpolate.getModifiers())) {
            throw new IllegalArgumentException("物理标定样条方法不兼容");
        }
        // The spline must reproduce every knot.
        for (int i = 0; i < x.length; i++) requireNear(value(interpolate, spline, x[i]), y[i]);
    }

    private static float value(Method method, Object receiver, float value) throws Exception {
        return ((Number) method.invoke(receiver, value)).floatValue();
    }

    private static void requireNear(float actual, float expected) {
        // Allows four ulps of the larger-magnitude operand. Near 1.0f one ulp is about 1.19e-7, so
        // the tolerance is about 4.8e-7.
        double tolerance = Math.max(Math.ulp(actual), Math.ulp(expected)) * 4d;
        if (!Float.isFinite(actual) || Math.abs((double) actual - expected) > tolerance) {
            throw new IllegalArgumentException("物理换算未遵循本机标定端点");
        }
    }

    float[] effective(float[] original) {
        // Works on a copy, so the caller's array is never changed; when nothing was clamped, the
        // copy is returned unchanged.
        float[] corrected = original.clone();
        if (clamped) {
            for (int i = 0; i < corrected.length; i++) {
                corrected[i] = Math.max(min, Math.min(max, corrected[i]));
            }
        }
        return corrected;
    }

    // A clamped curve with no saved curve, zero brightness and an all-ones four-point
    // adjustment is left as the native one.
    boolean keepOriginal(float[] adjustment, float brightness, SavedCurve saved) {
        // This returns false whenever no point was clipped, a saved curve exists, brightness is
        // non-zero, or the adjustment is not exactly four values.
        if (!clamped || saved != null || brightness != 0f || adjustment == null
                || adjustment.length != 4) return false;
        for (float value : adjustment) if (value != 1f) return false;
        return true;
    }
}
