/*
 * Reads a display's brightness conversion curves by reflection and packs them into a JSON object.
 * read finds the display configuration on the manager and samples its brightness-to-backlight
 * method through ControlCenterCurve. When that curve cannot be inverted over the whole range, read
 * builds a Proof that checks the configuration's calibration arrays and splines against the
 * method, then samples only inside the calibrated range. A second, optional curve composes a
 * static slider-to-logical conversion with the nits-to-backlight method, and its failures are
 * recorded in the JSON instead of thrown. Proof keeps snapshots of what it checked, and its stable
 * methods run after sampling to confirm nothing changed meanwhile.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.json.JSONObject;

final class ControlCenterCalibration {
    static JSONObject read(Object manager) throws Exception {
        Object config = configuration(manager);
        // The standard curve maps a normalized brightness to backlight through the configuration's
        // own instance method, so each sample passes config as the target.
        Method standard = method(config.getClass(), "getBacklightFromBrightness", float.class,
                float.class);
        String profile = "coordinate_v2";
        ControlCenterCurve coordinate;
        // Stays null unless a fallback needs calibration; when set, read rechecks it before
        // returning.
        Proof proof = null;
        try {
            coordinate = ControlCenterCurve.sample(value -> value(standard, config, (float) value));
        } catch (ControlCenterCurve.NonInvertible e) {
            // Fall back to the verified calibration range of the device.
            profile = "coordinate_v2_calibrated";
            // The Proof constructor is not guarded here, so a configuration that fails its checks
            // makes read throw rather than fall back further.
            proof = new Proof(config);
            // Calibration is verified before sampling, so the bounds passed to sampleRange come
            // from arrays already shown to match the method.
            proof.brightness(standard);
            coordinate = ControlCenterCurve.sampleRange(value -> value(standard, config,
                    (float) value), proof.brightness[0], last(proof.brightness));
            // Runs after sampling so that a calibration change during sampling fails the read
            // instead of yielding a curve mixed from two states.
            proof.stable();
        }
        JSONObject result = new JSONObject().put("standard", coordinate.json())
                .put("kind", "coordinate_v2").put("profile", profile);
        // This block is optional: any Exception or LinkageError, including a missing class, is
        // reported under oem_v1_detail and the standard result is still returned.
        try {
            ClassLoader loader = manager.getClass().getClassLoader();
            // Loaded through the manager's class loader without initializing the class, so the
            // lookup sees classes visible to the manager.
            Class<?> owner = Class.forName(
                    "com.android.server.display.RefactorBrightnessUtil", false, loader);
            Method logical = method(owner, "sliderToLogicalBrightness", float.class, float.class);
            Method backlight = method(config.getClass(), "getBacklightFromNits", float.class,
                    float.class);
            if (!Modifier.isStatic(logical.getModifiers())) {
                throw new IllegalArgumentException("未知的逻辑亮度转换");
            }
            ControlCenterCurve oem;
            try {
                // The slider value goes through the static logical conversion (null target), and
                // its result is passed as nits to the configuration's method.
                oem = ControlCenterCurve.sample(value -> value(backlight, config,
                        value(logical, null, (float) value)));
            } catch (ControlCenterCurve.NonInvertible e) {
                // Reuses the Proof from the standard fallback when there is one, so both curves
                // are checked against the same snapshots.
                if (proof == null) {
                    proof = new Proof(config);
                }
                double[] domain = proof.logical(owner, logical, backlight);
                oem = ControlCenterCurve.sampleRange(value -> value(backlight, config,
                        value(logical, null, (float) value)), domain[0], domain[1]);
                proof.stable();
                // If either curve needs its calibrated range, the whole result is marked
                // calibrated, even when the standard curve sampled fully.
                result.put("profile", "coordinate_v2_calibrated");
            }
            result.put("oem_v1", oem.json());
        } catch (Exception | LinkageError e) {
            result.put("oem_v1_detail", e.toString());
        }
        // Runs after the optional block, so the standard calibration is confirmed unchanged across
        // the whole read, including the second curve's sampling; a failure here throws from read.
        if (proof != null) {
            proof.standardStable();
        }
        return result;
    }

    /**
     * Looks up a public method by parameter types and also requires an exact return type, so a
     * changed signature is rejected instead of cast.
     */
    static Method method(Class<?> owner, String name, Class<?> result,
            Class<?>... parameters) throws Exception {
        Method method = owner.getMethod(name, parameters);
        if (method.getReturnType() != result) {
            throw new IllegalArgumentException("设备转换签名已变化");
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * A null target invokes a static method; the boxed result is read through Number before
     * becoming a float.
     */
    static float value(Method method, Object target, float input) throws Exception {
        return ((Number) method.invoke(target, input)).floatValue();
    }

    static double last(float[] values) {
        return values[values.length - 1];
    }

    /**
     * Walks from the manager's class up through its superclasses until one declares the field; a
     * found but null field stops the search with an error instead of checking superclasses.
     */
    static Object configuration(Object manager) throws Exception {
        Class<?> owner = manager.getClass();
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField("mDisplayDeviceConfig");
                field.setAccessible(true);
                Object value = field.get(manager);
                if (value == null) {
                    throw new IllegalStateException("主屏配置尚未就绪");
                }
                return value;
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException("mDisplayDeviceConfig");
    }

    static Field field(Class<?> owner, String name) throws Exception {
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Returns a copy so the snapshot cannot change along with the device's array; later equality
     * checks compare this copy with a fresh read.
     */
    static float[] array(Object target, String name) throws Exception {
        Field field = field(target.getClass(), name);
        if (field.getType() != float[].class || Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("未知的设备标定坐标");
        }
        float[] value = (float[]) field.get(target);
        if (value == null) {
            throw new IllegalStateException("设备标定尚未就绪");
        }
        return value.clone();
    }

    /**
     * Requires 2 to 4096 finite, non-negative values in strictly increasing order, and with
     * normalized also at most 1. For example [0, 0.5, 0.5] fails at index 2 because equal
     * neighbours are rejected.
     */
    static void increasing(float[] values, boolean normalized) {
        if (values.length < 2 || values.length > 4096) {
            throw new IllegalArgumentException("设备标定长度无效");
        }
        for (int i = 0; i < values.length; i++) {
            if (!Float.isFinite(values[i]) || values[i] < 0F
                    || normalized && values[i] > 1F) {
                throw new IllegalArgumentException("设备标定不可单调反解");
            }
            if (i > 0 && values[i] <= values[i - 1]) {
                throw new IllegalArgumentException("设备标定不可单调反解");
            }
        }
    }

    /**
     * Allows a difference of 16 units in the last place of the larger operand; for values near 1
     * that is 16 × 2^-23, about 1.9e-6.
     */
    static void near(float left, float right) {
        double tolerance = Math.max(Math.ulp(left), Math.ulp(right)) * 16D;
        if (!Float.isFinite(left) || Math.abs((double) left - right) > tolerance) {
            throw new IllegalArgumentException("原生换算与设备标定不一致");
        }
    }

    static void instance(Method method) {
        if (Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("未知的设备换算方法");
        }
    }

    /**
     * Accepts only the two named Spline implementations, then requires the spline's own mX and mY
     * to equal the given coordinates, so spline and arrays describe the same points.
     */
    static void spline(Object config, String field, float[] x, float[] y)
            throws Exception {
        Object value = field(config.getClass(), field).get(config);
        if (value == null) {
            throw new IllegalStateException("设备标定尚未就绪");
        }
        String name = value.getClass().getName();
        if (!name.equals("android.util.Spline$LinearSpline")
                && !name.equals("android.util.Spline$MonotoneCubicSpline")) {
            throw new IllegalArgumentException("未知的设备标定样条");
        }
        if (!Arrays.equals(x, array(value, "mX")) || !Arrays.equals(y, array(value, "mY"))) {
            throw new IllegalArgumentException("设备标定样条与坐标不一致");
        }
    }

    // The curve must stay flat below the low input and above the high input.
    static void endpoints(ControlCenterCurve.Probe actual, double lowInput,
            double highInput) throws Exception {
        // Requires 0 ≤ lowInput < highInput ≤ 1.
        if (!Double.isFinite(lowInput) || !Double.isFinite(highInput)
                || lowInput < 0D || highInput > 1D || highInput <= lowInput) {
            throw new IllegalArgumentException("设备有效坐标范围无效");
        }
        float low = (float) actual.at(lowInput);
        float high = (float) actual.at(highInput);
        // Five evenly spaced probes per side: with lowInput 0.1 the low checks run at 0, 0.025,
        // 0.05, 0.075 and 0.1, and with highInput 0.8 the high checks run at 0.8, 0.85, 0.9, 0.95
        // and 1.
        for (int step = 0; step <= 4; step++) {
            double ratio = step / 4D;
            near((float) actual.at(lowInput * ratio), low);
            near((float) actual.at(highInput + (1D - highInput) * ratio), high);
        }
    }

    // Snapshot of the device calibration used to check that it stays unchanged while sampling.
    static final class Proof {
        /**
         * The five non-final fields stay null until logical stores its snapshots; stable uses
         * logicalTable to tell whether those checks were made.
         */
        float[] logicalLive;
        float[] logicalSnapshot;
        Field logicalTable;
        float[] nitSnapshot;
        Object nitSpline;
        final Object config;
        final Field dimmer;
        /**
         * Normalized brightness and backlight coordinates, copied from the configuration and of
         * equal length.
         */
        final float[] brightness;
        final float[] backlight;
        /**
         * Kept by identity, so a replaced spline is detected even if it holds equal points.
         */
        final Object brightnessSpline;
        final Object reverseSpline;

        /**
         * Accepts only the exact DisplayDeviceConfig class, and an extra low-brightness dataset,
         * if the class declares that field, must be null.
         */
        Proof(Object config) throws Exception {
            this.config = config;
            if (!config.getClass().getName()
                    .equals("com.android.server.display.DisplayDeviceConfig")) {
                throw new IllegalArgumentException("此设备的标定端点尚未验证");
            }
            Field field;
            try {
                field = field(config.getClass(), "mEvenDimmerBrightnessData");
            } catch (NoSuchFieldException ignored) {
                field = null;
            }
            dimmer = field;
            if (dimmer != null && (Modifier.isStatic(dimmer.getModifiers()) || !dimmer.getType()
                    .getName()
                    .equals("com.android.server.display.config.EvenDimmerBrightnessData"))) {
                throw new IllegalArgumentException("未知的额外低亮度标定接口");
            }
            if (dimmer != null && dimmer.get(config) != null) {
                throw new IllegalStateException("额外低亮度标定正在生效");
            }
            brightness = array(config, "mBrightness");
            backlight = array(config, "mBacklight");
            increasing(brightness, true);
            increasing(backlight, true);
            if (brightness.length != backlight.length) {
                throw new IllegalArgumentException("设备标定坐标数量不一致");
            }
            // Both directions are checked, so the reverse spline must use the same point pairs
            // with x and y swapped.
            spline(config, "mBrightnessToBacklightSpline", brightness, backlight);
            spline(config, "mBacklightToBrightnessSpline", backlight, brightness);
            brightnessSpline = field(config.getClass(), "mBrightnessToBacklightSpline").get(config);
            reverseSpline = field(config.getClass(), "mBacklightToBrightnessSpline").get(config);
        }

        /**
         * Requires both conversions to be instance methods that reproduce each calibration pair in
         * both directions within near's tolerance, then checks the curve is flat outside the first
         * and last brightness points.
         */
        void brightness(Method standard) throws Exception {
            Method reverse = method(config.getClass(), "getBrightnessFromBacklight", float.class,
                    float.class);
            instance(standard);
            instance(reverse);
            for (int i = 0; i < brightness.length; i++) {
                near(value(standard, config, brightness[i]), backlight[i]);
                near(value(reverse, config, backlight[i]), brightness[i]);
            }
            endpoints(value -> value(standard, config, (float) value), brightness[0],
                    last(brightness));
        }

        /**
         * Checks the nits calibration and the static logical table against the conversions, then
         * returns the slider interval where both are defined.
         */
        double[] logical(Class<?> owner, Method logical, Method fromNits) throws Exception {
            float[] nits = array(config, "mNits");
            increasing(nits, false);
            if (nits.length != backlight.length) {
                throw new IllegalArgumentException("nit标定坐标数量不一致");
            }
            spline(config, "mNitsToBacklightSpline", nits, backlight);
            nitSpline = field(config.getClass(), "mNitsToBacklightSpline").get(config);
            nitSnapshot = nits;
            instance(fromNits);
            for (int i = 0; i < nits.length; i++) {
                near(value(fromNits, config, nits[i]), backlight[i]);
            }
            Field field = field(owner, "mLogicalBrightnessSet");
            if (field.getType() != float[].class || !Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException("未知的逻辑亮度坐标");
            }
            float[] live = (float[]) field.get(null);
            if (live == null) {
                throw new IllegalStateException("逻辑亮度标定尚未就绪");
            }
            float[] table = live.clone();
            logicalTable = field;
            logicalLive = live;
            logicalSnapshot = table;
            increasing(table, false);
            // The loop below indexes the table by whole percent, so exactly 101 entries are needed
            // for slider values 0, 0.01, …, 1.
            if (table.length != 101) {
                throw new IllegalArgumentException("未知的逻辑亮度表长度");
            }
            Method slider = method(owner, "logicalBrightnessToSlider", float.class, float.class);
            if (!Modifier.isStatic(slider.getModifiers())) {
                throw new IllegalArgumentException("未知的逻辑亮度转换");
            }
            for (int percent = 0; percent <= 100; percent++) {
                float input = percent / 100F;
                near(value(logical, null, input), table[percent]);
                near(value(slider, null, table[percent]), input);
            }
            // The usable range is the overlap of the nits range and the logical table range; nits
            // from 2 to 500 and a table from 1.5 to 600 give 2 to 500.
            float low = Math.max(nits[0], table[0]);
            float high = Math.min(nits[nits.length - 1], table[table.length - 1]);
            if (high <= low) {
                throw new IllegalArgumentException("设备逻辑标定没有有效交集");
            }
            // The logical bounds are mapped back to slider positions, and the round trip is
            // checked so the returned domain reaches those bounds.
            float lowSlider = value(slider, null, low);
            float highSlider = value(slider, null, high);
            near(value(logical, null, lowSlider), low);
            near(value(logical, null, highSlider), high);
            endpoints(value -> value(fromNits, config, value(logical, null, (float) value)),
                    lowSlider, highSlider);
            // The identity check catches a replaced table, the content check catches one edited in
            // place, and the nits are read again from the configuration.
            if (field.get(null) != live || !Arrays.equals(table, live)
                    || !Arrays.equals(nits, array(config, "mNits"))) {
                throw new IllegalStateException("逻辑亮度标定正在变化");
            }
            return new double[]{lowSlider, highSlider};
        }

        /**
         * Compares the dimmer field, the spline identities and fresh copies of both arrays with
         * the snapshots, then checks the splines' points again.
         */
        void standardStable() throws Exception {
            if (dimmer != null && dimmer.get(config) != null
                    || brightnessSpline != field(config.getClass(),
                    "mBrightnessToBacklightSpline").get(config)
                    || reverseSpline != field(config.getClass(),
                    "mBacklightToBrightnessSpline").get(config)
                    || !Arrays.equals(brightness, array(config, "mBrightness"))
                    || !Arrays.equals(backlight, array(config, "mBacklight"))) {
                throw new IllegalStateException("设备标定正在变化");
            }
            spline(config, "mBrightnessToBacklightSpline", brightness, backlight);
            spline(config, "mBacklightToBrightnessSpline", backlight, brightness);
        }

        /**
         * Adds the logical-table and nits checks to standardStable; they apply only after logical
         * has stored its snapshots.
         */
        void stable() throws Exception {
            standardStable();
            if (logicalTable != null) {
                if (logicalTable.get(null) != logicalLive
                        || !Arrays.equals(logicalSnapshot, logicalLive)
                        || nitSpline != field(config.getClass(), "mNitsToBacklightSpline")
                        .get(config)
                        || !Arrays.equals(nitSnapshot, array(config, "mNits"))) {
                    throw new IllegalStateException("逻辑亮度标定正在变化");
                }
                spline(config, "mNitsToBacklightSpline", nitSnapshot, backlight);
            }
        }
    }
}
