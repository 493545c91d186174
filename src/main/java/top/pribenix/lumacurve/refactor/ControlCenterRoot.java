/*
 * Keeps the published control-center mapping profile in root settings consistent with the saved
 * configuration, the live brightness engine and the native panel writer. reconcile does the
 * writing: it checks that the saved table, panel identity and generated tables all belong to the
 * current process and boot, then starts or stops the native writer by mode and writes or clears
 * the profile. recover runs reconcile, checks that the SystemUI side has acknowledged the same
 * binding, classifies the outcome into a recovery state and stores it. captureBinding fills node
 * maximum and path into a configuration, and retireIdleWriter stops a writer that only serves the
 * control center.
 */
package top.pribenix.lumacurve.refactor;

import java.io.File;

import org.json.JSONObject;

final class ControlCenterRoot {
    static final String PROFILE = "hyperlux_control_center_profile_v1";
    static final String RECOVERY = "hyperlux_mapping_startup_v1";

    /**
     * Uses the boot-job route name, which never triggers the extra root-route copy.
     */
    static JSONObject recover(RootSettings settings, JSONObject engineStatus, String savedConfig,
                              long elapsedRealtime) throws Exception {
        return recover(settings, engineStatus, savedConfig, elapsedRealtime, "android_boot_job");
    }

    /**
     * The first failing check sets the status, in this order: disabled, unsupported, pending for
     * an inactive or different-revision engine, and pending or unsupported for a missing
     * capability. Only then does reconcile run, leading to restored or pending; any exception
     * there becomes unavailable with the error text.
     */
    static JSONObject recover(RootSettings settings, JSONObject engineStatus, String savedConfig,
                              long elapsedRealtime, String route) throws Exception {
        JSONObject saved = savedConfig == null ? new JSONObject() : new JSONObject(savedConfig);
        int mode = saved.optInt("control_center_node_mode", 0);
        JSONObject state = new JSONObject()
                .put("ok", true)
                .put("build", AppBuild.BUILD)
                .put("checked_elapsed_ms", elapsedRealtime)
                .put("mode", mode)
                .put("route", route);
        String status = "disabled";
        String message = "未开启控制中心映射";
        // The empty branch keeps the disabled defaults.
        if (!saved.optBoolean("enabled") || mode == 0) {
        } else if (!BrightnessControlOptions.mappingRecoveryWanted(saved)) {
            status = "unsupported"; message = "当前映射用户或模式不适用";
        } else if (engineStatus == null || !"active".equals(engineStatus.optString("phase"))
                || !saved.optString("revision").equals(engineStatus.optString("revision"))) {
            status = "pending"; message = "等待当前系统亮度引擎就绪";
        } else if (!engineStatus.optBoolean(BrightnessControlOptions.capability(mode))) {
            // A missing capability stays pending only when the engine reports its check as pending
            // under the capability name plus _state.
            status = "pending".equals(engineStatus.optString(BrightnessControlOptions.capability(mode)
                    + "_state")) ? "pending" : "unsupported";
            message = "等待本机映射接口检查";
        } else try {
            reconcile(settings, engineStatus, savedConfig);
            String profilePayload = settings.get(PROFILE);
            JSONObject writerProfile = profilePayload == null ? null : new JSONObject(profilePayload);
            // Missing pids never match because the defaults differ (-1 against -2); the other
            // fields tie the profile to this process start, revision, boot count and mode.
            boolean binding = writerProfile != null
                    && AppBuild.BUILD.equals(writerProfile.optString("build"))
                    && writerProfile.optInt("pid", -1) == engineStatus.optInt("pid", -2)
                    && engineStatus.optString("process_start").equals(writerProfile.optString("process_start"))
                    && saved.optString("revision").equals(writerProfile.optString("revision"))
                    && String.valueOf(settings.get("boot_count")).equals(writerProfile.optString("boot_count"))
                    && writerProfile.optInt("mode", -1) == mode;
            JSONObject systemUi = null;
            try {
                String injection = settings.get(ControlCenterEngine.UI);
                // SystemUI's record is ignored when it is 32,000 characters or longer or is not
                // valid JSON.
                if (injection != null && injection.length() < 32_000) {
                    systemUi = new JSONObject(injection);
                }
            } catch (Exception ignored) {
            }
            boolean systemUiWriter;
            try {
                // SystemUiAccess.injection must report the record as current when checked against
                // /proc; any failure counts as unconfirmed.
                systemUiWriter = systemUi != null && "current".equals(
                        SystemUiAccess.injection(new JSONObject(), systemUi.toString(), new File("/proc"))
                                .optString("injection_state"));
            } catch (Exception ignored) {
                systemUiWriter = false;
            }
            // restored needs both sides: a bound profile and a SystemUI record acknowledged
            // against it.
            boolean acknowledged = binding && systemUiWriter
                    && MappingRecoveryState.acknowledged(writerProfile, systemUi);
            state.put("binding_ready", binding).put("system_ui_confirmed", acknowledged);
            status = acknowledged ? "restored" : "pending";
            message = acknowledged ? "系统界面已确认映射绑定，等待手动操作"
                    : binding ? "映射已准备，等待系统界面确认" : "等待本次开机的映射标定";
        } catch (Exception error) {
            status = "unavailable"; message = String.valueOf(error);
        }
        // The message is cut to 300 characters before it is stored.
        state.put("boot_count", settings.get("boot_count"))
                .put("pid", engineStatus == null ? -1 : engineStatus.optInt("pid", -1))
                .put("state", status)
                .put("message", message.substring(0, Math.min(300, message.length())));
        // Storing the state is best effort: failures are dropped and the state is still returned.
        // The root-service route also writes a copy under a suffixed key.
        try {
            settings.put(RECOVERY, state.toString());
            if (route.equals("root_service_directory")) {
                settings.put(RECOVERY + "_root", state.toString());
            }
        } catch (Exception ignored) {
        }
        return state;
    }

