/*
 * Runs the display service's hooks under Robolectric, with brightness mode and configuration held
 * in system settings. boot writes both settings before DisplayService.boot, so the service sees
 * them from its first step, and only then takes the owner's runtime from HookEntry. configure
 * rewrites the configuration and drains the main looper, so the hooks have acted on it by the time
 * the test asserts. After each test, close marks the runtime closed and detaches its brightness
 * control.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import top.pribenix.lumacurve.stubs.DisplayService;

/** The rules the hooks rest on: what a bad configuration leaves, and what the pause gives back. */
@RunWith(RobolectricTestRunner.class)
public class HookRuntimeTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    DisplayService service;
    HookRuntime runtime;

    void boot(int mode, String config) throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.Global.putString(resolver, HookRuntime.CONFIG, config);
        service = DisplayService.boot(new Handler(Looper.getMainLooper()));
        // The runtime is looked up only after one step has run on the booted service.
        service.step(0f);
        runtime = HookEntry.ownerState(service.owner);
    }

    void configure(String config) {
        Settings.Global.putString(resolver, HookRuntime.CONFIG, config);
        // Draining the main looper runs the work posted by the settings change before control
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The display goes away with the test; its runtime leaves the shared system process. */
    @After
    public void close() {
        // A test that failed inside boot may leave no runtime to close.
        if (runtime == null) return;
        runtime.closed = true;
        ForegroundApps.detach(runtime.brightnessControl);
    }

    @Test
    public void refusedConfigurationLeavesTheAppliedCurve() throws Exception {
        boot(1, "{\"enabled\":true,\"factors\":\"2,1,1,1\"}");
        // A copy is kept so each later check compares against the curve as it stood before any
        // refused configuration, not against the live array.
        double[] applied = ((double[]) runtime.backend.get("mLuxToLogicalNit")).clone();
        // Not a configuration, a factor the plan refuses, and a flat middle segment the
        // coefficient route cannot fit.
        for (String config : new String[]{"{", "{\"enabled\":true,\"factors\":\"0,1,1,1\"}",
                "{\"enabled\":true,\"factors\":\"1,8,1,1\"}"}) {
            configure(config);
            assertEquals(config, "error", runtime.phase);
            assertArrayEquals(config, applied, (double[]) runtime.backend.get("mLuxToLogicalNit"), 0d);
        }
        // A valid configuration after three refusals is accepted again, so the "error" phase does
        // not stick.
        configure("{\"enabled\":true,\"factors\":\"1,1,1,1\"}");
        assertEquals("active", runtime.phase);
        assertEquals(5f, runtime.backend.currentAt(0f), 0.01f);
    }

    @Test
    public void pauseGivesBackOnlyTheAutoBrightnessItTook() throws Exception {
        boot(0, "{\"enabled\":true,\"manual_brightness_apps\":[\"com.example.video\"]}");
        // Twenty rounds with 20 ms sleeps give roughly 400 ms of wall-clock time for work that
        // waits on real time.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        service.resume("com.example.video");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // With manual mode at boot there was no auto brightness to take, so leaving the paused app
        // records no pause.
        assertTrue(runtime.brightnessControl.pausedFor.isEmpty());
        service.resume("com.example.mail");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Switching to an app outside the list leaves the mode at 0, so nothing turned auto
        // brightness on.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
