package top.pribenix.lumacurve.refactor;

import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root control server, run by app_process as root. `serve` answers the app's commands, one a
 * line on stdin ("NAME [BASE64 JSON]"), each with one line REPLY + JSON on stdout; stderr shares
 * stdout, so every other line there is noise to the reader. `boot-resume-mapping` resumes the
 * control-center mapping once, as the boot script runs it, and prints the state. The server greets
 * with one reply line once it runs.
 */
public final class RootControl {
    static final File DATA = RootWorkspace.PRIMARY;
    // The keys the hooks read their configuration from and publish their status under.
    static final String CONFIG = HookRuntime.CONFIG;
    static final String STATUS = HookRuntime.STATUS;
    static final String REPLY = "@lumacurve-reply ";

    public static void main(String[] args) throws Exception {
        RootSettings settings = new RootSettings();
        if (args.length == 1 && args[0].equals("serve")) {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            serve(settings, input, System.out);
        } else if (args.length == 1 && args[0].equals("boot-resume-mapping")) {
            JSONObject state;
            try {
                state = ControlCenterRoot.recover(settings, engine(settings), settings.get(CONFIG),
                        SystemClock.elapsedRealtime(), "root_service_directory");
            } catch (Exception error) {
                state = new JSONObject().put("ok", false).put("state", "unavailable").put("message", error.toString());
            }
            System.out.println(state);
        } else {
            System.err.println("usage: RootControl serve | boot-resume-mapping");
            System.exit(2);
        }
    }

    static void serve(RootSettings settings, BufferedReader input, PrintStream output) throws Exception {
        RootWorkspace.initialize();
        output.println(REPLY + reply("ready"));
        output.flush();
        for (String line; (line = input.readLine()) != null; ) {
            String[] request = line.trim().split(" ", 2);
            if (request[0].isEmpty()) continue;
            output.println(REPLY + dispatch(settings, request[0], request.length > 1 ? request[1] : null));
            output.flush();
        }
    }

    /** Every failure becomes {ok:false, message}, so the server outlives a bad command. */
    static JSONObject dispatch(RootSettings settings, String name, String payload) throws JSONException {
        try {
            JSONObject args = payload == null ? new JSONObject()
                    : new JSONObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
            switch (name) {
                case "self-check":
                    return RootFeatureChecks.run(engine(settings), settings.get(CONFIG), settings)
                            .put("check_request", args.optString("request", "manual")).put("ok", true).put("message", "");
                case "resume-mapping":
                    return ControlCenterRoot.recover(settings, engine(settings), settings.get(CONFIG), SystemClock.elapsedRealtime());
                case "mapping-setup":
                    return reply("").put("control_center_setup", SystemUiAccess.inspect(settings));
                case "restart-system-ui":
                    return SystemUiAccess.restart(settings);
                case "inspect":
                    return inspect(settings);
                case "apply":
                    return apply(settings, args);
                case "diagnostics":
                    return diagnostics(settings, args);
                default:
                    throw new IllegalArgumentException("未知命令：" + name);
            }
        } catch (Throwable error) {
            return new JSONObject().put("ok", false)
                    .put("message", error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    static JSONObject reply(String message) throws JSONException {
        return new JSONObject().put("ok", true).put("message", message);
    }

    /** The engine's published status, only while its pid and process start match /proc. */
    static JSONObject published(RootSettings settings) {
        try {
            JSONObject status = new JSONObject(settings.get(STATUS));
            return SystemUiAccess.identity(new File("/proc"), status.getInt("pid")).start
                    .equals(status.optString("process_start")) ? status : null;
        } catch (Exception absent) {
            return null;
        }
    }

    /** A live status that this build published on this firmware. */
    static JSONObject engine(RootSettings settings) {
        JSONObject status = published(settings);
        return status != null && AppBuild.BUILD.equals(status.optString("build"))
                && Build.FINGERPRINT.equals(status.optString("fingerprint")) ? status : null;
    }

    static JSONObject inspect(RootSettings settings) throws Exception {
        JSONObject status = engine(settings), result = reply(status == null ? "系统亮度引擎尚未连接" : "");
        String config = settings.get(CONFIG);
        // What the logs card reads: the connection, root's own access, the status age and the
        // first issue found, settings access before an older engine before a missing curve.
        result.put("connected", status != null).put("root_access", RootAccess.report(settings))
                .put("hook_issue", !settings.available() ? "root_settings_unavailable"
                        : status == null ? (published(settings) == null ? "" : "restart_required")
                        : status.has("curve_backend") ? "" : "curve_incompatible");
        if (status != null) {
            result.put("state_age_ms", SystemClock.elapsedRealtime() - status.optLong("published_elapsed_ms"));
        }
        if (status != null) {
            try {
                OutdoorNodeRoot.reconcile(status, config);
            } catch (Exception error) {
                result.put("outdoor_node_error", error.toString());
            }
            OutdoorNodeRoot.annotate(status);
            ScreenBrightnessReading.annotate(status);
            result.put("runtime", status);
        }
        return config == null ? result : result.put("config", new JSONObject(config));
    }

    /**
     * Stores the configuration for the hooks (with the node binding its slider mode needs), then
     * brings the boot entry, the published mapping and the outdoor node daemon in line with it.
     */
    static JSONObject apply(RootSettings settings, JSONObject config) throws Exception {
        JSONObject status = engine(settings);
        String saved = settings.get(CONFIG);
        int mode = config.optInt("control_center_node_mode");
        if (config.optBoolean("enabled") && mode > 0) {
            ControlCenterRoot.captureBinding(config, status == null ? new JSONObject() : status,
                    saved == null ? null : new JSONObject(saved), mode);
        }
        if (!settings.put(CONFIG, config.toString())) throw new IOException("配置未写入：" + settings.lastError);
        JSONObject result = reply("配置已保存并应用").put("mapping_boot", RootMappingBoot.configure(settings, config.toString()));
        try {
            ControlCenterRoot.reconcile(settings, status, config.toString());
        } catch (Exception error) {
            result.put("mapping_error", error.getMessage());
        }
        try {
            OutdoorNodeRoot.reconcileAfterApply(status, config.toString());
        } catch (Exception error) {
            result.put("outdoor_node_error", error.getMessage());
        }
        return result;
    }

    /** Writes the analysis archive straight into the app's share directory. */
    static JSONObject diagnostics(RootSettings settings, JSONObject args) throws Exception {
        File directory = DiagnosticShareFiles.directory(args.getString("share_directory"));
        byte[] random = new byte[3];
        new SecureRandom().nextBytes(random);
        File archive = DiagnosticShareFiles.file(directory, String.format(Locale.ROOT, "LumaCurve-analysis-%s-%02x%02x%02x.zip",
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()), random[0], random[1], random[2]));
        JSONObject status = engine(settings);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("root-report.json"));
            zip.write(RootFeatureChecks.run(status, settings.get(CONFIG), settings).toString(2).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("runtime.json"));
            zip.write(String.valueOf(status).getBytes(StandardCharsets.UTF_8));
            for (File log : new File[]{new File(DATA, "outdoor-node.log"), new File(DATA, "panel.log"),
                    new File(RootMappingBoot.DIRECTORY, "hyperlux-mapping-boot.log")}) {
                if (!log.isFile() || log.length() > 1024 * 1024) continue;
                zip.putNextEntry(new ZipEntry(log.getName()));
                zip.write(Files.readAllBytes(log.toPath()));
            }
        }
        return reply("分析包已导出").put("path", archive.toString()).put("partial_root_report", false);
    }
}
