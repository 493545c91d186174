/*
 * Manages a boot script under the root service directory that waits for boot to complete, looks up
 * the installed package path and runs RootControl boot-resume-mapping, retrying while the result
 * reports pending. configure writes or removes the script depending on whether mapping recovery is
 * wanted, and records its SHA-256 under KEY. inspect later counts the file as installed only when
 * it matches that recorded hash, and adds the last recorded run outcome and the log file's state.
 * configure must have stored a record for inspect to report an install.
 */
package top.pribenix.lumacurve.refactor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class RootMappingBoot {
    static final String NAME = "hyperlux-mapping.sh";
    static final String KEY = "hyperlux_mapping_boot_entry_v1";
    static final File DIRECTORY = new File("/data/adb/service.d");
    static final String SCRIPT = "#!/system/bin/sh\n"
            + "# HyperLux owned mapping startup v1\n"
            + "umask 077\n"
            + "cd /\n"
            + "[ -L /data/adb/service.d/hyperlux-mapping-boot.log ] && exit 1\n"
            + "exec > /data/adb/service.d/hyperlux-mapping-boot.log 2>&1\n"
            + "echo HYPERLUX_BOOT_ENTRY\n"
            + "i=0\n"
            + "while [ \"$(/system/bin/getprop sys.boot_completed)\" != 1 ]; do\n"
            + " i=$((i+1)); [ $i -ge 120 ] && exit 1; /system/bin/sleep 2\n"
            + "done\n"
            + "[ -x /system/bin/timeout ] || { echo timeout_unavailable; exit 1; }\n"
            + "for delay in 0 3 10 30; do\n"
            + " /system/bin/sleep $delay\n"
            + " apk=$(/system/bin/timeout 3 /system/bin/cmd package path "
            + "--user 0 top.pribenix.lumacurve 2>/dev/null)\n"
            + " case \"$apk\" in *'\n'*) echo ambiguous_package_path; exit 1;; "
            + "package:/data/app/*/base.apk) apk=${apk#package:};; "
            + "*) echo package_unavailable; continue;; esac\n"
            + " [ -f \"$apk\" ] && [ ! -L \"$apk\" ] || exit 1\n"
            + " result=$(CLASSPATH=\"$apk\" /system/bin/timeout 8 "
            + "/system/bin/app_process /system/bin "
            + "top.pribenix.lumacurve.refactor.RootControl boot-resume-mapping)\n"
            + " echo \"$result\"\n"
            + " case \"$result\" in *'\"state\":\"pending\"'*) ;; *) exit 0;; esac\n"
            + "done\n";

    /**
     * Lowercase hex, two digits per byte; masking with 0xff turns byte -1 into ff rather than a
     * sign-extended value.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    static boolean wanted(JSONObject settings) {
        return BrightnessControlOptions.mappingRecoveryWanted(settings);
    }

    static JSONObject inspect(RootSettings settings) throws Exception {
        return inspect(settings, DIRECTORY);
    }

    /**
     * Starts from defaults that the stored record replaces wholesale; a malformed record throws.
     * The file counts as installed only with no symlinks, as an executable regular file under 32
     * KiB whose hash equals the recorded sha256.
     */
    static JSONObject inspect(RootSettings settings, File directory) throws Exception {
        JSONObject result = new JSONObject().put("route", "root_service_directory").put("installed", false);
        String recorded = settings.get(KEY);
        if (recorded != null) result = new JSONObject(recorded);
        File file = new File(directory, NAME);
        boolean readable = !Files.isSymbolicLink(directory.toPath())
                && !Files.isSymbolicLink(file.toPath()) && file.isFile()
                && file.canExecute() && file.length() < 32 * 1024L
                && hash(Files.readAllBytes(file.toPath())).equals(result.optString("sha256"));
        // current_boot is true only when the stored boot_count and build both match this execution
        // record; an unparsable outcome is silently skipped.
        String outcome = settings.get("hyperlux_mapping_startup_v1_root");
        if (outcome != null) {
            try {
                JSONObject execution = new JSONObject(outcome);
                result.put("last_result", execution)
                        .put("current_boot", String.valueOf(settings.get("boot_count"))
                                .equals(execution.optString("boot_count"))
                                && AppBuild.BUILD.equals(execution.optString(
                                "build")));
            } catch (JSONException ignored) {
            }
        }
        File log = new File(directory, "hyperlux-mapping-boot.log");
        boolean present = !Files.isSymbolicLink(log.toPath()) && log.isFile();
        // route and installed always overwrite whatever the stored record held.
        return result.put("route", "root_service_directory")
                .put("installed", readable)
                .put("path", file.toString())
                .put("entry_modified_ms", file.lastModified())
                .put("log_present", present)
                .put("log_readable", present && log.canRead())
                .put("log_bytes", present ? log.length() : 0L)
                .put("log_modified_ms", present ? log.lastModified() : 0L);
    }

    /**
     * Turns any failure into an installed:false result carrying the error text, so callers never
     * see a checked exception.
     */
    static JSONObject configure(RootSettings settings, String mappingJson) {
        try {
            return configure(settings, mappingJson, DIRECTORY);
        } catch (Exception error) {
            try {
                return new JSONObject().put("route", "root_service_directory")
                        .put("installed", false).put("detail", error.toString());
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    static JSONObject configure(RootSettings settings, String mappingJson,
                                 File directory) throws Exception {
        JSONObject parsed = mappingJson == null ? null : new JSONObject(mappingJson);
        boolean wanted = wanted(parsed);
        Path target = directory.toPath();
        Path file = target.resolve(NAME);
        String recorded = settings.get(KEY);
        JSONObject previous = recorded == null
                ? new JSONObject() : new JSONObject(recorded);
        // Refuses to touch the entry if the directory, its parent or the script path is a symlink.
        if (Files.isSymbolicLink(target)
                || Files.isSymbolicLink(directory.getParentFile().toPath())
                || Files.isSymbolicLink(file)) {
            throw new IOException("启动入口路径不可确认");
        }
        byte[] bytes = SCRIPT.getBytes(StandardCharsets.UTF_8);
        String target_hash = hash(bytes);
        // An existing entry is only replaced when it is one of ours.
        if (Files.exists(file)) {
            if (!Files.isRegularFile(file) || Files.size(file) > 32 * 1024L) {
                throw new IOException("启动入口不是受管文件");
            }
            byte[] existing = Files.readAllBytes(file);
            String existing_hash = hash(existing);
            // A file is accepted only with our header and a hash equal to the current script or
            // the previously recorded one, so a hand-edited copy with the same header is still
            // preserved.
            if (!new String(existing, StandardCharsets.UTF_8)
                    .startsWith("#!/system/bin/sh\n# HyperLux owned mapping startup v1\n")
                    || (!existing_hash.equals(target_hash)
                    && !existing_hash.equals(previous.optString("sha256")))) {
                throw new IOException("保留已有未知启动文件");
            }
        }
        if (wanted) {
            Files.createDirectories(target);
            // A canonical path differing from the absolute one means some path component resolves
            // elsewhere, so nothing is written.
            if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
                throw new IOException("启动目录不可确认");
            }
            // Rewrites only when content differs, via a temp file in the same directory so the
            // atomic move stays on one filesystem; permissions are owner-only.
            if (!Files.exists(file) || !hash(Files.readAllBytes(file)).equals(target_hash)) {
                Path temporary = Files.createTempFile(target, ".hyperlux-mapping-", ".tmp");
                try {
                    Files.write(temporary, bytes);
                    if (!temporary.toFile().setReadable(true, true)
                            || !temporary.toFile().setWritable(true, true)
                            || !temporary.toFile().setExecutable(true, true)) {
                        throw new IOException("启动脚本权限未确认");
                    }
                    Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temp path is gone and this does nothing; on
                    // failure it removes the partial file.
                    Files.deleteIfExists(temporary);
                }
            }
            // Reasserts the execute bit even when the content was already current.
            if (!file.toFile().setExecutable(true, true)) {
                throw new IOException("启动脚本执行权限未确认");
            }
        } else {
            // Removal happens only after the ownership checks above have passed.
            Files.deleteIfExists(file);
        }
        // The build string written here is the one inspect compares for current_boot.
        JSONObject result = new JSONObject().put("route", "root_service_directory")
                .put("installed", wanted).put("sha256", target_hash)
                .put("build", AppBuild.BUILD)
                .put("path", file.toString())
                .put("detail", wanted ? "已配置Root开机入口，执行结果单独记录"
                        : "未开启映射，启动入口已撤回");
        // Settings are written only when the record changed; the file change has already happened
        // if this write is refused.
        if (!result.toString().equals(recorded)
                && !settings.put(KEY, result.toString())) {
            throw new IOException("启动入口记录未写入");
        }
        return result;
    }

}