    /**
     * Copies node maximum and path into json from the live panel when it is supported and the
     * mode's capability is granted. Otherwise it falls back to the saved values, but only for mode
     * 3 or higher with the same mode, a maximum of 11..65535 and a non-empty path; failing both,
     * it throws with any panel lookup error as the cause.
     */
    static void captureBinding(JSONObject json, JSONObject capabilities, JSONObject saved, int mode) throws Exception {
        JSONObject panel = null;
        Exception panelError = null;
        try {
            panel = NativePanelRoot.status();
        } catch (Exception error) {
            panelError = error;
        }
        if (panel != null && panel.optBoolean("supported")
                && capabilities.optBoolean(BrightnessControlOptions.capability(mode))) {
            json.put("control_center_node_maximum", panel.getInt("maximum"))
                    .put("control_center_node_path", panel.getString("canonical_path"));
            return;
        }
        if (mode < 3 || saved == null || saved.optInt("control_center_node_mode") != mode
                || saved.optInt("control_center_node_maximum") <= 10
                || saved.optInt("control_center_node_maximum") > 65_535
                || saved.optString("control_center_node_path").isEmpty()) {
            throw new IllegalStateException("主屏节点或亮度坐标转换尚未就绪", panelError);
        }
        json.put("control_center_node_maximum", saved.getInt("control_center_node_maximum"))
                .put("control_center_node_path", saved.getString("control_center_node_path"));
    }

