/*
 * Installs two hooks per manager class to cap the dimming adjustment during automatic DIM in
 * full-AOD mode. A hook on `adjustSdrBrightness` pushes a `Frame` of its arguments onto a
 * per-thread stack. A hook on `adjustBrightnessWhenDimming` may replace that method's raised
 * result with its own input when called inside such a frame on the same object. `Profile` resolves
 * and type-checks every reflective member before any hook is placed, so a mismatch makes `install`
 * fail instead of the hooks. Install outcomes are cached per class under the class lock.
 * Corrections update `Counters` on the owner's `HookRuntime`, which `status` reports.
 */
package top.pribenix.lumacurve.refactor;

import android.os.SystemClock;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import top.pribenix.lumacurve.refactor.hooking.HookTransaction;
import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/**
 * Keeps the vendor dimming adjustment from raising brightness above its input while an automatic
 * DIM transition runs on the default display in full-AOD mode.
 */
final class DimAodCompatibility {
    /**
     * Reported as the profile in `status` only for classes whose install succeeded.
     */
    static final String ROUTE = "automatic_dim_aod_cap";
    /**
     * Both maps are keyed by manager class and read or written only under the class lock.
     * `installed` holds successful profiles; `errors` holds the `toString` of the failure.
     */
    static final Map<Class<?>, Profile> installed = new HashMap<>();
    static final Map<Class<?>, String> errors = new HashMap<>();
    static final String FRAME = "hyperlux.dim.frame";
    static final String INPUT = "hyperlux.dim.input";
    /**
     * Innermost active outer-call frame on this thread; each `Frame` links to the one it covers.
     */
    static final ThreadLocal<Frame> current = new ThreadLocal<>();

