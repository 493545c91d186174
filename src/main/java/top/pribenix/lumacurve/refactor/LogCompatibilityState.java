/*
 * Turns a raw runtime read result into the panel's display model: three status items, a title, a
 * detail text and totals of feature states. read pulls the Root, runtime and hook-issue fields out
 * of the result with null-tolerant lookups, then adds up feature states from up to three
 * self-check reports. It picks each item's text and tone, and one title and detail, from ordered
 * chains of checks. Each text is chosen between a Chinese and an English string by the language
 * flag, and a null read result gives the waiting state.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogCompatibilityState {
    /**
     * One tile's content; tone 0, 1 or 2 selects the muted, blue or accent colour in
     * LogCompatibilityPanel.render.
     */
    static final class Item { final String name, status; final int tone;
        Item(String name, String status, int tone) { this.name = name; this.status = status; this.tone = tone; }
    }

    final Item[] items; final String title, detail;
    final int available, pending, unsupported, inactive;

    /**
     * count must hold at least four totals in the order available, pending, unsupported, inactive,
     * the same order count() fills.
     */
    LogCompatibilityState(Item[] items, String title, String detail, int[] count) {
        this.items = items; this.title = title; this.detail = detail;
        available = count[0]; pending = count[1]; unsupported = count[2]; inactive = count[3];
    }

    static String text(boolean en, String cn, String english) { return en ? english : cn; }
    /**
     * Always returns an object, which is empty when the parent is null or lacks the key, so
     * callers can chain opt lookups without null checks.
     */
    static JSONObject object(JSONObject parent, String key) { JSONObject result = parent == null ? null : parent.optJSONObject(key); return result == null ? new JSONObject() : result; }
    /**
     * Adds each entry of report.features to count: available goes to index 0, unsupported to 2,
     * inactive to 3, and any other state, including a missing one, to pending at 1. A null report
     * or a missing features array adds nothing, and entries that are not objects are skipped.
     */
    static void count(JSONObject report, int[] count) { JSONArray features = report == null ? null : report.optJSONArray("features"); if (features == null) return; for (int i = 0; i < features.length(); i++) { JSONObject item = features.optJSONObject(i); if (item == null) continue; String state = item.optString("state"); int index = state.equals("available") ? 0 : state.equals("unsupported") ? 2 : state.equals("inactive") ? 3 : 1; count[index]++; } }

    static LogCompatibilityState read(JSONObject readResult, JSONObject appSnapshot, JSONObject bundledReport, boolean en) {
        JSONObject root = object(readResult, "root_access");
        JSONObject rootSettings = object(root, "settings");
        JSONObject runtime = object(readResult, "runtime");
        String issue = readResult == null ? "" : readResult.optString("hook_issue");
        String phase = runtime.optString("phase");
        boolean connected = readResult != null && readResult.optBoolean("connected");
        // A live connection counts as a loaded hook even when lsp_loaded is absent or false.
        boolean lspLoaded = connected || (readResult != null && readResult.optBoolean("lsp_loaded"));
        boolean rootProblem = issue.equals("root_settings_unavailable") || issue.equals("root_process_visibility");
        // The reports are added together, not merged, so a feature listed in several reports is
        // counted once for each report.
        int[] count = new int[4];
        count(bundledReport, count);
        JSONObject processReport = runtime.optJSONObject("feature_self_check"); count(processReport, count);
        // appSnapshot is counted only when the read result carries no root_feature_self_check.
        JSONObject rootReport = readResult == null ? null : readResult.optJSONObject("root_feature_self_check"); count(rootReport == null ? appSnapshot : rootReport, count);

        // Checks run in order. No result gives Waiting with tone 0, and a Root issue gives
        // Restricted with tone 2. Otherwise the strongest confirmed access is shown with tone 1:
        // write, then read, then bridge only.
        Item rootItem = new Item(text(en, "Root 访问", "Root access"), readResult == null ? text(en, "等待读取", "Waiting") : rootProblem ? text(en, "部分受限", "Restricted") : rootSettings.optBoolean("write_confirmed") ? text(en, "读写已确认", "Read/write verified") : rootSettings.optBoolean("readable") ? text(en, "读取可用", "Read access") : text(en, "桥接可用", "Bridge available"), readResult == null ? 0 : rootProblem ? 2 : 1);
        // A loaded hook wins over any issue. restart_required is the only case with tone 2, and
        // the unconfirmed and not-connected cases have tone 0.
        Item injectionItem = new Item(text(en, "系统注入", "Injection"), lspLoaded ? text(en, "已加载", "Loaded") : issue.equals("restart_required") ? text(en, "等待重载", "Reload needed") : rootProblem || readResult == null ? text(en, "待确认", "Unconfirmed") : text(en, "尚未连接", "Not connected"), lspLoaded ? 1 : issue.equals("restart_required") ? 2 : 0);
        // A curve counts only while connected and while runtime reports factory_lux. An age of
        // 16000ms is stale, while a missing state_age_ms reads as 0 and is not.
        boolean hasCurve = connected && runtime.has("factory_lux"); boolean stale = readResult != null && readResult.optLong("state_age_ms") > 15000L;
        // A stale or errored curve still has connected set, so it gets tone 2. System baseline and
        // custom active both get tone 1.
        Item brightnessItem = new Item(text(en, "亮度引擎", "Brightness"), hasCurve ? stale ? text(en, "状态待刷新", "Refresh needed") : phase.equals("error") ? text(en, "运行异常", "Needs attention") : phase.equals("active") ? text(en, "自定义生效", "Custom active") : text(en, "系统基准", "System baseline") : connected || (lspLoaded && issue.equals("curve_incompatible")) ? text(en, "接口待适配", "Interface pending") : text(en, "待确认", "Unconfirmed"), hasCurve && !stale && !phase.equals("error") ? 1 : connected || (lspLoaded && issue.equals("curve_incompatible")) ? 2 : 0);

        String title, detailText;
        // The first matching case sets the title and detail, in this order: no result, Root issue,
        // restart needed, stale status, no curve, engine error, running. Stale is tested before
        // the curve, so an old status with no curve still asks for a refresh.
        if (readResult == null) { title = text(en, "等待读取运行状态", "Waiting for runtime status"); detailText = text(en, "连接后分别显示访问权限、系统注入和亮度引擎状态；单项未就绪不代表整机不兼容。", "Access, injection and brightness are reported independently. A pending feature does not mean the device is incompatible."); }
        else if (rootProblem) { title = text(en, "Root 访问需要确认", "Root access needs attention"); detailText = text(en, "辅助进程已启动，但部分访问未完成。本次无法确认引擎状态，不表示系统中的模块已经停止；原设置保留。", "The helper started, but some access checks failed. The engine is unconfirmed, not presumed stopped. Saved settings are retained."); }
        else if (issue.equals("restart_required")) { title = text(en, "等待加载新版系统钩子", "Waiting for the updated module"); detailText = text(en, "APP 已更新，系统仍在使用旧版模块。请按所用 Root 和 LSPosed 方案重新加载，再确认运行状态。", "The app is updated while the older module is still loaded. Reload it using your Root and LSPosed setup, then check again."); }
        else if (stale) { title = text(en, "系统状态待刷新", "Runtime status needs refreshing"); detailText = text(en, "最近状态超过15秒未更新，当前生效情况待确认。可刷新记录或查看功能自检，已有设置不会因此被重置。", "The last status is over 15 seconds old. Refresh or open feature checks; saved settings will not be reset."); }
        else if (!hasCurve) { title = lspLoaded ? text(en, "系统已注入，曲线尚未就绪", "Injected; curve not ready") : text(en, "系统连接尚未建立", "System connection not established"); detailText = lspLoaded ? text(en, "模块已加载，曲线接口仍需确认。请查看各项自检与兼容路线，持续不可用时导出分析包。", "The module is loaded; the curve interface still needs checking. Review individual routes and export an analysis archive if it stays unavailable.") : text(en, "APP 的 Root 桥接已响应，但尚未确认系统注入。请核对模块启用状态与作用域；具体功能以各项自检为准。", "The Root bridge responded, but injection is not confirmed. Check module activation and scope, then review individual feature results."); }
        else if (phase.equals("error")) { title = text(en, "亮度引擎需要检查", "The brightness engine needs attention"); detailText = text(en, "配置接入时出现异常。请结合运行记录和功能自检确认原因，原设置仍保留。", "Configuration activation encountered an error. Review the log and feature checks; saved settings are retained."); }
        else { title = phase.equals("active") ? text(en, "自定义亮度正在运行", "Custom brightness is running") : text(en, "正在使用系统基础曲线", "Using the system base curve"); detailText = count[1] + count[2] > 0 ? text(en, "已读取本机曲线。部分项目仍需确认，可在自检中逐项查看；某项暂不可用不会代表所有功能都不支持。", "The local curve is available. Some entries still need checking; one unavailable item does not mean all features are unsupported.") : text(en, "已读取本机曲线。权限、接口支持和当前生效状态分别判断，可在功能自检中查看详细结果与采用的路线。", "The local curve is available. Permissions, interface support and active behavior are separate; open feature checks for details and selected routes."); }
        // In the running case the detail depends on pending plus unsupported. Totals of 5
        // available and 1 unsupported give the text saying some entries still need checking, while
        // only available or inactive entries give the general text. Items are stored in the root,
        // injection, brightness order the panel's tiles expect.
        return new LogCompatibilityState(new Item[]{rootItem, injectionItem, brightnessItem}, title, detailText, count);
    }
}
