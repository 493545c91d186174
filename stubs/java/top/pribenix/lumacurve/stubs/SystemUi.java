/*
 * Stand-in for SystemUI (com.android.systemui), a host program that is not rebuilt: its control
 * center's brightness slider with the project's helpers that run inside it. It names its process
 * com.android.systemui, as Android's runtime names an app process (over the argument block, so
 * /proc/PID/cmdline reads the name), and every 200 ms reads the profile root publishes
 * (hyperlux_control_center_profile_v1) and the engine's tables (hyperlux_control_center_tables_v2).
 * It writes what SystemUI writes: its record binding the profile (hyperlux_control_center_ui_v1),
 * MAPPING_READY while the tables' generation has no bound profile (MappingRecoverySignal, at most
 * as often as MappingRecoveryState.Gate allows), and node requests
 * (hyperlux_control_center_node_request_v3) from the finger on the slider, typed on stdin:
 *   slide FRACTION   the finger at that travel of the slider (0 bottom, 1 top)
 *   lift             the finger leaves the slider
 * Mode 3 maps travel to the node through ControlCenterMapping.target; mode 4 through
 * ControlCenterPartition.node and its Gate (a drag past the ordinary ceiling prompts, a lift and a
 * new drag up within 3 s enter raw control, a drag back down releases it).
 */
