package top.pribenix.lumacurve.refactor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Outdoor boost state of one runtime. The sets hold the classes whose outdoor hooks are installed:
 * owners (boost), ranges (HBM controller range), peaks (owner peak), nitCaps (nit cap). The HBM
 * trigger, range and peak members those hooks would need are not known, so none is installed and
 * the boost stays inactive.
 */
final class OutdoorTuning {
    static final Set<Class<?>> owners = ConcurrentHashMap.newKeySet();
    static final Set<Class<?>> ranges = ConcurrentHashMap.newKeySet();
    static final Set<Class<?>> peaks = ConcurrentHashMap.newKeySet();
    static final Set<Class<?>> nitCaps = ConcurrentHashMap.newKeySet();

    final HookRuntime runtime;
    OutdoorOptions options = OutdoorOptions.parse(new JSONObject());
    final OutdoorPolicy policy = new OutdoorPolicy();
    final HbmAccess access;

    OutdoorTuning(HookRuntime runtime) {
        this.runtime = runtime;
        HbmAccess value = null;
        try {
            value = new HbmAccess(HookEntry.get(runtime.owner, "mHbmController"));
        } catch (Throwable absent) {
            // No HBM controller: nothing to boost.
        }
        access = value;
    }

    /**
     * Why the boost may not run now, or null.
     */
    String block() {
        if (runtime.thermalSeverity < 0 || runtime.thermalSeverity >= 3) return "thermal";
        if (runtime.power == null || runtime.power.isPowerSaveMode()) return "power_save";
        return null;
    }

    /**
     * The ambient lux the automatic brightness controller last settled on.
     */
    float lux() {
        try {
            Object impl = HookEntry.get(runtime.owner, "mAutomaticBrightnessControllerImpl");
            return ((Number) HookEntry.get(HookEntry.get(impl, "mAutomaticBrightnessController"), "mAmbientLux")).floatValue();
        } catch (Throwable unreadable) {
            return Float.NaN;
        }
    }

    boolean rangeSupported() {
        return access != null && owners.contains(runtime.owner.getClass())
                && ranges.contains(access.controller.getClass()) && peaks.contains(runtime.owner.getClass());
    }
}
