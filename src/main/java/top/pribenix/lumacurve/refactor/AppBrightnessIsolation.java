/*
 * Hooks the display server's window-manager brightness override so that a temporary brightness set
 * by an app window is not synced back into the brightness setting and UI, while brightness changes
 * marked as user adjustments still go through. install reads an owner class by reflection into a
 * Profile. When requestBrightnessSync exists, the route is SCOPED and five methods are hooked in
 * one transaction; otherwise the route is NATIVE and no hooks are added. Accepted overrides are
 * recorded in a per-controller Session. The scope hook pushes a thread-local Frame, and drag or
 * sync calls made under an eligible frame with the same value are suppressed. supported and status
 * report the profile and session state.
 */
package top.pribenix.lumacurve.refactor;

import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import top.pribenix.lumacurve.refactor.hooking.HookTransaction;
import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

final class AppBrightnessIsolation {
    static final String SCOPED = "app_override_scoped_sync";
    static final String NATIVE = "native_window_no_sync";
    /**
     * Holds only fully built profiles; once a class is present here, install returns at once.
     */
    static final Map<Class<?>, Profile> profiles = new ConcurrentHashMap<>();
    /**
     * Keeps the last failure text for each owner class, removed on success; supported and status
     * report it.
     */
    static final Map<Class<?>, String> errors = new ConcurrentHashMap<>();
    /**
     * Keyed weakly by controller instance, so a discarded controller drops its session. The
     * synchronized wrapper guards single calls only, so session() locks the map for its
     * get-then-put.
     */
    static final Map<Object, Session> sessions = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Top of a per-thread stack of frames linked through previous, so a nested scope call can
     * restore the outer frame when it returns.
     */
    static final ThreadLocal<Frame> current = new ThreadLocal<>();

    /**
     * Reflective handles for one owner class. The constructor throws on any missing name or
     * changed type, so a partly built profile is never stored.
     */
    static final class Profile {
        final Class<?> owner;
        final Field display, controller, controllerDisplay, brightnessController, requestValue, requestTag;
        final Field powerRequest, policy;
        final Method accepted, sync, drag, scope, temporary, applied, reason, tag, power, screen, hdr;
        final String route;
        final int overrideReason, brightPolicy;

