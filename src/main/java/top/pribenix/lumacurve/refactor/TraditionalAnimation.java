/*
 * Hooks the system RampAnimator's setAnimationTarget so that, on the default display,
 * automatic-brightness ramps use the caller's rate divided by a configured factor. install checks
 * the animator's fields and method signatures, then hooks the target method. For each enabled
 * state, the before-hook uses read to resolve and verify the display controller, its two ramp
 * nodes and the rate controller, and swaps the rate argument through rate. The after-hook records
 * each change in the shared weak map rates, which restore later walks to put the caller's rate
 * back for one owner. supported reports whether read currently succeeds.
 */
package top.pribenix.lumacurve.refactor;

import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import top.pribenix.lumacurve.refactor.hooking.HookTransaction;
import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/// 在传统双节点 RampAnimator 的目标入口按配置倍率调整自动亮度过渡速率。
final class TraditionalAnimation {
    /**
     * Animator classes already hooked. read refuses ramps whose class is not in this set, and
     * install returns early on a repeat call for the same class.
     */
    static final Set<Class<?>> installed = new HashSet<>();
    /**
     * Maps each ramp animator whose rate was changed to its original and applied rates. The keys
     * are weak, so the map does not keep animators alive, and its lock must be held while
     * iterating.
     */
    static final Map<Object, Saved> rates = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Resolves a field through HookEntry.field and accepts it only as an instance field of exactly
     * the given type; otherwise it throws NoSuchFieldException.
     */
    static Field field(Class<?> owner, String name, Class<?> type) throws Exception {
        Field value = HookEntry.field(owner, name);
        if (value.getType() != type || Modifier.isStatic(value.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        return value;
    }

    /**
     * getDeclaredMethod matches only methods declared on owner with this exact parameter list, not
     * inherited ones. The result must also have the given return type and be non-static, and it is
     * made accessible.
     */
    static Method method(Class<?> owner, String name, Class<?> returns, Class<?>... parameters)
            throws Exception {
        Method value = owner.getDeclaredMethod(name, parameters);
        if (value.getReturnType() != returns || Modifier.isStatic(value.getModifiers())) {
            throw new NoSuchMethodException(name);
        }
        value.setAccessible(true);
        return value;
    }

    /**
     * Returns the static int for the automatic-brightness reason. It throws unless each of the
     * four peer constants is also a static int with a different value, so any collision makes read
     * fail.
     */
    static int autoReason(Object owner) throws Exception {
        Field auto = HookEntry.field(owner.getClass(), "REASON_AUTO_BRIGHTNESS_RATE");
        if (auto.getType() != int.class || !Modifier.isStatic(auto.getModifiers())) {
            throw new NoSuchFieldException("auto rate reason");
        }
        int value = auto.getInt(null);
        String[] peers = {
                "REASON_THERMAL_BRIGHTNESS_RATE",
                "REASON_HDR_BRIGHTNESS_RATE",
                "REASON_MANUAL_BRIGHTNESS_RATE",
                "REASON_ZERO_RATE",
        };
        for (String name : peers) {
            Field peer = HookEntry.field(owner.getClass(), name);
            if (peer.getType() != int.class || !Modifier.isStatic(peer.getModifiers())
                    || peer.getInt(null) == value) {
                throw new NoSuchFieldException(name);
            }
        }
        return value;
    }

    static Binding read(HookRuntime state) throws Exception {
        Object owner = state.owner;
        // Any display other than the default one makes read, and so supported, fail.
        if (((Number) HookEntry.get(owner, "mDisplayId")).intValue() != Display.DEFAULT_DISPLAY) {
            throw new IllegalArgumentException("Not the primary display");
        }
        Object policy = method(owner.getClass(), "supportRefactorBrightnessPolicy", boolean.class)
                .invoke(owner);
        // Proceeds only when the policy method returns exactly false and neither refactor animator
        // field is set; a null result also rejects.
        if (!Boolean.FALSE.equals(policy)
                || HookEntry.get(owner, "mBrightnessAnimator") != null
                || HookEntry.get(owner, "mSdrBrightnessAnimator") != null) {
            throw new IllegalStateException("Refactor policy owns animation");
        }
        Object powerController = HookEntry.get(owner, "mDisplayPowerController");
        Object animator = HookEntry.get(powerController, "mScreenBrightnessRampAnimator");
        Binding value = new Binding();
        value.first = HookEntry.get(animator, "mFirst");
        value.second = HookEntry.get(animator, "mSecond");
        // Both ramp nodes must be distinct objects of one class, and that class must be one
        // install has hooked.
        if (value.first == null || value.second == null || value.first == value.second
                || value.first.getClass() != value.second.getClass()
                || !installed.contains(value.first.getClass())) {
            throw new IllegalStateException("Traditional dual ramp not ready");
        }
        value.display = powerController.getClass().getMethod("getDisplayPowerState")
                .invoke(powerController);
        // Each node must point back at this owner and drive the same display power state object.
        for (Object actual : new Object[]{value.first, value.second}) {
            if (HookEntry.get(actual, "mDisplayPowerControllerImpl") != owner
                    || HookEntry.get(actual, "mObject") != value.display) {
                throw new IllegalArgumentException("Ramp belongs to another output");
            }
        }
        Object firstProperty = HookEntry.get(value.first, "mProperty");
        Object secondProperty = HookEntry.get(value.second, "mProperty");
        value.firstName = (String) firstProperty.getClass().getMethod("getName")
                .invoke(firstProperty);
        value.secondName = (String) secondProperty.getClass().getMethod("getName")
                .invoke(secondProperty);
        Class<?> states = value.display.getClass();
        // The properties must be, by reference, the display state class's two static brightness
        // properties, with distinct non-null names that are later passed to the rate record.
        if (firstProperty != HookEntry.field(states, "SCREEN_BRIGHTNESS_FLOAT").get(null)
                || secondProperty != HookEntry.field(states, "SCREEN_SDR_BRIGHTNESS_FLOAT").get(null)
                || value.firstName == null
                || value.secondName == null || value.firstName.equals(value.secondName)) {
            throw new IllegalArgumentException("Unknown brightness properties");
        }
        value.controller = HookEntry.get(owner, "mRampRateController");
        // The auto reason is resolved before the ownership check below; a failure in either aborts
        // read.
        value.auto = autoReason(value.controller);
        if (HookEntry.get(value.controller, "mDisplayPowerControllerImpl") != owner) {
            throw new IllegalArgumentException("Rate controller belongs to another display");
        }
        // These two calls only confirm that mSlowChange and mRateModifier exist with the expected
        // types; the results are discarded because the hook reads the fields by name.
        field(value.controller.getClass(), "mSlowChange", boolean.class);
        value.record = HookEntry.get(value.controller, "mRateRecord");
        field(value.record.getClass(), "mRateModifier", int.class);
        // Stored in the binding and later invoked with a property name by the before-hook.
        value.reason = method(value.record.getClass(), "getCurrentRateReason",
                int.class, String.class);
        return value;
    }

    /**
     * True only when read completes; any Throwable, including reflection errors, yields false.
     */
    static boolean supported(HookRuntime state) {
        try {
            read(state);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void install(ClassLoader loader) {
        try {
            Class<?> ramp = Class.forName("com.android.server.display.RampAnimator", false, loader);
            if (installed.contains(ramp)) return;
            // Every field and signature the hook relies on is checked first, so a mismatch aborts
            // before anything is hooked and is only logged.
            for (String name : new String[]{"mCurrentValue", "mRate", "mTargetLinearValue"}) {
                field(ramp, name, float.class);
            }
            field(ramp, "mFirstTime", boolean.class);
            Method target;
            // The four-argument form is tried first, with the three-argument form as the fallback;
            // either one must return boolean and be non-static.
            try {
                target = ramp.getDeclaredMethod("setAnimationTarget",
                        float.class, float.class, boolean.class, float.class);
            } catch (NoSuchMethodException first) {
                target = ramp.getDeclaredMethod("setAnimationTarget",
                        float.class, float.class, boolean.class);
            }
            if (target.getReturnType() != boolean.class
                    || Modifier.isStatic(target.getModifiers())) {
                throw new NoSuchMethodException("traditional target ABI");
            }
            target.setAccessible(true);
            // A four-float setAnimationTarget and updateRampRate must also exist, though neither
            // is hooked.
            method(ramp, "setAnimationTarget", boolean.class,
                    float.class, float.class, float.class, float.class);
            method(ramp, "updateRampRate", float.class, float.class, float.class);
            // The class is marked installed and the transaction committed only after hookMethod
            // has returned.
            try (HookTransaction transaction = new HookTransaction()) {
                transaction.add(XposedBridge.hookMethod(target, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // States are visited under their map's lock. Only states with enabled[2]
                        // set that are running on the display thread are considered.
                        synchronized (HookEntry.states) {
                            for (HookRuntime state : HookEntry.states.values()) {
                                if (state.advanced.enabled[2] && state.onDisplayThread()) {
                                    try {
                                        Binding value = read(state);
                                        // A ramp that is not one of this state's two nodes moves
                                        // on to the next state. A Throwable from read or later is
                                        // swallowed, and the loop also moves on.
                                        if (param.thisObject != value.first
                                                && param.thisObject != value.second) {
                                            continue;
                                        }
                                        // Any earlier entry for this ramp is dropped before
                                        // deciding, so restore never reverts a rate left from an
                                        // older target.
                                        rates.remove(param.thisObject);
                                        Object impl = HookEntry.get(state.owner,
                                                "mAutomaticBrightnessControllerImpl");
                                        // The call is left unchanged unless tuning is allowed, a
                                        // slow change is flagged, the ramp is past its first
                                        // target and no rate modifier is set. Returning here also
                                        // stops the scan of the remaining states.
                                        if (!state.animationTuningAllowed(
                                                HookEntry.get(impl, "mAutomaticBrightnessController"),
                                                impl)
                                                || !Boolean.TRUE.equals(HookEntry.get(
                                                value.controller, "mSlowChange"))
                                                || Boolean.TRUE.equals(HookEntry.get(
                                                param.thisObject, "mFirstTime"))
                                                || ((Number) HookEntry.get(value.record, "mRateModifier"))
                                                .intValue() != 0) {
                                            return;
                                        }
                                        String property = param.thisObject == value.first
                                                ? value.firstName : value.secondName;
                                        // Only a ramp whose current rate reason for this property
                                        // equals the automatic-brightness reason is adjusted.
                                        if (((Number) value.reason.invoke(value.record, property)).intValue()
                                                != value.auto) {
                                            return;
                                        }
                                        float current = ((Number) HookEntry.get(
                                                param.thisObject, "mCurrentValue")).floatValue();
                                        float target = (float) param.args[0];
                                        float base = (float) param.args[1];
                                        // The factor comes from values index 9 when brightening
                                        // (target above current) and from index 10 otherwise.
                                        float adjusted = rate(current, target, base,
                                                state.advanced.values[target > current ? 9 : 10]);
                                        // The argument is replaced only when the rate actually
                                        // changes, and the pair is stashed on the param for the
                                        // after-hook.
                                        if (Float.compare(adjusted, base) != 0) {
                                            param.setObjectExtra("hyperlux.ramp.saved",
                                                    new Saved(state.owner, base, adjusted));
                                            param.args[1] = adjusted;
                                        }
                                        return;
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        Saved saved = (Saved) param.getObjectExtra("hyperlux.ramp.saved");
                        // Nothing is recorded if no change was made or the original method threw.
                        if (saved == null || param.hasThrowable()) return;
                        try {
                            // The entry is kept only if the animator actually stored the adjusted
                            // rate, since restore compares against that value.
                            if (((Number) HookEntry.get(param.thisObject, "mRate")).floatValue()
                                    != saved.applied) {
                                return;
                            }
                            rates.put(param.thisObject, saved);
                            synchronized (HookEntry.states) {
                                HookRuntime state = HookEntry.states.get(saved.owner);
                                // Counts the adjustment on the state that made it, if that state
                                // is still registered.
                                if (state != null) state.animationAdjustments++;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }));
                installed.add(ramp);
                transaction.commit();
            }
        } catch (Throwable failure) {
            XposedBridge.log("HyperLux traditional animation unavailable: " + failure);
        }
    }

    /**
     * Walks rates under its lock for entries from this state's owner. The original is written back
     * only while mRate still holds the applied value, so a rate the animator has since changed is
     * left alone. Entries are removed once handled; if reflection throws, the entry stays for a
     * later call and a message is logged.
     */
    static void restore(HookRuntime state) {
        synchronized (rates) {
            Iterator<Map.Entry<Object, Saved>> values = rates.entrySet().iterator();
            while (values.hasNext()) {
                Map.Entry<Object, Saved> item = values.next();
                Saved saved = item.getValue();
                if (saved.owner != state.owner) continue;
                try {
                    Field rate = field(item.getKey().getClass(), "mRate", float.class);
                    if (rate.getFloat(item.getKey()) == saved.applied) {
                        rate.setFloat(item.getKey(), saved.original);
                    }
                    values.remove();
                } catch (Throwable ignored) {
                    state.log("传统过渡速率等待原生动画更新");
                }
            }
        }
    }

    /**
     * Divides the caller's rate by factor: factor 2 turns base 0.2 into 0.1, and factor 0.5 turns
     * it into 0.4. base comes back unchanged when either brightness is non-finite or outside 0 to
     * 1, when the two are equal, when base is not finite and positive, or when factor lies outside
     * 0.5 to 3 (for example 4).
     */
    static float rate(float current, float target, float base, double factor) {
        if (!Float.isFinite(current) || !Float.isFinite(target)
                || current < 0f || current > 1f || target < 0f || target > 1f
                || current == target || !Float.isFinite(base) || base <= 0f
                || !Double.isFinite(factor) || factor < 0.5d || factor > 3d) {
            return base;
        }
        float adjusted = (float) (base / factor);
        // Falls back to base if the quotient is not finite or is not above zero.
        return Float.isFinite(adjusted) && adjusted > 0f ? adjusted : base;
    }

    /**
     * Objects and names that read resolves for one display, letting the before-hook check and
     * adjust a ramp call.
     */
    static final class Binding {
        Object controller;
        Object display;
        Object first;
        Object record;
        Object second;
        Method reason;
        String firstName;
        String secondName;
        int auto;
    }

    /**
     * Rate pair for one adjusted call: original is the rate the caller passed and applied is the
     * one substituted; owner ties the pair to a state for restore and counting.
     */
    static final class Saved {
        final Object owner;
        final float original;
        final float applied;

        Saved(Object owner, float original, float applied) {
            this.owner = owner;
            this.original = original;
            this.applied = applied;
        }
    }
}
