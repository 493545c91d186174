/*
 * Gathers privilege diagnostics for the running process as JSON. denied walks a throwable's cause
 * chain looking for permission failures, read loads small procfs files as trimmed UTF-8 text, and
 * report combines ids, the SELinux context, chosen status fields and the workspace and settings
 * reports. read never throws, so report still builds when files are unreadable.
 */
package top.pribenix.lumacurve.refactor;

import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class RootAccess {
    static boolean denied(Throwable throwable) {
        // Only the first eight links of the cause chain are inspected.
        int depth = 0;
        for (Throwable current = throwable; current != null && depth < 8; current = current.getCause(), depth++) {
            if (current instanceof SecurityException || current instanceof AccessDeniedException) {
                return true;
            }
            // String.valueOf turns a null message into "null", which matches none of the phrases
            // below.
            String lower = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
            if (lower.contains("permission denied")
                    || lower.contains("operation not permitted")
                    || lower.contains("access denied")) {
                return true;
            }
        }
        return false;
    }

    static String read(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            // Files over 64 KiB yield an empty string, which the status loop then treats as having
            // no fields.
            if (bytes.length > 64 * 1024) return "";
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (Exception error) {
            // For example, a missing file gives "unavailable: NoSuchFileException".
            return "unavailable: " + error.getClass().getSimpleName();
        }
    }

    static JSONObject report(RootSettings settings) throws JSONException {
        JSONObject permissions = new JSONObject();
        String status = read("/proc/self/status");
        for (String line : status.split("\n")) {
            int colon = line.indexOf(':');
            // Lines without a colon, or with an empty key, are skipped; an "unavailable: ..."
            // result parses as key "unavailable" and is then filtered out.
            if (colon <= 0) continue;
            String key = line.substring(0, colon);
            if (key.equals("CapEff") || key.equals("CapBnd") || key.equals("CapPrm")
                    || key.equals("NoNewPrivs") || key.equals("Seccomp")) {
                permissions.put(key, line.substring(colon + 1).trim());
            }
        }
        return new JSONObject()
                .put("uid", android.os.Process.myUid())
                .put("pid", android.os.Process.myPid())
                .put("root_uid", android.os.Process.myUid() == 0)
                .put("selinux_context", read("/proc/self/attr/current"))
                .put("workspace", RootWorkspace.report())
                .put("settings", settings.report())
                .put("process_permissions", permissions);
    }
}