        Profile(Class<?> type) throws Exception {
            owner = type;
            ClassLoader loader = type.getClassLoader();
            Class<?> dpc = Class.forName("com.android.server.display.DisplayPowerController", false, loader);
            Class<?> dbc = Class.forName("com.android.server.display.brightness.DisplayBrightnessController", false, loader);
            display = field(type, "mDisplayId", int.class);
            controller = field(type, "mDisplayPowerController", dpc);
            controllerDisplay = field(dpc, "mDisplayId", int.class);
            brightnessController = field(dpc, "mDisplayBrightnessController", dbc);
            Class<?> request = Class.forName("android.hardware.display.DisplayManagerInternal$DisplayBrightnessOverrideRequest", false, loader);
            accepted = method(dbc, "updateWindowManagerBrightnessOverride", boolean.class, request);
            requestValue = field(request, "brightness", float.class);
            requestTag = field(request, "tag", CharSequence.class);
            // Route choice: if requestBrightnessSync exists, every SCOPED member must resolve; if
            // only one of the other two sync methods exists, construction fails; if none exists,
            // the route is NATIVE.
            if (named(type, "requestBrightnessSync")) {
                route = SCOPED;
                Class<?> reasonType = Class.forName("com.android.server.display.brightness.BrightnessReason", false, loader);
                Class<?> dbs = Class.forName("com.android.server.display.DisplayBrightnessState", false, loader);
                sync = method(type, "requestBrightnessSync", void.class, float.class);
                // Return value is discarded; the call only checks that the method exists with this
                // signature.
                method(type, "consumePendingBrightnessSync", boolean.class);
                method(dpc, "syncBrightnessToSettingAndUi", void.class, float.class, dbs);
                drag = method(type, "updateOverrideDragMode", void.class, boolean.class, float.class);
                scope = method(type, "limitQRCodeBrightnessMax", float.class, float.class, float.class, reasonType);
                temporary = method(dpc, "setTemporaryBrightness", void.class, float.class);
                applied = method(dbc, "isAppliedOverrideStrategy", boolean.class);
                reason = method(reasonType, "getReason", int.class);
                tag = method(reasonType, "getTag", CharSequence.class);
                overrideReason = constant(reasonType, "REASON_OVERRIDE");
                // The override reason must be positive and distinct from the manual and automatic
                // reasons. If it equaled the manual reason, a manual change would pass the reason
                // test in the scope hook.
                if (overrideReason <= 0 || overrideReason == constant(reasonType, "REASON_MANUAL")
                        || overrideReason == constant(reasonType, "REASON_AUTOMATIC")) {
                    throw new IllegalStateException("应用亮度原因不明确");
                }
                Class<?> prType = Class.forName("android.hardware.display.DisplayManagerInternal$DisplayPowerRequest", false, loader);
                Class<?> stateType = Class.forName("com.android.server.display.DisplayPowerState", false, loader);
                powerRequest = field(dpc, "mPowerRequest", prType);
                policy = field(prType, "policy", int.class);
                brightPolicy = constant(prType, "POLICY_BRIGHT");
                power = method(dpc, "getDisplayPowerState", stateType);
                screen = method(stateType, "getScreenState", int.class);
                hdr = method(type, "isHdrScene", boolean.class);
            } else if (named(type, "consumePendingBrightnessSync")
                    || named(dpc, "syncBrightnessToSettingAndUi")) {
                throw new IllegalStateException("应用亮度同步结构不完整");
            } else {
                route = NATIVE;
                // Final fields must be assigned on every path; the NATIVE route never reads them.
                sync = drag = scope = temporary = applied = reason = tag = power = screen = hdr = null;
                powerRequest = policy = null;
                overrideReason = brightPolicy = 0;
            }
        }

        /**
         * Returns the controller only when both the owner and its controller are on the default
         * display. Otherwise it throws, and callers catch that to skip or release.
         */
        Object dpc(Object owner) throws Exception {
            Object value = controller.get(owner);
            if (value == null || display.getInt(owner) != Display.DEFAULT_DISPLAY
                    || controllerDisplay.getInt(value) != Display.DEFAULT_DISPLAY) {
                throw new IllegalStateException("等待当前主屏对象");
            }
            return value;
        }
    }

    /**
     * Per-controller record of the current window override. generation rises whenever the override
     * ends or its tag or user changes, so a Frame can detect a change made during its call;
     * blocked counts suppressed full syncs, and last is the status label.
     */
    static final class Session {
        boolean active, userAdjusted;
        long generation, blocked;
        String tag = "", last = "waiting_window";
        int user = -1;

        /**
         * Example: active with tag "A" and user 0. Calling accept("A", true, 0) keeps generation
         * and userAdjusted. Calling accept("B", true, 0) bumps generation and clears userAdjusted.
         * Passing keep false releases the override and bumps generation.
         */
        void accept(String nextTag, boolean keep, int nextUser) {
            if (!keep) {
                active = userAdjusted = false;
                tag = "";
                generation++;
                last = "window_released";
                return;
            }
            if (!active || !tag.equals(nextTag) || user != nextUser) {
                generation++;
                userAdjusted = false;
            }
            tag = nextTag;
            user = nextUser;
            active = true;
            // A user adjustment made during the same override keeps its priority when that
            // override is accepted again.
            last = userAdjusted ? "user_adjustment" : "window_override";
        }
    }

    /**
     * Snapshot taken on entry to the scope method, holding the argument value and session
     * generation that blocked later checks against.
     */
    static final class Frame {
        final Frame previous;
        final HookRuntime state;
        final Profile profile;
        final Session session;
        final long generation;
        final float value;
        final boolean eligible;

