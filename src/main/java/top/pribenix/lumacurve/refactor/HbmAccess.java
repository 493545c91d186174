package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The high-brightness-mode controller of an owner: its floor (mBrightnessMin), whether the device
 * runs the mode (the enabled field, else deviceSupportsHbm), its high-brightness-mode data (lux
 * threshold and time budget) and the display configuration, both found by type.
 */
final class HbmAccess {
    static final String[] DATA = {"minimumLux", "timeWindowMillis", "timeMaxMillis", "timeMinMillis"};

    final Object controller;
    final Object data, config;
    /** The device's own threshold and times, copied before any change; null when unreadable. */
    final double[] original;
    /** enabled_field, native_support_method, or "" when neither is usable. */
    final String profile;

    HbmAccess(Object controller) throws Exception {
        if (controller == null) throw new IllegalStateException("HBM 控制器尚未就绪");
        if (HookEntry.field(controller.getClass(), "mBrightnessMin").getType() != float.class) {
            throw new NoSuchFieldException("mBrightnessMin");
        }
        this.controller = controller;
        data = typed(controller, "com.android.server.display.config.HighBrightnessModeData");
        config = typed(controller, "com.android.server.display.DisplayDeviceConfig");
        double[] copy = null;
        try {
            copy = new double[DATA.length];
            for (int i = 0; i < DATA.length; i++) copy[i] = ((Number) data.getClass().getField(DATA[i]).get(data)).doubleValue();
        } catch (Throwable incomplete) {
            copy = null;
        }
        original = copy;
        String found = "";
        try {
            // The enabled field wins whenever it exists; a wrong type selects nothing.
            found = HookEntry.field(controller.getClass(), "mHbmControllerIsEnabled").getType() == boolean.class ? "enabled_field" : "";
        } catch (NoSuchFieldException absent) {
            try {
                method(controller.getClass(), "deviceSupportsHbm", boolean.class);
                if (original != null) found = "native_support_method";
            } catch (Exception none) {
                // Neither route: the mode cannot be confirmed.
            }
        }
        profile = found;
    }

    static Object typed(Object target, String type) throws Exception {
        for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(type)) {
                    field.setAccessible(true);
                    return field.get(target);
                }
            }
        }
        return null;
    }

    /**
     * Declared on the class itself, an instance method with exactly this return type.
     */
    static Method method(Class<?> target, String name, Class<?> ret, Class<?>... params) throws Exception {
        Method method = target.getDeclaredMethod(name, params);
        if (method.getReturnType() != ret || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(name + " ABI");
        }
        method.setAccessible(true);
        return method;
    }

    boolean enabled() {
        try {
            if (profile.equals("enabled_field")) return HookEntry.field(controller.getClass(), "mHbmControllerIsEnabled").getBoolean(controller);
            return profile.equals("native_support_method")
                    && (Boolean) method(controller.getClass(), "deviceSupportsHbm", boolean.class).invoke(controller);
        } catch (Throwable unreadable) {
            return false;
        }
    }

    /** timed_budget, ambient_only (the three times zero), or "" when the data cannot be tuned. */
    String tuning() {
        if (original == null || !enabled() || !(original[0] >= 0d)) return "";
        if (original[1] == 0d && original[2] == 0d && original[3] == 0d) return "ambient_only";
        return original[1] > 0d && original[2] > 0d && original[3] >= 0d && original[3] <= original[2]
                && original[2] <= original[1] ? "timed_budget" : "";
    }

    boolean tunable() {
        return !tuning().isEmpty();
    }

    boolean budgetTunable() {
        return tuning().equals("timed_budget");
    }

    /** Moves the mode's lux threshold, or puts the device's own back for NaN; times stay. */
    void tune(double lux) throws Exception {
        Field field = data.getClass().getField(DATA[0]);
        float next = (float) (Double.isNaN(lux) ? original[0] : lux);
        if (field.getFloat(data) != next) field.setFloat(data, next);
    }

    /** The top of the device's brightness mapping, or NaN when unreadable. */
    float max() {
        try {
            return (float) ControlCenterCalibration.last(ControlCenterCalibration.array(config, "mBrightness"));
        } catch (Throwable unreadable) {
            return Float.NaN;
        }
    }
}
