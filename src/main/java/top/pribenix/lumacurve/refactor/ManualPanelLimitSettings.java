/*
 * Builds the controls for the highest node the tile panel may use: a slider, a numeric field with
 * a set button, and a reset button. Each of them writes activity.controls.manualMaximum, marks the
 * activity dirty and redraws the curve. refresh reads the device maximum and the effective ceiling
 * and pushes both back into the widgets, and the constructor calls it once at the end. The
 * updating flag, shared by refresh and the slider listener, keeps programmatic slider moves from
 * being stored as user edits.
 */
package top.pribenix.lumacurve.refactor;

import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ManualPanelLimitSettings {
    final MainActivity activity;
    final TextView label;
    final SeekBar slider;
    final EditText input;
    final Button apply;
    final Button reset;
    /**
     * True only while refresh sets the slider's range and progress, so the listener ignores those
     * changes instead of storing them.
     */
    boolean updating;
    /**
     * Device node ceiling from the last refresh; the slider listener and the set button both check
     * against it, and below 10 the limit counts as unavailable.
     */
    int maximum;

    ManualPanelLimitSettings(MainActivity activity, LinearLayout parent) {
        this.activity = activity;
        LinearLayout titleRow = activity.column();
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setBaselineAligned(false);
        parent.addView(titleRow);
        label = activity.text("磁贴最高节点", 14, activity.INK);
        titleRow.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        reset = activity.action("使用设备上限", this::resetMaximum);
        reset.setTextSize(12f);
        reset.setMinHeight(activity.dp(40));
        reset.setMinimumHeight(activity.dp(40));
        titleRow.addView(reset, new LinearLayout.LayoutParams(
                -2, -2));
        slider = new SeekBar(activity);
        parent.addView(slider, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Skips programmatic moves, edits while busy, and any change before a usable
                // maximum is known; with maximum 120 the slider runs 0 to 110, so progress 110
                // stores 120.
                if (!fromUser || updating || activity.busy || maximum < 10) return;
                // Slider progress starts at the lowest allowed node (10).
                activity.controls.manualMaximum = progress + 10;
                activity.dirty = true;
                activity.drawCurve();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });

        LinearLayout row = activity.column();
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        parent.addView(row);
        input = activity.input("输入节点数值");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        apply = activity.action("设定", () -> {
            if (activity.busy) return;
            try {
                // Empty or non-numeric text makes parseInt throw, and that lands in the same catch
                // as an out-of-range value, so every bad entry shows the one error.
                int value = Integer.parseInt(input.getText().toString());
                // Accepts 10 through the last read maximum inclusive; if maximum is under 10, no
                // value passes.
                if (value < 10 || value > maximum) {
                    throw new IllegalArgumentException();
                }
                activity.controls.manualMaximum = value;
                // Focus is dropped because refresh leaves a focused field untouched; clearing it
                // lets the field show the stored value again.
                input.clearFocus();
                activity.dirty = true;
                activity.drawCurve();
            } catch (Exception error) {
                input.setError(activity.tr("请输入范围内的节点值"));
            }
        });
        apply.setMinHeight(activity.dp(44));
        apply.setMinimumHeight(activity.dp(44));
        // Removing the default minimum width lets the fixed 64 dp width below take effect.
        apply.setMinimumWidth(0);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                activity.dp(64), -2);
        buttonParams.leftMargin = activity.dp(8);
        row.addView(apply, buttonParams);
        parent.addView(activity.text("仅限制磁贴面板；控制中心分区和户外高亮上限分别设置。",
                12, activity.MUTED));
        // Runs last so every widget it touches already exists.
        refresh();
    }

    /**
     * Needs no known maximum, which is why refresh keeps reset enabled whenever the activity is
     * not busy, even when the other controls are off.
     */
    void resetMaximum() {
        if (activity.busy) return;
        // 0 means: fall back to the device maximum.
        activity.controls.manualMaximum = 0;
        input.clearFocus();
        activity.dirty = true;
        activity.drawCurve();
    }

    void refresh() {
        maximum = ControlCenterStatus.maximum(activity.runtime, activity.rootFeatureReport);
        boolean available = maximum >= 10;
        // current is what manualCeiling returns for the stored value and this maximum, and it
        // feeds the slider, the field and the label alike.
        int current = BrightnessControlOptions.manualCeiling(
                activity.controls.manualMaximum, maximum);
        // Editing needs a usable maximum, an idle activity and the manual panel option switched
        // on.
        boolean enabled = available && !activity.busy && activity.controls.manualPanel;
        updating = true;
        // Progress is offset by 10: with maximum 120 and current 45, the slider spans 0 to 110 and
        // sits at 35; a current under 10 is clamped to 0.
        slider.setMax(available ? maximum - 10 : 0);
        slider.setProgress(available
                ? Math.max(0, current - 10) : 0);
        updating = false;
        slider.setEnabled(enabled);
        input.setEnabled(enabled);
        apply.setEnabled(enabled);
        reset.setEnabled(!activity.busy);
        // A focused field is left alone so typing isn't overwritten; without a maximum the raw
        // stored value is shown, or nothing when it is 0.
        if (!input.hasFocus()) {
            input.setText(available ? String.valueOf(current)
                    : activity.controls.manualMaximum > 0
                    ? String.valueOf(activity.controls.manualMaximum) : "");
        }
        // With a usable maximum the label gains a suffix such as " · 45 / 120".
        label.setText(activity.tr("磁贴最高节点")
                + (available ? " · " + current + " / " + maximum : ""));
    }
}