        Frame(Frame previous, HookRuntime state, Profile profile, Session session,
              float value, boolean eligible) {
            this.previous = previous;
            this.state = state;
            this.profile = profile;
            this.session = session;
            // Without a session the frame can never be eligible, so the -1 generation is never
            // compared.
            generation = session == null ? -1 : session.generation;
            this.value = value;
            this.eligible = eligible;
        }
    }

    static Field field(Class<?> type, String name, Class<?> value) throws Exception {
        Field field = HookEntry.field(type, name);
        // Static fields are rejected because every handle is read from an instance.
        if (field.getType() != value || Modifier.isStatic(field.getModifiers())) {
            throw new IllegalStateException("应用亮度字段类型变化：" + name);
        }
        return field;
    }

    static Method method(Class<?> type, String name, Class<?> value, Class<?>... params)
            throws Exception {
        // getDeclaredMethod finds only methods declared on this exact class, not inherited ones,
        // and the return type must match exactly.
        Method method = type.getDeclaredMethod(name, params);
        if (method.getReturnType() != value || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalStateException("应用亮度接口类型变化：" + name);
        }
        method.setAccessible(true);
        return method;
    }

    static int constant(Class<?> type, String name) throws Exception {
        Field field = HookEntry.field(type, name);
        if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
            throw new IllegalStateException("应用亮度原因类型变化");
        }
        return field.getInt(null);
    }

    /**
     * Matches by name alone, at any signature, up the superclass chain; used only to choose the
     * route.
     */
    static boolean named(Class<?> type, String name) {
        for (Class<?> item = type; item != null; item = item.getSuperclass()) {
            for (Method method : item.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so that two concurrent calls for one class cannot hook it twice.
     */
    static synchronized void install(Class<?> type) {
        if (profiles.containsKey(type)) {
            return;
        }
        try {
            Profile profile = new Profile(type);
            // NATIVE profiles are stored without hooks, so the system's own window override stays
            // in effect.
            if (!SCOPED.equals(profile.route)) {
                profiles.put(type, profile);
                errors.remove(type);
                return;
            }
            try (HookTransaction transaction = new HookTransaction()) {
                // Only successful override updates are handled. resolve maps the brightness
                // controller back to its runtime, and only calls on the display thread are
                // recorded.
                transaction.add(XposedBridge.hookMethod(profile.accepted, new XC_MethodHook() {
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (param.hasThrowable() || !Boolean.TRUE.equals(param.getResult())) {
                            return;
                        }
                        HookRuntime state = resolve(profile, param.thisObject, false);
                        if (state == null || !state.onDisplayThread()) {
                            return;
                        }
                        try {
                            Object owner = profile.dpc(state.owner);
                            Object request = param.args[0];
                            // A null request gives NaN, which fails valid and releases the
                            // session, as does an empty tag or one longer than 512 characters.
                            float value = request == null
                                    ? Float.NaN : profile.requestValue.getFloat(request);
                            Object tagValue = request == null ? null : profile.requestTag.get(request);
                            String tag = tagValue instanceof CharSequence ? tagValue.toString() : "";
                            Session session = session(owner);
                            synchronized (session) {
                                session.accept(tag, valid(value) && !tag.isEmpty() && tag.length() <= 512,
                                        state.backend.integer("mUserSerial"));
                            }
                        } catch (Throwable problem) {
                            // A failed read releases the session, so a stale override cannot keep
                            // blocking syncs.
                            invalidate(profile, state);
                        }
                    }
                }));
                // A valid temporary brightness on a known controller marks its existing session as
                // user adjusted; no session is created here.
                transaction.add(XposedBridge.hookMethod(profile.temporary, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!valid((Float) param.args[0])
                                || resolve(profile, param.thisObject, true) == null) {
                            return;
                        }
                        Session session = sessions.get(param.thisObject);
                        if (session != null) {
                            synchronized (session) {
                                session.userAdjusted = true;
                                session.last = "user_adjustment";
                            }
                        }
                    }
                }));
                // A frame is pushed even when it is not eligible, so the after hook can always pop
                // it.
                transaction.add(XposedBridge.hookMethod(profile.scope, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        Frame parent = current.get();
                        HookRuntime state = HookEntry.ownerState(param.thisObject);
                        Session session = null;
                        boolean eligible = false;
                        try {
                            if (state != null && state.owner.getClass() == profile.owner) {
                                Object owner = profile.dpc(state.owner);
                                session = sessions.get(owner);
                                Object request = param.args[2];
                                // Locks the session, or the profile when there is none, so the
                                // session fields read here match a consistent accept.
                                synchronized (session == null ? profile : session) {
                                    Object tagValue = request == null ? null : profile.tag.invoke(request);
                                    // Eligible only when the override still belongs to the same
                                    // tag and user, the reason is the override reason, the
                                    // override strategy is applied, and the value is in range.
                                    eligible = eligible(profile, state) && session != null
                                            && session.active && !session.userAdjusted
                                            && session.user == state.backend.integer("mUserSerial")
                                            && tagValue != null && session.tag.contentEquals((CharSequence) tagValue)
                                            && (Integer) profile.reason.invoke(request) == profile.overrideReason
                                            && Boolean.TRUE.equals(profile.applied.invoke(
                                                    profile.brightnessController.get(owner)))
                                            && valid((Float) param.args[1]);
                                }
                            }
                        } catch (Throwable ignored) {
                            // Original method remains the authority on every compatibility failure.
                        }
                        Frame frame = new Frame(parent, state, profile, session,
                                (Float) param.args[1], eligible);
                        // Kept on the call so the after hook pops this exact frame even if nested
                        // calls changed current.
                        param.setObjectExtra("hyperlux.app.isolation.frame", frame);
                        current.set(frame);
                    }

                    protected void afterHookedMethod(MethodHookParam param) {
                        Object value = param.getObjectExtra("hyperlux.app.isolation.frame");
                        if (value instanceof Frame) {
                            Frame previous = ((Frame) value).previous;
                            // Removing rather than leaving the frame stops it from affecting later
                            // calls on this thread.
                            if (previous == null) current.remove();
                            else current.set(previous);
                        }
                    }
                }));
                // Only entering drag mode is suppressed, and this is not counted in blocked.
                transaction.add(XposedBridge.hookMethod(profile.drag, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (Boolean.TRUE.equals(param.args[0])
                                && blocked(profile, param.thisObject, (Float) param.args[1], false)) {
                            param.setResult(null);
                        }
                    }
                }));
                transaction.add(XposedBridge.hookMethod(profile.sync, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (blocked(profile, param.thisObject, (Float) param.args[0], true)) {
                            param.setResult(null);
                        }
                    }
                }));
                // Stored before commit; if anything above throws, commit is never reached and the
                // class stays absent, so a later install retries.
                profiles.put(type, profile);
                errors.remove(type);
                transaction.commit();
            }
        } catch (Throwable problem) {
            errors.put(type, problem.toString());
            XposedBridge.log("HyperLux application brightness isolation unavailable: " + problem);
        }
    }

    /**
     * Accepts finite values from 0 to 1 inclusive; for example 1.0 passes while 1.01 and NaN fail.
     */
    static boolean valid(float value) {
        return Float.isFinite(value) && value >= 0 && value <= 1;
    }

    static Session session(Object owner) {
        synchronized (sessions) {
            Session value = sessions.get(owner);
            if (value == null) {
                value = new Session();
                sessions.put(owner, value);
            }
            return value;
        }
    }

    /**
     * Scans runtimes under the state-map lock. With controller true it matches the power
     * controller, otherwise its brightness controller, and it returns the first open match.
     */
    static HookRuntime resolve(Profile profile, Object owner, boolean controller) {
        synchronized (HookEntry.states) {
            for (HookRuntime state : HookEntry.states.values()) {
                try {
                    if (state.closed || state.owner.getClass() != profile.owner) {
                        continue;
                    }
                    Object candidate = profile.dpc(state.owner);
                    if (!controller) {
                        candidate = profile.brightnessController.get(candidate);
                    }
                    if (candidate == owner) {
                        return state;
                    }
                } catch (Throwable ignored) {
                    // Runtimes whose objects cannot be read are skipped.
                }
            }
            return null;
        }
    }

    /**
     * Releasing through accept bumps generation, so any frame in progress stops blocking.
     */
    static void invalidate(Profile profile, HookRuntime state) {
        try {
            Session session = sessions.get(profile.dpc(state.owner));
            if (session != null) {
                synchronized (session) {
                    session.accept("", false, -1);
                }
            }
        } catch (Throwable ignored) {
            // Nothing to release when the controller cannot be read.
        }
    }

    /**
     * Requires an active, unchanging runtime on the display thread with isolation enabled and no
     * brightness owner. The scene must not be HDR, the power request policy must be bright, and
     * the screen state must be STATE_ON.
     */
    static boolean eligible(Profile profile, HookRuntime state) throws Exception {
        if (state == null || state.closed || state.changing || !state.phase.equals("active")
                || !state.appliesToUser() || !state.onDisplayThread()
                || !state.brightnessControl.options.appIsolation
                || !state.brightnessControl.owner.equals("none")
                || Boolean.TRUE.equals(profile.hdr.invoke(state.owner))) {
            return false;
        }
        Object controller = profile.dpc(state.owner);
        Object request = profile.powerRequest.get(controller);
        Object powerState = profile.power.invoke(controller);
        return request != null && powerState != null
                && profile.policy.getInt(request) == profile.brightPolicy
                && (Integer) profile.screen.invoke(powerState) == Display.STATE_ON;
    }

    /**
     * Example: with an eligible frame holding 0.4, sync(0.4) is blocked while sync(0.41) runs. It
     * then rechecks under the session lock that the generation, active state, user priority and
     * eligibility have not changed since the frame was taken.
     */
    static boolean blocked(Profile profile, Object owner, float value, boolean fullSync) {
        Frame frame = current.get();
        if (frame == null || !frame.eligible || frame.profile != profile
                || frame.state == null || frame.state.owner != owner || !valid(value)
                || Float.compare(value, frame.value) != 0) {
            return false;
        }
        try {
            synchronized (frame.session) {
                if (frame.session.generation != frame.generation || !frame.session.active
                        || frame.session.userAdjusted || !eligible(profile, frame.state)) {
                    return false;
                }
                // Only full syncs are counted and marked isolated.
                if (fullSync) {
                    frame.session.blocked++;
                    frame.session.last = "isolated";
                }
                return true;
            }
        } catch (Throwable problem) {
            // Any failure returns false, so the original method runs.
            return false;
        }
    }

    /**
     * Throws the recorded error, or a default message, when no profile exists; otherwise reports
     * whether the brightness controller can be read.
     */
    static boolean supported(HookRuntime state) throws Exception {
        Profile profile = profiles.get(state.owner.getClass());
        if (profile == null) {
            throw new NoSuchMethodException(errors.getOrDefault(state.owner.getClass(), "应用亮度接口尚未匹配"));
        }
        return profile.brightnessController.get(profile.dpc(state.owner)) != null;
    }

    /**
     * Always returns profile, enabled and detail. Session fields are added only when a session
     * exists, and a read failure overwrites detail.
     */
    static JSONObject status(HookRuntime state) throws JSONException {
        Profile profile = profiles.get(state.owner.getClass());
        JSONObject status = new JSONObject()
                .put("profile", profile == null ? "" : profile.route)
                .put("enabled", state.brightnessControl.options.appIsolation)
                .put("detail", errors.getOrDefault(state.owner.getClass(), ""));
        Session session = null;
        try {
            Object owner = profile == null ? null : profile.dpc(state.owner);
            if (owner != null) {
                session = sessions.get(owner);
            }
            if (session != null) {
                synchronized (session) {
                    status.put("window_active", session.active)
                            .put("user_adjustment_priority", session.userAdjusted)
                            .put("blocked_syncs", session.blocked)
                            .put("state", session.last);
                }
            }
        } catch (Throwable problem) {
            status.put("detail", problem.toString());
        }
        return status;
    }
}
