/*
 * Tracks whether the system UI scope is set up for the node mapping and offers a restart of the
 * system UI from the mapping card's heading row. check and confirmRestart send requests on
 * activity.worker and post results back on activity.ui, where report, checking and pendingPrompt
 * are updated. refresh turns report and checking into the status hint and the restart button
 * state. guide shows the setup steps, and its button runs check again.
 */
package top.pribenix.lumacurve.refactor;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class ControlCenterSetup {
    final MainActivity activity;
    final TextView status;
    final Button restart;
    /**
     * Last setup report from the background request; it stays null until the first check
     * completes, and refresh reads null as an unknown scope.
     */
    JSONObject report;
    /**
     * checking blocks overlapping checks and restarts; pendingPrompt remembers a prompt request
     * that arrived while a check was running.
     */
    boolean checking, pendingPrompt;

    ControlCenterSetup(MainActivity activity, LinearLayout parent, TextView heading) {
        this.activity = activity;
        LinearLayout header = activity.column();
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        parent.addView(header);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        restart = activity.action("重启系统界面", this::confirmRestart);
        restart.setTextSize(12f);
        restart.setSingleLine(false);
        restart.setMaxLines(2);
        restart.setMinHeight(activity.dp(40));
        restart.setMinimumHeight(activity.dp(40));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(activity.dp(112), -2);
        actionParams.leftMargin = activity.dp(8); header.addView(restart, actionParams);
        status = activity.text("点击核对系统界面作用域", 12, activity.BLUE);
        status.setPadding(0, activity.dp(8), 0, activity.dp(4));
        status.setOnClickListener(value -> guide());
        parent.addView(status);
        refresh();
    }

    void refresh() {
        restart.setEnabled(!activity.busy && !checking);
        String scopeState = report == null ? "unknown" : report.optString("scope_state");
        String injectionState = report == null ? "unconfirmed" : report.optString("injection_state");
        // The first matching condition wins: checking, missing scope, module missing or disabled,
        // old injected build, current build, scope present; anything else falls to a generic hint.
        String hint = checking ? "正在检查系统界面作用域…"
                : scopeState.equals("missing") ? "未勾选系统界面，点击查看添加方法"
                : scopeState.equals("module_missing")
                || (report != null && !report.isNull("module_enabled") && !report.optBoolean("module_enabled"))
                ? "请在 LSPosed 启用 HyperLux，点击查看设置方法"
                : injectionState.equals("old_build") ? "系统界面仍在使用旧版，可重启后加载"
                : injectionState.equals("current") ? "系统界面已加载 · 点击核对作用域"
                : scopeState.equals("present") ? "已勾选系统界面，尚未确认加载；可尝试重启系统界面"
                : "作用域暂无法确认，点击查看核对方法";
        // When the scope is unknown, the module is not flagged disabled and no injected build is
        // confirmed, a shorter hint replaces the fallback.
        if (!checking && scopeState.equals("unknown")
                && (report == null || report.isNull("module_enabled") || report.optBoolean("module_enabled"))
                && !injectionState.equals("current") && !injectionState.equals("old_build")) {
            hint = "需要“系统界面”作用域 · 点击查看";
        }
        status.setText(activity.tr(hint));
    }

    void check(boolean promptWhenMissing) {
        // OR-ing keeps a prompt request even when this call returns early because a check is
        // already running, and the running check then consumes it.
        pendingPrompt |= promptWhenMissing;
        if (checking || activity.destroyed) return;
        checking = true;
        refresh();
        activity.worker.execute(() -> {
            JSONObject next;
            try {
                JSONObject response = activity.request("mapping-setup", null);
                if (!response.optBoolean("ok")) throw new Exception(response.optString("message"));
                next = response.getJSONObject("control_center_setup");
            } catch (Exception ex) {
                next = new JSONObject();
                try {
                    next.put("scope_state", "unknown").put("detail", ex.toString());
                } catch (JSONException ignored) { }
            }
            JSONObject result = next;
            activity.ui.post(() -> {
                if (activity.destroyed) return;
                report = result;
                checking = false;
                boolean prompt = pendingPrompt;
                pendingPrompt = false;
                refresh();
                String state = report.optString("scope_state");
                // The guide opens only when a prompt was requested, page 1 with this settings
                // group is showing, and the scope is not present or the module is flagged
                // disabled.
                if (prompt && activity.page == 1 && activity.settingsGroup == SETTINGS_GROUP
                        && (!state.equals("present") || (!report.isNull("module_enabled") && !report.optBoolean("module_enabled")))) {
                    guide();
                }
            });
        });
    }

    void guide() {
        activity.messageDialog("添加系统界面作用域",
                "在 LSPosed 中打开 HyperLux 的作用域，勾选“系统界面（com.android.systemui）”。\n\n"
                        + "列表中找不到时，请开启“显示系统应用”或取消“隐藏系统应用”。添加后重新检测，再点击“重启系统界面”。",
                "重新检测", () -> check(false));
    }

    void confirmRestart() {
        if (activity.busy || checking) return;
        // With no report yet the restart dialog still opens; only a reported missing scope or
        // missing module sends the user to the guide.
        if (report != null && (report.optString("scope_state").equals("missing")
                || report.optString("scope_state").equals("module_missing"))) {
            guide(); return;
        }
        activity.messageDialog("重启系统界面", "状态栏和控制中心会短暂消失，随后由系统重新启动。请先保存当前设置。", "重启", () -> {
            // Checked again because busy, checking or destroyed may have changed while the dialog
            // was open.
            if (activity.busy || checking || activity.destroyed) return;
            checking = true; refresh();
            activity.worker.execute(() -> {
                boolean success; String message;
                try {
                    JSONObject response = activity.request("restart-system-ui", null);
                    if (!response.optBoolean("ok")) throw new Exception(response.optString("message"));
                    success = true; message = response.optString("message");
                } catch (Exception ex) {
                    success = false; message = ex.getMessage();
                }
                boolean result = success; String output = message;
                activity.ui.post(() -> {
                    if (activity.destroyed) return;
                    checking = false;
                    refresh();
                    activity.show(output);
                    // After a successful restart the scope is rechecked 1.2 s later, without a
                    // prompt.
                    if (result) activity.ui.postDelayed(() -> check(false), 1200);
                });
            });
        });
    }

    /**
     * Settings group that must be showing for a finished check to open the guide.
     */
    static final int SETTINGS_GROUP = 8;
}
