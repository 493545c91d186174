/*
 * Runs a command as a child process with stderr merged into stdout, and drains up to 8 MiB of its
 * output on a daemon thread while the caller waits with a timeout. The caller gets the trimmed
 * UTF-8 text only on exit code zero. A timeout, oversized output, a reader that is still running a
 * second after exit, or a nonzero exit each becomes an IOException. The finally block tears the
 * process and its stream down on every path.
 */
package top.pribenix.lumacurve.refactor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class RootCommand {
    static String run(long timeoutMilliseconds, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AtomicReference<IOException> failure = new AtomicReference<>();
        // Draining on a separate thread keeps a chatty process from blocking on a full pipe before
        // waitFor can return; on a read failure or overflow it records the error and kills the
        // process so waitFor wakes early.
        Thread reader = new Thread(() -> {
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The cap is checked before writing, so a chunk that would cross it is refused
                    // whole: with 8 MiB minus 100 bytes stored, an 8192-byte read throws.
                    if (output.size() + count > 8 * 1024 * 1024) {
                        throw new IOException("命令输出过长");
                    }
                    output.write(buffer, 0, count);
                }
            } catch (IOException error) {
                failure.set(error);
                process.destroyForcibly();
            }
        }, "HyperLux-root-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("Root 命令超时：" + command[0]);
            }
            // Output can still sit in the pipe after exit, so the reader gets up to one second to
            // reach end of stream.
            reader.join(1000);
            if (reader.isAlive()) throw new IOException("Root 命令输出未关闭：" + command[0]);
            // Surfaces the reader's IOException, such as the overflow, on the calling thread.
            if (failure.get() != null) throw failure.get();
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0) {
                // Only the first 1024 characters of output are attached, after the exit value.
                throw new IOException("Root 命令失败：" + command[0] + "（" + process.exitValue() + "）"
                        + (text.isEmpty() ? "" : "\n" + text.substring(0, Math.min(text.length(), 1024))));
            }
            return text;
        } finally {
            // Closing the stream unblocks a reader still stuck in read, and the interrupt covers
            // the rest; this runs after success too.
            process.destroy();
            try {
                process.getInputStream().close();
            } catch (IOException ignored) {
            }
            reader.interrupt();
        }
    }
}