    /**
     * Publishes PROFILE only when the saved table is enabled with a slider mode and the engine is
     * active on the same revision, with the capability granted and a registered control-center
     * slider. Every mismatch clears PROFILE first, so recover's binding check cannot pass on a
     * stale profile.
     */
    static void reconcile(RootSettings settings, JSONObject engineStatus, String savedConfig) throws Exception {
        JSONObject saved = savedConfig == null ? new JSONObject() : new JSONObject(savedConfig);
        BrightnessControlOptions options = BrightnessControlOptions.parseStored(saved);
        boolean publish = saved.optBoolean("enabled") && options.nodeSliderMode > 0 && engineStatus != null
                && engineStatus.optBoolean(BrightnessControlOptions.capability(options.nodeSliderMode))
                && engineStatus.optJSONObject("control_center_slider") != null
                && engineStatus.getJSONObject("control_center_slider").optBoolean("registered")
                && engineStatus.getJSONObject("control_center_slider").optInt("mode") > 0
                && saved.optString("revision").equals(engineStatus.optString("revision"))
                && "active".equals(engineStatus.optString("phase"));
        if (!publish) {
            // Nothing published means nothing to revoke.
            if (settings.get(PROFILE) == null) {
                return;
            }
            // 不再满足发布条件时撤销配置，并停止空闲的写者。
            settings.put(PROFILE, null);
            retireIdleWriter();
            return;
        }
        JSONObject panel = NativePanelRoot.status();
        // The saved node maximum and canonical path must still describe the live panel; if they
        // changed, the configuration must be saved again.
        if (!panel.optBoolean("supported") || panel.optInt("maximum") != saved.optInt("control_center_node_maximum")
                || !panel.optString("canonical_path").equals(saved.optString("control_center_node_path"))) {
            settings.put(PROFILE, null);
            throw new IllegalStateException("控制中心主屏节点身份已变化，请重新保存");
        }
        String tablePayloadCurrent = settings.get(ControlCenterEngine.TABLES);
        String boot = settings.get("boot_count");
        // Missing tables, or tables over 260,000 characters, clear the profile without an error.
        if (tablePayloadCurrent == null || tablePayloadCurrent.length() > 260_000) {
            settings.put(PROFILE, null);
            return;
        }
        JSONObject tables = new JSONObject(tablePayloadCurrent);
        // The tables must match this revision, user serial, build, engine pid, process start and
        // boot count; the user_serial defaults differ, so two missing values do not match.
        if (!tables.optBoolean("enabled")
                || !saved.optString("revision").equals(tables.optString("revision"))
                || tables.optInt("user_serial", -1) != saved.optInt("user_serial", -2)
                || !engineStatus.getJSONObject("control_center_slider").optBoolean("coordinate_ready")
                || !AppBuild.BUILD.equals(tables.optString("build"))
                || tables.optInt("pid") != engineStatus.getInt("pid")
                || !engineStatus.getString("process_start").equals(tables.optString("process_start"))
                || boot == null || !boot.equals(tables.optString("boot_count"))) {
            settings.put(PROFILE, null);
            return;
        }
        if (options.nodeSliderMode >= 3) {
            if (tables.optString("physical").isEmpty()
                    || !engineStatus.getJSONObject("control_center_slider").optBoolean("raw_ready")) {
                settings.put(PROFILE, null);
                throw new IllegalStateException("主屏节点控制接口尚未就绪");
            }
            // 手动面板保持中且未接管控制中心时，要求用户先结束保持。
            JSONObject nativeStatus = null;
            try {
                nativeStatus = NativePanelClient.call("STATUS");
            } catch (Exception ignored) {
                // 状态不可用时视为未保持。
            }
            if (nativeStatus != null && nativeStatus.optBoolean("armed")
                    && !nativeStatus.optBoolean("control_center_listener")) {
                throw new IllegalStateException("请先结束主屏手动面板保持，再保存完整节点控制");
            }
            // Modes 3 and 4 need the native writer running for this engine pid; lower modes stop
            // it if it is idle.
            NativePanelRoot.start(panel, true, engineStatus.getInt("pid"));
        } else {
            retireIdleWriter();
        }
        // The compact profile carries the fields recover compares (build, pid, process start, boot
        // count, revision, mode), plus the calibration and a kind chosen per mode.
        JSONObject compact = new JSONObject().put("build", AppBuild.BUILD)
                .put("pid", engineStatus.getInt("pid"))
                .put("process_start", engineStatus.getString("process_start"))
                .put("boot_count", boot)
                .put("revision", saved.getString("revision"))
                .put("user_serial", saved.getInt("user_serial"))
                .put("mode", options.nodeSliderMode)
                .put("maximum", panel.getInt("maximum"))
                .put("kind", options.nodeSliderMode == 4 ? "partition_node_v4"
                        : options.nodeSliderMode == 3 ? "raw_node_v3" : "coordinate_v2")
                .put("calibration", tables.getJSONObject("calibration"));
        if (options.nodeSliderMode >= 3) {
            compact.put("physical", tables.getString("physical"));
        }
        // Mode 4 also needs the confirmed partition from the tables.
        if (options.nodeSliderMode == 4) {
            JSONObject partition = tables.optJSONObject("partition");
            if (partition == null) {
                throw new IllegalStateException("普通亮度区间尚未确认");
            }
            compact.put("partition", partition).put("partition_maximum", options.partitionMaximum);
        }
        // Writes only when the text differs, so an identical profile skips the write; a write that
        // reports failure throws.
        if (!compact.toString().equals(settings.get(PROFILE)) && !settings.put(PROFILE, compact.toString())) {
            throw new IllegalStateException("节点映射配置未写入");
        }
    }

    /**
     * Stops the native writer only when it serves the control center and no manual hold is armed;
     * errors from the status call or from stopping are ignored.
     */
    static void retireIdleWriter() {
        try {
            JSONObject status = NativePanelClient.call("STATUS");
            if (status.optBoolean("control_center_listener") && !status.optBoolean("armed")) {
                NativePanelRoot.stop();
            }
        } catch (Exception ignored) {
        }
    }
}
