/*
 * Holds the hook state of one display power controller. start() finds the OEM curve engine in the
 * owner's fields and hooks it, then registers listeners for the stored configuration key, screen,
 * battery and configuration broadcasts, and thermal status. Every configuration change goes
 * through apply(), which parses the JSON into brightness control, thermal, outdoor and
 * curve-backend settings and then re-runs foreground tracking and the feature checks. The
 * listeners deliver on the handler built from the constructing thread's looper. publish() turns
 * the state into one JSON string under the status key, every five seconds and on demand. Once
 * closed is set, apply, publish and the periodic loop stop, and engineState skips the runtime.
 */
package top.pribenix.lumacurve.refactor;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import top.pribenix.lumacurve.refactor.hooking.XC_MethodHook;
import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/**
 * The hook state of one display power controller ("owner"). It reads the saved configuration
 * (the key MappingStartup reads), applies it to the curve backend and the features, and publishes
 * its status, which the app shows as "runtime".
 */
final class HookRuntime {
    /**
     * Settings.Global key holding the JSON configuration; start() observes it and apply() reads
     * it.
     */
    static final String CONFIG = "lumacurve_refactor_config_v1";
    /**
     * Settings.Global key that publish() overwrites with the whole status object as one JSON
     * string.
     */
    static final String STATUS = "lumacurve_refactor_status_v1";
    /**
     * Period in milliseconds of the self-reposting publish loop started at the end of start().
     */
    static final long PUBLISH_INTERVAL = 5000L;
    /**
     * Curve engine classes whose reset and evaluation are hooked.
     */
    static final Set<Class<?>> engines = ConcurrentHashMap.newKeySet();

    final Object owner;
    final Context context;
    final Handler handler;
    final PowerManager power;
    final StateWriter stateWriter;
    final BrightnessControl brightnessControl;
    final ControlCenterEngine controlCenter;
    final DimAodCompatibility.Counters dimAod = new DimAodCompatibility.Counters();
    final ThermalRelax thermal = new ThermalRelax(this);
    final MemoryLifecycle memoryLifecycle = new MemoryLifecycle();
    final OutdoorTuning outdoor;
    final OutdoorNodeBridge outdoorNode = new OutdoorNodeBridge(this);
    final AssistSensorCompat assist;
    final RuntimeFeatureChecks features;
    final DarkLockSchedule darkLock;
    /**
     * Volatile because engineState and the engine hooks read it from whichever thread calls the
     * hooked engine methods.
     */
    volatile boolean closed;
    /**
     * True only inside apply(). While it is set, the reset hook skips afterReset and
     * animationTuningAllowed refuses, so a reset that happens during reconfiguration is not
     * answered with a second restore.
     */
    boolean changing;
    /** The UI night mode the curve was last applied for. */
    boolean dark;
    /**
     * One of waiting, active, disabled or error, as set by apply(). Published as "phase";
     * animation retiming requires "active".
     */
    String phase = "waiting";
    String revision = "";
    String error = "";
    /**
     * -1 means the configuration carries no serial and applies to every user; see appliesToUser.
     */
    int userSerial = -1;
    /**
     * Stays null when start() found no engine; apply() then reports phase "waiting" and touches no
     * curve.
     */
    CurveBackend backend;
    /**
     * Defaults parsed from an empty object, in force until the first apply().
     */
    AdvancedOptions advanced = AdvancedOptions.parse(new JSONObject());
    long animationAdjustments;
    /**
     * -1 and NaN in these fields mean "not known yet"; they are published as they stand.
     */
    int thermalSeverity = -1;
    float thermalCeiling = Float.NaN;
    float batteryTemperature = Float.NaN;
    int batteryLevel = -1;
    boolean receiverRegistered, thermalRegistered;
    /**
     * Kept as single instances so removeCallbacks in queuePublish and queueControlPublish can find
     * and drop a post that is still pending.
     */
    final Runnable publish = this::publish;
    final Runnable controlPublish = this::publishControl;

    /**
     * What the backend offers for keeping the manual memory; set when a backend reports it.
     */
    static final class MemoryLifecycle {
        boolean modeSupported, foreverSupported, resetSupported, timeoutSupported;
    }

    /**
     * Writes the engine's Settings.Global keys; a null value deletes the key.
     */
    final class StateWriter {
        /**
         * Each key is written on its own, so one failing write is logged and the remaining keys
         * are still written.
         */
        void submit(String tag, Map<String, String> settings) {
            for (Map.Entry<String, String> item : settings.entrySet()) {
                try {
                    Settings.Global.putString(context.getContentResolver(), item.getKey(), item.getValue());
                } catch (Throwable failure) {
                    log("状态写入失败 " + tag + "：" + failure);
                }
            }
        }
    }

