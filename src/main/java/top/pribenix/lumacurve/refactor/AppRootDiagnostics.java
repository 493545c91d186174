/*
 * Records a failed root-side check from the app's side, either as a self-check report in which
 * every item has failed or as a small zip exported to shared Downloads. unavailable feeds one
 * failure message into a FeatureSelfCheck for a fixed set of check keys. archive packs the root
 * error plus the last status the app read into an in-memory zip. export builds that zip, writes it
 * through MediaStore as a pending download, publishes it, and removes the entry again if any step
 * fails.
 */
package top.pribenix.lumacurve.refactor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class AppRootDiagnostics {
    /**
     * Every check in the table is marked failed and given the same explanation, so the report
     * shows which areas went unchecked rather than which ones broke.
     */
    static JSONObject unavailable(Throwable failure) throws JSONException {
        FeatureSelfCheck check = new FeatureSelfCheck();
        String reason = "Root 辅助进程未完成检查，不能据此判断 LSPosed 或设备不兼容。 " + failure;
        // Caps the message at 1024 characters, because the appended failure text can be
        // arbitrarily long, such as a nested cause.
        if (reason.length() > 1024) {
            reason = reason.substring(0, 1024);
        }
        String[][] checks = {
                {"root_identity", "Root 进程身份与限制"},
                {"root_settings", "系统设置访问"},
                {"root_process_identity", "系统进程身份核验"},
                {"root_storage", "私有操作目录"},
                {"stored_config", "配置读取"},
                {"main_panel_node", "主屏节点与打开权限"},
                {"outdoor_node_device", "节点高亮设备条件"},
                {"native_payload", "主屏控制程序完整性"}
        };
        for (String[] item : checks) {
            // The supplier always returns false, so each item is recorded as failed no matter what
            // the device state is.
            check.check(item[0], item[1], null, true, () -> false);
            check.explain(item[0], reason);
        }
        return check.report(SystemClock.elapsedRealtime(), "app-observed-root-failure")
                .put("mode", "app_observed_failure");
    }

    static byte[] archive(JSONObject lastStatus, Throwable failure) throws Exception {
        JSONObject summary = new JSONObject()
                .put("partial_root_report", true)
                .put("build", AppBuild.BUILD)
                .put("model", Build.MODEL)
                .put("fingerprint", Build.FINGERPRINT)
                .put("root_error", String.valueOf(failure))
                .put("note", "Root 收集未完成；本包仅包含APP侧错误和最近读取的状态，不代表实时系统状态。");
        if (lastStatus != null) {
            // Re-parsing the serialized status gives the summary its own copy, so later changes to
            // the caller's object cannot alter the archive.
            summary.put("last_known_state", new JSONObject(lastStatus.toString()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip must be closed, which writes its central directory, before toByteArray runs;
        // reading the bytes inside the try block would return an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("app-root-diagnostics.json"));
            zip.write(summary.toString(2).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("analysis-readme.txt"));
            zip.write("Partial APP-side report: privileged collection was unavailable. Root error and last known state only; no fresh firmware or system logs.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static JSONObject export(Context context, JSONObject lastStatus, Throwable failure) throws Exception {
        byte[] archive = archive(lastStatus, failure);
        // The timestamp is to the second, and the first six characters of a random UUID, which are
        // hex digits, keep two exports in the same second from getting the same name.
        String name = "HyperLux-root-analysis-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                + "-" + UUID.randomUUID().toString().substring(0, 6) + ".zip";
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/HyperLux");
        // IS_PENDING 1 keeps the new download hidden from other apps until the bytes are fully
        // written and the flag is cleared.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri destination = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (destination == null) throw new IOException("无法创建权限分析包");
        try {
            try (OutputStream output = resolver.openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("无法写入权限分析包");
                output.write(archive);
            }
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing counts as confirmed only if exactly one row was updated; anything else is
            // handled as a failure, and the catch below cleans up.
            if (resolver.update(destination, publish, null, null) != 1) {
                throw new IOException("权限分析包保存未确认");
            }
            return new JSONObject()
                    .put("ok", true)
                    .put("path", "Download/HyperLux/" + name)
                    .put("uri", destination.toString())
                    .put("partial_root_report", true)
                    .put("message", "已导出权限分析包；Root系统日志未能收集，包含错误原因和最近状态");
        } catch (Exception failureWrite) {
            // Deletes the half-written pending entry; if the delete also fails, that error is
            // attached to the original one, so the write failure is still what the caller sees.
            try {
                resolver.delete(destination, null, null);
            } catch (Exception cleanupFailed) {
                failureWrite.addSuppressed(cleanupFailed);
            }
            throw failureWrite;
        }
    }
}
