package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;

import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/**
 * While the root writer holds the main panel node ("raw_panel"), the framework's ramps of that
 * owner are given no new target, so its output cannot overwrite the node.
 */
final class RawPanelOutputHooks {
    static volatile boolean installed;

    static boolean supports(Class<?> owner) {
        return installed && HookEntry.owners.contains(owner);
    }

    static void install(ClassLoader loader) {
        try {
            Method target = HookEntry.rampTarget(loader);
            if (target.getReturnType() != boolean.class) throw new NoSuchMethodException("setAnimationTarget ABI");
            XposedBridge.hookMethod(target, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    HookRuntime state = HookEntry.ownerState(HookEntry.get(param.thisObject, "mDisplayPowerControllerImpl"));
                    if (state != null && !state.closed && state.brightnessControl.owner.equals("raw_panel")) {
                        param.setResult(false);
                    }
                }
            });
            installed = true;
        } catch (Throwable failure) {
            XposedBridge.log("HyperLux raw panel output hooks unavailable: " + failure);
        }
    }
}
