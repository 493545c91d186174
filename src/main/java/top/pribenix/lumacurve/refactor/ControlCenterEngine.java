/*
 * Keeps the control-center slider calibration, node configuration and diagnostics for one hook
 * runtime, and publishes them as a JSON snapshot under the TABLES key through the runtime's state
 * writer. start() registers only for the main display, then starts ControlCenterNodes and queues a
 * calibration. calibrate() reads the display configuration, screen-nit data, slider calibration
 * and partition on the single IO thread. It then stores them and republishes under the engine
 * lock, the same lock that configure(), deactivate() and close() hold. Once close() sets closed,
 * background results are dropped and nothing more is published.
 */
package top.pribenix.lumacurve.refactor;

import android.provider.Settings;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class ControlCenterEngine {
  static final String REQUEST = "hyperlux_control_center_request_v1";
  static final String TABLES = "hyperlux_control_center_tables_v2";
  static final String UI = "hyperlux_control_center_ui_v1";
  /**
   * At most one daemon worker runs, with a queue of two. A fuller queue makes execute() throw
   * RejectedExecutionException, which calibrate() catches. Because the core size is zero, the
   * worker exits after ten idle seconds.
   */
  static final ThreadPoolExecutor IO = new ThreadPoolExecutor(0,
      1,
      10,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(2),
      work -> {
        Thread thread = new Thread(work, "HyperLux-slider-calibration");
        thread.setDaemon(true);
        return thread;
      },
      new ThreadPoolExecutor.AbortPolicy());
  final HookRuntime runtime;
  final ControlCenterNodes nodes;
  Object sourceConfig;
  /**
   * The volatile fields are written on the IO thread and read by status() and supported() without
   * taking the lock.
   */
  volatile JSONObject calibration;
  volatile JSONObject partition;
  volatile String partitionError = "";
  volatile JSONObject screenNitCalibration;
  Object screenNitSource;
  volatile String screenNitPhysical = "";
  boolean enabled;
  int mode;
  int partitionMaximum;
  int maximum;
  String path = "";
  String revision = "";
  int user = -1;
  volatile String error = "";
  volatile boolean registered;
  /**
   * True from the moment a calibration task is handed to IO until that task finishes, so each
   * engine has at most one task pending.
   */
  boolean queued;
  volatile boolean closed;
  volatile boolean unsupported;
  long accepted;
  long rejected;

  ControlCenterEngine(HookRuntime runtime) {
    this.runtime = runtime;
    nodes = new ControlCenterNodes(this);
  }

  /**
   * If the main display check fails, nothing is started, and calibrate() keeps returning early
   * because registered stays false.
   */
  void start() {
    registered = runtime.brightnessControl.mainDisplay();
    if (registered) {
      nodes.start();
      calibrate();
    }
  }

  /**
   * Stays true until a calibration failure is classed as unsupported.
   */
  boolean waiting() {
    return !unsupported;
  }

  /**
   * Queues a fresh calibration if none is pending, but answers from the current state, so early
   * calls can return false while the read is still running.
   */
  boolean supported() {
    calibrate();
    return registered && calibration != null;
  }

  /**
   * These tests compare the draft with the previous fields, so they must run before those fields
   * are overwritten below. Because && binds tighter than ||, a changed partition maximum releases
   * the node session only when the old mode is 4. A drop below mode 3, a mode change, or a change
   * of maximum, path or user also releases it.
   */
  synchronized void configure(JSONObject draft) {
    if (!draft.optBoolean("enabled")
        || draft.optInt("control_center_node_mode") < 3
        || mode != draft.optInt("control_center_node_mode")
        || mode == 4
        && partitionMaximum != draft.optInt("control_center_partition_maximum")
        || maximum != draft.optInt("control_center_node_maximum")
        || !path.equals(draft.optString("control_center_node_path"))
        || user != draft.optInt("user_serial", -1)) {
      nodes.deactivate();
    }
    mode = draft.optInt("control_center_node_mode");
    partitionMaximum = draft.optInt("control_center_partition_maximum");
    maximum = draft.optInt("control_center_node_maximum");
    path = draft.optString("control_center_node_path");
    // Modes 1 and 2 still count as enabled here, even though the check above releases node
    // sessions for any mode under 3.
    enabled = draft.optBoolean("enabled") && draft.optInt("control_center_node_mode") > 0;
    revision = draft.optString("revision");
    user = draft.optInt("user_serial", -1);
    publishTables();
  }

  synchronized void deactivate() {
    nodes.deactivate(true);
    enabled = false;
    revision = "";
    user = -1;
    publishTables();
  }

  synchronized void calibrate() {
    if (closed || !registered || queued) {
      return;
    }
    // queued is set before execute(), so a second call made while the task runs does nothing.
    queued = true;
    try {
      IO.execute(() -> {
        try {
          if (closed) {
            return;
          }
          Object source = ControlCenterCalibration.configuration(runtime.owner);
          // Configuration objects are compared by identity, so screen-nit data is re-read only
          // when that object changes.
          if (screenNitSource != source) {
            screenNitCalibration = null;
            screenNitPhysical = "";
            screenNitSource = source;
            try {
              String physical = nodes.physical();
              JSONObject screen = ScreenBrightnessReading.calibration(runtime.owner);
              // The reading is kept only if the physical display id and the configuration object
              // are unchanged after it, so data taken during a display switch is dropped.
              if (physical.equals(nodes.physical())
                  && ControlCenterCalibration.configuration(runtime.owner) == source) {
                screenNitPhysical = physical;
                screenNitCalibration = screen;
              }
            } catch (Exception ignored) {
              // Screen-nit calibration is optional; slider calibration goes on without it.
            }
          }
          // Reuses the last calibration when the configuration object is the same one it was read
          // from.
          JSONObject next = sourceConfig == source ? calibration : null;
          if (next == null) {
            next = ControlCenterCalibration.read(runtime.owner);
          }
          // The IllegalStateException thrown here reaches the failure path below without marking
          // the device unsupported, so a later calibrate() can retry.
          if (ControlCenterCalibration.configuration(runtime.owner) != source) {
            throw new IllegalStateException("显示配置正在变化，请重试自检");
          }
          JSONObject partitionRead = null;
          String partitionFailure = "";
          try {
            // A partition failure is not fatal: partition stays null and the message is kept in
            // partitionError.
            partitionRead = ControlCenterPartition.read(runtime.owner, next);
          } catch (Exception | LinkageError partitionError) {
            partitionFailure = partitionError.toString();
          }
          synchronized (ControlCenterEngine.this) {
            // Checking closed under the lock means a close() that ran during the read wins, and
            // the result is discarded.
            if (closed) {
              return;
            }
            partition = partitionRead;
            partitionError = partitionFailure;
            sourceConfig = source;
            calibration = next;
            unsupported = false;
            error = "";
            publishTables();
          }
        } catch (Throwable failure) {
          synchronized (ControlCenterEngine.this) {
            calibration = null;
            partition = null;
            sourceConfig = null;
            // Only reflection, linkage and argument failures count as permanent. Any other failure
            // leaves the state pending, so waiting() stays true.
            unsupported = failure instanceof IllegalArgumentException
                || failure instanceof NoSuchMethodException
                || failure instanceof NoSuchFieldException
                || failure instanceof ClassNotFoundException
                || failure instanceof LinkageError;
            error = failure.toString();
            if (!closed) {
              runtime.stateWriter.submit("slider_tables", Collections.singletonMap(TABLES, null));
            }
          }
        } finally {
          // Runs on every exit, including the early closed returns, so a later calibrate() can
          // queue again.
          synchronized (ControlCenterEngine.this) {
            queued = false;
          }
        }
      });
    } catch (RejectedExecutionException failure) {
      // Rejected work never runs, so queued is cleared here to let the next call retry.
      queued = false;
      error = failure.toString();
    }
  }

  /**
   * Without a calibration the key is submitted as null, which clears the published tables. The
   * identity fields are the same ones ControlCenterNodes.generation() builds for checking node
   * requests.
   */
  synchronized void publishTables() {
    try {
      JSONObject tables = null;
      if (calibration != null) {
        tables = new JSONObject()
            .put("build", AppBuild.BUILD)
            .put("pid", android.os.Process.myPid())
            .put("process_start", HookRuntime.processStart())
            .put("boot_count", Settings.Global.getString(
                runtime.context.getContentResolver(),
                Settings.Global.BOOT_COUNT))
            .put("enabled", enabled)
            .put("mode", mode)
            .put("revision", revision)
            .put("user_serial", user)
            .put("calibration", calibration)
            .put("partition", partition)
            .put("partition_maximum", partitionMaximum)
            .put("maximum", maximum)
            .put("physical", nodes.physical())
            .put("raw_control", nodes.status());
      }
      if (!closed) {
        runtime.stateWriter.submit("slider_tables", Collections.singletonMap(
            TABLES, tables == null ? null : tables.toString()));
      }
    } catch (Exception failure) {
      // Any failure while building the snapshot records the error and clears the key, rather than
      // leaving a stale snapshot in place.
      error = failure.toString();
      if (!closed) {
        runtime.stateWriter.submit("slider_tables", Collections.singletonMap(TABLES, null));
      }
    }
  }

  void request() {
    // Node requests are handled by ControlCenterNodes.
  }

  JSONObject status() throws JSONException {
    if (runtime.brightnessControl.options.nodeSliderMode >= 3) {
      publishTables();
    }
    // Calibration is read once into a local so the profile and oem fields come from one object.
    // compatibility_state reports "unsupported" after a permanent failure, otherwise "pending"
    // until calibration exists, then "available".
    JSONObject source = calibration;
    return new JSONObject()
        .put("enabled", enabled)
        .put("revision", revision)
        .put("user_serial", user)
        .put("mode", runtime.brightnessControl.options.nodeSliderMode)
        .put("maximum", maximum)
        .put("registered", registered)
        .put("coordinate_ready", calibration != null)
        .put("kind", "coordinate_v2")
        .put("calibration_profile", source == null
            ? "" : source.optString("profile", "coordinate_v2"))
        .put("compatibility_state", unsupported
            ? "unsupported" : source == null ? "pending" : "available")
        .put("oem_v1_ready", source != null && source.has("oem_v1"))
        .put("oem_v1_detail", source == null ? "" : source.optString("oem_v1_detail"))
        .put("error", error)
        .put("partition", partition)
        .put("partition_error", partitionError)
        .put("partition_ready", partition != null && nodes.supported())
        .put("raw_ready", nodes.supported())
        .put("raw_control", nodes.status())
        .put("accepted", accepted)
        .put("rejected", rejected);
  }

  synchronized void close() {
    // deactivate() runs before closed is set, so its final publish still goes out; registered is
    // cleared last.
    deactivate();
    nodes.close();
    closed = true;
    registered = false;
  }
}