package top.pribenix.lumacurve.stubs;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class SystemUi {
    static final String UI = "hyperlux_control_center_ui_v1";
    static final String PROFILE = "hyperlux_control_center_profile_v1";
    static final String TABLES = "hyperlux_control_center_tables_v2";
    static final String REQUEST = "hyperlux_control_center_node_request_v3";
    static final String[] STATES = {"normal", "cap", "prompt", "raw", "release"};

    final Application context = RuntimeEnvironment.getApplication();
    final int pid = android.os.Process.myPid();
    final String start;
    final Object readiness = create("MappingRecoveryState$Gate");
    final Object partition = create("ControlCenterPartition$Gate");
    JSONObject tables, profile;
    String lastRecord = "", session = "", previous = "";
    boolean ready, stroking;
    int strokes, requests;

    SystemUi(String start) {
        this.start = start;
    }

    /** The project's SystemUI helpers are package-private: they are reached by name. */
    static Object call(Object target, String type, String name, Object... args) throws Exception {
        Class<?> owner = Class.forName("top.pribenix.lumacurve.refactor." + type);
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    static Object field(Object target, String type, String name) throws Exception {
        Field field = Class.forName("top.pribenix.lumacurve.refactor." + type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object create(String type) {
        try {
            var constructor = Class.forName("top.pribenix.lumacurve.refactor." + type).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    static JSONObject read(String key) {
        try {
            String value = Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
            return value == null ? null : new JSONObject(value);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Binds the profile that belongs to the current tables and writes the record when it changes. */
    void bind() throws Exception {
        tables = read(TABLES);
        profile = read(PROFILE);
        String boot = Settings.Global.getString(context.getContentResolver(), "boot_count");
        String generation = (String) call(null, "MappingRecoveryState", "generation", tables, boot);
        boolean bound = profile != null && !generation.isEmpty();
        for (String key : (String[]) field(null, "MappingRecoveryState", "IDENTITY")) {
            // The profile carries physical only for the node modes.
            if (bound && profile.has(key)) bound = String.valueOf(profile.opt(key)).equals(String.valueOf(tables.opt(key)));
        }
        bound = bound && (profile.optInt("mode") != 4 || profile.optJSONObject("partition") != null);
        boolean coordinates;
        try {
            JSONObject calibration = (bound ? profile : tables).getJSONObject("calibration");
            coordinates = call(null, "ControlCenterCurve", "read", calibration.getJSONObject("standard")) != null;
        } catch (Exception unreadable) {
            coordinates = false;
        }
        ready = bound && coordinates;
        JSONObject record = new JSONObject().put("pid", pid).put("process_start", start)
                .put("build", "release-4.4.2").put("coordinate_abi", coordinates).put("profile_ready", ready)
                .put("bound_profile", ready ? profile : JSONObject.NULL)
                .put("detail", ready ? "bound " + profile.optString("kind") : generation.isEmpty()
                        ? "waiting for the engine's tables" : "waiting for root's profile");
        if (!record.toString().equals(lastRecord)) {
            Settings.Global.putString(context.getContentResolver(), UI, record.toString());
            lastRecord = record.toString();
            System.out.println("record " + record.optString("detail"));
        }
        if (!ready && (Boolean) call(readiness, "MappingRecoveryState$Gate", "claim", generation, SystemClock.elapsedRealtime())) {
            call(null, "MappingRecoverySignal", "send", context, generation);
            System.out.println("MAPPING_READY " + generation);
        }
    }

    void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        long elapsed = SystemClock.elapsedRealtime();
        if (words[0].equals("lift")) {
            stroking = false;
            call(partition, "ControlCenterPartition$Gate", "endStroke", elapsed);
            System.out.println("lifted");
            return;
        }
        if (!words[0].equals("slide") || words.length != 2) {
            System.out.println("commands: slide FRACTION, lift");
            return;
        }
        double travel = Double.parseDouble(words[1]);
        int mode = ready ? profile.getInt("mode") : 0;
        if (mode < 3) {
            System.out.println(ready ? "mode " + mode + " maps coordinates, no node requests" : "no bound profile");
            return;
        }
        if (!stroking) {
            // Each drag is a session of its own; it names the one before so it may take it over.
            stroking = true;
            previous = session;
            session = "cc_" + pid + "_" + ++strokes;
            call(partition, "ControlCenterPartition$Gate", "beginStroke");
        }
        int maximum = tables.getInt("maximum");
        JSONObject request = new JSONObject().put("action", "raw");
        if (mode == 3) {
            request.put("target", call(null, "ControlCenterMapping", "target", travel, maximum));
        } else {
            double ceiling = profile.getJSONObject("partition").getDouble("node");
            double node = (Double) call(null, "ControlCenterPartition", "node", travel, ceiling,
                    profile.optInt("partition_maximum"), maximum);
            int target = (Integer) call(null, "ControlCenterMapping", "target", node, maximum);
            int state = (Integer) call(partition, "ControlCenterPartition$Gate", "move", target,
                    (int) Math.ceil(ceiling * maximum), true, false, elapsed, false);
            if (state != 3 && state != 4) {
                System.out.println(STATES[state]);
                return;
            }
            request.put("action", STATES[state]).put("target", target).put("partition_automatic_high", false)
                    .put("partition_since", field(partition, "ControlCenterPartition$Gate", "since"))
                    .put("partition_confirmed", field(partition, "ControlCenterPartition$Gate", "confirmed"));
        }
        for (String key : new String[]{"build", "pid", "process_start", "boot_count", "revision", "user_serial",
                "physical", "maximum", "mode"}) request.put(key, tables.get(key));
        JSONObject control = tables.optJSONObject("raw_control");
        request.put("auto_epoch", control == null ? 0 : control.optLong("auto_epoch"))
                .put("session", session).put("previous_session", previous)
                .put("id", session + "_" + ++requests).put("elapsed", elapsed);
        Settings.Global.putString(context.getContentResolver(), REQUEST, request.toString());
        System.out.println("request " + request);
    }

    public static void main(String[] args) throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.US_ASCII);
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        // Over the argument block, as the runtime's setArgV0 does; a set last byte ends it at the NUL.
        try (RandomAccessFile memory = new RandomAccessFile("/proc/self/mem", "rw")) {
            memory.seek(Long.parseLong(fields[45]));
            memory.write("com.android.systemui\0".getBytes(StandardCharsets.US_ASCII));
            memory.seek(Long.parseLong(fields[46]) - 1);
            memory.write(' ');
        }
        SystemUi ui = new SystemUi(fields[19]);
        // SystemUI holds the permission MappingRecoverySignal requires of its sender.
        Shadows.shadowOf(ui.context).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) lines.put(line);
                lines.put("quit");
            } catch (Exception ended) {
                // Input is closed.
            }
        }, "systemui-input");
        input.setDaemon(true);
        input.start();
        System.out.println("systemui " + ui.pid);
        while (true) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("quit")) return;
            try {
                ui.bind();
                if (line != null && !line.isBlank()) ui.command(line);
            } catch (Exception error) {
                System.out.println("error " + (error.getCause() != null ? error.getCause() : error));
            }
            // The main thread delivers this process's broadcasts.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