    /**
     * Called by attach from the ramp hook, so the handler is bound to the looper of the thread
     * that first set a ramp target for this owner.
     */
    HookRuntime(Object owner) {
        this.owner = owner;
        // The application object of the hosting process, used for the content resolver, resources
        // and receivers.
        context = ActivityThread.currentApplication();
        handler = new Handler(Looper.myLooper());
        power = context.getSystemService(PowerManager.class);
        stateWriter = new StateWriter();
        brightnessControl = new BrightnessControl(this);
        controlCenter = new ControlCenterEngine(this);
        outdoor = new OutdoorTuning(this);
        assist = new AssistSensorCompat(this);
        features = new RuntimeFeatureChecks(this);
        // A new night window may let a dark lock already waiting in the dark engage.
        darkLock = new DarkLockSchedule(owner.getClass().getClassLoader(), handler, () -> {
            brightnessControl.darkLock.check();
            queuePublish();
        });
    }

    /**
     * Steps run in order: the backend is found first so that the first apply() can configure it,
     * listeners come next, and the periodic publish loop is last.
     */
    void start() {
        try {
            // On failure backend stays null; a later apply() reports phase "waiting" rather than
            // configuring a curve.
            backend = backend(owner);
        } catch (Throwable failure) {
            error = "曲线后端不可用：" + failure;
            log(error);
        }
        ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean self) {
                // Runs on the handler, so apply() does not overlap the display thread's other work
                // on this runtime.
                apply();
            }
        };
        // notifyForDescendants is false, so only this exact key wakes the observer.
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(CONFIG), false, observer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        try {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                    // current level and temperature straight away.
                    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        // The extra is in tenths of a degree: 352 becomes 35.2. An absent extra
                        // becomes NaN.
                        int tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                        batteryTemperature = tenths == Integer.MIN_VALUE ? Float.NaN : tenths / 10f;
                    } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                        // A theme switch changes which base curve applies.
                        if (night() != dark) apply();
                    } else {
                        // Screen on, screen off and user present re-attach foreground-app tracking
                        // and refresh the assist sensor and dark-lock state.
                        ForegroundApps.attach(brightnessControl);
                        assist.refresh();
                        brightnessControl.darkLock.refresh();
                    }
                    // Every broadcast, including battery updates, schedules one coalesced publish.
                    queuePublish();
                }
            }, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            // The flag is published by nothing shown here; it records only that registration did
            // not throw.
            receiverRegistered = true;
        } catch (Throwable failure) {
            log("系统广播注册失败：" + failure);
        }
        try {
            // The current status is read once so the published severity is not left at -1 until
            // the first change.
            thermalSeverity = power.getCurrentThermalStatus();
            // handler::post serves as the Executor, so status callbacks run on the display thread
            // like everything else here.
            power.addThermalStatusListener(handler::post, status -> {
                thermalSeverity = status;
                queuePublish();
            });
            thermalRegistered = true;
        } catch (Throwable failure) {
            log("温控监听注册失败：" + failure);
        }
        // The observer fires only on later changes, so the configuration already stored is applied
        // once here.
        apply();
        controlCenter.start();
        // Reposts itself every PUBLISH_INTERVAL. The chain ends at the first run after close(),
        // because that run returns before reposting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                // A check still waiting on its source (calibration, sensors) is run again.
                if (features.pending()) checkFeatures("pending");
                publish();
                handler.postDelayed(this, PUBLISH_INTERVAL);
            }
        });
    }

    /**
     * Finds the OEM curve engine among the fields of the owner and of its automatic brightness
     * controller, by its member signature, with the panel's nit range as the logical range.
     */
    static CurveBackend backend(Object owner) throws Exception {
        // The first and last entries of mNits give the logical range handed to the profile. A
        // missing or empty array throws, and start() records that as the backend being
        // unavailable.
        float[] nits = ControlCenterCalibration.array(ControlCenterCalibration.configuration(owner), "mNits");
        // May be null; the loop below then gets a null type for that holder and skips it.
        Object impl = HookEntry.get(owner, "mAutomaticBrightnessControllerImpl");
        for (Object holder : new Object[]{owner, impl}) {
            // Walks up the superclasses, so an engine stored in a field declared by a parent class
            // is still found.
            for (Class<?> type = holder == null ? null : holder.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Primitive and array fields cannot hold the engine object and are skipped
                    // without being read.
                    if (field.getType().isPrimitive() || field.getType().isArray()) continue;
                    field.setAccessible(true);
                    // Static fields are read with a null target; their value is then tested like
                    // any other field.
                    Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(holder);
                    if (value == null || !engine(value.getClass())) continue;
                    // The first field whose value passes engine() wins. Its class is hooked only
                    // after the backend has been built from it.
                    CurveBackend backend = RefactorProfiles.create(value, nits[0], nits[nits.length - 1]);
                    hook(value.getClass());
                    return backend;
                }
            }
        }
        // Neither the owner nor its automatic brightness controller had a field holding an engine.
        throw new IllegalStateException("未找到 Refactor 曲线引擎");
    }

    /**
     * A class counts as an engine when RefactorProfiles.defaultMethod resolves on it without
     * throwing; any throwable means no.
     */
    static boolean engine(Class<?> type) {
        try {
            RefactorProfiles.defaultMethod(type);
            return true;
        } catch (Throwable notEngine) {
            return false;
        }
    }

    /**
     * After a reset the system rebuilt its curve, so the plan goes back in; the coefficient
     * family's lux argument is clamped when the fourth segment is off.
     */
    static void hook(Class<?> type) throws Exception {
        // Set.add returns false for a class that is already present, so each engine class is
        // hooked once across all runtimes.
        if (!engines.add(type)) return;
        XposedBridge.hookMethod(type.getDeclaredMethod("resetDefaultSpline"), new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                HookRuntime state = engineState(param.thisObject);
                // Skipped when no live runtime owns this engine instance, or while that runtime is
                // inside apply().
                if (state == null || state.changing) return;
                try {
                    state.backend.afterReset();
                } catch (Throwable failure) {
                    state.log("曲线重建后恢复失败：" + failure);
                }
            }
        });
        // The lux-clamping hook is installed only for engine classes that RefactorProfiles.anchors
        // reports false for.
        if (!RefactorProfiles.anchors(type)) {
            XposedBridge.hookMethod(type.getDeclaredMethod("calculateBrt", float.class, double[].class), new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    HookRuntime state = engineState(param.thisObject);
                    if (state != null && state.backend instanceof RefactorCoefficientsAdapter) {
                        // Replaces the lux argument before the original method runs; other backend
                        // types leave it untouched.
                        param.args[0] = ((RefactorCoefficientsAdapter) state.backend)
                                .limitedLux((Float) param.args[0], (double[]) param.args[1]);
                    }
                }
            });
        }
    }

    /**
     * Scans all runtimes under the shared lock and matches by identity of backend.target(). The
     * first live runtime that matches is returned.
     */
    static HookRuntime engineState(Object engine) {
        synchronized (HookEntry.states) {
            for (HookRuntime state : HookEntry.states.values()) {
                if (!state.closed && state.backend != null && state.backend.target() == engine) return state;
            }
        }
        return null;
    }

    /**
     * Reads the saved configuration and applies it. An unreadable one leaves the system curve in
     * place and reports the error.
     */
    void apply() {
        // An absent key parses as an empty object, so enabled is false and the phase becomes
        // "disabled".
        if (closed) return;
        changing = true;
        try {
            String text = Settings.Global.getString(context.getContentResolver(), CONFIG);
            JSONObject config = text == null ? new JSONObject() : new JSONObject(text);
            // The four parsers run before any field is assigned, so a malformed option leaves the
            // previous options in force. A throw after that point can leave earlier assignments in
            // place with phase "error".
            BrightnessControlOptions options = BrightnessControlOptions.parseStored(config);
            AdvancedOptions nextAdvanced = AdvancedOptions.parse(config);
            OutdoorOptions nextOutdoor = OutdoorOptions.parse(config);
            boolean enabled = config.optBoolean("enabled");
            revision = config.optString("revision");
            userSerial = config.optInt("user_serial", -1);
            // When the key is absent the ceiling is 43.
            thermalCeiling = (float) config.optDouble("thermal_ceiling", 43d);
            brightnessControl.options = options;
            brightnessControl.active = enabled;
            brightnessControl.darkLock.configure(config);
            thermal.configure(config, enabled);
            advanced = nextAdvanced;
            // When the third advanced switch is off, the traditional animation is put back.
            if (!advanced.enabled[2]) TraditionalAnimation.restore(this);
            outdoor.options = nextOutdoor;
            error = "";
            // Recorded so the configuration-change receiver applies again only when the night mode
            // really flips.
            dark = night();
            if (backend == null) {
                phase = "waiting";
            } else if (enabled) {
                // Chooses the dark-mode or the normal curve block for the current night mode.
                JSONObject curve = ThemeCurveOptions.parse(config).select(config, dark);
                backend.savedBase = SavedCurve.parse(curve);
                // Missing factors default to "1,1,1,1"; the floor is read from the chosen block's
                // curve_floor_nit.
                backend.configure(CurvePlan.factors(curve.optString("factors", "1,1,1,1")),
                        CurvePlan.floor(curve.opt("curve_floor_nit")));
                phase = "active";
            } else {
                // When disabled, the saved base is dropped and the backend is configured with no
                // plan.
                backend.savedBase = null;
                backend.configure(null);
                phase = "disabled";
            }
            controlCenter.configure(config);
            // The sunset schedule runs only when the module, the dark lock and the sunset-only
            // option are all on.
            darkLock.enabled(enabled && config.optBoolean("dark_lock_enabled")
                    && config.optBoolean("dark_lock_sunset_only"));
        } catch (Throwable failure) {
            phase = "error";
            error = failure.toString();
            log("配置应用失败：" + failure);
        } finally {
            // Cleared in finally, so a failed apply does not leave the reset hook muted.
            changing = false;
        }
        // Runs after the try block even when applying failed, so tracking and checks follow the
        // new options.
        ForegroundApps.attach(brightnessControl);
        assist.refresh();
        brightnessControl.darkLock.refresh();
        checkFeatures("configuration");
        queuePublish();
    }

    /** Teardown: root's node daemon is let go and the device's HBM data put back. */
    void close() {
        closed = true;
        // The outdoor node bridge is closed before outdoor tuning.
        outdoorNode.close();
        outdoor.close();
    }

    /** The system's UI night mode, in which the dark-mode base curve applies. */
    boolean night() {
        // True only for UI_MODE_NIGHT_YES; an undefined night mode counts as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    boolean onDisplayThread() {
        // True only when called on the thread of the handler's looper.
        return Looper.myLooper() == handler.getLooper();
    }

    /**
     * The saved configuration belongs to the user whose serial it carries; none applies to all.
     */
    boolean appliesToUser() {
        try {
            // For example, a configuration saved with serial 10 does not apply while the engine's
            // mUserSerial reads 0. An unreadable serial also counts as not applying.
            return userSerial < 0 || backend != null && backend.integer("mUserSerial") == userSerial;
        } catch (Throwable unreadable) {
            return false;
        }
    }

    boolean screenOn() {
        // A null PowerManager counts as screen off.
        return power != null && power.isInteractive();
    }

    /**
     * Null when the owner cannot say.
     */
    Boolean hdrActive() {
        try {
            // Looked up by reflection on every call. A missing method or a failed invocation
            // yields null, and publish's put then leaves hdr_active out of the status.
            Method method = owner.getClass().getDeclaredMethod("isHdrScene");
            method.setAccessible(true);
            return (Boolean) method.invoke(owner);
        } catch (Throwable unknown) {
            return null;
        }
    }

    /**
     * Slow automatic ramps are retimed only while the configured curve drives auto-brightness.
     */
    boolean animationTuningAllowed(Object automatic, Object impl) {
        try {
            // Every condition must hold; a null or non-Boolean mUseAutoBrightness counts as false,
            // as does any read failure.
            return automatic != null && impl != null && !closed && !changing && phase.equals("active")
                    && appliesToUser() && Boolean.TRUE.equals(backend.get("mUseAutoBrightness"));
        } catch (Throwable unreadable) {
            return false;
        }
    }

    void log(String message) {
        XposedBridge.log("LumaCurve " + message);
    }

    /**
     * Removing a pending post before posting folds a burst of requests into one publish on the
     * next handler turn.
     */
    void queuePublish() {
        handler.removeCallbacks(publish);
        handler.post(publish);
    }

    void queueControlPublish() {
        handler.removeCallbacks(controlPublish);
        handler.post(controlPublish);
    }

    /**
     * Publishes the control-center tables first, then the full status.
     */
    void publishControl() {
        controlCenter.publishTables();
        publish();
    }

    void checkFeatures(String source) {
        features.run(source);
    }

    /**
     * The process start time in clock ticks (field 22 of /proc/self/stat), which the root side
     * compares with /proc/<pid>/stat.
     */
    static String processStart() {
        try {
            // Parsing starts two characters past the last ')', skipping ") " so that spaces inside
            // the process name do not shift fields. The first token is field 3, so index 19 is
            // field 22. Any read or parse failure yields "".
            String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.UTF_8);
            return stat.substring(stat.lastIndexOf(')') + 2).split(" ")[19];
        } catch (Throwable unreadable) {
            return "";
        }
    }

    /**
     * NaN when the field is missing, null or not a Number.
     */
    static float optionalNumber(Object target, String name) {
        try {
            return ((Number) HookEntry.get(target, name)).floatValue();
        } catch (Throwable absent) {
            return Float.NaN;
        }
    }

    /**
     * Builds a fresh status object on each call. The curve readings and the display range have
     * their own try blocks, so one failing read adds an error entry while the rest is still
     * published; only a failure outside those blocks skips the write.
     */
    void publish() {
        if (closed) return;
        try {
            JSONObject status = new JSONObject()
                    .put("phase", phase)
                    .put("build", AppBuild.BUILD)
                    .put("fingerprint", android.os.Build.FINGERPRINT)
                    .put("published_elapsed_ms", android.os.SystemClock.elapsedRealtime())
                    .put("revision", revision)
                    .put("error", error)
                    .put("pid", Process.myPid())
                    .put("process_start", processStart())
                    .put("owner_class", owner.getClass().getName())
                    .put("hdr_active", hdrActive())
                    .put("thermal_severity", thermalSeverity)
                    .put("battery_level", batteryLevel)
                    .put("animation_adjustments", animationAdjustments)
                    .put("animation_compatibility_profile", TraditionalAnimation.supported(this) ? "traditional_ramp" : "");
            // Each capability from the feature checks is copied to the top level of the status
            // under its own key.
            for (Iterator<String> keys = features.caps.keys(); keys.hasNext(); ) {
                String key = keys.next();
                status.put(key, features.caps.get(key));
            }
            status.put("feature_self_check", features.report);
            if (backend != null) {
                status.put("curve_backend", backend.name())
                        .put("curve_route", backend.compatibilityRoute())
                        // The factory curve a saved set is fitted to (ConfigurationCompatibility).
                        .put("baseline_id", CurveIdentity.of(backend.compatibilityRoute(), backend.factoryNit,
                                backend.factoryLux, backend.min, backend.max))
                        .put("curve_coordinate", "logical_nit")
                        .put("factory_lux", new JSONArray(backend.factoryLux))
                        .put("factory_logical_nit", new JSONArray(backend.factoryNit))
                        .put("min_logical_nit", backend.min)
                        .put("max_logical_nit", backend.max);
                try {
                    // The user serial published here is the engine's own, the value appliesToUser
                    // compares with the configuration's serial.
                    status.put("current_anchors_lux", new JSONArray(backend.currentLux()))
                            .put("current_anchors_nit", new JSONArray(backend.currentNit()))
                            .put("manual_points", backend.manualPoints())
                            .put("memory_live_count", backend.manualPoints().length())
                            .put("user_serial", backend.integer("mUserSerial"));
                    // applied_base_* is published only while a plan is configured; apply() sets
                    // none while disabled.
                    CurvePlan plan = backend.plan();
                    if (plan != null) {
                        status.put("applied_base_lux", new JSONArray(plan.lux()))
                                .put("applied_base_nit", new JSONArray(plan.nits()));
                    }
                    backend.putVerification(status);
                } catch (Throwable unreadable) {
                    status.put("curve_error", unreadable.toString());
                }
                try {
                    status.put("curve_display_range", CurveDisplayRange.capture(owner, backend.name(), backend.min, backend.max));
                } catch (Throwable unreadable) {
                    status.put("curve_display_range", new JSONObject().put("state", "unavailable")
                            .put("error", unreadable.toString()));
                }
            }
            status.put("app_brightness_isolation", AppBrightnessIsolation.status(this))
                    .put("dim_aod_compatibility", DimAodCompatibility.status(this))
                    .put("main_input_compatibility", BrightnessSensorAccess.evidence(owner))
                    .put("control_center_slider", controlCenter.status())
                    .put("brightness_control", brightnessControl.status());
            assist.put(status);
            status.put("outdoor", outdoor.status());
            // The whole status is written as one string under STATUS through the state writer.
            stateWriter.submit("runtime", Collections.singletonMap(STATUS, status.toString()));
        } catch (Throwable failure) {
            log("状态发布失败：" + failure);
        }
    }
}
