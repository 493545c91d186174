package top.pribenix.lumacurve.refactor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/**
 * Outdoor boost state of one runtime. The sets hold the classes the installed hooks serve: owners
 * (the boost, on the owner's getOverrideLimitBrightness), and through that hook peaks (owners whose
 * device mapping top it may reach), ranges (their HBM controllers, whose normal ceiling range
 * unlock lifts to that top) and nitCaps (owners whose nit conversion holds the cap).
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
    NitBrightnessLimit nits;
    OutdoorOprEnvelope envelope;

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
     * The boost raises the automatic target after the system's own limit: before it, the HBM
     * threshold follows the boost; the OPR relaxation runs on the legacy OPR limit.
     */
    static void install(Object owner) {
        Class<?> type = owner.getClass();
        try {
            HbmAccess access = new HbmAccess(HookEntry.get(owner, "mHbmController"));
            XposedBridge.hookMethod(HbmAccess.method(type, "getOverrideLimitBrightness", float.class, float.class), new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    HookRuntime state = HookEntry.ownerState(param.thisObject);
                    if (state != null) state.outdoor.decide();
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    HookRuntime state = HookEntry.ownerState(param.thisObject);
                    if (state != null) state.outdoor.boost(param);
                }
            });
            owners.add(type);
            if (OutdoorPolicy.valid(access.max())) {
                peaks.add(type);
                ranges.add(access.controller.getClass());
            }
            new NitBrightnessLimit(owner);
            nitCaps.add(type);
        } catch (Throwable failure) {
            XposedBridge.log("LumaCurve outdoor boost unavailable: " + failure);
        }
        try {
            XposedBridge.hookMethod(HbmAccess.method(type, "getRestrictedOprBrightness", float.class, float.class), new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    HookRuntime state = HookEntry.ownerState(param.thisObject);
                    if (state != null) state.outdoor.relax(param);
                }
            });
            OutdoorOpr.owners.add(type);
        } catch (Throwable failure) {
            XposedBridge.log("LumaCurve outdoor OPR relaxation unavailable: " + failure);
        }
    }

    /** Automatic brightness in strong light, with the app and the boost on and nothing blocking. */
    boolean running() {
        return options.enabled && access != null && !runtime.closed && "active".equals(runtime.phase)
                && runtime.appliesToUser() && runtime.brightnessControl.auto() && block() == null
                && lux() >= options.values[1];
    }

    /** Whether the boost runs in this pass; the HBM threshold follows it, so the system's mode joins. */
    void decide() throws Exception {
        policy.active = running();
        if (access != null && access.original != null) {
            access.tune(policy.active && options.hbmTuning && access.tunable() ? options.values[1] : Double.NaN);
        }
    }

    /** Moves the target toward the ceiling by the strength: the mapping top with range unlock. */
    void boost(XC_MethodHook.MethodHookParam param) throws Exception {
        if (!policy.active) return;
        float result = (Float) param.getResult();
        float ceiling = options.rangeUnlock && rangeSupported() ? access.max() : ControlCenterPartition.normal(runtime.owner);
        float boosted = result + (float) (options.values[0] / 100d) * (ceiling - result);
        if (boosted > result) param.setResult(cap(result, boosted));
    }

    /** Bright content keeps the OPR envelope's top instead of its own bin while the boost runs. */
    void relax(XC_MethodHook.MethodHookParam param) throws Exception {
        if (!policy.active || !options.oprRelax || !rangeSupported()
                || !OutdoorSdrScope.resolve(runtime.owner.getClass()).allows(runtime.owner)) return;
        if (envelope == null) envelope = new OutdoorOprEnvelope(runtime.owner);
        float restricted = (Float) param.getResult();
        param.setResult(cap(restricted, envelope.bound((Float) param.args[0], restricted,
                HookRuntime.optionalNumber(access.controller, "mBrightnessMin"), access.max())));
    }

    /** An outdoor result held at or under the nit cap, and never below what the system gave. */
    float cap(float floor, float value) {
        if (options.values[10] <= 0d) return value;
        try {
            if (nits == null) nits = new NitBrightnessLimit(runtime.owner);
            return Math.max(floor, Math.min(value, nits.resolve(options.values[10],
                    HookRuntime.optionalNumber(access.controller, "mBrightnessMin"), access.max())));
        } catch (Throwable unusable) {
            return floor;
        }
    }

    /** Teardown: the device's own HBM threshold goes back. */
    void close() {
        policy.active = false;
        try {
            if (access != null && access.original != null) access.tune(Double.NaN);
        } catch (Throwable unwritable) {
            runtime.log("HBM 门槛恢复失败：" + unwritable);
        }
    }

    /** The engine status's outdoor object, read by root's node daemon and the app's self-check. */
    JSONObject status() throws JSONException {
        Class<?> type = runtime.owner.getClass();
        try {
            OutdoorSdrScope.resolve(type);
        } catch (Exception recorded) {
            // Kept as the detail below.
        }
        JSONObject status = new JSONObject().put("options", options.json()).put("active", policy.active)
                .put("target_compatibility_profile", owners.contains(type) ? "override_target" : "")
                .put("sdr_compatibility_profile", OutdoorSdrScope.profile(type))
                .put("sdr_compatibility_detail", OutdoorSdrScope.detail(type));
        if (access != null) {
            status.put("hbm_controller_profile", access.profile).put("hbm_tuning_profile", access.tuning());
            if (OutdoorPolicy.valid(access.max())) status.put("device_mapping_max", access.max());
            if (access.original != null) {
                status.put("original_minimum_lux", access.original[0])
                        .put("original_time_window_ms", (long) access.original[1])
                        .put("original_time_max_ms", (long) access.original[2])
                        .put("original_time_min_ms", (long) access.original[3]);
            }
        }
        if (envelope != null) {
            status.put("opr_envelope_profile", envelope.profile).put("opr_envelope_detail", envelope.error);
            if (Float.isFinite(envelope.maximumNit)) status.put("opr_envelope_max_nit", envelope.maximumNit);
        }
        return status;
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
