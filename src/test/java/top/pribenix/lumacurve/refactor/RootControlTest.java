package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import top.pribenix.lumacurve.stubs.NativeOs;

/** The root server's commands, run in this JVM as root on the stand-in device (stubs/device). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeOs.class)
public class RootControlTest {
    final RootSettings settings = new RootSettings();

    @Before
    public void root() throws Exception {
        ShadowProcess.setUid(0);
        Settings.Global.putString(null, "boot_count", "3");
        Files.deleteIfExists(new File(RootMappingBoot.DIRECTORY, RootMappingBoot.NAME).toPath());
    }

    static String base64(JSONObject value) {
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String processStart(long pid) throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")), StandardCharsets.US_ASCII);
        return stat.substring(stat.lastIndexOf(')') + 2).split(" ")[19];
    }

    @Test
    public void serverAnswersASelfCheckOnOneTaggedLine() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        RootControl.serve(settings, new BufferedReader(new StringReader("\nself-check "
                + base64(new JSONObject().put("request", "app-start")) + "\n")), new PrintStream(output, true, "UTF-8"));
        String[] lines = output.toString("UTF-8").split("\n");
        assertEquals(1, lines.length);
        JSONObject reply = new JSONObject(lines[0].substring(RootControl.REPLY.length()));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("app-start", reply.getString("check_request"));
        JSONArray features = reply.getJSONArray("features");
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
        Settings.Global.putString(null, RootControl.CONFIG, new JSONObject().put("enabled", true)
                .put("control_center_node_mode", 3).put("user_serial", 0).toString());
        Settings.Global.putString(null, RootControl.STATUS, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standard = System.out;
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            RootControl.main(new String[]{"boot-resume-mapping"});
        } finally {
            System.setOut(standard);
        }
        JSONObject printed = new JSONObject(output.toString("UTF-8").trim());
        assertEquals("pending", printed.getString("state"));
        assertEquals("root_service_directory", printed.getString("route"));
        assertEquals(printed.toString(), Settings.Global.getString(null, ControlCenterRoot.RECOVERY + "_root"));
    }

    @Test
    public void systemUiRestartIsRefusedWithoutTheScope() throws Exception {
        File database = new File("/data/adb/lspd/config/modules_config.db");
        database.getParentFile().mkdirs();
        database.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null)) {
            db.execSQL("CREATE TABLE modules(mid INTEGER, module_pkg_name TEXT, enabled INTEGER)");
            db.execSQL("CREATE TABLE scope(mid INTEGER, app_pkg_name TEXT, user_id INTEGER)");
            db.execSQL("INSERT INTO modules VALUES(1, 'top.pribenix.lumacurve', 1)");
        }
        try {
            assertEquals("missing", RootControl.dispatch(settings, "mapping-setup", null)
                    .getJSONObject("control_center_setup").getString("scope_state"));
            JSONObject restart = RootControl.dispatch(settings, "restart-system-ui", null);
            assertFalse(restart.getBoolean("ok"));
            assertEquals("请先在 LSPosed 启用 HyperLux 并勾选系统界面作用域", restart.getString("message"));
        } finally {
            database.delete();
        }
    }

    @Test
    public void applyStoresTheConfigurationAndInstallsOrWithdrawsTheBootEntry() throws Exception {
        JSONObject config = new JSONObject().put("enabled", true).put("control_center_node_mode", 3).put("user_serial", 0)
                .put("control_center_node_maximum", 2047)
                .put("control_center_node_path", "/sys/devices/platform/soc/panel/backlight/panel0-backlight/brightness");
        // Without an engine the node binding comes from the saved configuration of the same mode.
        Settings.Global.putString(null, RootControl.CONFIG, config.toString());
        JSONObject applied = RootControl.dispatch(settings, "apply", base64(config.put("revision", "r2")));
        assertTrue(applied.toString(), applied.getBoolean("ok"));
        assertTrue(applied.getJSONObject("mapping_boot").getBoolean("installed"));
        assertEquals("r2", new JSONObject(Settings.Global.getString(null, RootControl.CONFIG)).getString("revision"));
        File script = new File(RootMappingBoot.DIRECTORY, RootMappingBoot.NAME);
        assertTrue(script.canExecute());
        assertTrue(RootMappingBoot.inspect(settings).getBoolean("installed"));

        assertTrue(RootControl.dispatch(settings, "apply", base64(config.put("enabled", false))).getBoolean("ok"));
        assertFalse(script.exists());
        // A mapping mode with no node binding to be had is refused and nothing is stored.
        Settings.Global.putString(null, RootControl.CONFIG, null);
        JSONObject refused = RootControl.dispatch(settings, "apply", base64(new JSONObject().put("enabled", true)
                .put("control_center_node_mode", 2).put("user_serial", 0)));
        assertFalse(refused.getBoolean("ok"));
        assertNull(Settings.Global.getString(null, RootControl.CONFIG));
    }

    @Test
    public void theEngineCountsOnlyWhileItsProcessStartMatches() throws Exception {
        long pid = ProcessHandle.current().pid();
        JSONObject status = new JSONObject().put("phase", "active").put("pid", pid).put("process_start", processStart(pid));
        Settings.Global.putString(null, RootControl.STATUS, status.toString());
        assertEquals(pid, RootControl.dispatch(settings, "inspect", null).getJSONObject("runtime").getLong("pid"));
        Settings.Global.putString(null, RootControl.STATUS, status.put("process_start", "1").toString());
        assertFalse(RootControl.dispatch(settings, "inspect", null).has("runtime"));
    }

    @Test
    public void badCommandsAndPayloadsAreAnsweredNotThrown() throws Exception {
        assertEquals("未知命令：shutdown", RootControl.dispatch(settings, "shutdown", null).getString("message"));
        assertFalse(RootControl.dispatch(settings, "apply", "not base64!").getBoolean("ok"));
        assertFalse(RootControl.dispatch(settings, "diagnostics", base64(new JSONObject().put("share_directory", "/data/adb"))).getBoolean("ok"));
    }
}
