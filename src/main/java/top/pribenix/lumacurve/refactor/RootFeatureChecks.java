/*
 * Builds the root-side self-check report from one RootAccess report, registering each feature with
 * FeatureSelfCheck as an id, label, flag and boolean lambda, mostly with an explanation text.
 * After FeatureSelfCheck produces the report, the loop decorates matching entries in its features
 * array with diagnostic fields. The lambdas capture local results, and the main_panel_node lambda
 * hands its discovery out through a one-slot array. The decoration loop reads that slot only if
 * the lambda got far enough to fill it.
 */
package top.pribenix.lumacurve.refactor;

import android.os.SystemClock;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RootFeatureChecks {
    static JSONObject run(JSONObject process, String mappingJson, RootSettings settings) throws JSONException {
        FeatureSelfCheck checks = new FeatureSelfCheck();
        // A one-element array because lambdas can only capture effectively final locals; the slot
        // stays null if discovery never ran or threw.
        JSONObject[] discovery = new JSONObject[1];
        JSONObject root = RootAccess.report(settings);
        // getJSONObject throws JSONException when a section is missing, which aborts the whole run
        // as the method declares.
        JSONObject workspace = root.getJSONObject("workspace");
        JSONObject secureSettings = root.getJSONObject("settings");
        // This check always passes; its explanation carries the uid, SELinux context and process
        // permissions from the root report.
        checks.check("root_identity", "Root 进程身份与限制", null, false, () -> true);
        checks.explain("root_identity", "UID=" + root.optInt("uid") + " · " + root.optString("selinux_context") + "\n"
                + root.optJSONObject("process_permissions"));
        checks.check("root_settings", "系统设置访问", null, true, settings::available);
        checks.explain("root_settings", secureSettings.optString("route") + " · "
                + (secureSettings.optBoolean("write_confirmed")
                ? "已由实际操作确认写入：" + secureSettings.optString("write_confirmed_key")
                : "写入权限待用户实际操作确认；自检不试写")
                + "\n"
                + secureSettings.optString("last_error"));
        // Passes only when a process state object was supplied; null is reported as failed, not
        // skipped.
        checks.check("root_process_identity", "系统进程身份核验", null, true, () -> process != null);
        checks.explain("root_process_identity", process == null
                ? "未取得可验证的当前系统进程状态；不跳过身份检查"
                : "系统进程PID、启动标识、构建与指纹检查通过");
        checks.check("root_storage", "私有操作目录", null, true, () -> workspace.optBoolean("selected_usable"));
        // When unusable, shows the selected_error field, falling back to selection_error when
        // selected_error is empty.
        checks.explain("root_storage", workspace.optBoolean("selected_usable")
                ? workspace.optString("selected")
                : workspace.optString(workspace.optString("selected_error").isEmpty()
                ? "selection_error" : "selected_error"));
        // Parsing is the only validation and its result is discarded; a null mapping counts as
        // readable, while unavailable settings fail the check.
        checks.check("stored_config", "配置读取", null, true, () -> {
            if (!settings.available()) return false;
            if (mappingJson != null) new JSONObject(mappingJson);
            return true;
        });
        JSONObject boot;
        // Any inspection failure, including a malformed stored record, becomes null, which fails
        // mapping_boot and yields the not-confirmed explanation.
        try { boot = RootMappingBoot.inspect(settings); } catch (Exception ignored) { boot = null; }
        // Effectively final copy so the lambda can capture it.
        JSONObject startup = boot;
        checks.check("mapping_boot", "Root开机映射恢复", null, true, () -> startup != null && startup.optBoolean("installed"));
        checks.explain("mapping_boot", boot == null ? "启动入口尚未确认" : boot.optString("detail"));
        // Stores the discovery before the supported test so the later loop can report why an
        // unsupported node failed; true is returned only after probe completes.
        checks.check("main_panel_node", "主屏节点与打开权限", null, true, () -> {
            JSONObject source = ActivePanelNode.discover();
            discovery[0] = source;
            if (!source.optBoolean("supported")) return false;
            NativePanelRoot.probe(source);
            return true;
        });
        checks.check("outdoor_node_device", "节点高亮设备条件", null, true, () -> OutdoorNodeRoot.supported(process));
        // CLASSPATH names the package file the process was launched with, as RootLaunch sets it;
        // the check passes only after NativePanelAsset.read completes on that file.
        checks.check("native_payload", "主屏控制程序完整性", null, true, () -> {
            String classpath = System.getenv("CLASSPATH");
            if (classpath == null || classpath.isEmpty()) return false;
            NativePanelAsset.read(new File(classpath));
            return true;
        });
        // The report is stamped with elapsed realtime since boot and the "root-start" tag.
        JSONObject report = checks.report(SystemClock.elapsedRealtime(), "root-start");
        JSONArray features = report.getJSONArray("features");
        // Entries are matched by id; each kind of extra data is attached only to its own feature.
        for (int i = 0; i < features.length(); i++) {
            JSONObject item = features.getJSONObject(i);
            if (item.optString("id").equals("mapping_boot") && boot != null) item.put("startup", boot);
            if (item.optString("id").equals("root_settings")) {
                item.put("settings_route", secureSettings.optString("route"))
                        .put("settings_attempts", secureSettings.getJSONArray("routes"));
            }
            if (item.optString("id").equals("root_storage")) {
                // The route is root_private_storage when the selected path equals
                // RootWorkspace.PRIMARY, empty when nothing was selected, and
                // root_temporary_storage otherwise.
                item.put("workspace_attempts", workspace.optJSONArray("routes"))
                        .put("workspace_route", RootWorkspace.PRIMARY.toString().equals(
                                workspace.optString("selected")) ? "root_private_storage"
                                : workspace.optString("selected").isEmpty() ? "" : "root_temporary_storage");
            }
            // Ports missing from discovery are reported as -1 rather than zero.
            if (discovery[0] != null && item.optString("id").equals("main_panel_node")) {
                item.put("node_address_profile", discovery[0].optString("address_profile"))
                        .put("node_port_source", discovery[0].optString("port_source"))
                        .put("node_binding", discovery[0].optString("node_binding"))
                        .put("node_physical_port", discovery[0].optInt("physical_port", -1))
                        .put("node_kernel_port", discovery[0].optInt("fold_port", -1))
                        .put("node_detail", discovery[0].optString("detail"))
                        .put("node_discovery", discovery[0].optString("discovery"))
                        .put("node_physical_display_id", discovery[0].optString("physical_display_id"))
                        .put("node_class", discovery[0].optString("class"))
                        .put("node_path", discovery[0].optString("canonical_path"))
                        .put("node_maximum", discovery[0].optInt("maximum"));
            }
        }
        return report;
    }
}
