/*
 * Tracks whether the current time falls in the night part of the system twilight window, reaching
 * the system server's twilight manager through reflection. enabled starts or stops tracking.
 * attach registers a proxy listener, and refresh reads the latest state into window and schedules
 * boundary for the next sunrise or sunset. Listener callbacks, boundary and retry all run on
 * handler, and each runs changed after re-reading. A generation counter is bumped on each attach,
 * failed attach and stop, so callbacks from an older registration drop out.
 */
package top.pribenix.lumacurve.refactor;

import android.os.Handler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

final class DarkLockSchedule {
    static final String PROFILE = "system_twilight";

    final ClassLoader loader;
    final Handler handler;
    final Runnable changed;
    final Runnable boundary;
    final Runnable retry;
    boolean active;
    int attempts;
    // Bumped on every (re)registration and teardown so stale listener callbacks are ignored.
    long generation;
    Binding binding;
    Object listener;
    Window window = new Window(0L, 0L, 0L);
    String error = "";

    DarkLockSchedule(ClassLoader loader, Handler handler, Runnable changed) {
        this.loader = loader;
        this.handler = handler;
        this.changed = changed;
        // Fires when the window's later edge passes, so the next state is read even without a
        // listener callback.
        boundary = () -> { refresh(); changed.run(); };
        // Posted after a failed attach; it does nothing once tracking has been disabled.
        retry = () -> { if (active) { attach(); changed.run(); } };
    }

    /**
     * Building a Binding throws if any class, method or the service itself is missing, so a normal
     * return means every reflective lookup succeeded.
     */
    static boolean supported(ClassLoader loader) throws Exception { new Binding(loader); return true; }

    void enabled(boolean value) {
        boolean wasActive = active;
        if (!value) { if (wasActive) stop(); return; }
        // Turning on from off resets the attempt count so a fresh set of retries is available;
        // repeating true while bound only re-reads the window.
        if (!wasActive) { active = true; attempts = 0; attach(); }
        else if (binding != null) refresh();
    }

    void attach() {
        // Skips when already bound so a late retry cannot register a second listener.
        if (!active || binding != null) return;
        attempts++;
        long current = ++generation;
        Binding bound = null;
        Object created = null;
        try {
            bound = new Binding(loader);
            // Only hashCode, equals and toString reach the handler as Object methods: the first
            // two use identity and toString returns a fixed label.
            created = Proxy.newProxyInstance(bound.listener.getClassLoader(), new Class[]{bound.listener}, (self, method, args) -> {
                Class<?> owner = method.getDeclaringClass();
                if (owner == Object.class) {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(self);
                    if (method.getName().equals("equals")) return self == args[0];
                    return "HyperLuxTwilightListener";
                }
                // The callback is posted to handler rather than handled inline, and it is ignored
                // if tracking stopped or a newer generation replaced this registration.
                if (method.getName().equals("onTwilightStateChanged")) handler.post(() -> {
                    if (active && generation == current) { refresh(); changed.run(); }
                });
                return null;
            });
            bound.register.invoke(bound.service, created, handler);
            binding = bound; listener = created; error = ""; refresh();
        } catch (Throwable exception) {
            // If the proxy was already created, try to unregister it; a failure there is kept as
            // suppressed on the original exception.
            if (bound != null && created != null) try { bound.unregister.invoke(bound.service, created); } catch (Throwable cleanup) { exception.addSuppressed(cleanup); }
            binding = null; listener = null; generation++; window = new Window(0L, 0L, 0L); error = exception.toString();
            // attempts counts each attach since enabling, so the limit of 3 allows one first try
            // and at most two retries a minute apart.
            if (active && attempts < 3) handler.postDelayed(retry, 60_000L);
        }
    }

    void refresh() {
        // Cleared first so at most one boundary is pending, even when refresh returns early.
        handler.removeCallbacks(boundary);
        if (!active || binding == null) return;
        try {
            long now = System.currentTimeMillis();
            window = binding.read(now);
            error = "";
            // The delay is clamped to at least 1 ms, e.g. next 5000 and now 5000 gives 1.
            if (window.known) handler.postDelayed(boundary, Math.max(1L, window.next - now));
        } catch (Throwable exception) { window = new Window(0L, 0L, 0L); error = exception.toString(); }
    }

