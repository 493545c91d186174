/*
 * Ports an auxiliary light sensor into the assist slot of the automatic brightness dual-sensor
 * policy by reflection, and undoes that binding when the runtime stops applying. refresh runs on
 * the display thread and checks display, policy and unit restrictions. It picks a single candidate
 * through AuxiliarySensorIdentity.unique, writes it into the slot and forces the support flag
 * true, remembering the earlier support and enabled values. restoreBinding uses those remembered
 * fields to put the policy back, and restore first moves itself onto the runtime looper. The
 * changing flag keeps refresh and restore from re-entering each other, and put reports the result
 * as JSON.
 */
package top.pribenix.lumacurve.refactor;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

final class AssistSensorCompat {
  final HookRuntime runtime;
  /**
   * Guards against re-entry; set while refresh or restore is working and checked at the start of
   * both.
   */
  boolean changing;
  /**
   * Policy currently bound, or null when no binding is held; while non-null, controller, slot,
   * enabled, toggle, selected and supportCache all come from the same bind.
   */
  Object dual;
  Object controller;
  Field supportCache;
  Field slot;
  Field enabled;
  Method toggle;
  Sensor selected;
  String state = "inactive", detail = "";
  long bindings;
  /**
   * Support flag of the main controller before binding, so it is only cleared on undo if it was
   * false to begin with.
   */
  boolean originalSupport;
  /**
   * True while a bind or an undo has started but not finished; restoreBinding relies on it to
   * clean up when the slot is still empty after a failed bind.
   */
  boolean restorePending;
  /**
   * Enabled state of the policy to return to when the binding is undone.
   */
  boolean restoreEnabled;

  AssistSensorCompat(HookRuntime runtime) { this.runtime = runtime; }

  /**
   * Rejects a field whose declared type differs exactly, e.g. a float field asked for as
   * Boolean.TYPE throws NoSuchFieldException.
   */
  static Field field(Class<?> type, String name, Class<?> fieldType) throws Exception {
    Field result = HookEntry.field(type, name);
    if (result.getType() != fieldType) throw new NoSuchFieldException(name);
    return result;
  }

  /**
   * Returns an empty string when binding is allowed, else a reason code: all three objects must be
   * on the default display, impl must have the assist sensor enabled, and the amplify factor must
   * be exactly 1, so 1.5 or NaN gives incompatible_units.
   */
  String restriction(Object policy, Object impl) throws Exception {
    if (((Number) HookEntry.get(runtime.owner, "mDisplayId")).intValue() != Display.DEFAULT_DISPLAY
        || ((Number) HookEntry.get(policy, "mDisplayId")).intValue() != Display.DEFAULT_DISPLAY
        || ((Number) HookEntry.get(impl, "mDisplayId")).intValue() != Display.DEFAULT_DISPLAY) return "other_display";
    if (!Boolean.TRUE.equals(HookEntry.get(impl, "mUseAssistSensorEnabled"))) return "policy_disabled";
    float factor = ((Number) HookEntry.get(policy, "mAssistFovAmplifyFactor")).floatValue();
    return Float.isFinite(factor) && factor == 1f ? "" : "incompatible_units";
  }

