package top.pribenix.lumacurve.refactor;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Installs and runs the native panel writer (src/main/native) from the root workspace. The writer
 * holds the main panel's backlight node for the engine's raw sessions and answers on SOCKET; the
 * same program is the outdoor node daemon that OutdoorNodeRoot starts.
 */
final class NativePanelRoot {
    static final File BIN = new File(RootWorkspace.PRIMARY, "lumacurve-panel");
    static final File SOCKET = new File(RootWorkspace.PRIMARY, "panel.sock");

    /** Copies the packaged program to BIN unless BIN already holds it; owner-only, executable. */
    static void install() throws Exception {
        RootWorkspace.requireNative();
        String classpath = System.getenv("CLASSPATH");
        if (classpath == null || classpath.isEmpty()) throw new IOException("未取得安装包路径");
        byte[] program = NativePanelAsset.read(new File(classpath));
        if (BIN.isFile() && Arrays.equals(program, Files.readAllBytes(BIN.toPath()))) return;
        File temporary = new File(BIN + ".new");
        Files.write(temporary.toPath(), program);
        Os.chmod(temporary.toString(), 0700);
        // Renamed over BIN, so a running copy keeps its own file.
        Os.rename(temporary.toString(), BIN.toString());
    }

    static void probe(JSONObject discovery) throws Exception {
        File node = new File(discovery.optString("canonical_path"));
        if (!discovery.optBoolean("supported") || !node.isFile()) throw new IOException("主屏节点不可用");
        // Opening for writing is the check; nothing is written.
        new RandomAccessFile(node, "rw").close();
    }

    static JSONObject status() throws Exception {
        return ActivePanelNode.discover();
    }

    /** Starts the writer for this engine pid, or keeps the one already serving it the same way. */
    static void start(JSONObject panel, boolean controlCenterListener, int enginePid) throws Exception {
        install();
        probe(panel);
        try {
            JSONObject live = NativePanelClient.call("STATUS");
            if (live.optInt("engine_pid") == enginePid && live.optString("node").equals(panel.getString("path"))
                    && live.optBoolean("control_center_listener") == controlCenterListener) return;
            stop();
        } catch (IOException absent) {
            // No writer is running.
        }
        List<String> argv = new ArrayList<>(Arrays.asList(BIN.toString(), "--panel", "--node", panel.getString("path"),
                "--socket", SOCKET.toString(), "--engine", String.valueOf(enginePid)));
        if (controlCenterListener) argv.add("--control-center");
        Process process = new ProcessBuilder(argv).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(RootControl.DATA, "panel.log"))).start();
        for (int i = 0; i < 30; i++) {
            try {
                NativePanelClient.call("STATUS");
                return;
            } catch (IOException notYet) {
                if (!process.isAlive()) throw new IOException("主屏控制程序未能启动：" + process.exitValue());
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IOException("主屏控制程序未响应");
    }

    static void stop() throws Exception {
        int pid;
        try {
            pid = NativePanelClient.call("STATUS").getInt("pid");
        } catch (IOException absent) {
            return;
        }
        Os.kill(pid, OsConstants.SIGTERM);
        for (int i = 0; i < 30 && new File("/proc/" + pid).exists(); i++) Thread.sleep(50);
        if (new File("/proc/" + pid).exists()) throw new IOException("主屏控制程序尚未退出，请稍后重试");
    }
}
