package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/**
 * What the hook framework loads into the display service, after it has handed XposedBridge its
 * backend. A runtime is created for each display power controller ("owner") the first time one
 * of its ramp animators is given a target, and the owner's class gets its hooks then.
 */
final class HookEntry {
    /**
     * Owner -> runtime, by identity; callers lock the map itself.
     */
    static final Map<Object, HookRuntime> states = new IdentityHashMap<>();
    /**
     * Owner classes whose thermal hook is installed.
     */
    static final Set<Class<?>> thermalSupported = ConcurrentHashMap.newKeySet();
    static final Set<Class<?>> owners = ConcurrentHashMap.newKeySet();

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        return ScreenBrightnessReading.field(type, name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static HookRuntime ownerState(Object owner) {
        synchronized (states) {
            return states.get(owner);
        }
    }

    /**
     * Called by the framework with the display service's class loader.
     */
    static void load(ClassLoader loader) {
        try {
            Method target = rampTarget(loader);
            // Installed before the feature hooks on the same method, so a new owner has its
            // runtime before they look for it.
            XposedBridge.hookMethod(target, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    Object owner = get(param.thisObject, "mDisplayPowerControllerImpl");
                    attach(owner);
                    HookRuntime state = ownerState(owner);
                    if (state != null && thermalSupported.contains(owner.getClass())) state.thermal.frame();
                    // Each display pass's target feeds the outdoor node lease.
                    if (state != null) state.outdoorNode.frame((Float) param.args[0]);
                }
            });
        } catch (Throwable failure) {
            XposedBridge.log("LumaCurve hook entry unavailable: " + failure);
            return;
        }
        TraditionalAnimation.install(loader);
        RawPanelOutputHooks.install(loader);
    }

    /**
     * The ramp's target entry, four-argument form first.
     */
    static Method rampTarget(ClassLoader loader) throws Exception {
        Class<?> ramp = Class.forName("com.android.server.display.RampAnimator", false, loader);
        try {
            return ramp.getDeclaredMethod("setAnimationTarget",
                    float.class, float.class, boolean.class, float.class);
        } catch (NoSuchMethodException first) {
            return ramp.getDeclaredMethod("setAnimationTarget", float.class, float.class, boolean.class);
        }
    }

    /**
     * Runs on the owner's display thread. Each owner class is hooked once; a closed runtime is
     * replaced.
     */
    static void attach(Object owner) {
        if (owner == null) return;
        synchronized (states) {
            HookRuntime current = states.get(owner);
            if (current != null && !current.closed) return;
        }
        Class<?> type = owner.getClass();
        if (owners.add(type)) {
            AppBrightnessIsolation.install(type);
            DimAodCompatibility.install(type);
            if (ThermalRelax.supports(type)) thermalSupported.add(type);
            OutdoorTuning.install(owner);
        }
        HookRuntime runtime = new HookRuntime(owner);
        synchronized (states) {
            states.put(owner, runtime);
        }
        runtime.start();
    }
}
