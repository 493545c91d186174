/*
 * Settings card with a switch for app brightness isolation and a status line. Toggling the switch
 * writes the choice into the activity's controls, marks them unsaved and redraws. refresh pushes
 * the runtime JSON back into the switch and text. The updating flag keeps that programmatic change
 * from being treated as a user edit.
 */
package top.pribenix.lumacurve.refactor;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

final class AppIsolationSettings {
    final MainActivity activity;
    final Switch choice;
    final TextView state;
    /**
     * True only while refresh sets the switch, so the listener ignores that change.
     */
    boolean updating;

    AppIsolationSettings(MainActivity activity, LinearLayout page) {
        this.activity = activity;
        LinearLayout card = this.activity.card(page);
        choice = new Switch(this.activity);
        choice.setText(this.activity.tr("隔离应用临时亮度"));
        choice.setTextSize(16.0f);
        choice.setMinimumHeight(this.activity.dp(48));
        card.addView(choice, new LinearLayout.LayoutParams(-1, -2));
        card.addView(this.activity.text(
                "应用内临时调亮或调暗（非控制中心操作），退出应用后恢复系统原有的亮度调节。例如视频播放、付款码展示。",
                13, this.activity.MUTED));
        card.addView(this.activity.text(
                "你在控制中心的主动调整仍按原有设置处理。默认关闭，保存并应用后生效。",
                12, this.activity.MUTED));
        state = this.activity.text("等待兼容检测", 13, this.activity.BLUE);
        state.setPadding(0, this.activity.dp(12), 0, 0);
        card.addView(state);
        choice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updating) {
                return;
            }
            // Edits only the in-memory controls and the dirty flag; saving is left to the
            // activity.
            this.activity.controls.appIsolation = isChecked;
            this.activity.dirty = true;
            this.activity.drawCurve();
        });
    }

    void refresh() {
        boolean usable = activity.runtime != null
                && activity.runtime.optBoolean("app_brightness_isolation_supported");
        updating = true;
        try {
            choice.setChecked(activity.controls.appIsolation);
            // Stays enabled when unsupported but already on, so the user can still turn it off;
            // disabled while busy.
            choice.setEnabled(!activity.busy && (usable || activity.controls.appIsolation));
        } finally {
            updating = false;
        }
        JSONObject nativeState = activity.runtime == null
                ? null : activity.runtime.optJSONObject("app_brightness_isolation");
        if (nativeState == null) {
            // An empty object makes the opt reads below return "" and false.
            nativeState = new JSONObject();
        }
        String profile = nativeState.optString("profile");
        String message;
        // Precedence: unsupported, then native profile, then user adjustment, then window state.
        // For example, a supported scoped profile with user_adjustment_priority true shows the
        // manual adjustment message even when a window is active.
        if (!usable) {
            message = "接口尚未就绪，已保存的选择保留";
        } else if (profile.equals("native_window_no_sync")) {
            message = "未发现需要隔离的同步链路，沿用系统窗口覆盖";
        } else if (nativeState.optBoolean("user_adjustment_priority")) {
            message = "已尊重本次控制中心手动调整";
        } else {
            message = nativeState.optBoolean("window_active")
                    ? "已检测到应用临时亮度" : "支持隔离应用亮度同步";
        }
        state.setText(activity.tr(message));
    }
}
