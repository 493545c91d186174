package top.pribenix.lumacurve.refactor;

import android.os.PowerManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Thermal relax: only the display layer's battery thermal brightness limit (the owner's
 * mBatteryThermalLimitBrightness) is lifted to full scale, and only while the battery stays below
 * thermal_ceiling and the system reports less than severe throttling. At the ceiling the limit is
 * handed back until the battery has cooled thermal_cooling below it (ThermalPolicy).
 */
final class ThermalRelax {
    static final String LIMIT = "mBatteryThermalLimitBrightness";

    final HookRuntime runtime;
    boolean enabled;
    float cooling = 1f;
    /** Set at the ceiling, cleared once the battery has cooled enough. */
    boolean hot;
    FieldOverride lifted;

    ThermalRelax(HookRuntime runtime) {
        this.runtime = runtime;
    }

    static boolean supports(Class<?> owner) {
        try {
            Class<?> type = HookEntry.field(owner, LIMIT).getType();
            return type == Float.class || type == float.class;
        } catch (Throwable absent) {
            return false;
        }
    }

    void configure(JSONObject config, boolean active) {
        enabled = active && config.optBoolean("thermal_relax");
        cooling = (float) config.optDouble("thermal_cooling", 1d);
    }

    boolean allowed() {
        float temperature = runtime.batteryTemperature;
        if (temperature >= runtime.thermalCeiling) hot = true;
        else if (temperature <= runtime.thermalCeiling - cooling) hot = false;
        return enabled && !hot && Float.isFinite(temperature) && !runtime.closed && runtime.appliesToUser()
                && runtime.thermalSeverity >= 0 && runtime.thermalSeverity < PowerManager.THERMAL_STATUS_SEVERE;
    }

    /**
     * Each display frame: lifts the limit, or puts the system's value back. A limit the system
     * wrote meanwhile is left in place and becomes the value to hand back.
     */
    void frame() {
        try {
            boolean relax = allowed();
            if (lifted != null && (!relax || !Float.valueOf(1f).equals(lifted.field.get(runtime.owner)))) {
                lifted.close();
                lifted = null;
            }
            if (relax && lifted == null) {
                Field limit = HookEntry.field(runtime.owner.getClass(), LIMIT);
                lifted = FieldOverride.apply(runtime.owner, limit, 1f);
            }
        } catch (Throwable failure) {
            runtime.log("温控调整失败：" + failure);
        }
    }
}
