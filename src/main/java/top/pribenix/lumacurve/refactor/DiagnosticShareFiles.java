/*
 * Checks names and locations used to share diagnostic archives. A name must be LumaCurve-analysis-
 * followed by 8 digits, 6 digits and 6 lowercase hex characters, then .zip. The directory must
 * canonically resolve to the app's diagnostic-shares cache on emulated storage. copy places a
 * checked archive there through a temporary file.
 */
package top.pribenix.lumacurve.refactor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

final class DiagnosticShareFiles {
    private static final Pattern NAME = Pattern.compile("LumaCurve-analysis-[0-9]{8}-[0-9]{6}-[0-9a-f]{6}\\.zip");
    private static final Pattern DIRECTORY = Pattern.compile("/storage/emulated/[0-9]+/Android/data/top\\.pribenix\\.lumacurve/cache/diagnostic-shares");

    static boolean name(String value) {
        return value != null && NAME.matcher(value).matches();
    }

    static boolean directoryPath(String value) {
        return value != null && DIRECTORY.matcher(value).matches();
    }

    static File directory(String value) throws IOException {
        File resolved = new File(value).getCanonicalFile();
        // The canonical path is matched, so symlinks or dot segments cannot lead outside the fixed
        // pattern.
        if (!directoryPath(resolved.getPath())) throw new IOException("分享目录不匹配");
        if (!resolved.isDirectory()) throw new IOException("分享目录不可用");
        return resolved;
    }

    static File file(File directory, String name) throws IOException {
        if (!name(name)) throw new IOException("不是本次诊断压缩包");
        File file = new File(directory, name).getCanonicalFile();
        // Rejects a name whose canonical file does not sit directly inside the directory.
        if (!directory.getCanonicalFile().equals(file.getParentFile())) throw new IOException("分享文件不匹配");
        return file;
    }

    static void copy(File source, File directory) throws IOException {
        File destination = file(directory, source.getName());
        Path partial = Files.createTempFile(directory.toPath(), "share-", ".partial");
        try {
            Files.copy(source.toPath(), partial, StandardCopyOption.REPLACE_EXISTING);
            // Without REPLACE_EXISTING, the move fails if the destination already exists.
            Files.move(partial, destination.toPath());
        } finally {
            // After a successful move the partial is already gone, so this only removes leftovers
            // from a failed copy or move.
            Files.deleteIfExists(partial);
        }
    }
}
