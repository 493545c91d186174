/*
 * Stand-in for the Android runtime of a device process (what app_process, system_server or
 * SystemUI give the code there): runs the static main of the class named in args[0], with the
 * remaining args, inside a Robolectric sandbox (sdk 35, the app's manifest), with the shared
 * Settings.Global store (SettingsStore, whose changes reach the process's observers) and the
 * native Os calls (NativeOs) installed, with this JVM's real pid and uid as Process.myPid/myUid,
 * and with SystemClock kept at this machine's uptime, so that times passed between processes
 * (lease expiries, health stamps) agree. ThermalService stands in for the device's thermal service.
 */
package top.pribenix.lumacurve.stubs;

import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

public final class Sandbox {
    public static void main(String[] args) {
        // The sandbox loads its own copy of every class, so the arguments cross it as a property.
        System.setProperty("lumacurve.sandbox.args", String.join("\0", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {SettingsStore.class, NativeOs.class, ThermalService.class})
    public static final class Run {
        @Test
        public void main() throws Throwable {
            String[] args = System.getProperty("lumacurve.sandbox.args").split("\0", -1);
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("Uid:")) ShadowProcess.setUid(Integer.parseInt(line.split("\\s+")[1]));
            }
            Thread clock = new Thread(() -> {
                try {
                    while (true) {
                        // /proc/uptime: the phone's uptime clock here, where nothing suspends.
                        String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0];
                        long behind = (long) (Double.parseDouble(uptime) * 1000) - SystemClock.uptimeMillis();
                        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
                        Thread.sleep(10);
                    }
                } catch (Exception stopped) {
                    // The process is ending.
                }
            }, "sandbox-clock");
            clock.setDaemon(true);
            clock.start();
            SettingsStore.watch(RuntimeEnvironment.getApplication().getContentResolver());
            try {
                Class.forName(args[0]).getMethod("main", String[].class)
                        .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }
}
