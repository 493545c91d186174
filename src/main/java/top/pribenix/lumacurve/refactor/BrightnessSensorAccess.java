/*
 * Reads, through reflection on a display's brightness controller objects, which light sensor
 * really feeds automatic brightness, and refuses any setup it cannot verify. selection walks from
 * the controller to its impl and automatic controller, takes the sensor in the main slot and, when
 * the impl reports FOV support, asks switchLightSensor which sensor is actually used. read builds
 * on selection, adding the sensor manager, an optional dual-sensor policy, lux scales and the
 * physical display id into a Binding. mainValue converts incoming events with that Binding, and
 * evidence reports both steps as JSON without throwing.
 */
package top.pribenix.lumacurve.refactor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Display;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

final class BrightnessSensorAccess {
    /**
     * Result of selection: configured is the sensor in the controller's slot, main the one
     * actually used (they differ only on the FOV path), and profile labels the path that accepted
     * it.
     */
    static final class Selection {
        Object impl;
        Object controller;
        Sensor configured;
        Sensor main;
        boolean fov;
        String profile;
    }

    /**
     * Holds what read gathers to convert events and to tell when the hooked objects or sensors
     * change; both scales start at 1 so a sensor without a dual-sensor policy reads unscaled.
     */
    static final class Binding {
        Object impl;
        Object controller;
        Object policy;
        Object panelConfig;
        SensorManager manager;
        Sensor main;
        Sensor configured;
        Sensor assist;
        Method driving;
        String physicalId = "";
        String profile = "";
        boolean fov;
        float mainScale = 1f;
        float assistScale = 1f;

        /**
         * Controller objects are compared by identity and sensors through
         * BrightnessSensorAccess.same, so two distinct Sensor wrappers of the same hardware still
         * count as equal.
         */
        boolean same(Binding other) {
            return other != null && impl == other.impl && profile.equals(other.profile)
                    && controller == other.controller && policy == other.policy
                    && panelConfig == other.panelConfig && physicalId.equals(other.physicalId)
                    && manager == other.manager && BrightnessSensorAccess.same(main, other.main)
                    && BrightnessSensorAccess.same(configured, other.configured)
                    && BrightnessSensorAccess.same(assist, other.assist)
                    && mainScale == other.mainScale && assistScale == other.assistScale;
        }
    }

    /**
     * Resolved once at class load; when the hidden method cannot be found it stays null and same
     * then matches only identical references.
     */
    static final Method HANDLE = handle();

