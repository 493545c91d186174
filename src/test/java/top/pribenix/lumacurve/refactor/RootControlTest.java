/*
 * Exercises RootControl's commands inside this JVM as uid 0: the line protocol served over a
 * reader and a stream, the main entry for boot resume, and dispatch for resume-mapping, SystemUI
 * restart, apply, inspect, diagnostics and bad input. Settings.Global carries state between the
 * app side and the server, with null passed as the content resolver, and each test seeds the keys
 * it needs before calling in. Tests that start helper processes or the panel writer stop them in
 * finally blocks.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The root server's commands, run in this JVM as root on the stand-in device (stubs/device). */
@RunWith(RobolectricTestRunner.class)
public class RootControlTest {
    /**
     * One RootSettings is passed to every dispatch call in a test; JUnit builds a new instance for
     * each test.
     */
    final RootSettings settings = new RootSettings();

    @Before
    public void root() throws Exception {
        ShadowProcess.setUid(0);
        // Boot count 3 matches the boot_count in the tables that the resume test writes later.
        Settings.Global.putString(null, "boot_count", "3");
        // Removing any installed boot script first lets the apply test see the installation
        // happen, rather than finding a leftover.
        Files.deleteIfExists(new File(RootMappingBoot.DIRECTORY, RootMappingBoot.NAME).toPath());
    }

    /**
     * Payloads travel as Base64 of the UTF-8 JSON text, the form that serve and dispatch take as
     * their argument.
     */
    static String base64(JSONObject value) {
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A configuration as the app's save sends it. */
    static JSONObject saved(JSONObject config) throws Exception {
        // submission also stamps a revision, which later tests read back from the stored or
        // returned configuration.
        return MainActivity.submission(RuntimeEnvironment.getApplication(), config, null, null);
    }

    static String processStart(long pid) throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")), StandardCharsets.US_ASCII);
        // Field 22 of /proc/<pid>/stat is the start time. Cutting after the last ')' skips the
        // command name, which may hold spaces, so the split begins at field 3 and index 19 is
        // field 22.
        return stat.substring(stat.lastIndexOf(')') + 2).split(" ")[19];
    }

