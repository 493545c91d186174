/*
 * Reflection helpers for the traditional route: read passes field reads to HookEntry.get, method
 * walks up from the class through each superclass for a declared method and makes it accessible,
 * and interpolator uses that walk to find interpolate(float) on a spline's runtime class.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;

/**
 * Reflection used on the traditional (physical mapping) route.
 */
final class TraditionalAdapter {
    static Object read(Object target, String name) throws Exception {
        return HookEntry.get(target, name);
    }

    /**
     * Declared on the class or one of its superclasses.
     */
    static Method method(Class<?> type, String name, Class<?>... params) throws Exception {
        for (Class<?> item = type; item != null; item = item.getSuperclass()) {
            try {
                Method method = item.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Reached only after every class up the chain lacks a method with this name and these
        // parameter types.
        throw new NoSuchMethodException(name);
    }

    static Method interpolator(Object spline) throws Exception {
        return method(spline.getClass(), "interpolate", float.class);
    }
}