    // Hidden Sensor#getHandle identifies the physical sensor behind two Sensor objects.
    static Method handle() {
        try {
            Method method = Sensor.class.getDeclaredMethod("getHandle");
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks run cheapest first: identical references (including two nulls) match, a null or a
     * type mismatch fails, then handles decide, e.g. two objects of one type both with handle 7
     * match; any reflection failure counts as different.
     */
    static boolean same(Sensor left, Sensor right) {
        if (left == right) return true;
        if (left == null || right == null || left.getType() != right.getType()) return false;
        try {
            return HANDLE != null
                    && ((Number) HANDLE.invoke(left)).intValue()
                    == ((Number) HANDLE.invoke(right)).intValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only two kinds get a label here: standard light sensors, and private-range sensors with the
     * secondary light string type that also pass scalarMetadata; every other sensor gets an empty
     * label, which selection treats as rejection.
     */
    static String profile(Sensor sensor) {
        if (sensor == null) return "";
        if (sensor.getType() == Sensor.TYPE_LIGHT) return "oem_main";
        return sensor.getType() >= Sensor.TYPE_DEVICE_PRIVATE_BASE
                && "xiaomi.sensor.light_secondary".equals(sensor.getStringType())
                && scalarMetadata(sensor)
                ? "oem_selected_secondary" : "";
    }

    static Object impl(Object controller) throws Exception {
        return HookEntry.get(controller, "mAutomaticBrightnessControllerImpl");
    }

    /**
     * getMethod finds public methods including inherited ones; an exact return type and an
     * instance method are required, so a same-named method of another shape fails with
     * NoSuchMethodException instead of being invoked.
     */
    static Method method(
            Object target, String name, Class<?> result, Class<?>... arguments) throws Exception {
        Method method = target.getClass().getMethod(name, arguments);
        if (method.getReturnType() != result || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(name);
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Accepts only non-wake-up, on-change sensors that AuxiliarySensorIdentity.permissionFree
     * allows, with a finite positive maximum range and a finite non-negative resolution.
     */
    static boolean scalarMetadata(Sensor sensor) {
        return sensor != null && !sensor.isWakeUpSensor()
                && sensor.getReportingMode() == Sensor.REPORTING_MODE_ON_CHANGE
                && AuxiliarySensorIdentity.permissionFree(sensor)
                && Float.isFinite(sensor.getMaximumRange())
                && sensor.getMaximumRange() > 0f
                && Float.isFinite(sensor.getResolution())
                && sensor.getResolution() >= 0f;
    }

    /**
     * Only the default display is handled; any other display id throws before anything else is
     * read.
     */
    static Selection selection(Object controller) throws Exception {
        if (((Number) HookEntry.get(controller, "mDisplayId")).intValue()
                != Display.DEFAULT_DISPLAY) {
            throw new IllegalArgumentException("Not the default display");
        }
        Selection result = new Selection();
        result.impl = impl(controller);
        result.controller = HookEntry.get(result.impl, "mAutomaticBrightnessController");
        result.configured = (Sensor) HookEntry.get(result.controller, "mLightSensor");
        result.main = result.configured;
        if (result.configured == null) {
            throw new IllegalStateException("Configured main light sensor not ready");
        }
        // A standard light sensor in the main slot is accepted at once, without querying FOV
        // support.
        if (result.configured.getType() == Sensor.TYPE_LIGHT) {
            result.profile = "oem_main";
            return result;
        }
        // A missing field means no FOV support, while a present value that is not a Boolean
        // throws.
        Object supportFov = optional(result.impl, "mSupportFovSensor");
        if (supportFov != null && !(supportFov instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid FOV support flag");
        }
        if (Boolean.TRUE.equals(supportFov)) {
            if (((Number) HookEntry.get(result.impl, "mDisplayId")).intValue()
                    != Display.DEFAULT_DISPLAY) {
                throw new IllegalArgumentException("FOV source belongs to another display");
            }
            Sensor fov = (Sensor) HookEntry.get(result.impl, "mLightFovSensor");
            Method switcher = method(
                    result.impl, "switchLightSensor", Sensor.class, Sensor.class);
            // The impl is handed the configured sensor and returns the one it would really listen
            // to.
            Sensor selected = (Sensor) switcher.invoke(result.impl, result.configured);
            if (fov != null) {
                // The switch must return the FOV sensor's own hardware, in the private type range,
                // with an empty string type and scalar metadata; only then does main change away
                // from configured.
                if (!same(selected, fov) || selected.getType() < Sensor.TYPE_DEVICE_PRIVATE_BASE
                        || !"".equals(selected.getStringType())
                        || !scalarMetadata(selected)) {
                    throw new IllegalArgumentException("Unverified OEM FOV selection");
                }
                result.main = selected;
                result.fov = true;
                result.profile = "oem_selected_fov";
                return result;
            }
            // Without an FOV sensor the switch must keep the configured sensor, so main stays
            // configured and is labelled below.
            if (!same(selected, result.configured)) {
                throw new IllegalArgumentException("Unverified OEM main selection");
            }
        }
        result.profile = profile(result.main);
        if (result.profile.isEmpty()) {
            throw new IllegalArgumentException("Unverified selected main light sensor");
        }
        return result;
    }

    /**
     * Only a missing field turns into null; other failures propagate, and a field that holds null
     * also returns null, so callers cannot tell the two apart.
     */
    static Object optional(Object target, String name) throws Exception {
        try {
            return HookEntry.get(target, name);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * Accepts values in (0, 100]: 2.5 passes, while 0, a negative number, NaN or 150 throw.
     */
    static float scale(Object owner, String field) throws Exception {
        float value = ((Number) HookEntry.get(owner, field)).floatValue();
        if (!Float.isFinite(value) || value <= 0f || value > 100f) {
            throw new IllegalArgumentException("Invalid sensor lux scale: " + field);
        }
        return value;
    }

    static Binding read(Object controller) throws Exception {
        Binding result = new Binding();
        Selection selection = selection(controller);
        result.main = selection.main;
        result.configured = selection.configured;
        result.profile = selection.profile;
        result.impl = selection.impl;
        result.controller = selection.controller;
        result.fov = selection.fov;
        result.manager = (SensorManager) HookEntry.get(result.controller, "mSensorManager");
        if (result.manager == null) {
            throw new IllegalStateException("Main sensor manager not ready");
        }
        // Policy factors overwrite the default scales of 1; on the FOV path mainScale is replaced
        // again by getFovAmplifyFactor below.
        result.policy = optional(result.impl, "mDualSensorPolicy");
        if (result.policy != null) {
            result.assist = (Sensor) HookEntry.get(result.policy, "mAssistLightSensor");
            result.mainScale = scale(result.policy, "mFovAmplifyFactor");
            result.assistScale = scale(result.policy, "mAssistFovAmplifyFactor");
        }
        if (result.fov) {
            result.driving = method(result.impl, "getDrivingStatus", boolean.class);
            Method scale = method(result.impl, "getFovAmplifyFactor", float.class);
            result.mainScale = ((Number) scale.invoke(result.impl)).floatValue();
            if (!Float.isFinite(result.mainScale)
                    || result.mainScale <= 0f || result.mainScale > 100f) {
                throw new IllegalArgumentException("Invalid FOV lux scale");
            }
        } else if (result.profile.equals("oem_selected_secondary")
                && result.mainScale != 1f) {
            throw new IllegalArgumentException("Unverified secondary sensor conversion");
        }
        // An assist sensor is refused when AuxiliarySensorIdentity.accepted rejects it or when it
        // is the same hardware as main.
        if (result.assist != null
                && (!AuxiliarySensorIdentity.accepted(result.assist)
                || same(result.main, result.assist))) {
            throw new IllegalArgumentException("Invalid or duplicate auxiliary light sensor");
        }
        // Panel config and physical id are optional; physicalId keeps its default when either
        // field is absent, but a non-String id throws.
        result.panelConfig = optional(controller, "mDisplayDeviceConfig");
        Object power = optional(controller, "mDisplayPowerController");
        if (power != null) {
            Object id = optional(power, "mUniqueDisplayId");
            if (id != null) {
                if (!(id instanceof String)) {
                    throw new IllegalArgumentException("Invalid physical display identity");
                }
                result.physicalId = (String) id;
            }
        }
        return result;
    }

    /**
     * Without FOV, values[0] is scaled, e.g. 40 lux with mainScale 1.5 gives 60. On the FOV path
     * driving is queried only when values has more than two entries and values[1] is 1: with {40,
     * 1, 30}, scale 2 and driving true the result is 60, otherwise the raw 40 is returned
     * unscaled.
     */
    static float mainValue(Binding current, SensorEvent event) throws Exception {
        if (current == null) throw new IllegalStateException("No current sensor binding");
        if (!current.fov) return event.values[0] * current.mainScale;
        // FOV events carry a flag in values[1] and an alternate reading in values[2] while driving.
        if (event.values.length > 2 && event.values[1] == 1f
                && Boolean.TRUE.equals(current.driving.invoke(current.impl))) {
            return event.values[2] * current.mainScale;
        }
        return event.values[0];
    }

    /**
     * Failures of each step are recorded as text instead of thrown, so the caller always gets an
     * object; display_id is written as 0 because selection succeeds only for the default display.
     */
    static JSONObject evidence(Object controller) throws JSONException {
        JSONObject result = new JSONObject()
                .put("source", "automatic_brightness_controller")
                .put("extra_listener", false);
        try {
            Selection selection = selection(controller);
            Sensor sensor = selection.main;
            result
                    .put("profile", selection.profile)
                    .put("binding_source", selection.fov
                            ? "oem_fov_override" : "abc_main_slot")
                    .put("configured_sensor_name", selection.configured == null
                            ? "" : selection.configured.getName())
                    .put("sensor_name", sensor.getName())
                    .put("sensor_type", sensor.getType())
                    .put("sensor_string_type", sensor.getStringType())
                    .put("display_id", 0);
        } catch (Throwable throwable) {
            result.put("profile", "").put("detail", throwable.toString());
        }
        try {
            // read runs selection again, so a selection failure above also appears here as
            // input_detail.
            Binding binding = read(controller);
            result
                    .put("input_mode", binding.assist == null
                            ? "single_main" : "dual_input")
                    .put("assist_source_present", binding.assist != null);
        } catch (Throwable throwable) {
            result.put("input_detail", throwable.toString());
        }
        return result;
    }
}