  void refresh() {
    // Skips silently when re-entered, after close, or off the display thread.
    if (changing || runtime.closed || !runtime.onDisplayThread()) return;
    // Outside the active phase, or for a user the runtime does not apply to, any binding is undone
    // instead.
    if (!"active".equals(runtime.phase) || !runtime.appliesToUser()) { restore(); return; }
    changing = true;
    try {
      Object impl = HookEntry.get(runtime.owner, "mAutomaticBrightnessControllerImpl");
      Object policy = HookEntry.get(impl, "mDualSensorPolicy"), main = HookEntry.get(impl, "mAutomaticBrightnessController");
      if (policy == null) { restoreBinding(); state = "no_policy"; return; }
      // An existing binding is dropped when a bind or undo did not finish, when the policy or
      // controller object was replaced, or when the slot now holds a different sensor.
      if (dual != null
          && (restorePending || policy != dual || controller != main || slot.get(dual) != selected)) restoreBinding();
      // With the binding still held, only the restrictions are rechecked, and the binding is kept
      // if they pass.
      if (dual != null) {
        String reason = restriction(policy, impl);
        if (reason.isEmpty()) { state = "bound"; return; }
        restoreBinding(); state = reason; return;
      }
      Class<?> type = policy.getClass();
      Field nativeSlot = field(type, "mAssistLightSensor", Sensor.class);
      Field enabledField = field(type, "mAssistLightSensorEnable", Boolean.TYPE);
      // A sensor already in the slot while nothing is bound means the platform supplies its own,
      // so nothing is changed.
      if (nativeSlot.get(policy) != null) { state = "native"; return; }
      String reason = restriction(policy, impl);
      if (!reason.isEmpty()) { state = reason; return; }
      if (main == null) { state = "main_not_ready"; return; }
      Sensor mainSensor = (Sensor) HookEntry.get(main, "mLightSensor");
      if (mainSensor == null || mainSensor.getType() != Sensor.TYPE_LIGHT) {
        state = "main_not_ready"; return;
      }
      SensorManager manager = (SensorManager) HookEntry.get(policy, "mSensorManager");
      if (manager == null) { state = "manager_not_ready"; return; }
      // Members are resolved and their signatures checked before any write, so a mismatch reaches
      // the outer catch while no binding is held yet.
      Method method = type.getDeclaredMethod("setSensorEnabled", Boolean.TYPE);
      if (method.getReturnType() != Void.TYPE) throw new NoSuchMethodException("setSensorEnabled");
      method.setAccessible(true);
      Object handler = HookEntry.get(policy, "mPolicyHandler");
      // The policy handler must use the runtime looper, so that the policy and this code work on
      // one thread.
      if (!(handler instanceof Handler) || ((Handler) handler).getLooper() != runtime.handler.getLooper()) {
        state = "wrong_thread"; return;
      }
      // TYPE_ALL lists every sensor. unique throws when two candidates qualify, which ends in the
      // outer catch as "unavailable".
      Sensor candidate = AuxiliarySensorIdentity.unique(manager.getSensorList(Sensor.TYPE_ALL));
      if (candidate == null) { state = "no_verified_candidate"; return; }
      Field support = field(main.getClass(), "mSupportDualSensorPolicy", Boolean.TYPE);
      Method supportMethod = impl.getClass().getMethod("supportDualSensorPolicy");
      supportMethod.setAccessible(true);
      if (supportMethod.getReturnType() != Boolean.TYPE) throw new NoSuchMethodException("supportDualSensorPolicy");
      Method invalidLux = type.getDeclaredMethod("setAmbientLuxWhenInvalid", Integer.TYPE, float.class);
      invalidLux.setAccessible(true);
      if (invalidLux.getReturnType() != Void.TYPE) {
        throw new NoSuchMethodException("setAmbientLuxWhenInvalid");
      }
      Field flag = field(type, "mUseLightSensorFlag", Integer.TYPE);
      Field valid = field(main.getClass(), "mAmbientLuxValid", Boolean.TYPE);
      Field controllerEnabled = field(main.getClass(), "mLightSensorEnabled", Boolean.TYPE);
      Field ambientLux = field(main.getClass(), "mAmbientLux", Float.TYPE);
      // The stub class is loaded with the policy's class loader and without initialization, only
      // to read two int constants.
      Class<?> stub = Class.forName(
          "com.android.server.display.AutomaticBrightnessControllerStub", false,
          type.getClassLoader());
      int invalid = field(stub, "DUAL_SENSOR_LUX_INVALID", Integer.TYPE).getInt(null);
      int mainLuxEvent = field(stub, "HANDLE_MAIN_LUX_EVENT", Integer.TYPE).getInt(null);
      // All undo data is stored, with restorePending true, before the first write, so a failure
      // part way lets restoreBinding find and reverse partial changes.
      boolean active = enabledField.getBoolean(policy);
      dual = policy; controller = main; supportCache = support;
      originalSupport = support.getBoolean(main);
      slot = nativeSlot; enabled = enabledField; toggle = method;
      selected = candidate; restorePending = true; restoreEnabled = active;
      // Put the auxiliary sensor into the OEM slot; any failure rolls the binding back.
      try {
        // The sensor is switched off while the slot changes and switched back on afterwards if it
        // was on.
        if (active) method.invoke(policy, false);
        nativeSlot.set(policy, candidate);
        // supportDualSensorPolicy is asked only after the slot is filled; a false answer aborts
        // and rolls back.
        if (!Boolean.TRUE.equals(supportMethod.invoke(impl))) {
          throw new IllegalStateException("OEM dual policy rejected auxiliary source");
        }
        support.setBoolean(main, true);
        if (active) method.invoke(policy, true);
        float freshLux = ambientLux.getFloat(main);
        // When the main controller already holds a valid, finite, non-negative lux while the
        // policy flag equals the invalid constant, that lux is handed to the policy as a main-lux
        // event.
        if (active && controllerEnabled.getBoolean(main) && valid.getBoolean(main)
            && flag.getInt(policy) == invalid && Float.isFinite(freshLux) && freshLux >= 0f) {
          invalidLux.invoke(policy, mainLuxEvent, freshLux);
        }
        // Binding confirmed; from now on an empty slot is treated by restoreBinding as cleared by
        // someone else.
        restorePending = false;
      } catch (Throwable failure) {
        try { restoreBinding(); } catch (Throwable cleanup) { failure.addSuppressed(cleanup); }
        throw failure;
      }
      state = "bound"; detail = ""; bindings++;
      runtime.log("辅助光感兼容已接入：" + candidate.getName() + " / " + candidate.getStringType());
      // Feature checks and publishing are posted, and skipped if the runtime closed or left the
      // active phase in the meantime.
      runtime.handler.post(() -> {
        if (!runtime.closed && "active".equals(runtime.phase)) {
          runtime.checkFeatures("assist-sensor-compat"); runtime.queuePublish();
        }
      });
    } catch (Throwable error) {
      // Any failure undoes the binding, keeps cleanup errors as suppressed, and reports
      // unavailable with the error text.
      try { restoreBinding(); } catch (Throwable cleanup) { error.addSuppressed(cleanup); }
      try { state = "unavailable"; detail = error.toString(); } finally { changing = false; }
      return;
    } finally { changing = false; }
  }

