/*
 * Runs and supervises a root-side native daemon launched as the panel binary with `--outdoor
 * --node <path>` and, for fold layouts, `--fold-ids`. A small JSON health file holds its pid and
 * its failure state. Support checks combine status flags, a fresh panel discovery and a probe.
 * `start` installs and probes the binary, rediscovers, deletes the old health file, launches the
 * process and polls until the health pid's /proc cmdline matches the expected argument layout.
 * `reconcile` compares the policy with the status: it stops the daemon, starts it, or records a
 * failed revision in the health file so later calls skip that revision. `annotate` copies these
 * facts into a status object.
 */
package top.pribenix.lumacurve.refactor;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Manages the root outdoor node daemon and its health file. */
final class OutdoorNodeRoot {
    /**
     * Read by health and running, deleted before each launch, and rewritten by reconcile with
     * failure_revision, reason and detail keys.
     */
    static final File HEALTH = new File(RootControl.DATA, "outdoor-node-health.json");

    static JSONObject discover() throws Exception {
        return ActivePanelNode.discover();
    }

    /**
     * Returns "" when the discovery is not the fold profile. Otherwise it returns the fold ids
     * sorted ascending and comma-joined, because the TreeSet orders them. For example, [7,3] with
     * a primary id of 3 gives "3,7".
     */
    static String foldIds(JSONObject discovery) throws Exception {
        if (!ActivePanelNode.PROFILE.equals(discovery.optString("discovery")))
            return "";
        JSONArray folds = discovery.getJSONArray("fold_physical_ids");
        // The count limit of 2 to 8 ids is mirrored by the `--fold-ids` regex in running, so both
        // must change together.
        if (folds.length() < 2 || folds.length() > 8) throw new IOException("");
        SortedSet<Long> ids = new TreeSet<>();
        for (int i = 0; i < folds.length(); i++) {
            long id = folds.getLong(i);
            // add returns false for a repeated id, so duplicates are rejected together with zero
            // and negative ids.
            if (id <= 0 || !ids.add(id)) throw new IOException("");
        }
        // The primary id is whatever follows the first six characters of physical_display_id; a
        // short or non-numeric value throws.
        long primary = Long.parseLong(discovery.getString("physical_display_id").substring(6));
        if (!ids.contains(primary)) throw new IOException("当前物理屏不在折叠布局中");
        StringBuilder value = new StringBuilder();
        for (long id : ids) {
            if (value.length() > 0) value.append(',');
            value.append(id);
        }
        return value.toString();
    }

    /**
     * The panel must be supported and match the profile. For fold layouts the status must also
     * report the daemon bound to the same physical id as the panel's primary display. Non-fold
     * discoveries skip that id comparison.
     */
    static boolean accepts(JSONObject status, JSONObject panel) throws Exception {
        return panel.optBoolean("supported") && OutdoorNodeProfile.matches(
                status.optString("curve_backend"), status.optDouble("max_logical_nit"),
                panel.optInt("maximum"), status.optBoolean("manual_panel_supported"),
                status.optBoolean("outdoor_range_supported")) && (foldIds(panel).isEmpty()
                || status.optLong("outdoor_node_physical_id", 0)
                        == Long.parseLong(panel.getString("physical_display_id").substring(6)));
    }

    /**
     * running() parses exactly this argument order, so any change here must be matched there.
     */
    static List<String> command(JSONObject discovery) throws Exception {
        List<String> argv = new ArrayList<>(Arrays.asList(NativePanelRoot.BIN.toString(),
                "--outdoor", "--node", discovery.getString("path")));
        String folds = foldIds(discovery);
        if (!folds.isEmpty()) argv.add("--fold-ids=" + folds);
        return argv;
    }

