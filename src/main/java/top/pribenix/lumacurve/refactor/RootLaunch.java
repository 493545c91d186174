/*
 * Starts the root control server by asking su to run a shell line that launches app_process with
 * the package file as CLASSPATH. Several su locations are tried in order, and the Starter
 * interface lets callers replace how the process is created.
 */
package top.pribenix.lumacurve.refactor;

import java.io.IOException;

final class RootLaunch {
    interface Starter {
        Process start(String[] command) throws IOException;
    }

    static Process open(String packagePath) throws IOException {
        return open(packagePath, command -> new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start());
    }

    static Process open(String packagePath, Starter starter) throws IOException {
        // The path must be absolute and free of newlines and NUL, which could otherwise break the
        // single shell line.
        if (packagePath == null || !packagePath.startsWith("/")
                || packagePath.indexOf('\n') >= 0 || packagePath.indexOf('\0') >= 0) {
            throw new IOException("APK 路径无效");
        }
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it: /a'b
        // becomes '/a'\''b'.
        String quoted = "'" + packagePath.replace("'", "'\\''") + "'";
        // umask 077 makes files the server creates owner-only, and exec replaces the shell so the
        // returned Process is the server itself.
        String privileged = "umask 077; CLASSPATH=" + quoted
                + " exec /system/bin/app_process /system/bin "
                + "top.pribenix.lumacurve.refactor.RootControl serve";
        String[] candidates = {"su", "/system/bin/su", "/system/xbin/su",
                "/sbin/su", "/data/adb/ksu/bin/su", "/data/adb/magisk/su"};
        // The first failure becomes the final exception's cause, and later ones are attached to it
        // as suppressed.
        IOException errors = null;
        for (String candidate : candidates) {
            try {
                return starter.start(new String[]{candidate, "-c", privileged});
            } catch (IOException error) {
                if (errors == null) errors = error;
                else errors.addSuppressed(error);
                // Only a missing su binary moves on to the next candidate.
                String message = String.valueOf(error.getMessage());
                if (!message.contains("error=2") && !message.contains("ENOENT")) throw error;
            }
        }
        // Reached only when every candidate failed as missing.
        throw new IOException("未找到可执行的 su，请先恢复本次开机的 Root 并授权 HyperLux", errors);
    }
}