    /**
     * Idempotent per class. A class that failed once keeps returning false without another
     * attempt, because its error stays cached.
     */
    static synchronized boolean install(Class<?> manager) {
        if (installed.containsKey(manager)) return true;
        if (errors.containsKey(manager)) return false;
        try {
            Profile profile = new Profile(manager);
            try (HookTransaction transaction = new HookTransaction()) {
                transaction.add(XposedBridge.hookMethod(profile.outer, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // The `Frame` constructor reads `current` as its previous frame before it
                        // replaces it, building the stack.
                        Frame frame = new Frame(param);
                        param.setObjectExtra(FRAME, frame);
                        current.set(frame);
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        Frame frame = (Frame) param.getObjectExtra(FRAME);
                        if (frame == null) return;
                        // Restores the covered frame so nested calls unwind correctly, and clears
                        // the thread-local when the outermost call returns.
                        if (frame.previous == null) current.remove();
                        else current.set(frame.previous);
                    }
                }));
                transaction.add(XposedBridge.hookMethod(profile.inner, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // The original first argument is kept so the after-hook can compare the
                        // result with the value the call received.
                        param.setObjectExtra(INPUT, param.args[0]);
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        Frame frame = current.get();
                        // Skips calls outside an outer frame, calls on a different manager
                        // instance, calls that threw, and calls whose second argument is not true.
                        if (frame == null || frame.owner != param.thisObject || param.hasThrowable()
                                || !Boolean.TRUE.equals(param.args[1])) return;
                        Object inputValue = param.getObjectExtra(INPUT);
                        Object resultValue = param.getResult();
                        if (!(inputValue instanceof Float) || !(resultValue instanceof Float)) return;
                        float input = (Float) inputValue;
                        float result = (Float) resultValue;
                        // For example, input 0.3 with result 0.5 qualifies and is replaced by 0.3.
                        // Input 0.3 with result 0.2, a zero input, NaN, or a result above 1 is
                        // left untouched.
                        if (!Float.isFinite(input) || !Float.isFinite(result) || input <= 0f
                                || input > 1f || result <= input || result > 1f) return;
                        // The runtime may be null; allows rejects that case.
                        HookRuntime runtime = HookEntry.ownerState(frame.owner);
                        try {
                            if (!profile.allows(frame, runtime)) return;
                            param.setResult(input);
                            // `runtime` is non-null here because `allows` returns false for null.
                            Counters counters = runtime.dimAod;
                            ++counters.corrections;
                            counters.lastElapsed = SystemClock.elapsedRealtime();
                            counters.input = input;
                            counters.nativeResult = result;
                            counters.error = "";
                            // Only the first correction is logged; later ones just update the
                            // counters.
                            if (counters.corrections == 1L) {
                                runtime.log("已协调熄屏前降亮，避免息屏目标重新抬高亮度");
                            }
                            runtime.queuePublish();
                        } catch (Throwable error) {
                            if (runtime != null) runtime.dimAod.error = error.getClass().getSimpleName();
                        }
                    }
                }));
                transaction.commit();
            }
            // Recorded only after both hooks are committed.
            installed.put(manager, profile);
            errors.remove(manager);
            return true;
        } catch (Throwable error) {
            errors.put(manager, error.toString());
            return false;
        }
    }

    static synchronized boolean matched(Class<?> manager) {
        return installed.containsKey(manager);
    }

    /**
     * False for classes never installed. Otherwise checks that the controller, its request, its
     * power state and the doze strategy are populated; reflective failures propagate.
     */
    static synchronized boolean supported(Object manager) throws Exception {
        Profile profile = installed.get(manager.getClass());
        return profile != null && profile.ready(manager);
    }

    /**
     * The maps are read under the class lock, while the counters are read without it.
     * "last_output" equals the input because each correction returns the input.
     */
    static JSONObject status(HookRuntime runtime) throws JSONException {
        Class<?> key = runtime.owner.getClass();
        String profile;
        String error;
        synchronized (DimAodCompatibility.class) {
            profile = installed.containsKey(key) ? ROUTE : "";
            error = errors.containsKey(key) ? errors.get(key) : "";
        }
        Counters counters = runtime.dimAod;
        JSONObject status = new JSONObject()
                .put("profile", profile)
                .put("detail", error)
                .put("runtime_error", counters.error)
                .put("corrections", counters.corrections)
                .put("last_elapsed_ms", counters.lastElapsed);
        // The dim values are reported only after a correction has stored a finite input; NaN marks
        // none yet.
        if (Float.isFinite(counters.input)) {
            status.put("last_dim_input", counters.input)
                    .put("last_native_aod_result", counters.nativeResult)
                    .put("last_output", counters.input);
        }
        return status;
    }

    /**
     * Requires the exact field type and an instance field. Finding the field is delegated to
     * `HookEntry.field`.
     */
    static Field field(Class<?> type, String name, Class<?> expected) throws Exception {
        Field field = HookEntry.field(type, name);
        if (field.getType() != expected || Modifier.isStatic(field.getModifiers())) {
            throw new IllegalStateException("Unexpected DIM field: " + name);
        }
        return field;
    }

    /**
     * `getDeclaredMethod` searches only this class, not superclasses. The return type must match
     * exactly and the method must be non-static.
     */
    static Method method(Class<?> type, String name, Class<?> result,
            Class<?>... arguments) throws Exception {
        Method method = type.getDeclaredMethod(name, arguments);
        if (method.getReturnType() != result || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalStateException("Unexpected DIM method: " + name);
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Must be a static int, read with a null receiver.
     */
    static int constant(Class<?> type, String name) throws Exception {
        Field field = HookEntry.field(type, name);
        if (field.getType() != Integer.TYPE || !Modifier.isStatic(field.getModifiers())) {
            throw new IllegalStateException("Unexpected DIM constant: " + name);
        }
        return field.getInt(null);
    }

    /**
     * Argument indices follow the hooked `adjustSdrBrightness` signature: (float, boolean
     * automatic, BrightnessReason, boolean, boolean dimming).
     */
    static final class Frame {
        final Frame previous = current.get();
        final Object owner;
        final Object reason;
        final boolean automatic;
        final boolean dimming;

        Frame(XC_MethodHook.MethodHookParam param) {
            owner = param.thisObject;
            reason = param.args[2];
            automatic = Boolean.TRUE.equals(param.args[1]);
            dimming = Boolean.TRUE.equals(param.args[4]);
        }
    }

    /**
     * -1 and NaN mean no correction has happened yet.
     */
    static final class Counters {
        long corrections;
        long lastElapsed = -1L;
        float input = Float.NaN;
        float nativeResult = Float.NaN;
        String error = "";
    }

    static final class Profile {
        final Method outer;
        final Method inner;
        final Method fullAod;
        final Method hdr;
        final Field display;
        final Field automatic;
        final Field controller;
        final Field strategy;
        final Field controllerDisplay;
        final Field request;
        final Field policy;
        final Method powerState;
        final Method screenState;
        final Method reason;
        final Method modifier;
        final Method strategyFullAod;
        final int dimPolicy;
        final int automaticReason;
        final int dimModifier;

        Profile(Class<?> manager) throws Exception {
            ClassLoader loader = manager.getClassLoader();
            // Classes are loaded through the manager's own class loader without being initialized.
            Class<?> displayPower = Class.forName(
                    "com.android.server.display.DisplayPowerController", false, loader);
            Class<?> displayState = Class.forName(
                    "com.android.server.display.DisplayPowerState", false, loader);
            Class<?> powerRequest = Class.forName(
                    "android.hardware.display.DisplayManagerInternal$DisplayPowerRequest",
                    false, loader);
            Class<?> brightnessReason = Class.forName(
                    "com.android.server.display.brightness.BrightnessReason", false, loader);
            Class<?> dozeStrategy = Class.forName(
                    "com.android.server.display.brightness.strategy"
                            + ".DozeBrightnessStrategyImpl", false, loader);
            outer = method(manager, "adjustSdrBrightness", Float.TYPE, Float.TYPE,
                    Boolean.TYPE, brightnessReason, Boolean.TYPE, Boolean.TYPE);
            inner = method(manager, "adjustBrightnessWhenDimming", Float.TYPE,
                    Float.TYPE, Boolean.TYPE);
            fullAod = method(manager, "isFullAodStateForBrightness", Boolean.TYPE);
            hdr = method(manager, "isHdrScene", Boolean.TYPE);
            display = field(manager, "mDisplayId", Integer.TYPE);
            automatic = field(manager, "mAutoBrightnessEnable", Boolean.TYPE);
            controller = field(manager, "mDisplayPowerController", displayPower);
            strategy = field(manager, "mDozeBrightnessStrategy", dozeStrategy);
            controllerDisplay = field(displayPower, "mDisplayId", Integer.TYPE);
            request = field(displayPower, "mPowerRequest", powerRequest);
            policy = field(powerRequest, "policy", Integer.TYPE);
            powerState = method(displayPower, "getDisplayPowerState", displayState);
            screenState = method(displayState, "getScreenState", Integer.TYPE);
            reason = method(brightnessReason, "getReason", Integer.TYPE);
            modifier = method(brightnessReason, "getModifier", Integer.TYPE);
            strategyFullAod = method(dozeStrategy, "getFullAodStateForBrightness", Boolean.TYPE);
            // The result is unused; this only requires that the method exists with a float return,
            // or install fails.
            method(dozeStrategy, "getAodScreenBrightness", Float.TYPE);
            dimPolicy = constant(powerRequest, "POLICY_DIM");
            automaticReason = constant(brightnessReason, "REASON_AUTOMATIC");
            dimModifier = constant(brightnessReason, "MODIFIER_DIMMED");
            // The DIM modifier is later used as a mask, so it must be a single bit. For example, 4
            // & 3 == 0 passes, while 6 & 5 == 4 fails.
            if (dimPolicy < 0 || automaticReason <= 0 || dimModifier <= 0
                    || (dimModifier & (dimModifier - 1)) != 0) {
                throw new IllegalStateException("Invalid DIM constants");
            }
            // The DIM policy value must differ from the OFF, DOZE and BRIGHT values so that an
            // equality test identifies DIM alone.
            for (String name : new String[]{"POLICY_OFF", "POLICY_DOZE", "POLICY_BRIGHT"}) {
                if (dimPolicy == constant(powerRequest, name)) {
                    throw new IllegalStateException("Aliased DIM policy");
                }
            }
        }

        boolean ready(Object manager) throws Exception {
            // Also invokes `getDisplayPowerState`, so this can throw.
            Object power = controller.get(manager);
            return power != null && request.get(power) != null && powerState.invoke(power) != null
                    && strategy.get(manager) != null;
        }

        boolean allows(Frame frame, HookRuntime runtime) throws Exception {
            // Cheap runtime checks run first; reflective calls run only after they pass.
            if (runtime == null || runtime.closed || runtime.changing || !runtime.onDisplayThread()
                    || !runtime.phase.equals("active") || runtime.backend.plan() == null
                    || !runtime.appliesToUser() || !frame.automatic || !frame.dimming
                    || frame.reason == null
                    || !Boolean.TRUE.equals(runtime.backend.get("mUseAutoBrightness"))) return false;
            Object manager = frame.owner;
            Object power = controller.get(manager);
            Object dozing = strategy.get(manager);
            // Limited to the default display, with the manager's own auto-brightness flag on and
            // its controller also on the default display.
            if (display.getInt(manager) != Display.DEFAULT_DISPLAY || !automatic.getBoolean(manager)
                    || power == null || controllerDisplay.getInt(power) != Display.DEFAULT_DISPLAY
                    || dozing == null) {
                return false;
            }
            Object currentRequest = request.get(power);
            Object state = powerState.invoke(power);
            // A null returned from a reflective int getter would fail on unboxing; the caller's
            // `Throwable` catch then keeps the native result.
            return currentRequest != null
                    && policy.getInt(currentRequest) == dimPolicy
                    && state != null
                    && (Integer) screenState.invoke(state) == Display.STATE_ON
                    && (Integer) reason.invoke(frame.reason) == automaticReason
                    && ((Integer) modifier.invoke(frame.reason) & dimModifier) != 0
                    && Boolean.TRUE.equals(fullAod.invoke(manager))
                    && Boolean.TRUE.equals(strategyFullAod.invoke(dozing))
                    && Boolean.FALSE.equals(hdr.invoke(manager));
        }
    }
}
