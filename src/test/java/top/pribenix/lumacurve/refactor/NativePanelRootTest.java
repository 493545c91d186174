/*
 * Runs the root-side panel writer and the outdoor daemon against the backlight brightness file
 * under uid 0, along with the packaged-program check and node discovery. Setup moves the emulated
 * uptime clock to this machine's /proc/uptime and resets the node to 1024, and teardown stops both
 * writers and deletes both lease files. Tests start a writer, write a lease line that expires
 * three seconds of uptime ahead, then poll the node until the leased value appears.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** The native panel writer on the stand-in device's backlight node, as root starts it. */
@RunWith(RobolectricTestRunner.class)
public class NativePanelRootTest {
    /**
     * The brightness file every test reads back; the writers change its plain-text integer.
     */
    static final File NODE = new File("/sys/class/backlight/panel0-backlight/brightness");
    /** Where the engine's OutdoorNodeBridge keeps its lease. */
    static final String OUTDOOR_LEASE = "/data/system/hyperlux-outdoor-node-lease";

    @Before
    public void root() throws Exception {
        ShadowProcess.setUid(0);
        // The lease times are this machine's uptime, the clock the writer reads.
        ShadowSystemClock.advanceBy(Duration.ofMillis(uptime() - android.os.SystemClock.uptimeMillis()));
        // Resetting to 1024 gives each test a known start, and the outdoor test expects this value
        // back once its daemon stops.
        Files.write(NODE.toPath(), "1024\n".getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void stop() throws Exception {
        NativePanelRoot.stop();
        OutdoorNodeRoot.stop();
        Files.deleteIfExists(Paths.get(RawPanelLease.LEASE));
        Files.deleteIfExists(Paths.get(OUTDOOR_LEASE));
    }

    static long uptime() throws IOException {
        // The first field of /proc/uptime is seconds as a decimal, so "1234.56 987.65" gives
        // 1234560 ms.
        return (long) (Double.parseDouble(Files.readString(Paths.get("/proc/uptime")).split(" ")[0]) * 1000);
    }

    static int node() throws IOException {
        return Integer.parseInt(Files.readString(NODE.toPath()).trim());
    }

    static void waitFor(int value) throws Exception {
        // Polls up to 40 times with 50 ms sleeps, about two seconds, then asserts so that a
        // timeout reports the last value read.
        for (int i = 0; i < 40 && node() != value; i++) Thread.sleep(50);
        assertEquals(value, node());
    }

    @Test
    public void theWriterHoldsTheNodeForTheEnginesRawSession() throws Exception {
        long engine = ProcessHandle.current().pid();
        // The test's own pid is passed as the engine pid, so the lease written below names a live
        // process.
        NativePanelRoot.start(NativePanelRoot.status(), true, (int) engine);
        assertFalse(NativePanelClient.call("STATUS").getBoolean("armed"));
        // The lease names this pid and session cc_7, expires three seconds of uptime ahead and
        // asks for 1800, which waitFor then expects on the node.
        Files.writeString(Paths.get(RawPanelLease.LEASE), "v1 " + engine + " cc_7 " + (uptime() + 3000) + " 1800 1\n");
        waitFor(1800);
        JSONObject status = NativePanelClient.call("STATUS");
        assertTrue(status.getBoolean("armed"));
        assertTrue(status.getBoolean("control_center_listener"));
        // Health is tied to the session: only the session named in the lease passes.
        assertTrue(RawPanelLease.healthy("cc_7"));
        assertFalse(RawPanelLease.healthy("cc_8"));
        NativePanelRoot.stop();
        // After stop, the client's STATUS call fails with IOException, so the writer no longer
        // answers.
        assertThrows(IOException.class, () -> NativePanelClient.call("STATUS"));
    }

    @Test
    public void theOutdoorDaemonRaisesTheNodeWhileItsLeaseHoldsAndIsFoundAndStopped() throws Exception {
        // The policy as the app's save sends it; the engine runs its revision.
        JSONObject policy = MainActivity.submission(RuntimeEnvironment.getApplication(), new JSONObject().put("enabled", true)
                .put("outdoor_node_boost", true), null, null);
        JSONObject engine = new JSONObject().put("phase", "active").put("revision", policy.getString("revision")).put("outdoor_node_supported", true)
                .put("outdoor", new JSONObject().put("device_mapping_max", 1.0).put("sdr_compatibility_profile", "privacy_aware")
                        .put("options", new JSONObject().put("outdoor_node_boost", true)))
                .put("curve_backend", "refactor").put("max_logical_nit", 600).put("manual_panel_supported", true)
                .put("outdoor_range_supported", true);
        OutdoorNodeRoot.reconcileAfterApply(engine, policy.toString());
        // running() gives the daemon's pid here, and -1 once it has stopped, as asserted at the
        // end.
        int daemon = OutdoorNodeRoot.running();
        assertTrue(daemon > 0);
        // The outdoor lease names this pid, expires three seconds ahead and asks for 2047.
        Files.writeString(Paths.get(OUTDOOR_LEASE), "v2 " + ProcessHandle.current().pid() + " "
                + (uptime() + 3000) + " 2047 1\n");
        waitFor(2047);
        OutdoorNodeRoot.annotate(engine);
        assertEquals("primary_node", engine.getString("outdoor_node_device_profile"));
        assertTrue(engine.getJSONObject("outdoor_node_guard").getBoolean("held"));
        // A policy with the boost off stops the daemon, which gives the node its own value back.
        OutdoorNodeRoot.reconcile(engine, policy.put("outdoor_node_boost", false).toString());
        assertEquals(-1, OutdoorNodeRoot.running());
        assertEquals(1024, node());
    }

    @Test
    public void onlyAWholePackagedProgramIsInstalled() throws Exception {
        File apk = File.createTempFile("broken", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The archive holds only a shell header at the packaged entry, and read must reject
            // it.
            zip.putNextEntry(new ZipEntry(NativePanelAsset.ENTRY));
            zip.write("#!/bin/sh\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertThrows(IOException.class, () -> NativePanelAsset.read(apk));
        apk.delete();
        // read on the archive named by CLASSPATH succeeds, and the test checks the returned bytes
        // by their second byte.
        assertEquals('E', NativePanelAsset.read(new File(System.getenv("CLASSPATH")))[1]);
    }

    @Test
    public void discoveryRefusesANodeOutsideTheDeviceTree() throws Exception {
        File sys = Files.createTempDirectory("sys").toFile();
        File node = new File(sys, "class/backlight/panel0-backlight");
        node.mkdirs();
        Files.writeString(new File(node, "brightness").toPath(), "5\n");
        Files.writeString(new File(node, "max_brightness").toPath(), "255\n");
        // The temporary tree has a plain backlight directory that is not inside a devices tree,
        // and discovery refuses it with detail node_outside_devices.
        JSONObject found = PanelNodeDiscovery.discover(sys);
        assertFalse(found.getBoolean("supported"));
        assertEquals("node_outside_devices", found.getString("detail"));
        assertTrue(PanelNodeDiscovery.discover(new File("/sys")).getBoolean("supported"));
    }
}