    /**
     * device_mapping_max defaults to -1 when missing, so only an explicit 1.0 passes. An exception
     * thrown by discover or probe propagates to the caller instead of returning false.
     */
    static boolean supported(JSONObject status) throws Exception {
        if (status == null || !status.optBoolean("outdoor_node_supported")) return false;
        JSONObject outdoor = status.optJSONObject("outdoor");
        if (outdoor == null || outdoor.optDouble("device_mapping_max", -1) != 1.0)
            return false;
        String profile = outdoor.optString("sdr_compatibility_profile");
        if (!profile.equals("privacy_aware") && !profile.equals("legacy_opr")) return false;
        JSONObject discovery = discover();
        if (!accepts(status, discovery)) return false;
        NativePanelRoot.probe(discovery);
        return true;
    }

    /**
     * A missing, unreadable, unparsable or over-2048-byte file all yield an empty object, so
     * callers read absent keys as their defaults.
     */
    static JSONObject health() {
        try {
            byte[] raw = Files.readAllBytes(HEALTH.toPath());
            if (raw.length > 2048) return new JSONObject();
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns the health pid only when that process's cmdline matches the layout built by
     * command(); a reused pid running anything else gives -1.
     */
    static int running() {
        try {
            int pid = health().optInt("pid", -1);
            if (pid <= 0) return -1;
            String command = new String(Files.readAllBytes(
                    Paths.get("/proc/" + pid + "/cmdline")), StandardCharsets.UTF_8);
            String prefix = NativePanelRoot.BIN + "\0--outdoor\0--node\0";
            if (!command.startsWith(prefix) || !command.endsWith("\0")) return -1;
            // Splitting with limit -1 keeps empty fields, so a stray extra NUL adds an argument
            // and fails the count check below.
            String[] args = command.substring(prefix.length(),
                    command.length() - 1).split("\0", -1);
            if (args.length < 1 || args.length > 2 || !args[0].startsWith("/sys/class/")) return -1;
            if (args.length == 2 && !args[1].matches(
                    "--fold-ids=[0-9]{1,19}(,[0-9]{1,19}){1,7}")) return -1;
            return pid;
        } catch (Exception ignored) {
            return -1;
        }
    }

    static void start(JSONObject status) throws Exception {
        if (!supported(status))
            throw new IOException("此固件的节点高亮路径尚未就绪");
        JSONObject expected = discover();
        String expectedFolds = foldIds(expected);
        // A running daemon is kept only if its health reports the same fold route and the same
        // fold ids; otherwise it is stopped before reinstalling.
        if (running() > 0) {
            JSONObject live = health();
            if (live.optBoolean("fold_route") == !expectedFolds.isEmpty()
                    && live.optString("fold_ids").equals(expectedFolds)) return;
            stop();
        }
        NativePanelRoot.install();
        NativePanelRoot.probe(expected);
        // Rediscovers after install and probe, and aborts if the canonical path, the maximum or
        // the fold ids changed in between.
        JSONObject discovery = discover();
        if (!accepts(status, discovery)
                || !expected.getString("canonical_path").equals(discovery.getString("canonical_path"))
                || expected.getInt("maximum") != discovery.getInt("maximum")
                || !expectedFolds.equals(foldIds(discovery)))
            throw new IOException("启动时折叠主屏发生变化");
        // Drop stale health so only the new daemon's registration is observed.
        Files.deleteIfExists(HEALTH.toPath());
        Process process = new ProcessBuilder(command(discovery)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(RootControl.DATA, "outdoor-node.log")))
                .start();
        // Waits up to 30 × 50 ms, about 1.5 s, for the health file to name a matching pid. A
        // process that exits early fails at once with its exit value.
        for (int i = 0; i < 30; i++) {
            if (running() > 0) return;
            if (!process.isAlive())
                throw new IOException("节点高亮守护未能启动：" + process.exitValue());
            Thread.sleep(50);
        }
        // The daemon never registered in time; do not leave it running.
        process.destroy();
        throw new IOException("");
    }

    /**
     * Sends SIGTERM, then waits up to about 1.5 s while running() still reports the same pid.
     */
    static void stop() throws Exception {
        int pid = running();
        if (pid <= 0) return;
        Os.kill(pid, OsConstants.SIGTERM);
        for (int i = 0; i < 30 && running() == pid; i++) Thread.sleep(50);
        // Fail if the old daemon is still alive after the timeout.
        if (running() == pid) throw new IOException("节点高亮守护尚未退出，请稍后重试");
    }

    /** Starts or stops the outdoor node daemon to match the current policy. */
    static void reconcile(JSONObject status, String policyJson) throws Exception {
        reconcile(status, policyJson, false);
    }

    /** Reconciles right after a revision was applied, retrying even after earlier failures. */
    static void reconcileAfterApply(JSONObject status, String policyJson) throws Exception {
        reconcile(status, policyJson, true);
    }

    /**
     * A null policy or status, a disabled flag, a non-active phase, or a policy revision that
     * differs from the status revision all stop the daemon.
     */
    private static void reconcile(JSONObject status, String policyJson, boolean confirmedApply)
            throws Exception {
        if (policyJson == null || status == null) { stop(); return; }
        JSONObject policy = new JSONObject(policyJson);
        if (!policy.optBoolean("enabled") || !policy.optBoolean("outdoor_node_boost")
                || status.optJSONObject("outdoor") == null
                || status.getJSONObject("outdoor").optJSONObject("options") == null
                || !status.getJSONObject("outdoor").getJSONObject("options")
                        .optBoolean("outdoor_node_boost")
                || !"active".equals(status.optString("phase"))
                || !policy.optString("revision").equals(status.optString("revision"))) {
            stop();
            return;
        }
        String revision = policy.optString("revision");
        JSONObject health = health();
        // A revision that already failed is not retried unless it was just applied.
        if (!confirmedApply && revision.equals(health.optString("failure_revision"))) return;
        String reason = health.optString("reason");
        // The check applies only when no matching daemon is alive. Recording the revision here
        // makes the earlier failure_revision check skip it on later non-confirmed calls.
        if (!confirmedApply && running() < 0
                && (reason.equals("write_failed") || reason.equals("node_changed"))) {
            // The daemon exited after a failure; mark this revision as failed instead of restarting.
            health.put("failure_revision", revision);
            Files.write(HEALTH.toPath(), health.toString().getBytes(
                    StandardCharsets.UTF_8));
            return;
        }
        try {
            start(status);
        } catch (Exception error) {
            // Health is re-read so keys written since the earlier read, such as the daemon's own,
            // are kept alongside the failure fields.
            health = health();
            health.put("failure_revision", revision)
                    .put("reason", "start_failed").put("detail", error.toString());
            Files.write(HEALTH.toPath(), health.toString().getBytes(StandardCharsets.UTF_8));
            throw error;
        }
    }

    /** Adds live outdoor node route facts to the status. */
    static void annotate(JSONObject status) {
        // The maximum is cleared first so a stale value never survives a failed check. supported()
        // reads outdoor_node_supported from this same status before it is overwritten below. On an
        // exception, keys already put stay, and the route is marked unsupported with the error
        // text.
        if (status == null) return;
        status.remove("outdoor_node_maximum");
        try {
            boolean supported = supported(status);
            if (supported) {
                JSONObject discovery = discover();
                if (!accepts(status, discovery)) throw new IOException("主屏节点在读取上限时发生变化");
                status.put("outdoor_node_maximum", discovery.getInt("maximum"))
                        .put("outdoor_node_device_profile",
                                foldIds(discovery).isEmpty() ? "primary_node" : "fold_bound_node");
            }
            status.put("outdoor_node_supported", supported);
            JSONObject health = health();
            // The running flag is added only to the in-memory copy placed in the status; the file
            // is not rewritten.
            health.put("running", running() > 0);
            status.put("outdoor_node_guard", health);
        } catch (Exception error) {
            try { status.put("outdoor_node_supported", false)
                    .put("outdoor_node_detail", error.toString()); } catch (JSONException ignored) {}
        }
    }
}