  /**
   * Reverses the binding with the saved fields and forgets it; does nothing when no binding is
   * held.
   */
  void restoreBinding() throws Exception {
    if (dual == null) return;
    Object policy = dual;
    Sensor expected = selected;
    Field currentSlot = slot;
    Field currentFlag = enabled;
    Method currentToggle = toggle;
    Object current = currentSlot.get(policy);
    // When the slot no longer holds our sensor, and it is not an unfinished bind with an empty
    // slot, the binding is forgotten without toggling; the support flag is reset only if the slot
    // is empty.
    if (current != expected && (!restorePending || current != null)) {
      if (current == null && !originalSupport && supportCache.getBoolean(controller)) {
        supportCache.setBoolean(controller, false);
      }
      dual = null; controller = null; selected = null; restorePending = false; return;
    }
    // Marks the undo as pending and saves the current enabled state, so if a later step throws,
    // the next refresh retries the undo.
    if (!restorePending) {
      restoreEnabled = currentFlag.getBoolean(policy);
      restorePending = true;
    }
    // The sensor is switched off before the slot is cleared.
    if (current == expected) {
      if (currentFlag.getBoolean(policy)) currentToggle.invoke(policy, false);
      currentSlot.set(policy, null);
    }
    // The support flag is cleared only if it was false before binding.
    if (!originalSupport && supportCache.getBoolean(controller)) {
      supportCache.setBoolean(controller, false);
    }
    // The enabled state is brought back last, e.g. a policy that was on during the bind is
    // switched on again with an empty slot.
    if (currentFlag.getBoolean(policy) != restoreEnabled) currentToggle.invoke(policy, restoreEnabled);
    dual = null; controller = null; selected = null; restorePending = false;
  }

  /**
   * Undoes any binding and sets state to inactive, or to restore_failed with the error text;
   * skipped while refresh or restore is running.
   */
  void restore() {
    if (changing) return;
    // A binding is only undone on the runtime looper; calls from elsewhere are reposted there.
    if (Looper.myLooper() != runtime.handler.getLooper()) {
      runtime.handler.post(this::restore); return;
    }
    changing = true;
    try { restoreBinding(); state = "inactive"; detail = ""; }
    catch (Throwable error) { state = "restore_failed"; detail = error.toString(); }
    finally { changing = false; }
  }

  /**
   * Writes an assist_compatibility object with state, detail and bind count, plus details of the
   * sensor now in the slot.
   */
  void put(JSONObject out) throws JSONException {
    JSONObject result = new JSONObject().put("state", state).put("detail", detail)
        .put("bindings", bindings).put("source", "oem_auxiliary_slot").put("extra_listener", false);
    try {
      Object impl = HookEntry.get(runtime.owner, "mAutomaticBrightnessControllerImpl");
      Object policy = HookEntry.get(impl, "mDualSensorPolicy");
      Object slotValue = HookEntry.get(policy, "mAssistLightSensor");
      // Sensor details are read live; binding_kind is ported_auxiliary only when the slot holds
      // the sensor bound here, and any lookup error just leaves these keys out.
      if (slotValue instanceof Sensor) {
        Sensor sensor = (Sensor) slotValue;
        result.put("sensor_name", sensor.getName())
            .put("sensor_type", sensor.getType())
            .put("sensor_string_type", sensor.getStringType())
            .put("binding_kind", policy == dual && sensor == selected
                ? "ported_auxiliary" : "native_auxiliary");
      }
    } catch (Throwable ignored) { }
    // dual_policy_cached shows the support flag of the held controller and is left out when none
    // is held.
    if (controller != null) {
      try { result.put("dual_policy_cached", supportCache.getBoolean(controller)); }
      catch (Exception ignored) { }
    }
    out.put("assist_compatibility", result);
  }
}
