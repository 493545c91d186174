/*
 * Turns control-center slider gestures, written as JSON into a global setting, into raw-panel
 * brightness sessions. The gestures observer calls request(), which drops duplicates, checks the
 * request against generation(), and gates on display, HDR, thermal and mode state. It then applies
 * the mode 4 partition rules, arms or updates the raw session, and schedules confirm(). confirm()
 * checks the raw lease after 100 ms and then every 200 ms, and relinquishes the session after six
 * failed checks. Observers and confirm() run on runtime.handler; counters, error and a short trace
 * feed status().
 */
package top.pribenix.lumacurve.refactor;

import android.database.ContentObserver;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ControlCenterNodes {
  static final String REQUEST = "hyperlux_control_center_node_request_v3";
  final HookRuntime runtime;
  final ControlCenterEngine engine;
  ContentObserver gestures;
  ContentObserver modes;
  boolean registered;
  String lastId = "";
  long lastGesture;
  long accepted;
  long rejected;
  long autoEpoch;
  String error = "";
  int confirmations;
  /**
   * Held in a field so removeCallbacks() cancels the exact instance that was posted.
   */
  final Runnable confirm = () -> confirm();
  final JSONArray confirmationTrace = new JSONArray();

  ControlCenterNodes(ControlCenterEngine engine) {
    this.engine = engine;
    runtime = engine.runtime;
  }

  void trace(String phase) {
    try {
      // Keeps at most eight events, dropping the oldest first.
      if (confirmationTrace.length() >= 8) {
        confirmationTrace.remove(0);
      }
      confirmationTrace.put(new JSONObject()
          .put("event", phase)
          .put("elapsed_ms", SystemClock.elapsedRealtime())
          .put("session", runtime.brightnessControl.session)
          .put("target", runtime.brightnessControl.rawTarget)
          .put("attempt", confirmations)
          .put("error", error));
    } catch (JSONException ignored) {
      // Diagnostics must never perturb the writer.
    }
  }

  /**
   * Reads the unique display id reflectively. Any failure or non-string value yields an empty
   * string, which makes supported() false.
   */
  String physical() {
    try {
      Object controller = HookEntry.get(runtime.owner, "mDisplayPowerController");
      Object value = HookEntry.get(controller, "mUniqueDisplayId");
      return value instanceof String ? (String) value : "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  boolean supported() {
    // engine.supported() also queues a calibration when none is pending.
    return registered
        && engine.supported()
        && RawPanelOutputHooks.supports(runtime.owner.getClass())
        && !physical().isEmpty();
  }

  void start() {
    gestures = new ContentObserver(runtime.handler) {
      @Override
      public void onChange(boolean selfChange) {
        request();
      }
    };
    modes = new ContentObserver(runtime.handler) {
      @Override
      public void onChange(boolean selfChange) {
        if (runtime.brightnessControl.auto()) {
          // Counting only switches into auto brightness makes any request stamped with an older
          // auto_epoch fail validate().
          autoEpoch++;
        }
        engine.publishTables();
      }
    };
    try {
      runtime.context.getContentResolver().registerContentObserver(
          Settings.Global.getUriFor(REQUEST), false, gestures);
      runtime.context.getContentResolver().registerContentObserver(
          Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, modes);
      registered = true;
    } catch (Throwable failure) {
      // A failed registration unregisters whatever was registered and records the error.
      close();
      error = failure.toString();
    }
  }

  /**
   * Checks run in a fixed order and the first failure throws; the returned value is the validated
   * target.
   */
  static int validate(JSONObject request,
      JSONObject current,
      long elapsed,
      long lastAuto) throws Exception {
    // Each of these must be a finite whole number: 512 or 512.0 pass, while 512.5 or the string
    // "512" fail.
    for (String key : new String[] {"pid", "user_serial", "maximum", "target", "elapsed"}) {
      Object value = request.opt(key);
      if (!(value instanceof Number)
          || !Double.isFinite(((Number) value).doubleValue())
          || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())) {
        throw new IllegalArgumentException("节点请求数值格式无效");
      }
    }
    // Requests must be at most 3000 ms old on the elapsed-realtime clock. At 10000, a request
    // stamped 8500 (age 1500) passes and one stamped 6000 (age 4000) fails. A request made before
    // auto brightness was last turned on also fails.
    long age = elapsed - request.getLong("elapsed");
    if (age < 0
        || age > 3000
        || lastAuto > request.getLong("elapsed")) {
      throw new IllegalArgumentException("操作已过期或自动亮度已重新开启");
    }
    if (current.has("auto_epoch")
        && request.optLong("auto_epoch", -1) != current.getLong("auto_epoch")) {
      throw new IllegalArgumentException("自动亮度已重新开启，忽略排队操作");
    }
    if (current.has("mode")
        && request.optInt("mode", -1) != current.getInt("mode")) {
      throw new IllegalArgumentException("节点控制模式已改变");
    }
    // Each generation string must be present and non-empty. After deactivate() clears the engine
    // revision, every request fails here. A missing boot count does too, because putting null into
    // a JSONObject removes the key.
    for (String key : new String[] {
        "build", "process_start", "boot_count", "revision", "physical" }) {
      if (current.optString(key).isEmpty()
          || !current.getString(key).equals(request.optString(key))) {
        throw new IllegalArgumentException("节点映射代次已变化");
      }
    }
    if (request.optInt("pid", -1) != current.getInt("pid")
        || request.optInt("user_serial", -1) != 0
        || current.optInt("user_serial", -1) != 0
        || request.optInt("maximum", -1) != current.getInt("maximum")) {
      throw new IllegalArgumentException("节点映射身份不一致");
    }
    String id = request.getString("id");
    String session = request.getString("session");
    if (!id.matches("[A-Za-z0-9_-]{1,80}")
        || !session.matches("cc_[A-Za-z0-9_-]{1,72}")) {
      throw new IllegalArgumentException("节点会话无效");
    }
    int maximum = current.getInt("maximum");
    int target = request.getInt("target");
    // The target must be a whole number between 10 and the maximum, and the maximum itself must be
    // 11..65535.
    if (maximum <= 10 || maximum > 65535
        || request.getDouble("target") != target
        || target < 10 || target > maximum) {
      throw new IllegalArgumentException("节点目标超出设备范围");
    }
    return target;
  }

  /**
   * Mirrors the identity fields of the published tables, plus autoEpoch, as the reference
   * validate() checks requests against.
   */
  JSONObject generation() throws Exception {
    return new JSONObject()
        .put("build", AppBuild.BUILD)
        .put("pid", android.os.Process.myPid())
        .put("process_start", HookRuntime.processStart())
        .put("boot_count", Settings.Global.getString(
            runtime.context.getContentResolver(), Settings.Global.BOOT_COUNT))
        .put("revision", engine.revision)
        .put("user_serial", engine.user)
        .put("physical", physical())
        .put("maximum", engine.maximum)
        .put("mode", engine.mode)
        .put("auto_epoch", autoEpoch);
  }

  void request() {
    if (runtime.closed) {
      return;
    }
    try {
      String source = Settings.Global.getString(runtime.context.getContentResolver(), REQUEST);
      // Missing or oversized payloads are ignored without counting a rejection.
      if (source == null || source.length() > 4096) {
        return;
      }
      JSONObject request = new JSONObject(source);
      String id = request.getString("id");
      if (id.equals(lastId)) {
        return;
      }
      // The id is remembered before validation, so a rejected request is not evaluated again when
      // the setting fires once more.
      lastId = id;
      BrightnessControl brightness = runtime.brightnessControl;
      int target = validate(
          request,
          generation(),
          SystemClock.elapsedRealtime(),
          brightness.lastAutoEnabledAt);
      long elapsed = request.getLong("elapsed");
      // A gesture older than the last accepted one is rejected even if it is still fresh.
      if (elapsed < lastGesture) {
        throw new IllegalArgumentException("忽略较早的节点操作");
      }
      // HDR must read exactly FALSE, or exactly TRUE while a confirmed, current raw_panel session
      // exists with auto brightness off; an unknown (null) HDR state rejects. Thermal severity
      // must be 0, 1 or 2.
      if (!engine.enabled
          || brightness.options.nodeSliderMode < 3
          || !brightness.enabled()
          || !brightness.awake()
          || !brightness.unlocked()
          || !brightness.mainDisplay()
          || !Boolean.FALSE.equals(runtime.hdrActive())
              && (!Boolean.TRUE.equals(runtime.hdrActive())
              || !brightness.owner.equals("raw_panel")
              || !brightness.rawConfirmed
              || !brightness.rawIdentityCurrent()
              || brightness.auto())
          || runtime.thermalSeverity < 0
          || runtime.thermalSeverity >= 3
          || !supported()) {
        throw new IllegalStateException("当前主屏状态不允许节点控制");
      }
      String session = request.getString("session");
      // same means the request continues the session already holding the raw panel; reclaim means
      // the request names that session as its previous_session.
      boolean same = brightness.owner.equals("raw_panel")
          && brightness.session.equals(session)
          && brightness.rawIdentityCurrent()
          && !brightness.auto();
      String action = request.optString("action", "raw");
      boolean reclaim = brightness.owner.equals("raw_panel")
          && brightness.rawIdentityCurrent()
          && !brightness.auto()
          && brightness.session.equals(request.optString("previous_session"));
      if (brightness.options.nodeSliderMode == 4) {
        JSONObject gate = engine.partition;
        if (gate == null) {
          throw new IllegalStateException("普通亮度区间尚未确认");
        }
        // The split is the partition node fraction scaled to the maximum and rounded up: 0.4 ×
        // 2047 = 818.8 gives 819.
        int nodeSplit = (int) Math.ceil(gate.getDouble("node") * engine.maximum);
        // A release must land at or below the split. It hands the panel back only when the
        // requester owns the current session, but it is accepted and counted either way, and no
        // confirmation is scheduled.
        if (action.equals("release")) {
          if (target > nodeSplit) {
            throw new IllegalArgumentException("尚未返回普通亮度区间");
          }
          if (same || reclaim) {
            brightness.relinquish("control_center_normal_range", false);
            if (brightness.options.partitionRestoreAuto) {
              brightness.setAuto(true);
            }
          }
          lastGesture = elapsed;
          accepted++;
          error = "";
          runtime.handler.removeCallbacks(confirm);
          engine.publishTables();
          runtime.queueControlPublish();
          return;
        }
        if (target > ControlCenterPartition.upper(
            brightness.options.partitionMaximum, engine.maximum, gate.getDouble("node"))) {
          throw new IllegalArgumentException("节点目标超过用户设置的上限");
        }
        boolean between = ControlCenterPartition.Gate.proof(request);
        // A new automatic-high request also needs the current auto brightness reading, in 0..1, to
        // map through the standard curve to a node above the split.
        if (!same && !reclaim && request.optBoolean("partition_automatic_high")) {
          double lux = brightness.auto() && brightness.display != null
              ? brightness.display.read().optDouble("actual", Double.NaN) : Double.NaN;
          between = between && Double.isFinite(lux) && lux >= 0 && lux <= 1
              && engine.calibration != null
              && ControlCenterCurve.read(engine.calibration.getJSONObject("standard"))
                  .toNode(lux) > gate.getDouble("node");
        }
        // In mode 4 only raw actions above the split pass, and a new session also needs the
        // between proof.
        if (!action.equals("raw")
            || target <= nodeSplit
            || !same && !reclaim && !between) {
          throw new IllegalArgumentException("请在提示后三秒内再次向上滑动");
        }
      } else if (!action.equals("raw")) {
        throw new IllegalArgumentException("当前模式不接受分区操作");
      }
      // A continuing session only updates its target and lease; otherwise a new session is armed
      // on the current physical display.
      if (same) {
        brightness.rawTarget = target;
        brightness.writeRawLease(true);
      } else {
        brightness.armRaw(session, target, physical());
        trace("arm");
      }
      lastGesture = elapsed;
      accepted++;
      error = "";
      // Each accepted raw request restarts the confirmation cycle with a fresh attempt count.
      confirmations = 0;
      runtime.handler.removeCallbacks(confirm);
      runtime.handler.postDelayed(confirm, 100);
      engine.publishTables();
      runtime.queueControlPublish();
    } catch (Throwable failure) {
      // Every failure, including state and format checks, counts as rejected and is published with
      // its message.
      rejected++;
      error = failure.toString();
      engine.publishTables();
      runtime.queueControlPublish();
    }
  }

  /**
   * Acts only on a raw_panel session whose id starts with cc_, the prefix validate() requires,
   * while auto brightness is off. If every check fails, checks run at about 100, 300, 500, 700,
   * 900 and 1100 ms after the request, and the sixth failure times out.
   */
  void confirm() {
    BrightnessControl brightness = runtime.brightnessControl;
    if (runtime.closed
        || !brightness.owner.equals("raw_panel")
        || !brightness.session.startsWith("cc_") || brightness.auto()) {
      return;
    }
    try {
      if (RawPanelLease.healthy(brightness.session)) {
        error = "";
        if (!brightness.rawConfirmed) {
          trace("confirmed");
        }
        brightness.rawConfirmed = true;
        engine.publishTables();
        runtime.queueControlPublish();
        return;
      }
      error = "节点保持程序健康状态尚未就绪或已过期";
    } catch (Throwable failure) {
      error = failure.toString();
    }
    if (confirmations == 0) {
      trace("waiting");
    }
    if (++confirmations < 6) {
      runtime.handler.postDelayed(confirm, 200);
    } else {
      trace("timeout");
      // Read before relinquish(), so auto brightness is restored according to the state from
      // before the session.
      boolean restore = brightness.rawWasAuto;
      brightness.relinquish("control_center_writer_missing", false);
      if (restore) {
        try {
          brightness.setAuto(true);
        } catch (Throwable failure) {
          error = failure.toString();
        }
      }
      engine.publishTables();
      runtime.queueControlPublish();
    }
  }

  JSONObject status() throws JSONException {
    BrightnessControl brightness = runtime.brightnessControl;
    boolean current = brightness.owner.equals("raw_panel");
    // Session and target are reported only while raw_panel owns brightness. The trace is copied
    // through its string form, so the caller gets a separate array.
    return new JSONObject()
        .put("session", current ? brightness.session : "")
        .put("auto_epoch", autoEpoch)
        .put("active", current
            && !brightness.auto()
            && !brightness.rawPaused
            && !brightness.rawScreenOff
            && brightness.awake()
            && brightness.rawIdentityCurrent())
        .put("confirmed", current && brightness.rawConfirmed)
        .put("target", current ? brightness.rawTarget : -1)
        .put("physical", physical())
        .put("accepted", accepted)
        .put("rejected", rejected)
        .put("error", error)
        .put("confirmation_trace",
            new JSONArray(confirmationTrace.toString()));
  }

  void deactivate() {
    deactivate(false);
  }

  void deactivate(boolean allAttempts) {
    runtime.handler.removeCallbacks(confirm);
    BrightnessControl brightness = runtime.brightnessControl;
    // Only sessions with the cc_ prefix are released, which leaves raw sessions started elsewhere
    // alone.
    if (brightness.owner.equals("raw_panel") && brightness.session.startsWith("cc_")) {
      brightness.relinquish("control_center_disabled", allAttempts);
    }
  }

  void close() {
    // Cleared first, so supported() fails for anything that runs during shutdown.
    registered = false;
    deactivate(true);
    for (ContentObserver observer : new ContentObserver[] { gestures, modes }) {
      if (observer != null) {
        try {
          runtime.context.getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable ignored) {
          // Unregistering is best-effort.
        }
      }
    }
    gestures = null;
    modes = null;
  }
}