    @Test
    public void serverAnswersASelfCheckOnOneTaggedLine() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The input begins with a blank line and then one self-check line; expecting exactly two
        // output lines shows that the blank line draws no reply.
        RootControl.serve(settings, new BufferedReader(new StringReader("\nself-check "
                + base64(new JSONObject().put("request", "app-start")) + "\n")), new PrintStream(output, true, "UTF-8"));
        String[] lines = output.toString("UTF-8").split("\n");
        assertEquals(2, lines.length);
        // Each output line begins with the REPLY tag, so stripping its length leaves the JSON; the
        // first line is the ready greeting.
        assertEquals("ready", new JSONObject(lines[0].substring(RootControl.REPLY.length())).getString("message"));
        JSONObject reply = new JSONObject(lines[1].substring(RootControl.REPLY.length()));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("app-start", reply.getString("check_request"));
        JSONArray features = reply.getJSONArray("features");
        // Nine features are expected, and the loop checks only the main panel node and root
        // storage entries, when present.
        assertEquals(9, features.length());
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            if (feature.getString("id").equals("main_panel_node")) {
                assertEquals("available", feature.getString("state"));
                assertEquals(2047, feature.getInt("node_maximum"));
            }
            if (feature.getString("id").equals("root_storage")) assertEquals("root_private_storage", feature.getString("workspace_route"));
        }
    }

    @Test
    public void bootResumeMappingPrintsAndKeepsItsStateForTheRootRoute() throws Exception {
        Settings.Global.putString(null, RootControl.CONFIG, saved(new JSONObject().put("enabled", true)
                .put("control_center_node_mode", 3)).toString());
        Settings.Global.putString(null, RootControl.STATUS, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standard = System.out;
        // main prints to standard output, so the output is redirected into a buffer and restored
        // in finally, even if main throws.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            RootControl.main(new String[]{"boot-resume-mapping"});
        } finally {
            System.setOut(standard);
        }
        JSONObject printed = new JSONObject(output.toString("UTF-8").trim());
        assertEquals("pending", printed.getString("state"));
        assertEquals("root_service_directory", printed.getString("route"));
        // The printed result is also stored, exactly as printed, under the RECOVERY key with a
        // _root suffix.
        assertEquals(printed.toString(), Settings.Global.getString(null, ControlCenterRoot.RECOVERY + "_root"));
    }

    @Test
    public void resumeMappingPublishesTheProfileRunsTheWriterAndIsRestoredOnceSystemUiBindsIt() throws Exception {
        long pid = ProcessHandle.current().pid();
        // The engine status and tables below name this JVM's pid and start time, so identity
        // checks against /proc succeed.
        String start = processStart(pid), node = "/sys/devices/platform/soc/panel/backlight/panel0-backlight/brightness";
        JSONObject config = saved(new JSONObject().put("enabled", true).put("control_center_node_mode", 3)
                .put("control_center_node_maximum", 2047).put("control_center_node_path", node));
        // The engine and its tables run the saved revision.
        String revision = config.getString("revision");
        // The status reports an active engine on the saved revision, with the slider registered in
        // mode 3 and both coordinate and raw readiness.
        Settings.Global.putString(null, RootControl.STATUS, new JSONObject().put("phase", "active").put("revision", revision)
                .put("build", AppBuild.BUILD).put("fingerprint", Build.FINGERPRINT).put("pid", pid).put("process_start", start).put("control_center_raw_supported", true)
                .put("control_center_slider", new JSONObject().put("registered", true).put("mode", 3)
                        .put("coordinate_ready", true).put("raw_ready", true)).toString());
        Settings.Global.putString(null, RootControl.CONFIG, config.toString());
        Settings.Global.putString(null, "hyperlux_control_center_tables_v2", new JSONObject().put("build", "release-4.4.2")
                .put("pid", pid).put("process_start", start).put("boot_count", "3").put("enabled", true).put("mode", 3)
                .put("revision", revision).put("user_serial", 0).put("calibration", new JSONObject()).put("physical", "local:1").toString());
        // With the UI record cleared, no SystemUI binding exists yet, so the first resume stays
        // pending.
        Settings.Global.putString(null, "hyperlux_control_center_ui_v1", null);
        // exec -a gives cat the process name com.android.systemui, and cat waits on its open stdin
        // until it is destroyed.
        Process systemUi = new ProcessBuilder("bash", "-c", "exec -a com.android.systemui cat").start();
        try {
            JSONObject pending = RootControl.dispatch(settings, "resume-mapping", null);
            assertEquals(pending.toString(), "pending", pending.getString("state"));
            assertTrue(pending.getBoolean("binding_ready"));
            // The profile is read back from Settings so that it can be placed verbatim as the
            // bound profile below.
            JSONObject profile = new JSONObject(Settings.Global.getString(null, ControlCenterRoot.PROFILE));
            assertEquals("raw_node_v3", profile.getString("kind"));
            assertTrue(NativePanelClient.call("STATUS").getBoolean("control_center_listener"));

            // The UI record names the cat process's pid and start time and binds exactly the
            // profile that was published, which turns the next resume into restored.
            Settings.Global.putString(null, "hyperlux_control_center_ui_v1", new JSONObject().put("pid", systemUi.pid())
                    .put("process_start", processStart(systemUi.pid())).put("build", "release-4.4.2")
                    .put("coordinate_abi", true).put("profile_ready", true).put("bound_profile", profile).toString());
            assertEquals("restored", RootControl.dispatch(settings, "resume-mapping", null).getString("state"));
            // Tables that lose their physical display withdraw the published profile.
            Settings.Global.putString(null, "hyperlux_control_center_tables_v2", new JSONObject(Settings.Global.getString(null,
                    "hyperlux_control_center_tables_v2")).put("physical", "").toString());
            RootControl.dispatch(settings, "resume-mapping", null);
            assertNull(Settings.Global.getString(null, ControlCenterRoot.PROFILE));
        } finally {
            systemUi.destroy();
            // The writer that resume-mapping started is stopped here, so later tests find no
            // listener.
            NativePanelRoot.stop();
        }
    }

    @Test
    public void systemUiRestartIsRefusedWithoutTheScopeAndEndsSystemUiWithIt() throws Exception {
        // A minimal module database: the module row is enabled but the scope table starts empty,
        // which mapping-setup reports as missing.
        File database = new File("/data/adb/lspd/config/modules_config.db");
        database.getParentFile().mkdirs();
        database.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null)) {
            db.execSQL("CREATE TABLE modules(mid INTEGER, module_pkg_name TEXT, enabled INTEGER)");
            db.execSQL("CREATE TABLE scope(mid INTEGER, app_pkg_name TEXT, user_id INTEGER)");
            db.execSQL("INSERT INTO modules VALUES(1, 'top.pribenix.lumacurve', 1)");
        }
        Process systemUi = new ProcessBuilder("bash", "-c", "exec -a com.android.systemui cat").start();
        try {
            assertEquals("missing", RootControl.dispatch(settings, "mapping-setup", null)
                    .getJSONObject("control_center_setup").getString("scope_state"));
            JSONObject restart = RootControl.dispatch(settings, "restart-system-ui", null);
            assertFalse(restart.getBoolean("ok"));
            assertEquals("请先在 LSPosed 启用 HyperLux 并勾选系统界面作用域", restart.getString("message"));
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.toString(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // Adding the SystemUI scope row for user 0 is what lets the same restart succeed.
                db.execSQL("INSERT INTO scope VALUES(1, 'com.android.systemui', 0)");
            }
            assertTrue(RootControl.dispatch(settings, "restart-system-ui", null).getBoolean("ok"));
            // Success is confirmed by the named process exiting within five seconds.
            assertTrue(systemUi.waitFor(5, TimeUnit.SECONDS));
        } finally {
            systemUi.destroy();
            database.delete();
        }
    }

    @Test
    public void applyStoresTheConfigurationAndInstallsOrWithdrawsTheBootEntry() throws Exception {
        JSONObject config = new JSONObject().put("enabled", true).put("control_center_node_mode", 3)
                .put("control_center_node_maximum", 2047)
                .put("control_center_node_path", "/sys/devices/platform/soc/panel/backlight/panel0-backlight/brightness");
        // Without an engine the node binding comes from the saved configuration of the same mode.
        Settings.Global.putString(null, RootControl.CONFIG, config.toString());
        // saved() adds the revision that the stored CONFIG is compared against below.
        config = saved(config);
        JSONObject applied = RootControl.dispatch(settings, "apply", base64(config));
        assertTrue(applied.toString(), applied.getBoolean("ok"));
        assertTrue(applied.getJSONObject("mapping_boot").getBoolean("installed"));
        assertEquals(config.getString("revision"), new JSONObject(Settings.Global.getString(null, RootControl.CONFIG)).getString("revision"));
        File script = new File(RootMappingBoot.DIRECTORY, RootMappingBoot.NAME);
        // The boot entry is installed as an executable script file, and inspect reports it as
        // installed as well.
        assertTrue(script.canExecute());
        assertTrue(RootMappingBoot.inspect(settings).getBoolean("installed"));

        // Applying the same configuration with enabled set to false removes the script.
        assertTrue(RootControl.dispatch(settings, "apply", base64(config.put("enabled", false))).getBoolean("ok"));
        assertFalse(script.exists());
        // A mapping mode with no node binding to be had is refused and nothing is stored.
        Settings.Global.putString(null, RootControl.CONFIG, null);
        // With CONFIG cleared there is no saved configuration to take a binding from, so this
        // mode-2 request must be refused.
        JSONObject refused = RootControl.dispatch(settings, "apply", base64(new JSONObject().put("enabled", true)
                .put("control_center_node_mode", 2).put("user_serial", 0)));
        assertFalse(refused.getBoolean("ok"));
        assertNull(Settings.Global.getString(null, RootControl.CONFIG));
    }

    @Test
    public void theEngineCountsOnlyWhileItsProcessStartBuildAndFirmwareMatch() throws Exception {
        long pid = ProcessHandle.current().pid();
        // A status that passes every check: active phase, this JVM's pid and start time, the
        // current build and fingerprint, and a curve backend.
        JSONObject status = new JSONObject().put("phase", "active").put("pid", pid).put("process_start", processStart(pid))
                .put("build", AppBuild.BUILD).put("fingerprint", Build.FINGERPRINT).put("curve_backend", "refactor");
        Settings.Global.putString(null, RootControl.STATUS, status.toString());
        JSONObject read = RootControl.dispatch(settings, "inspect", null);
        assertEquals(pid, read.getJSONObject("runtime").getLong("pid"));
        assertTrue(read.getBoolean("connected"));
        assertEquals("", read.getString("hook_issue"));
        // Each later variant changes one field of the good status, and hook_issue or the runtime
        // field shows the result.
        JSONObject curveless = new JSONObject(status.toString());
        curveless.remove("curve_backend");
        Settings.Global.putString(null, RootControl.STATUS, curveless.toString());
        assertEquals("curve_incompatible", RootControl.dispatch(settings, "inspect", null).getString("hook_issue"));
        Settings.Global.putString(null, RootControl.STATUS, new JSONObject(status.toString()).put("build", "release-4.4.0").toString());
        read = RootControl.dispatch(settings, "inspect", null);
        assertFalse(read.has("runtime"));
        assertEquals("restart_required", read.getString("hook_issue"));
        // A wrong process start on its own also hides the runtime, so a pid that matches with
        // another start time does not count as the engine.
        Settings.Global.putString(null, RootControl.STATUS, status.put("process_start", "1").toString());
        assertFalse(RootControl.dispatch(settings, "inspect", null).has("runtime"));
    }

    @Test
    public void diagnosticsExportWritesTheAnalysisArchiveIntoTheAppsShareDirectory() throws Exception {
        // The share directory is the app's external cache path, and the archive must land directly
        // inside it with a name that DiagnosticShareFiles accepts.
        File shares = new File("/storage/emulated/0/Android/data/top.pribenix.lumacurve/cache/diagnostic-shares");
        shares.mkdirs();
        JSONObject exported = RootControl.dispatch(settings, "diagnostics", base64(new JSONObject().put("share_directory", shares)));
        File archive = new File(exported.getString("path"));
        assertEquals(shares, archive.getParentFile());
        assertTrue(DiagnosticShareFiles.name(archive.getName()));
        try (ZipFile zip = new ZipFile(archive)) {
            // The archive holds root-report.json, and its JSON includes the features list.
            assertTrue(new JSONObject(new String(zip.getInputStream(zip.getEntry("root-report.json")).readAllBytes(),
                    StandardCharsets.UTF_8)).has("features"));
        }
        // The delete must succeed, which also confirms the file existed, and it leaves the share
        // directory as it was before the test.
        assertTrue(archive.delete());
    }

    @Test
    public void badCommandsAndPayloadsAreAnsweredNotThrown() throws Exception {
        // An unknown command, invalid Base64 and a share directory under /data/adb each come back
        // as a reply with ok false or a message, not as an exception.
        assertEquals("未知命令：shutdown", RootControl.dispatch(settings, "shutdown", null).getString("message"));
        assertFalse(RootControl.dispatch(settings, "apply", "not base64!").getBoolean("ok"));
        assertFalse(RootControl.dispatch(settings, "diagnostics", base64(new JSONObject().put("share_directory", "/data/adb"))).getBoolean("ok"));
    }
}
