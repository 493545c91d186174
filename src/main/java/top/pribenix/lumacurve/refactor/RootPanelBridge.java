package top.pribenix.lumacurve.refactor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * The app's link to the root control server: starts it through RootLaunch on first use and sends
 * one command at a time ("NAME [BASE64 JSON]"), reading stdout until the server's reply line. The
 * command's timeout starts once the server has greeted; a timeout or cancel ends the server, so no
 * late reply is ever read as the next one's.
 */
final class RootPanelBridge {
    final Context context;
    volatile Process process;
    BufferedReader replies;
    final ExecutorService reader = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "LumaCurve-root-reply");
        thread.setDaemon(true);
        return thread;
    });

    RootPanelBridge(Context context) {
        this.context = context;
    }

    synchronized JSONObject command(String name, String payload, int timeoutMs) throws Exception {
        if (process == null || !process.isAlive()) {
            process = RootLaunch.open(context.getApplicationInfo().sourceDir);
            replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // The server greets once it runs; su may first wait on the user's grant.
            reply(name, 30_000);
        }
        OutputStream output = process.getOutputStream();
        output.write((name + (payload == null ? "" : " " + payload) + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
        return reply(name, timeoutMs);
    }

    JSONObject reply(String name, int timeoutMs) throws Exception {
        Process current = process;
        BufferedReader input = replies;
        Future<String> reply = reader.submit(() -> {
            for (String line; (line = input.readLine()) != null; ) {
                if (line.startsWith(RootControl.REPLY)) return line.substring(RootControl.REPLY.length());
            }
            throw new IOException("Root 服务已退出");
        });
        try {
            return new JSONObject(reply.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (ExecutionException failed) {
            throw failed.getCause() instanceof Exception ? (Exception) failed.getCause() : failed;
        } catch (TimeoutException late) {
            current.destroyForcibly();
            throw new IOException("Root 命令超时：" + name);
        } finally {
            reply.cancel(true);
        }
    }

    /** Ends the server, which aborts a command in flight; safe from any thread. */
    void cancel() {
        Process current = process;
        if (current != null) current.destroyForcibly();
    }

    void close() {
        cancel();
        reader.shutdownNow();
    }
}
