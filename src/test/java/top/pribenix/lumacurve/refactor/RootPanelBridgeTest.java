/*
 * Runs a self-check command with a 60-second timeout on a worker thread and cancels it once the
 * bridge has a process. The worker must then finish within five seconds, having failed with an
 * IOException, before the bridge is closed.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's link to the root server, started through su on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class RootPanelBridgeTest {
    @Test
    public void cancelEndsTheServerAndTheCommandInFlight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // RootLaunch refuses relative paths, so the app's sourceDir gets an absolute one.
        context.getApplicationInfo().sourceDir = "/data/app/lumacurve/base.apk";
        RootPanelBridge bridge = new RootPanelBridge(context);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread command = new Thread(() -> {
            try {
                bridge.command("self-check", null, 60_000);
            } catch (Exception error) {
                failure.set(error);
            }
        });
        command.start();
        while (bridge.process == null) Thread.sleep(10);
        bridge.cancel();
        // The timed join makes a hung command fail the isAlive check rather than block the test.
        command.join(5_000);
        assertFalse(command.isAlive());
        assertTrue(failure.get() instanceof IOException);
        bridge.close();
    }
}
