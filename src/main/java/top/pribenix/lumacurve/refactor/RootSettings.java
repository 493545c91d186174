/*
 * Reads, writes and probes global settings for the root process, and remembers which route last
 * worked. get tries each route and pins route to the first one that answers; put reuses that
 * pinned route and calls get itself when nothing is pinned yet. Failures go to lastError and each
 * read-back-confirmed write to confirmedKey, which report shows beside a fresh probe of every
 * route.
 */
package top.pribenix.lumacurve.refactor;

import android.app.ActivityThread;
import android.app.Application;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings.Global as the root process reaches it, over the routes of the catalogue in order: the
 * settings provider itself (external_provider), then `cmd settings` (cmd_settings), then the
 * `settings` command (settings_cli). Reads go to the first route that reads; a write goes once to
 * that route, and counts only when reading it back gives the written value.
 */
final class RootSettings {
    static final String[] ROUTES = {"external_provider", "cmd_settings", "settings_cli"};
    /**
     * route stays "" until a read succeeds; confirmedKey holds only the last confirmed key, so
     * report can say whether any write was confirmed.
     */
    String route = "", lastError = "", confirmedKey = "";

    static String read(String route, String key) throws Exception {
        if (route.equals("external_provider")) return Settings.Global.getString(application().getContentResolver(), key);
        String value = command(route, "get", "global", key);
        // Command output "null" becomes Java null to match the provider route, so a stored literal
        // "null" also reads as unset.
        return value.equals("null") ? null : value;
    }

    static void write(String route, String key, String value) throws Exception {
        if (route.equals("external_provider")) {
            if (!Settings.Global.putString(application().getContentResolver(), key, value)) throw new IOException("设置服务拒绝写入");
        } else if (value == null) {
            // A null value deletes the key, so put's read-back of null then matches and the write
            // counts.
            command(route, "delete", "global", key);
        } else {
            command(route, "put", "global", key, value);
        }
    }

    static String command(String route, String... args) throws Exception {
        // Only cmd_settings goes through cmd; settings_cli runs the settings binary, and both are
        // cut off after 5 s.
        String[] prefix = route.equals("cmd_settings") ? new String[]{"/system/bin/cmd", "settings"} : new String[]{"/system/bin/settings"};
        String[] argv = Arrays.copyOf(prefix, prefix.length + args.length);
        System.arraycopy(args, 0, argv, prefix.length, args.length);
        return RootCommand.run(5_000L, argv);
    }

    static Application application() throws IOException {
        Application application = ActivityThread.currentApplication();
        if (application == null) throw new IOException("当前进程没有应用上下文");
        return application;
    }

    synchronized String get(String key) throws Exception {
        Exception first = null;
        for (String candidate : ROUTES) {
            try {
                String value = read(candidate, key);
                route = candidate;
                return value;
            } catch (Exception error) {
                // Only the first failure's text reaches lastError, even though later failures ride
                // along as suppressed.
                if (first == null) first = error; else first.addSuppressed(error);
            }
        }
        lastError = String.valueOf(first);
        throw first;
    }

    synchronized boolean put(String key, String value) {
        try {
            // put never falls back to another route: if the pinned route fails to write or to read
            // back, it returns false.
            if (route.isEmpty()) get(key);
            write(route, key, value);
            if (!Objects.equals(value, read(route, key))) throw new IOException("读回与写入不一致：" + key);
            confirmedKey = key;
            return true;
        } catch (Exception error) {
            lastError = error.toString();
            return false;
        }
    }

    boolean available() {
        try {
            get("boot_count");
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    synchronized JSONObject report() throws JSONException {
        JSONArray routes = new JSONArray();
        boolean readable = false;
        for (String candidate : ROUTES) {
            JSONObject item = new JSONObject().put("id", candidate);
            try {
                // Each route is probed on its own and route is left unchanged, so a route can show
                // readable while route is still empty.
                read(candidate, "boot_count");
                item.put("readable", true).put("detail", "");
                readable = true;
            } catch (Exception error) {
                item.put("readable", false).put("detail", error.toString());
            }
            routes.put(item);
        }
        return new JSONObject().put("route", route).put("routes", routes)
                .put("write_confirmed", !confirmedKey.isEmpty()).put("write_confirmed_key", confirmedKey)
                .put("last_error", lastError).put("readable", readable);
    }
}
