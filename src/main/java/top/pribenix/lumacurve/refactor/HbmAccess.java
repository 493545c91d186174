package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The high-brightness-mode controller of an owner. Only its floor (mBrightnessMin) is a known
 * member; its trigger, time budget and peak are not, so those report "not tunable" and the peak
 * is unknown.
 */
final class HbmAccess {
    final Object controller;

    HbmAccess(Object controller) throws Exception {
        if (controller == null) throw new IllegalStateException("HBM 控制器尚未就绪");
        if (HookEntry.field(controller.getClass(), "mBrightnessMin").getType() != float.class) {
            throw new NoSuchFieldException("mBrightnessMin");
        }
        this.controller = controller;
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

    boolean tunable() {
        return false;
    }

    boolean budgetTunable() {
        return false;
    }

    float max() {
        throw new IllegalStateException("HBM 峰值接口未知");
    }
}
