/*
 * Static front over a pluggable Backend that does the real hooking; initialize() accepts only the
 * first backend. Every Unhook returned by hookMethod() also removes itself from a global set. That
 * set keeps hookCount() at the number of live hooks and lets unhookAll() remove them all.
 */
package top.pribenix.lumacurve.refactor.hooking;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook.Unhook;

public final class XposedBridge {
    public interface Backend {
        Unhook hook(Method method, XC_MethodHook callback);
        Object original(Method method, Object thisObject, Object[] args) throws Throwable;
        void log(String message);
    }

    /**
     * Volatile so invokeOriginalMethod() and log() can read it without the lock; writes happen
     * under the class lock.
     */
    private static volatile Backend backend;
    private static final Set<Unhook> handles = new LinkedHashSet<>();

    public static synchronized boolean initialize(Backend value) {
        if (backend != null) return false;
        backend = value;
        return true;
    }

    public static synchronized int hookCount() { return handles.size(); }

    public static Unhook hookMethod(Method method, XC_MethodHook callback) {
        Backend current;
        synchronized (XposedBridge.class) { current = backend; }
        if (current == null) throw new IllegalStateException("Hook backend not initialized");
        Unhook source = current.hook(method, callback);
        // The one-element array lets the lambda refer to the Unhook it belongs to.
        Unhook[] holder = new Unhook[1];
        holder[0] = new Unhook(() -> {
            source.unhook();
            synchronized (XposedBridge.class) { handles.remove(holder[0]); }
        });
        // Registered only after the backend hook succeeded.
        synchronized (XposedBridge.class) { handles.add(holder[0]); }
        return holder[0];
    }

    /**
     * Hooks every declared method with the given name, covering overloads but not inherited
     * methods, and returns an empty set if none match. If any hook fails, those already added in
     * this call are rolled back before rethrowing.
     */
    public static Set<Unhook> hookAllMethods(Class<?> owner, String name, XC_MethodHook callback) {
        Set<Unhook> local = new LinkedHashSet<>();
        try {
            for (Method method : owner.getDeclaredMethods()) {
                if (method.getName().equals(name)) local.add(hookMethod(method, callback));
            }
            return local;
        } catch (Throwable error) {
            HookTransaction.rollbackAll(local);
            throw error;
        }
    }

    public static Object invokeOriginalMethod(Method method, Object thisObject, Object[] args)
            throws Throwable {
        Backend current = backend;
        if (current == null) throw new IllegalStateException("Hook backend not initialized");
        return current.original(method, thisObject, args);
    }

    public static void log(String message) {
        Backend current = backend;
        if (current != null) current.log(message);
    }

    /**
     * Takes a snapshot under the lock and unhooks outside it, because each unhook takes the lock
     * again to remove itself from the set.
     */
    public static void unhookAll() {
        Unhook[] active;
        synchronized (XposedBridge.class) {
            active = handles.toArray(new Unhook[0]);
        }
        HookTransaction.rollbackAll(Arrays.asList(active));
    }
}
