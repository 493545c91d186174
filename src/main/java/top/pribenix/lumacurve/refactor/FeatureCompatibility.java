/*
 * Builds the route listing for each feature self-check receipt, covering the engine, the root
 * service and the app process. combine annotates the three receipts in that order, checking each
 * against the same engine configuration, and then flattens them into one array. For every feature,
 * annotate asks selected which catalogue routes the evidence confirms. For each remaining route it
 * asks unconfirmed and then unused to explain why it is not in use, and it attaches the summary
 * from evidence. All config reads go through object and text, so missing keys or a null config
 * give empty values instead of exceptions.
 */
package top.pribenix.lumacurve.refactor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureCompatibility {
    /**
     * Only static helpers live here; the private constructor prevents instances.
     */
    private FeatureCompatibility() {}

    /**
     * 返回可选对象；键不存在或类型不是对象时返回空对象，避免调用方处理缺省值。
     *
     * @param parent 父对象。允许为空。
     * @param key 子对象键。
     * @return 子对象，或空对象；绝不返回空。
     */
    static JSONObject object(JSONObject parent, String key) {
        // optJSONObject yields null both for a missing key and for a non-object value. The
        // fallback is a new object that is never attached to parent, so writes to it do not reach
        // the parent.
        JSONObject value = parent == null ? null : parent.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * 返回可选文本；空父对象或缺失键返回空字符串。
     *
     * @param parent 父对象。允许为空。
     * @param key 文本键。
     * @return 原文，或空字符串；绝不返回空。
     */
    static String text(JSONObject parent, String key) { return parent == null ? "" : parent.optString(key, ""); }

    /**
     * 获取指定功能的完整候选路线目录。
     *
     * @param id 功能标识。
     * @return 候选路线数组。
     */
    static CompatibilityCatalog.Route[] catalogue(String id) { return CompatibilityCatalog.catalogue(id); }

    /**
     * 归纳亮度曲线当前正在执行的路线标识。
     *
     * @param config 引擎配置；允许为空。
     * @return 曲线路线标识；无法判断时返回空字符串。
     */
    static String curveSelection(JSONObject config) {
        // Only two backends can name a curve route; any other backend, including an unreported
        // one, gives an empty string.
        String backend = text(config, "curve_backend");
        if (backend.equals("refactor")) {
            String route = text(config, "curve_route");
            // Under the refactor backend, a missing curve_route means the plain "refactor" route.
            // "refactor_coefficients" is returned unchanged, and any other route value gives "".
            return route.isEmpty() || route.equals("refactor")
                    || route.equals("refactor_coefficients")
                    ? (route.isEmpty() ? "refactor" : route) : "";
        }
        // For physical_mapping, the mapper class chooses the route.
        if (!backend.equals("physical_mapping")) return "";
        String mapper = text(config, "physical_mapper_class");
        // The MIUI mapper maps to miui_physical whatever the baseline route says.
        if (mapper.equals("com.android.server.display.MiuiPhysicalBrightnessMappingStrategy")) {
            return "miui_physical";
        }
        if (mapper.equals("com.android.server.display.BrightnessMappingStrategy$PhysicalMappingStrategy")) {
            // For the AOSP physical mapper, "aosp_physical_clamped" is returned as-is, an empty or
            // "direct" baseline becomes "aosp_physical", and any other baseline gives "".
            String baseline = text(config, "physical_baseline_route");
            return baseline.equals("aosp_physical_clamped")
                    ? baseline
                    : (baseline.isEmpty() || baseline.equals("direct")
                    ? "aosp_physical" : "");
        }
        // An unrecognised mapper class leaves the curve route unknown.
        return "";
    }

    /**
     * 由功能回执和引擎配置归纳一个功能的已选候选路线。
     *
     * @param id 功能标识。不得为空。
     * @param config 引擎配置。允许为空。
     * @param feature 功能回执。不得为空。
     * @return 已选候选标识集合；无证据时为空集合，绝不返回空。
     */
    static Set<String> selected(String id, JSONObject config, JSONObject feature) {
        Set<String> result = new LinkedHashSet<>();
        // A missing state reads as "" and is treated like any non-available state, so the set
        // stays empty.
        if (!"available".equals(feature.optString("state"))) {
            return result;
        }
        // Indexing routes[0] requires the catalogue to hold at least one route for every id.
        CompatibilityCatalog.Route[] routes = catalogue(id);
        String selected;
        // Curve features are recognised by their first catalogue route being "refactor", not by
        // their id.
        if (routes[0].id.equals("refactor")) {
            selected = curveSelection(config);
        } else if (id.equals("outdoor_range")) {
            // 范围功能可同时选中多条路线，直接返回集合
            result.add("hbm_range");
            // outdoor_range returns before the catalogue filter below, so hbm_range is always
            // reported for an available feature.
            JSONObject outdoor = object(config, "outdoor");
            // Missing flags read as false, so dynamic_range is added only when both flags are
            // explicitly true.
            if (outdoor.optBoolean("dynamic_range_supported") && outdoor.optBoolean("dynamic_range_enabled")) {
                result.add("dynamic_range");
            }
            return result;
        } else {
            // Each case yields at most one candidate id. The loop at the end keeps it only if the
            // catalogue lists it.
            selected = switch (id) {
                case "root_settings" -> text(feature, "settings_route");
                // An absent workspace_route defaults to root_private_storage, while a present but
                // empty value yields "" and selects nothing.
                case "root_storage" -> feature.has("workspace_route")
                        ? text(feature, "workspace_route") : "root_private_storage";
                case "dim_aod" -> text(
                        object(config, "dim_aod_compatibility"), "profile");
                case "main_sensor" -> text(
                        object(config, "main_input_compatibility"), "profile");
                case "response", "small_response",
                        "low_light", "low_threshold",
                        "threshold_override",
                        "assist_gate",
                        "assist_override" ->
                        text(config, "response_scene_profile");
                case "opr", "nit_limit" ->
                        text(object(config, "outdoor"), "sdr_compatibility_profile");
                case "outdoor" -> text(
                        object(config, "outdoor"), "target_compatibility_profile");
                case "node_output" -> {
                    String profile = text(config, "outdoor_output_profile");
                    // For example, "automatic_strategy2_reason" maps to automatic_strategy2_node,
                    // and an empty profile or "selected_strategy" maps to raw_primary_output.
                    // Other values select nothing.
                    yield profile.equals("automatic_strategy2_reason")
                            ? "automatic_strategy2_node"
                            : (profile.isEmpty() || profile.equals("selected_strategy")
                            ? "raw_primary_output" : "");
                }
                case "outdoor_node_device" -> {
                    String profile = text(config, "outdoor_node_device_profile");
                    // "fold_bound_node" maps to fold_bound_outdoor, and an empty profile or
                    // "primary_node" maps to primary_node_profile. Other values select nothing.
                    yield profile.equals("fold_bound_node")
                            ? "fold_bound_outdoor"
                            : (profile.isEmpty() || profile.equals("primary_node")
                            ? "primary_node_profile" : "");
                }
                // Fold default-display discovery takes precedence over node_class. Otherwise
                // "backlight" and "leds" map to their node routes and anything else gives "".
                case "main_panel_node" ->
                        text(feature, "node_discovery").equals("fold_default_display")
                                ? "fold_default_display"
                                : (text(feature, "node_class").equals("backlight")
                                ? "backlight_node" : (text(feature, "node_class")
                                .equals("leds") ? "display_led_node" : ""));
                case "control_center_partition" -> {
                    // partition_node_v4 goes straight into the result without the catalogue check,
                    // so an available partition feature always lists it, plus at most one boundary
                    // route.
                    result.add("partition_node_v4");
                    String partition = text(object(object(config, "control_center_slider"), "partition"),
                            "profile");
                    yield partition.equals("ddc_hbm_transition")
                            ? "partition_ddc_hbm"
                            : (partition.equals("hbm_normal_ceiling")
                            ? "partition_hbm_normal" : "");
                }
                case "control_center_slider" -> {
                    JSONObject slider = object(config, "control_center_slider");
                    // Only the coordinate_v2 slider kind selects a route. Its calibration profile
                    // replaces the kind name when one is reported.
                    yield text(slider, "kind").equals("coordinate_v2")
                            ? (text(slider, "calibration_profile").isEmpty()
                            ? "coordinate_v2"
                            : text(slider, "calibration_profile")) : "";
                }
                case "dark_lock_schedule" -> text(object(
                        object(config, "brightness_control"), "dark_lock_schedule"), "profile");
                // Startup routes come from the feature receipt itself, not from the engine config.
                case "mapping_boot", "mapping_startup" ->
                        text(object(feature, "startup"), "route");
                case "app_brightness_isolation" ->
                        text(object(config, "app_brightness_isolation"), "profile");
                case "apps" -> {
                    JSONObject brightness = object(config, "brightness_control");
                    // Three outcomes are possible: key absent gives "" (route unknown), true gives
                    // visible_tasks, and false gives focus_fallback.
                    yield brightness.has("app_multiwindow_supported")
                            ? (brightness.optBoolean("app_multiwindow_supported")
                            ? "visible_tasks"
                            : "focus_fallback")
                            : "";
                }
                case "animation_override" -> text(config, "animation_compatibility_profile");
                case "assist_sensor" -> {
                    JSONObject assist = object(config, "assist_compatibility");
                    String state = text(assist, "state");
                    String kind = text(assist, "binding_kind");
                    // A recognised binding_kind wins. Otherwise a state of "native" or "bound" is
                    // mapped to the matching auxiliary route.
                    yield kind.equals("native_auxiliary") || kind.equals("ported_auxiliary") ? kind
                            : (state.equals("native") ? "native_auxiliary"
                            : (state.equals("bound") ? "ported_auxiliary" : ""));
                }
                case "hbm" -> {
                    String controller = text(object(config, "outdoor"), "hbm_controller_profile");
                    // The controller route is added directly and the tuning profile goes through
                    // the catalogue filter, so hbm can end with two selected routes.
                    if (controller.equals("enabled_field")
                            || controller.equals("native_support_method")) {
                        result.add(controller);
                    }
                    yield text(object(config, "outdoor"), "hbm_tuning_profile");
                }
                // A catalogue with a single route implies that route, unless the route is the
                // "unreported" placeholder.
                default -> routes.length == 1 && !routes[0].id.equals("unreported")
                        ? routes[0].id : "";
            };
        }
        // An empty or unknown candidate matches no route id and adds nothing. The set also absorbs
        // a candidate that was already added.
        for (CompatibilityCatalog.Route route : routes) {
            if (route.id.equals(selected)) result.add(selected);
        }
        return result;
    }

    /**
     * 生成功能回执中直接观察得到的证据摘要。
     *
     * @param id 功能标识。
     * @param config 引擎配置。
     * @param feature 功能回执。
     * @return 非空证据摘要；无专门摘要时返回功能自身说明。
     */
    static String evidence(String id, JSONObject config, JSONObject feature) {
        // These are read up front for several cases. object returns an empty object when a key is
        // missing, so later reads never see null.
        String backend = text(config, "curve_backend");
        JSONObject outdoor = object(config, "outdoor");
        JSONObject assist = object(config, "assist_compatibility");
        // Curve features share one summary. Each optional line is appended only when its source
        // value is non-empty.
        if (catalogue(id)[0].id.equals("refactor")) {
            String mapper = text(config, "physical_mapper_class");
            // maximum_nit prints as NaN when the range object lacks it. The original and
            // calibration nit ranges appear only for the clamped AOSP baseline, and missing bounds
            // also print as NaN.
            return "曲线后端：" + (backend.isEmpty() ? "未报告" : backend)
                    + (text(config, "curve_route").isEmpty() ? "" : "\n曲线路线：" + text(config, "curve_route"))
                    + (text(config, "base_curve_name").isEmpty() ? "" : "\n当前基础曲线：" + text(config, "base_curve_name"))
                    + (mapper.isEmpty() ? "" : "\n映射器：" + mapper)
                    + (config == null || config.optJSONObject("curve_display_range") == null ? ""
                    : "\n普通手动100%：" + object(config, "curve_display_range").optDouble("maximum_nit", Double.NaN)
                    + " · " + text(object(config, "curve_display_range"), "profile"))
                    + (!text(config, "physical_baseline_route")
                    .equals("aosp_physical_clamped") ? ""
                    : "\n原机曲线范围：" + config.optDouble("physical_original_min_nit") + "～"
                    + config.optDouble("physical_original_max_nit") + " nit"
                    + "\n实际标定范围：" + config.optDouble("physical_calibration_min_nit") + "～"
                    + config.optDouble("physical_calibration_max_nit") + " nit"
                    + "\n按原生端点裁剪理解基线；不提高标定或节点上限。");
        }
        // Every feature id without its own case falls back to the receipt's detail text.
        return switch (id) {
            case "main_sensor" -> {
                JSONObject sensor = object(config, "main_input_compatibility");
                yield "主光感来源：" + text(sensor, "source") + "\n"
                        + text(sensor, "sensor_name")
                        + (text(sensor, "sensor_string_type").isEmpty() ? "" : " · "
                        + text(sensor, "sensor_string_type")) + "\n配置光感："
                        + text(sensor, "configured_sensor_name") + "\n选择方式："
                        + text(sensor, "binding_source") + "\n" + text(sensor, "detail");
            }
            case "dim_aod" -> {
                JSONObject dim = object(config, "dim_aod_compatibility");
                yield "DIM / AOD：" + text(dim, "profile") + "\n" + text(dim, "detail") + "\n"
                        + text(dim, "runtime_error") + "\n" + text(feature, "detail");
            }
            case "dark_lock_schedule" -> {
                JSONObject schedule = object(object(config, "brightness_control"), "dark_lock_schedule");
                // When known is false the night flag is ignored and the waiting message is shown.
                // The error line follows in every case.
                yield (schedule.optBoolean("known")
                        ? (schedule.optBoolean("night") ? "系统判定为日落后至日出前。" : "系统判定为日出后至日落前。")
                        : "系统时间尚未提供或已过期，夜间锁定等待；全天暗光锁定不受影响。")
                        + "\n" + text(schedule, "error");
            }
            // input_mode is read twice from the same object. Values other than single_main and
            // dual_input show as not reported.
            case "dark_lock" -> "输入模式："
                    + ("single_main".equals(text(object(config, "main_input_compatibility"),
                    "input_mode")) ? "仅主光感" : ("dual_input".equals(text(
                    object(config, "main_input_compatibility"), "input_mode")) ? "主辅光感共同确认" : "未报告"))
                    + "\n" + text(feature, "detail");
            case "mapping_boot" -> {
                JSONObject startup = object(feature, "startup");
                // current_boot chooses whether the last result is labelled as this boot or as
                // historical.
                yield text(startup, "path") + "\n" + text(feature, "detail") + "\n"
                        + (startup.optBoolean("current_boot") ? "本次开机：" : "历史启动记录：")
                        + text(object(startup, "last_result"), "state") + " · "
                        + text(object(startup, "last_result"), "message");
            }
            case "mapping_startup" -> {
                JSONObject startup = object(feature, "startup");
                // The attempt shown is attempt plus one only after time has elapsed; otherwise it
                // is 0. For example, attempt 1 with elapsed_ms 1200 prints "2/4" when
                // maximum_attempts is missing.
                yield "开机恢复：" + text(startup, "state") + "\n" + text(startup, "detail")
                        + "\n启动来源：" + text(startup, "trigger") + " · " + text(startup, "dispatch")
                        + "\n尝试次数：" + (startup.optLong("elapsed_ms", 0L) > 0L
                        ? startup.optInt("attempt") + 1 : 0) + "/" + startup.optInt("maximum_attempts", 4);
            }
            case "app_brightness_isolation" -> {
                JSONObject isolation = object(config, "app_brightness_isolation");
                yield "应用隔离：" + text(isolation, "profile") + "\n"
                        + text(isolation, "detail") + "\n已拦截同步："
                        + isolation.optLong("blocked_syncs") + "\n窗口状态："
                        + text(isolation, "state");
            }
            case "apps" -> {
                JSONObject brightness = object(config, "brightness_control");
                // This is the same three-way has/optBoolean split that selected uses, phrased as a
                // description.
                yield brightness.has("app_multiwindow_supported")
                        ? (brightness.optBoolean("app_multiwindow_supported")
                        ? "本机可见任务接口完整；已接入多窗口判断。"
                        : "本机仅提供已验证的焦点回退；不能保证小窗失焦时继续暂停。") : "多窗口接口信息尚未报告。";
            }
            case "outdoor_node_device" ->
                    "节点增强设备绑定：" + (text(config, "outdoor_node_device_profile").isEmpty()
                            ? "未报告" : text(config, "outdoor_node_device_profile")) + "\n" + text(feature, "detail");
            case "node_output" -> "节点增强输出适配："
                    + (text(config, "outdoor_output_profile").isEmpty()
                    ? "未报告" : text(config, "outdoor_output_profile")) + "\n" + text(feature, "detail");
            // Without node_path, the text falls back to node_detail or a not-reported message.
            // With a path, the optional lines are added and the readback and nit sources always
            // follow.
            case "main_panel_node" -> text(feature, "node_path").isEmpty()
                    ? (text(feature, "node_detail").isEmpty()
                    ? "尚未报告具体主屏节点。" : "节点状态：" + text(feature, "node_detail"))
                    : "实际节点：" + text(feature, "node_path")
                    + (text(feature, "node_physical_display_id").isEmpty() ? "" : "\n物理屏："
                    + text(feature, "node_physical_display_id"))
                    + (text(feature, "node_address_profile").isEmpty() ? "" : "\n地址类型："
                    + text(feature, "node_address_profile"))
                    + (text(feature, "node_binding").isEmpty() ? "" : "\n节点绑定："
                    + (text(feature, "node_binding").equals("exclusive_internal_dsi")
                    ? "默认内部屏点亮 + 唯一活动 DSI" : "原生端口配对")
                    + " · 显示端口 " + feature.optInt("node_physical_port") + " / 背光节点 "
                    + feature.optInt("node_kernel_port"))
                    + "\n节点上限：" + feature.optInt("node_maximum") + "\n状态读回："
                    + text(config, "actual_node_source") + "\n亮度换算：" + text(config, "actual_nit_source")
                    + (text(config, "brightness_read_error").isEmpty() ? "" : "\n"
                    + text(config, "brightness_read_error"));
            case "control_center_partition" ->
                    "普通区间边界：" + text(object(object(config, "control_center_slider"), "partition"),
                            "profile") + "\n" + text(object(config, "control_center_slider"), "partition_error");
            case "control_center_raw" ->
                    "完整节点控制（独立启用）：运行接口就绪不等于 Root 写入成功。\n"
                            + text(object(object(config, "control_center_slider"), "raw_control"), "error")
                            + "\n" + text(config, "control_center_node_detail");
            case "control_center_slider" -> {
                JSONObject slider = object(config, "control_center_slider");
                yield "设备坐标映射；不直接写节点，不改变自动亮度或暗光锁定的控制权。\n"
                        + text(slider, "calibration_profile") + "\n" + text(slider, "error")
                        + "\n" + text(slider, "oem_v1_detail");
            }
            case "outdoor" ->
                    "目标适配：" + (text(outdoor, "target_compatibility_profile").isEmpty() ? "未报告"
                            : text(outdoor, "target_compatibility_profile")) + "\n" + text(feature, "detail");
            // opr and nit_limit share the SDR profile line. The OPR envelope lines are added only
            // for opr, and only when an envelope profile is reported.
            case "opr", "nit_limit" ->
                    "SDR 适配：" + (text(outdoor, "sdr_compatibility_profile").isEmpty() ? "未报告"
                            : text(outdoor, "sdr_compatibility_profile"))
                            + (text(outdoor, "sdr_compatibility_detail").isEmpty() ? ""
                            : "\n" + text(outdoor, "sdr_compatibility_detail"))
                            + (!id.equals("opr")
                            || text(outdoor, "opr_envelope_profile").isEmpty()
                            ? "" : "\nOPR 放宽范围：" + text(outdoor, "opr_envelope_profile")
                            + (outdoor.has("opr_envelope_max_nit") ? " · "
                            + outdoor.optDouble("opr_envelope_max_nit") + " nit" : "")
                            + (text(outdoor, "opr_envelope_detail").isEmpty() ? "" : "\n"
                            + text(outdoor, "opr_envelope_detail")));
            // The original lux threshold and timing lines appear only when their leading key
            // exists. The max and min times default to 0 when absent.
            case "hbm" -> "计时适配："
                    + (outdoor.optString("hbm_tuning_profile", "").isEmpty() ? "未报告"
                    : text(outdoor, "hbm_tuning_profile")) + "\n控制器适配："
                    + (text(outdoor, "hbm_controller_profile").isEmpty() ? "未报告"
                    : text(outdoor, "hbm_controller_profile"))
                    + (outdoor.has("original_minimum_lux") ? "\n原生门槛：" + outdoor.optDouble("original_minimum_lux")
                    + " lux" : "") + (outdoor.has("original_time_window_ms") ? "\n原生计时（窗口 / 最大 / 最短）："
                    + outdoor.optLong("original_time_window_ms") + " / " + outdoor.optLong("original_time_max_ms")
                    + " / " + outdoor.optLong("original_time_min_ms") + " ms" : "");
            // All response-scene features describe the same scene profile that selected reads for
            // them.
            case "response", "small_response",
                    "low_light", "low_threshold",
                    "threshold_override",
                    "assist_gate",
                    "assist_override" ->
                    "场景适配：" + (text(config, "response_scene_profile").isEmpty() ? "未报告"
                            : text(config, "response_scene_profile")) + "\n" + text(feature, "detail");
            case "animation_override" ->
                    "过渡适配：" + (text(config, "animation_compatibility_profile").isEmpty()
                            ? "未报告" : text(config, "animation_compatibility_profile"))
                            + "\n仅调整普通自动亮度过渡；温控、唤醒、手动及其他特殊原因沿用系统。";
            // The sensor type is appended even when the sensor name is empty. The dual-policy line
            // appears only when the cache flag key is present.
            case "assist_sensor" -> "辅助绑定："
                    + (text(assist, "state").isEmpty() ? "未报告" : text(assist, "state"))
                    + (text(assist, "sensor_name").isEmpty() ? ""
                    : "\n传感器：" + text(assist, "sensor_name"))
                    + (text(assist, "sensor_string_type").isEmpty() ? ""
                    : " · " + text(assist, "sensor_string_type"))
                    + (assist.has("dual_policy_cached") ? "\n双光感能力缓存："
                    + assist.optBoolean("dual_policy_cached") : "");
            default -> text(feature, "detail");
        };
    }

    /**
     * 为候选路线说明未被当前功能选择的原因。
     *
     * @param route 候选路线。不得为空。
     * @param selected 当前功能已确认路线集合。不得为空。
     * @param id 功能标识。不得为空。
     * @param config 引擎配置。
     * @param feature 功能回执。
     * @return 非空原因文本。
     */
    static String unused(CompatibilityCatalog.Route route, Set<String> selected, String id,
                         JSONObject config, JSONObject feature) {
        // && binds tighter than ||, so root_settings always enters this branch and root_storage
        // enters only when workspace_attempts exists.
        if (id.equals("root_settings")
                || id.equals("root_storage") && feature.has("workspace_attempts")) {
            // The first attempt entry whose id matches the route decides the text. Entries that
            // are not objects are skipped.
            JSONArray attempts = feature.optJSONArray(id.equals("root_settings")
                    ? "settings_attempts" : "workspace_attempts");
            if (attempts != null) {
                for (int index = 0; index < attempts.length(); index++) {
                    JSONObject attempt = attempts.optJSONObject(index);
                    if (attempt != null && route.id.equals(attempt.optString("id"))) {
                        // A readable attempt only confirms reading. An unreadable one reports its
                        // own detail, or a default message.
                        return attempt.optBoolean("readable") ? "读取检查通过；不代表写入已确认。"
                                : attempt.optString("detail", "读取不可用");
                    }
                }
            }
            // A route with no recorded attempt was not tried, because an earlier route was already
            // readable.
            return "优先路线已可读，本次没有试用此入口；写入失败不会切换入口重复提交。";
        }
        // inactive is checked before the general non-available case so that it gets its own
        // message.
        if ("inactive".equals(feature.optString("state"))) {
            return "系统未启用此策略；保存的设置保留。";
        }
        if (!"available".equals(feature.optString("state"))) {
            return "本次未采用：" + feature.optString("detail", "等待实际接口检查。");
        }
        if (selected.isEmpty()) return "本次报告未提供足够的路线信息；未确认，不推断为不支持。";
        if (id.equals("control_center_partition")) {
            // These per-feature texts explain a non-selected route by naming which alternative in
            // selected won.
            return selected.contains("partition_ddc_hbm")
                    ? "已读取原机HBM过渡点，不使用控制器补位。"
                    : "原机未提供该边界，采用已验证的普通亮度上限接口。";
        }
        if (id.equals("assist_sensor")) {
            return selected.contains("native_auxiliary")
                    ? "原生辅助槽已有效绑定，优先沿用原路径；不启用移植补位。"
                    : "原生辅助槽原为空，本次使用经检查的补位路径；保留原生优先规则。";
        }
        if (id.equals("node_output")) {
            return selected.contains("automatic_strategy2_node")
                    ? "原生策略入口不存在，本次核验独立自动对象和亮度原因。"
                    : "原生策略入口已匹配，不叠加旧对象路线。";
        }
        if (id.equals("outdoor_node_device")) {
            return selected.contains("fold_bound_outdoor")
                    ? "本次使用折叠物理租约，不使用固定主屏节点。"
                    : "当前使用原主屏节点路径，未启用折叠协作绑定。";
        }
        if (id.equals("hbm")) {
            // hbm has two independent route families. Controller routes are explained from the
            // controller selection, and the rest from whether the tuning selected ambient_only.
            if (route.id.equals("enabled_field")
                    || route.id.equals("native_support_method")) {
                return selected.contains("enabled_field")
                        ? "已匹配原生启用字段，不采用旧控制器判断。"
                        : (selected.contains("native_support_method")
                        ? "本机没有启用字段，采用完整旧结构的原生支持方法。" : "本次报告未提供控制器结构，尚未确认。");
            }
            // A tuning selection that is not ambient_only means a finite time budget.
            return selected.contains("ambient_only")
                    ? "本机三个原生计时字段全零，没有可调整的时间预算。"
                    : "本机使用已验证的有限时间预算，不能套用零计时分支。";
        }
        if (id.equals("opr") || id.equals("nit_limit")) {
            return selected.contains("privacy_aware")
                    ? "已匹配隐私显示接口，不能降级套用传统 OPR。"
                    : "当前匹配传统 OPR 完整接口；未选中新式隐私显示分支。";
        }
        if (id.equals("apps")) {
            return selected.contains("visible_tasks")
                    ? "已有完整可见任务判断，不采用精度较低的焦点回退。"
                    : "本机缺少完整可见任务能力，本次使用焦点回退。";
        }
        // dynamic_range is explained by support. If it is supported but not selected, it must have
        // been disabled.
        if (id.equals("outdoor_range") && route.id.equals("dynamic_range")) {
            return object(config, "outdoor").optBoolean("dynamic_range_supported")
                    ? "补充接口已匹配，但本机未启用动态范围；当前不参与。"
                    : "未匹配该补充接口，保留 HBM 与峰值范围路径。";
        }
        // This generic text covers every other route that lost to a different selected route.
        return "当前已选择与本机实际对象匹配的另一条路径；此路线不会同时接管。";
    }

    static int group(String id) { return CompatibilityCatalog.group(id); }

    /**
     * 判断候选路线是否应呈现为未确认：功能可用，但回执未提供足够的路线依据。
     *
     * @param id 功能标识。不得为空。
     * @param route 候选路线。不得为空。
     * @param config 引擎配置。
     * @param feature 功能回执。
     * @param selected 已选路线集合。
     * @return 为真时呈现未确认。
     */
    static boolean unconfirmed(String id, CompatibilityCatalog.Route route, JSONObject config,
                               JSONObject feature, Set<String> selected) {
        // Features that are not available are never unconfirmed; unused explains them instead.
        if (!"available".equals(feature.optString("state"))) {
            return false;
        }
        // An available feature with no confirmed route marks every non-selected route as
        // unconfirmed.
        if (selected.isEmpty()) {
            return true;
        }
        // hbm controller routes stay unconfirmed while neither controller is chosen, even when a
        // tuning route was selected.
        if (id.equals("hbm") && (route.id.equals("enabled_field")
                || route.id.equals("native_support_method"))) {
            return !selected.contains("enabled_field")
                    && !selected.contains("native_support_method");
        }
        JSONObject outdoor = object(config, "outdoor");
        // An absent enabled flag reads as false in selected, so a supported dynamic_range would
        // otherwise look disabled. Here it is shown as unconfirmed instead.
        return id.equals("outdoor_range") && route.id.equals("dynamic_range")
                && outdoor.optBoolean("dynamic_range_supported") && !outdoor.has("dynamic_range_enabled");
    }

    /**
     * 为单个报告的每个功能补写路线字段。该方法只改变报告克隆，不触碰引擎配置。
     *
     * @param snapshot 单个功能报告；为空时按空报告处理。
     * @param config 引擎配置。
     * @param source 回执来源。
     * @return 补齐后的新 JSON；绝不返回空。
     * @throws JSONException 克隆或字段无法写入时抛出。
     */
    public static JSONObject annotate(JSONObject snapshot, JSONObject config, String source)
            throws JSONException {
        // Reparsing the serialised text gives a deep copy, so changes below never reach the
        // caller's snapshot.
        JSONObject result = snapshot == null ? new JSONObject() : new JSONObject(snapshot.toString());
        JSONArray features = result.optJSONArray("features");
        // A missing features array is replaced by an empty one stored in the result, so later
        // getJSONArray calls on the result succeed.
        if (features == null) {
            features = new JSONArray();
            result.put("features", features);
        }
        for (int index = 0; index < features.length(); index++) {
            JSONObject feature = features.optJSONObject(index);
            // Non-object entries are left in place and are not annotated.
            if (feature == null) continue;
            // A missing id reads as "" and is looked up in the catalogue like any other id.
            String id = feature.optString("id");
            // selected is computed once per feature and shared by every route decision below.
            Set<String> selected = selected(id, config, feature);
            JSONArray routes = new JSONArray();
            List<String> names = new ArrayList<>();
            for (CompatibilityCatalog.Route route : catalogue(id)) {
                boolean isSelected = selected.contains(route.id);
                // Only routes that are not selected are tested for unconfirmed, so the three
                // statuses cannot overlap.
                boolean isUnconfirmed = !isSelected && unconfirmed(id, route, config, feature, selected);
                // Selected names follow catalogue order and later form route_name.
                if (isSelected) names.add(route.name);
                routes.put(new JSONObject()
                        .put("id", route.id).put("name", route.name).put("condition", route.condition)
                        .put("selected", isSelected)
                        .put("status", isSelected ? "selected" : (isUnconfirmed ? "unconfirmed" : "not_selected"))
                        .put("reason", isSelected ? "本机本次检查所采用的路线；接口可用不等于功能已开启。"
                                : (isUnconfirmed ? "本次报告未提供完整的路线依据，尚未确认。"
                                : unused(route, selected, id, config, feature))));
            }
            // The feature is modified in place inside the clone. When nothing is selected,
            // route_name falls back to a message chosen by state; otherwise the names are joined
            // with a full-width plus.
            feature.put("group", group(id)).put("source", source).put("routes", routes)
                    .put("route_name", names.isEmpty() ? ("inactive".equals(
                            feature.optString("state")) ? "系统未启用此路径"
                            : ("available".equals(feature.optString("state"))
                            ? "具体路线尚未确认" : "尚无可执行路线")) : String.join(" ＋ ", names))
                    .put("evidence", evidence(id, config, feature));
        }
        return result;
    }

    /**
     * 将引擎、Root 与应用三份功能回执合并为统一回执数组。
     *
     * @param engine 引擎配置，其中的 feature_self_check 作为引擎回执。
     * @param root Root 服务回执。
     * @param app 应用进程回执。
     * @return 按引擎、Root、应用排列的功能数组；绝不返回空。
     * @throws JSONException 任一报告无法补字段时抛出。
     */
    public static JSONArray combine(JSONObject engine, JSONObject root, JSONObject app)
            throws JSONException {
        JSONArray result = new JSONArray();
        // The engine receipt is the feature_self_check object inside the engine config. All three
        // receipts are judged against that same engine config, and a null root or app receipt
        // becomes an empty report.
        JSONObject[] reports = {annotate(object(engine, "feature_self_check"), engine, "engine"),
                annotate(root, engine, "root"), annotate(app, engine, "app")};
        for (JSONObject report : reports) {
            // annotate always stores a features array, so this lookup does not throw.
            JSONArray source = report.getJSONArray("features");
            for (int index = 0; index < source.length(); index++) {
                JSONObject feature = source.optJSONObject(index);
                if (feature == null) continue;
                // Report-level check times are copied onto each feature, with -1 marking a missing
                // time and "" a missing request.
                feature.put("checked_elapsed_ms", report.optLong("checked_elapsed_ms", -1L))
                        .put("checked_unix_ms", report.optLong("checked_unix_ms", -1L))
                        .put("check_request", report.optString("request"));
                // Features are appended in engine, root, app order, so the same id from different
                // sources appears once per source.
                result.put(feature);
            }
        }
        return result;
    }
}