    /**
     * True only while tracking and bound, with now inside a known window whose first edge is
     * sunset.
     */
    boolean allowed() { return active && binding != null && window.known && window.night; }
    void stop() {
        // Bumping generation turns listener callbacks that are already posted into no-ops.
        active = false; generation++; handler.removeCallbacks(boundary); handler.removeCallbacks(retry);
        Binding old = binding; Object registered = listener; binding = null; listener = null; window = new Window(0L, 0L, 0L);
        // An unregister failure is recorded in error rather than thrown, after local state has
        // already been cleared.
        if (old != null && registered != null) try { old.unregister.invoke(old.service, registered); } catch (Throwable exception) { error = exception.toString(); }
    }

    /**
     * profile is empty while no listener is registered, and next_ms is -1 whenever known is false.
     */
    JSONObject status() throws JSONException { return new JSONObject().put("profile", binding == null ? "" : PROFILE).put("active", active).put("known", window.known).put("night", window.night).put("sunrise_ms", window.sunrise).put("sunset_ms", window.sunset).put("next_ms", window.next).put("error", error); }

    /**
     * Resolves the twilight classes and the manager once and checks each method's signature, so a
     * mismatch fails in the constructor rather than on later calls.
     */
    static final class Binding {
        final Object service;
        final Class<?> listener;
        final Class<?> state;
        final Method read;
        final Method register;
        final Method unregister;
        final Method sunriseTime;
        final Method sunsetTime;

        Binding(ClassLoader loader) throws Exception {
            Class<?> local = Class.forName("com.android.server.LocalServices", false, loader);
            Class<?> manager = Class.forName("com.android.server.twilight.TwilightManager", false, loader);
            listener = Class.forName("com.android.server.twilight.TwilightListener", false, loader);
            state = Class.forName("com.android.server.twilight.TwilightState", false, loader);
            if (!listener.isInterface()) throw new IllegalStateException("Invalid twilight listener");
            Method getService = local.getDeclaredMethod("getService", Class.class);
            if (!Modifier.isStatic(getService.getModifiers())) throw new IllegalStateException("Invalid local service lookup");
            getService.setAccessible(true);
            service = getService.invoke(null, manager);
            // A missing service is reported as pending, which the attach retries can recover from.
            if (service == null) throw new IllegalStateException("System twilight service pending");
            if (!manager.isInstance(service)) throw new IllegalStateException("Invalid twilight service");
            read = method(manager, "getLastTwilightState", state);
            register = method(manager, "registerListener", void.class, listener, Handler.class);
            unregister = method(manager, "unregisterListener", void.class, listener);
            // Checked only to confirm the listener interface's shape; the proxy dispatches by
            // method name.
            method(listener, "onTwilightStateChanged", void.class, state);
            sunriseTime = method(state, "sunriseTimeMillis", long.class);
            sunsetTime = method(state, "sunsetTimeMillis", long.class);
        }

        /**
         * Uses getMethod, so only public methods, including inherited ones, are found; static
         * methods or an unexpected return type are rejected.
         */
        static Method method(Class<?> owner, String name, Class<?> expected, Class<?>... parameters) throws Exception {
            Method candidate = owner.getMethod(name, parameters);
            if (Modifier.isStatic(candidate.getModifiers()) || candidate.getReturnType() != expected) throw new IllegalStateException("Invalid twilight ABI: " + name);
            candidate.setAccessible(true);
            return candidate;
        }

        Window read(long now) throws Exception {
            Object value = read.invoke(service);
            // No state yet gives an unknown window, since sunrise and sunset of 0 fail the known
            // test.
            if (value == null) return new Window(0L, 0L, now);
            if (!state.isInstance(value)) throw new IllegalStateException("Invalid twilight state");
            long sunrise = (long) sunriseTime.invoke(value);
            long sunset = (long) sunsetTime.invoke(value);
            return new Window(sunrise, sunset, now);
        }
    }

    static final class Window {
        final long sunrise;
        final long sunset;
        final boolean known;
        final boolean night;
        final long next;

        Window(long sunrise, long sunset, long now) {
            this.sunrise = sunrise;
            this.sunset = sunset;
            // Known only while now lies between the two times. For sunset 1000, sunrise 5000 and
            // now 2000, the window is known and is night because sunset comes first, with next
            // 5000; at now 5000 it is no longer known.
            this.known = sunrise > 0L && sunset > 0L && sunrise != sunset && now >= Math.min(sunrise, sunset) && now < Math.max(sunrise, sunset);
            this.night = known && sunset < sunrise;
            // next is the later edge, when the current state ends, or -1 if unknown.
            this.next = known ? Math.max(sunrise, sunset) : -1L;
        }
    }
}
