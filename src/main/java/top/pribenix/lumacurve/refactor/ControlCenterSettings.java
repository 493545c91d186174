/*
 * Builds the card that chooses how the control-center brightness slider maps onto nodes, and keeps
 * its widgets in step with activity.controls. The constructor lays out one selectable row per
 * entry of ControlCenterStatus.visibleModes. It nests the partition controls (demo, upper-node
 * slider and input, return policy) inside the third row, then calls refresh once. Each click or
 * edit writes activity.controls, sets activity.dirty and calls drawCurve. refresh rereads
 * controls, runtime and busy to restyle the rows, recompute the usable node range and set the
 * status line; ControlCenterSetup shares the heading row and is refreshed and rechecked from here.
 */
package top.pribenix.lumacurve.refactor;

import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ControlCenterSettings {
    final MainActivity activity;
    /**
     * Set only while refresh moves the slider itself, so the change listener does not write that
     * position back into the controls.
     */
    boolean updating;
    final LinearLayout root;
    final TextView heading;
    final ControlCenterSetup setup;
    /**
     * Each index i pairs modes[i] with options[i], marks[i], badges[i] and descriptions[i]; those
     * arrays are sized for three entries.
     */
    final int[] modes = ControlCenterStatus.visibleModes();
    final LinearLayout[] options = new LinearLayout[3];
    final TextView[] marks = new TextView[3], badges = new TextView[3];
    final LinearLayout partitionBody, returnPolicy;
    final ControlCenterDemo demo;
    final LinearLayout limitHeader, limitInputRow;
    final SeekBar maximumSlider;
    final TextView limitLabel, availability;
    final EditText maximumInput;
    final Button deviceLimit, setLimit;
    final Button[] returns = new Button[2];
    /**
     * Device node ceiling and the first node count of the ordinary range, both recomputed by
     * refresh and read by the slider and the set button; ordinary is 0 when no usable range
     * exists.
     */
    int maximum, ordinary;

    ControlCenterSettings(MainActivity activity, LinearLayout parent) {
        this.activity = activity; root = activity.card(parent); root.setTag("node_mapping");
        root.setFocusable(true);
        heading = activity.text("控制中心亮度条映射", 18, activity.INK);
        setup = new ControlCenterSetup(activity, root, heading);
        String[] descriptions = {"系统原有调节方式", "全段节点控制 · 不参与记忆", "普通 75% + 增强 25%"};
        for (int i = 0; i < modes.length; i++) {
            int mode = modes[i];
            LinearLayout option = activity.column(); options[i] = option;
            option.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            option.setMinimumHeight(activity.dp(58));
            option.setClickable(true);
            option.setFocusable(true);
            LinearLayout row = activity.column(); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false);
            option.addView(row);
            marks[i] = activity.text("○", 24, activity.BLUE); marks[i].setGravity(Gravity.CENTER);
            marks[i].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(marks[i], new LinearLayout.LayoutParams(activity.dp(32), activity.dp(36)));
            LinearLayout copy = activity.column(); row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            copy.addView(activity.text(ControlCenterStatus.label(mode), 15, activity.INK));
            copy.addView(activity.text(descriptions[i], 12, activity.MUTED));
            badges[i] = activity.text("已选中", 12, activity.BLUE); badges[i].setGravity(Gravity.CENTER);
            row.addView(badges[i], new LinearLayout.LayoutParams(activity.dp(48), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
            optionParams.topMargin = activity.dp(10); root.addView(option, optionParams);
            // Clicks are dropped while busy or when the mode cannot be selected from the current
            // one. Re-clicking the selected mode skips the dirty mark but still runs the scope
            // check for any mode above 0, passing true so a missing scope can open the guide.
            option.setOnClickListener(view -> {
                if (activity.busy || !ControlCenterStatus.selectable(activity.runtime, mode, activity.controls.nodeSliderMode)) return;
                if (activity.controls.nodeSliderMode != mode) {
                    activity.controls.nodeSliderMode = mode; activity.dirty = true; activity.drawCurve();
                }
                if (mode > 0) setup.check(true);
            });
        }
        // The partition controls live inside the third option row, and refresh hides them unless
        // mode 4 is active.
        partitionBody = activity.column(); options[2].addView(partitionBody);
        demo = new ControlCenterDemo(activity);
        LinearLayout.LayoutParams demoParams = new LinearLayout.LayoutParams(-1, activity.dp(252));
        demoParams.topMargin = activity.dp(12); partitionBody.addView(demo, demoParams);
        limitHeader = activity.column(); limitHeader.setOrientation(LinearLayout.HORIZONTAL);
        limitHeader.setGravity(Gravity.CENTER_VERTICAL);
        limitHeader.setBaselineAligned(false);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.topMargin = activity.dp(10); partitionBody.addView(limitHeader, headerParams);
        limitLabel = activity.text("最高节点", 14, activity.INK);
        limitHeader.addView(limitLabel, new LinearLayout.LayoutParams(0, -2, 1));
        maximumSlider = new SeekBar(activity);
        partitionBody.addView(maximumSlider, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        maximumSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Ignores changes not made by the user, changes made during refresh, busy states
                // and a range with no room above ordinary.
                if (!fromUser || updating || activity.busy || maximum <= ordinary) return;
                // Progress is an offset above ordinary: with maximum 2047 and ordinary 1536 the
                // slider spans 0..510, so progress 0 stores 1537 and progress 510 stores 2047.
                activity.controls.partitionMaximum = ordinary + 1 + progress; activity.dirty = true; activity.drawCurve();
            }
            @Override public void onStartTrackingTouch(SeekBar seekbar) { }
            @Override public void onStopTrackingTouch(SeekBar seekbar) { }
        });
        limitInputRow = activity.column(); limitInputRow.setOrientation(LinearLayout.HORIZONTAL);
        limitInputRow.setGravity(Gravity.CENTER_VERTICAL);
        limitInputRow.setBaselineAligned(false); partitionBody.addView(limitInputRow);
        maximumInput = activity.input("输入节点数值");
        maximumInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        limitInputRow.addView(maximumInput, new LinearLayout.LayoutParams(0, -2, 1));
        deviceLimit = activity.action("使用设备上限", () -> {
            // A partitionMaximum of 0 means follow the device ceiling, and refresh then shows
            // maximum itself; clearing focus lets refresh overwrite the input text.
            if (!activity.busy) { activity.controls.partitionMaximum = 0; maximumInput.clearFocus(); activity.dirty = true; activity.drawCurve(); }
        });
        deviceLimit.setTextSize(12f); deviceLimit.setMinHeight(activity.dp(40));
        deviceLimit.setMinimumHeight(activity.dp(40));
        deviceLimit.setSingleLine(false); deviceLimit.setMaxLines(Integer.MAX_VALUE);
        limitHeader.addView(deviceLimit, new LinearLayout.LayoutParams(-2, -2));
        setLimit = activity.action("设定", () -> {
            if (activity.busy) return;
            try {
                // Only values with ordinary < typed <= maximum are stored; with ordinary 1536 and
                // maximum 2047, 1536 is rejected and 1537 accepted. Empty or non-numeric text
                // fails parsing and lands in the same catch, which shows the range error.
                int typed = Integer.parseInt(maximumInput.getText().toString());
                if (typed <= ordinary || typed > maximum) throw new IllegalArgumentException();
                activity.controls.partitionMaximum = typed; activity.dirty = true;
                maximumInput.clearFocus(); activity.drawCurve();
            } catch (Exception ignored) {
                maximumInput.setError(activity.tr("请输入范围内的节点值"));
            }
        });
        setLimit.setMinHeight(activity.dp(44)); setLimit.setMinimumHeight(activity.dp(44));
        setLimit.setMinimumWidth(0);
        LinearLayout.LayoutParams limitParams = new LinearLayout.LayoutParams(activity.dp(64), -2);
        limitParams.leftMargin = activity.dp(8); limitInputRow.addView(setLimit, limitParams);

        returnPolicy = activity.column();
        returnPolicy.setPadding(0, activity.dp(14), 0, 0);
        partitionBody.addView(returnPolicy);
        returnPolicy.addView(activity.text("回到普通区间", 14, activity.INK));
        String[] returnLabels = {"恢复自动亮度", "继续保持手动"};
        for (int i = 0; i < 2; i++) {
            boolean automatic = i == 0;
            // Each button carries its own boolean, and a click on the policy already in force is
            // ignored.
            returns[i] = activity.action(returnLabels[i], () -> {
                if (activity.busy || activity.controls.partitionRestoreAuto == automatic) return;
                activity.controls.partitionRestoreAuto = automatic; activity.dirty = true; activity.drawCurve();
            });
            returns[i].setSingleLine(false); returns[i].setMaxLines(Integer.MAX_VALUE);
            LinearLayout.LayoutParams policyParams = new LinearLayout.LayoutParams(-1, -2);
            policyParams.topMargin = activity.dp(6); returnPolicy.addView(returns[i], policyParams);
        }
        // Text and visibility are set by refresh; an empty status hides the line.
        availability = activity.text("", 12, activity.MUTED); root.addView(availability);
        // Runs once so every widget reflects the stored controls before the card is used.
        refresh();
    }

    /**
     * Rereads controls, runtime, busy and the root feature report and restyles every widget; the
     * only state it keeps is maximum, ordinary and the updating flag.
     */
    void refresh() {
        setup.refresh();
        boolean expanded = activity.controls.nodeSliderMode == 4;
        partitionBody.setVisibility(expanded ? View.VISIBLE : View.GONE);
        returnPolicy.setVisibility(expanded ? View.VISIBLE : View.GONE);
        for (int i = 0; i < modes.length; i++) {
            boolean selected = modes[i] == activity.controls.nodeSliderMode;
            options[i].setSelected(selected);
            // A row is dimmed to half opacity when busy or when ControlCenterStatus rejects
            // switching to it from the current mode.
            options[i].setEnabled(!activity.busy && ControlCenterStatus.selectable(activity.runtime, modes[i], activity.controls.nodeSliderMode));
            options[i].setAlpha(options[i].isEnabled() ? 1f : 0.5f);
            GradientDrawable background = activity.background(selected ? 0xffe5edff : 0xfff2f4f8, 16);
            // Unselected rows keep MUTED's RGB with its alpha replaced by 0x55, since & binds
            // before |; selected rows get a 2 dp blue stroke.
            background.setStroke(activity.dp(selected ? 2 : 1), selected ? activity.BLUE : activity.MUTED & 0xffffff | 0x55000000);
            options[i].setBackground(background);
            marks[i].setText(selected ? "●" : "○");
            badges[i].setVisibility(selected ? View.VISIBLE : View.GONE);
            options[i].setContentDescription(activity.tr(ControlCenterStatus.label(modes[i])) + (selected ? " · " + activity.tr("已选中") : ""));
        }
        String[] returnLabels = {"恢复自动亮度", "继续保持手动"};
        for (int i = 0; i < 2; i++) {
            // Index 0 is the restore-automatic choice, so exactly one of the two buttons matches
            // partitionRestoreAuto.
            boolean selected = activity.controls.partitionRestoreAuto == (i == 0);
            returns[i].setSelected(selected);
            returns[i].setEnabled(!activity.busy);
            returns[i].setText((selected ? "✓ " : "") + activity.tr(returnLabels[i]));
            returns[i].setTextColor(selected ? activity.BG : activity.INK);
            returns[i].setBackground(activity.ripple(selected ? activity.BLUE : 0xffeef2fa, 12));
        }
        maximum = ControlCenterStatus.maximum(activity.runtime, activity.rootFeatureReport);
        double ordinaryFraction = ControlCenterStatus.ordinary(activity.runtime);
        // Ordinary is the rounded-up share of maximum, e.g. fraction 0.75 of 2047 gives
        // ceil(1535.25) = 1536. A ceiling of 10 or less, or a non-finite fraction, leaves ordinary
        // at 0, which then fails the active test below.
        ordinary = maximum > 10 && Double.isFinite(ordinaryFraction)
                ? (int) Math.ceil(ordinaryFraction * maximum) : 0;
        // The partition controls work only with at least 10 ordinary nodes and room above them.
        boolean active = maximum > ordinary && ordinary >= 10;
        // A stored limit above the current ceiling is clamped to it, and 0 selects the ceiling.
        int active_maximum = activity.controls.partitionMaximum == 0 ? maximum
                : Math.min(activity.controls.partitionMaximum, maximum);
        // setMax runs before setProgress so the new progress is not clamped to the previous range.
        updating = true;
        maximumSlider.setMax(active ? maximum - ordinary - 1 : 0);
        maximumSlider.setProgress(active ? Math.max(0, active_maximum - ordinary - 1) : 0);
        updating = false;
        maximumSlider.setEnabled(active && !activity.busy);
        maximumInput.setEnabled(active && !activity.busy);
        setLimit.setEnabled(active && !activity.busy);
        deviceLimit.setEnabled(active && !activity.busy);
        // Text the user is still editing is left untouched.
        if (!maximumInput.hasFocus()) maximumInput.setText(active ? String.valueOf(active_maximum) : "");
        limitLabel.setText(activity.tr("最高节点"));
        demo.data(active ? ordinary : 0, active ? active_maximum : 0, activity.controls.partitionRestoreAuto);
        // Modes below 3 show no status. Mode 4 reads the partition support flag from runtime and
        // mode 3 the raw flag; a true flag shows runtime's detail text, otherwise the fallback
        // notice appears.
        String detail = activity.controls.nodeSliderMode >= 3
                ? (activity.controls.nodeSliderMode == 4 ? "control_center_partition_supported" : "control_center_raw_supported")
                : "";
        String status = activity.controls.nodeSliderMode < 3 ? ""
                : activity.runtime != null && activity.runtime.optBoolean(detail)
                ? activity.runtime.optString("control_center_node_detail")
                : "本机相关接口暂未就绪，已有选择保留；可查看详细兼容路线。";
        // A stored limit at or below the ordinary range replaces the status even when support is
        // reported.
        if (expanded && active && active_maximum <= ordinary) status = "最高节点必须高于普通区间上限";
        availability.setText(activity.tr(status));
        availability.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

}
