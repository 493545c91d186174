/*
 * Runs each hook job end to end under Robolectric. boot writes the configuration into
 * Settings.Global, starts the display service on the main looper and takes the runtime from the
 * service's owner; tests then drive display passes with step at a given lux. Time moves only
 * through the main looper: by idling it, idling for a duration, or sleeping in settle so worker
 * results arrive. Results are read from runtime fields, from owner fields reached by reflection
 * through get, and from the status JSON the hook publishes to Settings.Global. close runs after
 * each test so the runtime does not outlive it.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.server.twilight.TwilightState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import top.pribenix.lumacurve.stubs.DisplayService;

/**
 * The hook jobs, each through HookEntry as the stand-in framework loads it into the stand-in
 * display service, with the configuration the app saves.
 */
@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    DisplayService service;
    HookRuntime runtime;
    /**
     * Brightness from the first pass at 0 lux right after boot, kept to compare later passes
     * against.
     */
    float first;

    /**
     * Each boot writes automatic mode 1, boot count 3 and the config before starting the service.
     * It then takes one pass at 0 lux and fetches the runtime the hook keeps for the service's
     * owner.
     */
    void boot(String config) throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.Global.putString(resolver, Settings.Global.BOOT_COUNT, "3");
        Settings.Global.putString(resolver, HookRuntime.CONFIG, config);
        service = DisplayService.boot(new Handler(Looper.getMainLooper()));
        first = service.step(0f);
        runtime = HookEntry.ownerState(service.owner);
    }

    /** A configuration as the app's save sends it: a new revision and the owner's user serial. */
    static String saved(String config) throws Exception {
        return MainActivity.submission(RuntimeEnvironment.getApplication(), new JSONObject(config), null, null).toString();
    }

    /** Runs the display thread until the worker threads have handed back their results. */
    void settle() throws Exception {
        // Twenty rounds of idling plus a 20 ms sleep give the workers about 400 ms in all; a
        // slower job would need more rounds.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    JSONObject status() throws Exception {
        settle();
        // Reading after settle means the status already holds what the workers handed back.
        return new JSONObject(Settings.Global.getString(resolver, HookRuntime.STATUS));
    }

    Object get(Object target, String... path) throws Exception {
        // Each name reads one field of the previous result, so get(owner, "a", "b") reads
        // owner.a.b.
        for (String name : path) target = HookEntry.get(target, name);
        return target;
    }

    /** The display goes away with the test; its runtime leaves the shared system process. */
    @After
    public void close() {
        // A test that fails before boot has no runtime to close.
        if (runtime == null) return;
        runtime.close();
        ForegroundApps.detach(runtime.brightnessControl);
    }

    @Test
    public void configuredCurveDrivesTheRefactorEngine() throws Exception {
        String config = saved("{\"enabled\":true,\"factors\":\"2,1,1,1\"}");
        boot(config);
        assertEquals("active", runtime.phase);
        // Factor 2 at the first knee doubles the factory 5 nits at 0 lux to 10.
        assertEquals(10f, runtime.backend.currentAt(0f), 0.01f);
        assertTrue(service.step(0f) > first);
        // A reset by the system puts the plan back.
        Object engine = runtime.backend.target();
        // The engine's own resetDefaultSpline is called by reflection, the way the system resets
        // it; the plan must survive the reset.
        java.lang.reflect.Method reset = engine.getClass().getDeclaredMethod("resetDefaultSpline");
        reset.setAccessible(true);
        reset.invoke(engine);
        assertEquals(10f, runtime.backend.currentAt(0f), 0.01f);
        JSONObject status = status();
        assertEquals("refactor", status.getString("curve_backend"));
        // The revision that submission added comes back in status, which ties the status to this
        // config.
        assertEquals(new JSONObject(config).getString("revision"), status.getString("revision"));
        assertEquals("active", status.getString("phase"));
        assertEquals("logical_nit", CurveCompatibility.read(status).coordinate);
        assertEquals(800d, status.getJSONObject("curve_display_range").getDouble("maximum_nit"), 0.01d);
        // Turning the app off hands the factory curve back.
        Settings.Global.putString(resolver, HookRuntime.CONFIG, "{\"enabled\":false}");
        settle();
        // 5 nits is the factory value at 0 lux again.
        assertEquals(5f, runtime.backend.currentAt(0f), 0.01f);
    }

    @Test
    public void darkModeCurveFollowsTheSystemNightMode() throws Exception {
        boot("{\"enabled\":true,\"dark_mode_curve\":{\"enabled\":true,\"factors\":\"0.6,0.6,0.6,1\"}}");
        assertEquals(5f, runtime.backend.currentAt(0f), 0.01f);
        service.night(true);
        // Anchor 1 of 50 nits, scaled by 0.6, gives 30 in night mode.
        assertEquals(30d, status().getJSONArray("current_anchors_nit").getDouble(1), 0.01d);
        service.night(false);
        // Back in day mode, the unscaled 50 returns.
        assertEquals(50d, status().getJSONArray("current_anchors_nit").getDouble(1), 0.01d);
        // Without its own dark curve, night mode keeps the day curve.
        Settings.Global.putString(resolver, HookRuntime.CONFIG, "{\"enabled\":true}");
        service.night(true);
        assertEquals(50d, status().getJSONArray("current_anchors_nit").getDouble(1), 0.01d);
    }

    @Test
    public void baselineIdentifiesTheFactoryCurve() throws Exception {
        boot("{\"enabled\":true}");
        String baseline = status().getString("baseline_id");
        assertTrue(baseline.matches("[0-9a-f]{64}"));
        // Closing between boots releases the previous runtime before the next boot attaches a new
        // one.
        close();
        boot("{\"enabled\":true}");
        assertEquals(baseline, status().getString("baseline_id"));
        close();
        // Changing entry 3 of the engine's static DEFAULTS table must change the id, since the id
        // follows the factory curve.
        java.lang.reflect.Field field = service.loader.loadClass("com.android.server.display.LogicalBrightnessEngine")
                .getDeclaredField("DEFAULTS");
        field.setAccessible(true);
        double[] factory = (double[]) field.get(null);
        factory[3] = 60d;
        try {
            boot("{\"enabled\":true}");
            assertFalse(baseline.equals(status().getString("baseline_id")));
        } finally {
            // Restoring 50 in finally keeps the altered table away from later boots, even when the
            // assertion fails.
            factory[3] = 50d;
        }
    }

    @Test
    public void appBrightnessIsNotSyncedToTheSystemSetting() throws Exception {
        boot("{\"enabled\":true,\"app_brightness_isolation\":true}");
        // An app override of 0.5 tagged qr is the kind of change that must not reach the system
        // setting.
        service.override(0.5f, "qr");
        service.step(0f);
        Object controller = get(service.owner, "mDisplayPowerController");
        // NaN in synced means no value was passed on to the setting.
        assertTrue(Float.isNaN((Float) get(controller, "synced")));
        // The blocked attempt is counted once in status.
        assertEquals(1, status().getJSONObject("app_brightness_isolation").getLong("blocked_syncs"));
        // A drag by the user takes priority: the sync goes through again.
        controller.getClass().getMethod("setTemporaryBrightness", float.class).invoke(controller, 0.6f);
        service.step(0f);
        assertEquals(0.5f, (Float) get(controller, "synced"), 0f);
    }

    @Test
    public void dimBeforeAodDoesNotRaiseBrightness() throws Exception {
        boot("{\"enabled\":true}");
        Object request = get(service.owner, "mDisplayPowerController", "mPowerRequest");
        // Sets the request's policy to 2 before a pass. The ramp target must then stay below 0.35,
        // with one correction counted.
        request.getClass().getField("policy").setInt(request, 2);
        service.step(0f);
        Object ramp = get(service.owner, "mDisplayPowerController", "mScreenBrightnessRampAnimator", "mFirst");
        assertTrue((Float) get(ramp, "mTargetLinearValue") < 0.35f);
        assertEquals(1L, runtime.dimAod.corrections);
    }

    @Test
    public void slowAutomaticTransitionsFollowTheConfiguredSpeed() throws Exception {
        boot("{\"enabled\":true,\"animation_override\":true,\"animation_brighten_factor\":2}");
        service.step(3000f);
        Object ramp = get(service.owner, "mDisplayPowerController", "mScreenBrightnessRampAnimator", "mFirst");
        assertEquals(0.01f, (Float) get(ramp, "mRate"), 1e-6f);
        assertEquals(2L, runtime.animationAdjustments);
        // The route used for the ramp is also named in status.
        assertEquals("traditional_ramp", status().getString("animation_compatibility_profile"));
    }

    @Test
    public void listedForegroundAppPausesAutoBrightness() throws Exception {
        boot("{\"enabled\":true,\"manual_brightness_apps\":[\"com.example.video\"]}");
        // The first settle lets the app list take effect before any app comes to the front.
        settle();
        service.resume("com.example.video");
        settle();
        // Mode 0 is manual: the listed app paused auto brightness.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        service.resume("com.example.mail");
        settle();
        // Another app in front brings back mode 1.
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void darkLockIsAllowedOnlyAfterSunset() throws Exception {
        long now = System.currentTimeMillis();
        boot("{\"enabled\":true,\"dark_lock_enabled\":true,\"dark_lock_sunset_only\":true}");
        // Sunrise an hour ago and sunset an hour ahead make it day, so the sunset-only lock is not
        // allowed.
        service.twilight.set(new TwilightState(now - 3_600_000L, now + 3_600_000L));
        settle();
        assertFalse(runtime.darkLock.allowed());
        // Two minutes at 2 lux is dark enough, yet no lock takes the panel during the day.
        service.step(2f);
        later(Duration.ofMinutes(2));
        assertEquals("none", runtime.brightnessControl.owner);
        // Swapping the two times makes it night, which status reports as night true.
        service.twilight.set(new TwilightState(now + 3_600_000L, now - 3_600_000L));
        assertTrue(status().getJSONObject("brightness_control").getJSONObject("dark_lock_schedule").getBoolean("night"));
        assertTrue(runtime.darkLock.allowed());
        // Still dark: the lock engages a minute into the night window.
        later(Duration.ofMinutes(1));
        assertEquals("dark_lock", runtime.brightnessControl.owner);
    }

    /** Robolectric's clock moves on, running what the display thread has due. */
    void later(Duration time) {
        // idleFor advances Robolectric's clock by the duration and runs every message due in that
        // span, so the hook's timers fire without real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    float target() throws Exception {
        // The first ramp's target linear value is what the last pass asked of the panel.
        return (Float) get(service.owner, "mDisplayPowerController", "mScreenBrightnessRampAnimator", "mFirst", "mTargetLinearValue");
    }

    @Test
    public void darkLockHoldsBrightnessInTheDarkAndGivesItBackInTheLight() throws Exception {
        // Enter below 10 lux and exit above 50 lux. The lock engages after 1 minute of dark and
        // releases after 1 second of light, as the 59 and 60 second checks show.
        boot("{\"enabled\":true,\"dark_lock_enabled\":true,\"dark_lock_enter_lux\":10,\"dark_lock_exit_lux\":50,"
                + "\"dark_lock_minutes\":1,\"dark_lock_exit_seconds\":1}");
        settle();
        service.step(2f);
        later(Duration.ofSeconds(59));
        assertEquals("none", runtime.brightnessControl.owner);
        // One more second completes the minute and engages the lock.
        later(Duration.ofSeconds(1));
        assertEquals("dark_lock", status().getJSONObject("brightness_control").getString("owner"));
        // Auto brightness is switched to manual while the lock holds.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        service.step(2f);
        float held = target();
        // Brighter, but not yet for the exit time: the brightness stays where it was.
        service.step(3000f);
        assertEquals(held, target(), 0f);
        // After the one-second exit time, the lock releases and auto mode 1 returns.
        later(Duration.ofSeconds(1));
        assertEquals("none", runtime.brightnessControl.owner);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        service.step(3000f);
        // Only now does bright light raise the target.
        assertTrue(target() > held);
    }

    @Test
    public void manualAdjustmentKeepsOrLeavesTheDarkLockAndADragLeavesIt() throws Exception {
        // Without dark_lock_manual_exit, a manual level keeps the lock. Node mode 3 with maximum
        // 2047 enables the control center's node requests.
        boot("{\"enabled\":true,\"dark_lock_enabled\":true,\"dark_lock_minutes\":1,\"revision\":\"r4\",\"user_serial\":0,"
                + "\"control_center_node_mode\":3,\"control_center_node_maximum\":2047}");
        settle();
        service.step(2f);
        later(Duration.ofMinutes(1));
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
        later(Duration.ofSeconds(1));
        // Writing a brightness of 30 leaves the lock in charge.
        assertEquals("dark_lock", runtime.brightnessControl.owner);
        // A drag on the control center's full node control takes the panel; auto brightness stays off.
        send(nodeRequest(new JSONObject(Settings.Global.getString(resolver, ControlCenterEngine.TABLES)), "d1", "cc_d1", 500));
        // The node error is the failure message, so a refused request shows why.
        assertEquals(runtime.controlCenter.nodes.error, "raw_panel", runtime.brightnessControl.owner);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // With manual exit, a new level leaves the lock and stays manual in the light.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // This config drops the node settings and adds manual exit.
        Settings.Global.putString(resolver, HookRuntime.CONFIG, "{\"enabled\":true,\"dark_lock_enabled\":true,"
                + "\"dark_lock_minutes\":1,\"dark_lock_manual_exit\":true}");
        settle();
        service.step(2f);
        later(Duration.ofMinutes(1));
        assertEquals("dark_lock", runtime.brightnessControl.owner);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);
        later(Duration.ofSeconds(1));
        // With manual exit, the same level of 30 releases the lock.
        assertEquals("none", runtime.brightnessControl.owner);
        service.step(3000f);
        later(Duration.ofSeconds(2));
        // Two seconds of bright light later the mode is still 0, so leaving by hand stays manual.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** The battery as the system's battery service announces it, in tenths of a degree. */
    void battery(int tenths) {
        // Level 80 is sent along with the temperature. idle then runs the registered receivers
        // right away.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    float thermalLimit(int tenths) throws Exception {
        battery(tenths);
        // A pass at 3000 lux lets the hook apply its thermal rule before the owner's limit field
        // is read.
        service.step(3000f);
        return (Float) get(service.owner, "mBatteryThermalLimitBrightness");
    }

    @Test
    public void thermalRelaxLiftsTheDisplayLimitOnlyBelowTheCeilingAndSevereThrottling() throws Exception {
        boot("{\"enabled\":true,\"thermal_relax\":true,\"thermal_ceiling\":43,\"thermal_cooling\":1}");
        // The system's battery thermal control limits the display.
        HookEntry.field(service.owner.getClass(), "mBatteryThermalLimitBrightness").set(service.owner, 0.3f);
        // 40.0°C is below the 43°C ceiling, so the limit is lifted to 1.
        assertEquals(1f, thermalLimit(400), 0f);
        service.step(3000f);
        assertTrue(target() > 0.3f);
        // At exactly 43.0°C the system's limit stays.
        assertEquals(0.3f, thermalLimit(430), 0f);
        service.step(3000f);
        assertEquals(0.3f, target(), 0f);
        // Back below the ceiling, but not yet cooled by thermal_cooling.
        assertEquals(0.3f, thermalLimit(425), 0f);
        // 43 minus 1 degree of cooling gives 42.0°C, read as 420, where relaxing resumes.
        assertEquals(1f, thermalLimit(420), 0f);
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        Shadows.shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Severe throttling reported by the power manager keeps the limit even at 40.0°C.
        assertEquals(0.3f, thermalLimit(400), 0f);
    }

    @Test
    public void auxiliaryLightSensorIsPortedIntoTheEmptySlot() throws Exception {
        boot("{\"enabled\":true}");
        // The dual sensor policy's assist slot is filled while the hook runs.
        Object policy = get(service.owner, "mAutomaticBrightnessControllerImpl", "mDualSensorPolicy");
        assertEquals("zte.sensor.light_second", ((Sensor) get(policy, "mAssistLightSensor")).getStringType());
        assertEquals("bound", status().getJSONObject("assist_compatibility").getString("state"));
        Settings.Global.putString(resolver, HookRuntime.CONFIG, "{\"enabled\":false}");
        settle();
        // Disabling the app empties the slot again.
        assertEquals(null, get(policy, "mAssistLightSensor"));
    }

    @Test
    public void controlCenterTablesAndNodeRequests() throws Exception {
        boot(saved("{\"enabled\":true,\"control_center_node_mode\":3,\"control_center_node_maximum\":2047}"));
        settle();
        // Requests are built from the tables the hook publishes to Settings.Global.
        JSONObject tables = new JSONObject(Settings.Global.getString(resolver, ControlCenterEngine.TABLES));
        assertNotNull(tables.getJSONObject("calibration").getJSONObject("standard"));
        // A request for node value 1500 hands the panel to raw control at exactly that value.
        send(nodeRequest(tables, "g1", "cc_g1", 1500));
        assertEquals("raw_panel", runtime.brightnessControl.owner);
        assertEquals(1500, runtime.brightnessControl.rawTarget);
        // While the root writer holds the node, the framework's ramps keep still.
        float held = service.step(3000f);
        // Moving from 3000 to 20000 lux must not change the pass result.
        assertEquals(held, service.step(20000f), 0f);
    }

    /** A node request as SystemUI writes it, echoing the generation of the published tables. */
    JSONObject nodeRequest(JSONObject tables, String id, String session, int target) throws Exception {
        JSONObject request = new JSONObject();
        // These nine keys are copied unchanged from the tables, so the request carries the same
        // generation.
        for (String key : new String[]{"build", "pid", "process_start", "boot_count", "revision", "physical", "maximum", "mode", "user_serial"}) {
            request.put(key, tables.get(key));
        }
        // elapsed is taken at build time, so the request is fresh when it is sent.
        return request.put("auto_epoch", 0).put("id", id).put("session", session).put("target", target)
                .put("elapsed", SystemClock.elapsedRealtime());
    }

    void send(JSONObject request) {
        Settings.Global.putString(resolver, ControlCenterNodes.REQUEST, request.toString());
        // One idle lets the display thread handle the written request before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void partitionedSliderTakesTheNodeAboveTheNormalCeilingOnly() throws Exception {
        boot(saved("{\"enabled\":true,\"control_center_node_mode\":4,\"control_center_node_maximum\":2047}"));
        settle();
        JSONObject tables = new JSONObject(Settings.Global.getString(resolver, ControlCenterEngine.TABLES));
        // The partition's node share of 2047 is rounded up; a share of 0.5 would give ceil(1023.5)
        // = 1024. Targets above the split are the raw range.
        int split = (int) Math.ceil(tables.getJSONObject("partition").getDouble("node") * 2047);
        long now = SystemClock.elapsedRealtime();
        // The second drag up, confirmed within the prompt's window, enters raw control.
        send(nodeRequest(tables, "p1", "cc_p1", split + 1).put("action", "raw")
                .put("partition_since", now).put("partition_confirmed", now));
        assertEquals("raw_panel", runtime.brightnessControl.owner);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Back at the normal ceiling the panel goes back to the system, and auto brightness with it.
        send(nodeRequest(tables, "p2", "cc_p1", split).put("action", "release"));
        assertEquals("none", runtime.brightnessControl.owner);
        // released names the reason: the slider came back to the normal range.
        assertEquals("control_center_normal_range", runtime.brightnessControl.released);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void featureSelfCheckIsPublished() throws Exception {
        boot("{\"enabled\":true,\"app_brightness_isolation\":true,\"dark_lock_enabled\":true,\"dark_lock_sunset_only\":true}");
        JSONObject status = status();
        assertTrue(status.getBoolean("app_brightness_isolation_supported"));
        assertTrue(status.getBoolean("dark_lock_schedule_supported"));
        assertTrue(status.getBoolean("thermal_supported"));
        // Each outdoor feature publishes its own _supported flag.
        for (String feature : new String[]{"outdoor", "outdoor_hbm", "outdoor_range", "outdoor_opr", "outdoor_nit_limit", "outdoor_node"}) {
            assertTrue(feature, status.getBoolean(feature + "_supported"));
        }
        assertTrue(status.getJSONObject("feature_self_check").getJSONArray("features").length() > 20);
        // The self-check page's routes and details come from the objects the engine publishes.
        JSONArray features = FeatureCompatibility.combine(status, null, null);
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < features.length(); i++) byId.put(features.getJSONObject(i).getString("id"), features.getJSONObject(i));
        assertEquals("系统日出日落服务", byId.get("dark_lock_schedule").getString("route_name"));
        assertEquals("系统标准主光感", byId.get("main_sensor").getString("route_name"));
        assertEquals("自动降亮与息屏目标协调", byId.get("dim_aod").getString("route_name"));
        assertTrue(byId.get("dark_lock").getString("evidence").startsWith("输入模式：主辅光感共同确认"));
        // A receipt read while no engine config is at hand still lists its curve features.
        assertEquals(features.length(), FeatureCompatibility.combine(null, status.getJSONObject("feature_self_check"), null).length());
    }

    /** The target the display pass gave the panel's ramp. */
    float target(float lux) throws Exception {
        service.step(lux);
        return target();
    }

    float brightnessAt(float nit) throws Exception {
        Object config = get(service.owner, "mDisplayDeviceConfig");
        // Nits go to a backlight value and then to a brightness through the device config's own
        // mapping, so the expected targets share the ramp's scale.
        float backlight = (Float) config.getClass().getMethod("getBacklightFromNits", float.class).invoke(config, nit);
        return (Float) config.getClass().getMethod("getBrightnessFromBacklight", float.class).invoke(config, backlight);
    }

    @Test
    public void outdoorBoostLiftsTheTargetAboveTheNormalCeilingWithinTheOprEnvelopeAndNitCap() throws Exception {
        // Each later config is this prefix plus one key, so only that key changes between stages.
        String outdoor = "{\"enabled\":true,\"outdoor_enabled\":true,\"outdoor_range_unlock\":true,\"outdoor_opr_relax\":true,";
        boot(outdoor + "\"outdoor_strength\":50}");
        // At 3000 lux the target stays at the normal ceiling of 0.5.
        assertEquals(0.5f, target(3000f), 1e-4f);
        // Half the way from the normal ceiling to the mapping's top; bright content's OPR bin lets it be.
        assertEquals(0.75f, target(20000f), 1e-4f);
        // At full strength bright content is relaxed from its bin up to the envelope's top bin only.
        ((int[]) get(service.owner, "mOprNitThreshold"))[0] = 700;
        // This config leaves out strength and turns on HBM tuning. The target then lands on the
        // 700 nits just written into the first OPR threshold.
        Settings.Global.putString(resolver, HookRuntime.CONFIG, outdoor + "\"outdoor_hbm_tuning\":true}");
        settle();
        assertEquals(brightnessAt(700f), target(20000f), 1e-4f);
        Object hbm = get(service.owner, "mHbmController", "mHbmData");
        // HBM tuning lowers the controller's minimum lux from the original 40000 to 10000.
        assertEquals(10000f, (Float) get(hbm, "minimumLux"), 0f);
        // The nit cap holds the outdoor result under it.
        Settings.Global.putString(resolver, HookRuntime.CONFIG, outdoor + "\"outdoor_max_nit\":600}");
        settle();
        JSONObject status = status().getJSONObject("outdoor");
        // Status keys alternate with their expected strings, so the loop steps by two.
        String[] expected = {"target_compatibility_profile", "override_target", "sdr_compatibility_profile", "legacy_opr",
                "opr_envelope_profile", "native_opr_envelope", "opr_envelope_max_nit", "700", "hbm_tuning_profile", "ambient_only",
                "hbm_controller_profile", "native_support_method", "device_mapping_max", "1", "original_minimum_lux", "40000",
                "original_time_window_ms", "0", "original_time_max_ms", "0", "original_time_min_ms", "0", "sdr_compatibility_detail", ""};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], status.get(expected[i]).toString());
        // The 600-nit cap wins over the 700-nit envelope.
        assertEquals(brightnessAt(600f), target(20000f), 1e-4f);
        // In lower light the system's own ceiling and HBM threshold are back.
        assertEquals(0.5f, target(3000f), 1e-4f);
        // Leaving strong light restores the original 40000 lux.
        assertEquals(40000f, (Float) get(hbm, "minimumLux"), 0f);
    }

    @Test
    public void outdoorNodeBoostHandsThePanelNodeToRootsDaemonInStrongLightOnly() throws Exception {
        // Root's daemon checks the lease's pid and expiry against this machine's processes and uptime.
        ShadowProcess.setUid(0);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // The node starts at 1024, the value it must return to later.
        Files.write(NativePanelRootTest.NODE.toPath(), "1024\n".getBytes(StandardCharsets.US_ASCII));
        String config = "{\"enabled\":true,\"revision\":\"n1\",\"outdoor_enabled\":true,\"outdoor_range_unlock\":true,"
                + "\"outdoor_opr_relax\":true,\"outdoor_node_boost\":true}";
        boot(config);
        try {
            // Applies the config's root side once status has been published.
            OutdoorNodeRoot.reconcileAfterApply(status(), config);
            // Moves Robolectric's uptime to the machine's real uptime, so lease expiries written
            // from it agree with the daemon's clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(NativePanelRootTest.uptime() - SystemClock.uptimeMillis()));
            // Runs passes at 20000 lux, at most 100 of them, until a pass reaches full brightness
            // 1.
            for (int i = 0; i < 100 && service.step(20000f) < 1f; i++) continue;
            settle();
            // The lease file holds one v3 line of numbers, with 0 and 1 in the fourth and fifth
            // places.
            assertTrue(Files.readString(Paths.get(OutdoorNodeBridge.LEASE)).matches("v3 \\d+ \\d+ 0 1 \\d+\n"));
            // In strong light the daemon writes 2047 to the node.
            NativePanelRootTest.waitFor(2047);
            service.step(3000f);
            settle();
            // Back at 3000 lux, the node returns to 1024.
            NativePanelRootTest.waitFor(1024);
        } finally {
            // stop runs even when an assertion fails, so the root daemon does not outlive the
            // test.
            OutdoorNodeRoot.stop();
        }
    }
}
