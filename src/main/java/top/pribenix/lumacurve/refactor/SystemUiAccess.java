package top.pribenix.lumacurve.refactor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SystemUiAccess {
  static final String MODULE = "top.pribenix.lumacurve";
  static final String PACKAGE = "com.android.systemui";

  static File[] databases(File base) {
    var paths = new LinkedHashSet<File>();
    paths.add(new File(base, "lspd/config/modules_config.db"));
    File[] users = base.listFiles();
    if (users != null) {
      Arrays.sort(users, Comparator.comparing(File::getName));
      for (int i = 0; i < Math.min(64, users.length); i++)
        if (users[i].isDirectory()) paths.add(new File(users[i], "config/modules_config.db"));
    }
    return paths.toArray(new File[0]);
  }

  static JSONObject scopes(File[] databases) throws JSONException {
    var attempts = new JSONArray();
    String source = "";
    boolean failed = false, conflict = false;
    Boolean scoped = null, enabled = null;
    boolean moduleSeen = false;
    for (File file : databases) {
      if (!file.isFile()) continue;
      try (SQLiteDatabase database =
          SQLiteDatabase.openDatabase(
              file.toString(),
              null,
              SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
              h -> {})) {
        Set<String> moduleColumns = columns(database, "modules"), scopeColumns = columns(database, "scope");
        if (!moduleColumns.containsAll(Arrays.asList("mid", "module_pkg_name"))
            || !scopeColumns.containsAll(Arrays.asList("mid", "app_pkg_name", "user_id")))
          throw new IOException("作用域表结构未知");
        boolean directEnabled = moduleColumns.contains("enabled");
        attempts.put(
            new JSONObject()
                .put("path", file.toString())
                .put("schema", directEnabled ? "enabled_column" : "scope_without_enabled")
                .put("state", "readable"));
        try (Cursor c =
            database.rawQuery(
                "SELECT "
                    + (directEnabled ? "m.enabled" : "NULL")
                    + ", EXISTS(SELECT 1 FROM scope s WHERE s.mid=m.mid"
                    + " AND s.app_pkg_name=? AND s.user_id=?) FROM modules m"
                    + " WHERE m.module_pkg_name=? LIMIT 2",
                new String[] {PACKAGE, "0", MODULE})) {
          if (c.moveToFirst()) {
            if (directEnabled
                    ? c.getType(0) != Cursor.FIELD_TYPE_INTEGER
                    : c.getType(0) != Cursor.FIELD_TYPE_NULL)
              throw new IOException("作用域字段类型未知");
            if (c.getType(1) != Cursor.FIELD_TYPE_INTEGER) throw new IOException("作用域字段类型未知");
            int rowEnabled = directEnabled ? c.getInt(0) : -1;
            int rowScoped = c.getInt(1);
            if (directEnabled && rowEnabled != 0 && rowEnabled != 1
                || rowScoped != 0 && rowScoped != 1) throw new IOException("作用域记录格式未知");
            if (c.moveToNext()) throw new IOException("作用域记录格式未知");
            Boolean rowModuleEnabled = directEnabled ? rowEnabled == 1 : null;
            Boolean rowScopeEnabled = rowScoped == 1;
            if (scoped != null
                && (!scoped.equals(rowScopeEnabled)
                    || !Objects.equals(enabled, rowModuleEnabled))) conflict = true;
            scoped = rowScopeEnabled;
            enabled = rowModuleEnabled;
            source = file.toString();
          }
        }
        // The database was queried, even if the module has no row in it.
        moduleSeen = true;
      } catch (Exception | LinkageError error) {
        attempts.put(
            new JSONObject()
                .put("path", file.toString())
                .put("state", "unavailable")
                .put("detail", error.toString()));
        failed = true;
      }
    }
    return new JSONObject()
        .put(
            "scope_state",
            conflict || failed
                ? "unknown"
                : scoped != null
                    ? scoped ? "present" : "missing"
                    : moduleSeen ? "module_missing" : "unknown")
        .put("module_enabled", enabled == null || conflict || failed ? JSONObject.NULL : enabled)
        .put("scope_source", conflict || failed ? "" : source)
        .put("scope_route", "lsposed_sqlite_readonly")
        .put("scope_attempts", attempts)
        .put("scope_conflict", conflict);
  }

  static Set<String> columns(SQLiteDatabase db, String table) {
    var result = new HashSet<String>();
    try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      if (c.moveToFirst()) do result.add(c.getString(1)); while (c.moveToNext());
    }
    return result;
  }

  interface Processes {
    Identity read(int pid) throws Exception;
    void terminate(int pid) throws Exception;
  }

  static final class Identity {
    final int pid, uid;
    final String name, start;

    Identity(int pid, int uid, String name, String start) {
      this.pid = pid;
      this.uid = uid;
      this.name = name;
      this.start = start;
    }
  }

  static Identity identity(File proc, int pid) throws Exception {
    File dir = new File(proc, String.valueOf(pid));
    byte[] raw = Files.readAllBytes(new File(dir, "cmdline").toPath());
    if (raw.length > 4096) throw new IOException("进程名过长");
    String name = new String(raw, StandardCharsets.UTF_8).replace('\u0000', ' ').trim();
    String stat = new String(Files.readAllBytes(new File(dir, "stat").toPath()), StandardCharsets.US_ASCII);
    int split = stat.lastIndexOf(')');
    if (split < 1) throw new IOException("进程启动标识无效");
    String[] fields = stat.substring(split + 1).trim().split("\\s+");
    if (fields.length < 20) throw new IOException("进程启动标识不完整");
    String start = fields[19];
    int uid = -1;
    for (String line : Files.readAllLines(new File(dir, "status").toPath(), StandardCharsets.US_ASCII))
      if (line.startsWith("Uid:")) {
        String[] ids = line.substring(4).trim().split("\\s+");
        if (ids.length != 4) break;
        uid = Integer.parseInt(ids[0]);
        for (String id : ids) if (Integer.parseInt(id) != uid) throw new IOException("进程身份不一致");
      }
    if (pid <= 1 || uid < 0 || !start.matches("[0-9]+")) throw new IOException("进程身份无效");
    return new Identity(pid, uid, name, start);
  }

  static JSONObject injection(JSONObject report, String raw, File proc) throws JSONException {
    String state = "unconfirmed";
    JSONObject value = null;
    if (raw != null && raw.length() <= 262_144) try {
      value = new JSONObject(raw);
      Identity id = identity(proc, value.optInt("pid", -1));
      if (PACKAGE.equals(id.name)
          && id.start.equals(value.optString("process_start")))
        state = AppBuild.BUILD.equals(value.optString("build")) ? "current" : "old_build";
    } catch (Exception ignored) {}
    report.put("injection_state", state);
    if (state.equals("current"))
      report
          .put("coordinate_abi", value.optBoolean("coordinate_abi"))
          .put("profile_ready", value.optBoolean("profile_ready"))
          .put("injection_detail", value.optString("detail"));
    return report;
  }

  static JSONObject inspect(RootSettings settings) throws JSONException {
    JSONObject result = scopes(databases(new File("/data/adb")));
    String raw;
    try { raw = settings.get(ControlCenterEngine.UI); } catch (Exception error) {
      result.put("injection_read_error", error.toString()); raw = null;
    }
    return injection(result, raw, new File("/proc"))
        .put("checked_elapsed_ms", SystemClock.elapsedRealtime());
  }

  static boolean restartTarget(Processes processes, Identity expected, int packageUid) throws Exception {
    if (expected == null || expected.pid <= 1 || packageUid < 0 || expected.uid != packageUid
        || !PACKAGE.equals(expected.name) || expected.start.isEmpty()) return false;
    // Re-read the process so a reused pid is never killed.
    Identity current = processes.read(expected.pid);
    if (current.pid != expected.pid || current.uid != packageUid
        || !PACKAGE.equals(current.name) || !expected.start.equals(current.start)) return false;
    processes.terminate(current.pid);
    return true;
  }

  static int packageUid(String output) throws IOException {
    for (String line : output.split("\n")) {
      if (line.trim().matches("package:" + PACKAGE.replace(".", "\\.") + " uid:[0-9]+"))
        try { return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()); }
        catch (NumberFormatException ignored) { break; }
    }
    throw new IOException("无法确认系统界面应用身份，未执行重启");
  }

  static JSONObject restart(RootSettings settings) throws Exception {
    JSONObject before = inspect(settings);
    if ("missing".equals(before.optString("scope_state"))
        || "module_missing".equals(before.optString("scope_state"))
        || before.has("module_enabled") && !before.isNull("module_enabled")
            && !before.optBoolean("module_enabled"))
      throw new IOException("请先在 LSPosed 启用 HyperLux 并勾选系统界面作用域");
    int packageUid = packageUid(RootCommand.run(
        5_000L, "/system/bin/cmd", "package", "list", "packages", "--user", "0", "-U", PACKAGE));
    File proc = new File("/proc");
    File[] children = proc.listFiles();
    if (children == null) throw new IOException("Root 无法读取系统界面进程，未执行重启");
    Processes processes = new Processes() {
      public Identity read(int pid) throws Exception { return identity(proc, pid); }
      public void terminate(int pid) throws Exception { Os.kill(pid, OsConstants.SIGKILL); }
    };
    int count = 0;
    for (File entry : children) {
      if (!entry.getName().matches("[0-9]{1,9}")) continue;
      Identity id;
      try { id = identity(proc, Integer.parseInt(entry.getName())); }
      catch (Exception ignored) { continue; }
      if (PACKAGE.equals(id.name) && id.uid == packageUid && restartTarget(processes, id, packageUid)) count++;
    }
    if (count == 0) throw new IOException("未找到可核验的系统界面进程，未执行重启");
    return new JSONObject()
        .put("ok", true)
        .put("terminated", count)
        .put("message", "已请求重启系统界面，状态栏和控制中心会短暂消失");
  }
}
