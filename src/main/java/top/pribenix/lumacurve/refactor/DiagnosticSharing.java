/*
 * Manages a share directory in the app's external cache and turns a response JSON into a URI for
 * the system chooser. For a normal archive, `prepare` copies the file named by "path" into that
 * directory if needed. It then writes a content URI under the package's ".diagnostics" authority
 * with path zip/<name>, the shape `DiagnosticShareProvider` resolves. Partial reports instead pass
 * through a MediaStore URI. `prepare` must run on a response before `share`, which falls back to
 * messages naming the saved path when no "share_uri" was set.
 */
package top.pribenix.lumacurve.refactor;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** Prepares diagnostic archives for sharing through the system chooser. */
final class DiagnosticSharing {
    /**
     * Throws when the external cache is unavailable (`getExternalCacheDir` returns null). Returns
     * the canonical path so callers and the provider see one spelling of the directory.
     */
    static File directory(Context context) throws IOException {
        File cache = context.getExternalCacheDir();
        if (cache == null) throw new IOException("分享缓存不可用");
        File directory = new File(cache, "diagnostic-shares");
        // `mkdirs` is attempted only when the directory is missing; a failed attempt is an error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建分享缓存");
        }
        return directory.getCanonicalFile();
    }

    static String payload(Context context) {
        try {
            File directory = directory(context);
            File[] children = directory.listFiles();
            // Shared archives older than one week are removed.
            long cutoff = System.currentTimeMillis() - 604800000L;
            if (children != null) for (File child : children) {
                if (DiagnosticShareFiles.name(child.getName()) && child.isFile()
                        && child.lastModified() < cutoff) child.delete();
            }
            // The payload is Base64 of UTF-8 JSON {"share_directory": path}. Any failure,
            // including an unavailable cache, yields null.
            return Base64.getEncoder().encodeToString(
                    new JSONObject().put("share_directory", directory.toString())
                            .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    static void prepare(Context context, JSONObject response) {
        try {
            // Partial reports must already be a content URI on the MediaStore authority; such a
            // URI is passed on unchanged without copying.
            if (response.optBoolean("partial_root_report")) {
                Uri uri = Uri.parse(response.getString("uri"));
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                        || !MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    throw new IOException("权限分析包地址无效");
                }
                response.put("share_uri", uri.toString());
                return;
            }

            File directory = directory(context);
            File source = new File(response.getString("path"));
            File output = DiagnosticShareFiles.file(directory, source.getName());
            // The copy is skipped when a file of that name already exists in the share directory,
            // so an earlier copy is reused.
            if (!output.isFile()) DiagnosticShareFiles.copy(source, directory);
            try (FileInputStream input = new FileInputStream(output)) {
                // `read()` returns -1 at end of file, so an empty archive is rejected here rather
                // than shared.
                if (input.read() < 0) throw new IOException("分享文件为空");
            }
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(context.getPackageName() + ".diagnostics")
                    .appendPath("zip")
                    .appendPath(output.getName())
                    .build();
            response.put("share_uri", uri.toString());
        } catch (Exception error) {
            try {
                response.put("share_error", error.getMessage() == null ? error.toString()
                        : error.getMessage());
            } catch (JSONException ignored) {
            }
        }
    }

    static void share(MainActivity activity, JSONObject response) {
        String value = response.optString("share_uri");
        // An empty "share_uri" means `prepare` failed or was not run, so the user is pointed to
        // the local file instead.
        if (value.isEmpty()) {
            activity.show("分享准备未完成，文件仍保存在：" + response.optString("path")
                    + "\n" + response.optString("share_error"));
            return;
        }
        try {
            Uri uri = Uri.parse(value);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Clip data plus the read-grant flag on both the send intent and the chooser lets the
            // grant reach whichever app is picked.
            send.setClipData(ClipData.newRawUri("HyperLux diagnostics", uri));
            Intent chooser = Intent.createChooser(send, activity.tr("分享分析包"));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.setClipData(send.getClipData());
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException missing) {
            activity.show("没有可接收压缩包的应用；文件仍保存在："
                    + response.optString("path"));
        } catch (SecurityException denied) {
            activity.show("系统分享访问未获允许；文件仍保存在："
                    + response.optString("path"));
        }
    }

}
