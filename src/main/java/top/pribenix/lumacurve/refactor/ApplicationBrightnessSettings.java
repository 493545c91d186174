/*
 * Builds the settings card for the list of apps that pause auto-brightness while they are on
 * screen, and edits the shared list activity.controls.manualApps. refresh redraws the status line
 * and the removable rows from runtime flags and that list. picker offers a searchable checklist of
 * launcher apps, and addPackage accepts a typed package name. Every edit changes the list, sets
 * activity.dirty and calls activity.drawCurve, which leaves saving to the activity.
 */
package top.pribenix.lumacurve.refactor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class ApplicationBrightnessSettings {
    final MainActivity activity;
    /**
     * Display labels keyed by package name, filled by label lookups and by the picker's launcher
     * query.
     */
    final Map<String, String> labels = new HashMap<>();
    final TextView status;
    final LinearLayout selected;
    /**
     * Key of the state last drawn by refresh. It starts empty, and real keys always contain
     * colons, so the first refresh always builds the rows.
     */
    String signature = "";

    ApplicationBrightnessSettings(MainActivity activity, LinearLayout parent) {
        this.activity = activity;
        LinearLayout area = activity.card(parent);
        area.addView(activity.text("应用内暂停自动亮度", 18, activity.INK));
        area.addView(activity.text("名单应用在主屏可见时暂停自动亮度，小窗或分屏切换焦点不恢复；所有名单应用离开可见区域后恢复。进入前已是手动模式时不接管；你主动开启自动亮度后，该名单应用仍可见期间不再关闭。", 12, activity.MUTED));
        area.addView(activity.text("使用系统前台切换事件，不增加常驻进程，不定时扫描应用。保存并应用后生效。", 12, activity.MUTED));
        status = activity.text("尚未选择应用", 13, activity.BLUE);
        area.addView(status);
        activity.button("选择应用", this::picker, area);
        activity.button("按包名添加", this::addPackage, area);
        selected = activity.column();
        area.addView(selected);
    }

    /** Caches app labels by package name. */
    String label(String packageName) {
        // A package that fails the lookup, for example one that is not installed, is cached under
        // its own name, so the failing lookup is not repeated on every refresh.
        String cached = labels.get(packageName);
        if (cached != null) return cached;
        String label;
        try {
            label = activity.getPackageManager().getApplicationLabel(
                    activity.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (Exception ignored) {
            label = packageName;
        }
        labels.put(packageName, label);
        return label;
    }

    void refresh() {
        boolean supported = activity.runtime != null && activity.runtime.optBoolean("app_auto_supported");
        JSONObject brightness = activity.runtime == null ? null
                : activity.runtime.optJSONObject("brightness_control");
        // A missing app_multiwindow_supported flag counts as supported; the warning appears only
        // when the flag is present and false, and only when the foreground feature itself is
        // supported.
        boolean multiWindowUnsupported = supported && brightness != null
                && brightness.has("app_multiwindow_supported")
                && !brightness.optBoolean("app_multiwindow_supported");
        // Skips the rebuild when nothing visible has changed, such as with a key of
        // "true:false:[com.a]" on repeated runtime refreshes; any add or remove changes the list
        // text and forces a redraw.
        String key = supported + ":" + multiWindowUnsupported + ":" + activity.controls.manualApps.toString();
        if (key.equals(signature)) return;
        signature = key;
        status.setText((supported ? activity.tr("已选择 ") : activity.tr("前台接口尚未就绪 · 已选择 ")) + activity.controls.manualApps.size() + activity.tr(" 个应用"));
        selected.removeAllViews();
        if (multiWindowUnsupported) {
            status.append("\n" + activity.tr("本机暂按焦点判断，小窗切换可能恢复自动亮度"));
        }
        // Iterates over a copy of the list, which holds the package names in the order they were
        // when the rows were drawn.
        for (String packageName : new ArrayList<>(activity.controls.manualApps)) {
            LinearLayout row = activity.row(selected);
            row.addView(activity.text(label(packageName) + "\n" + packageName, 13, activity.INK),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Removal only updates the list and the dirty flag; the row itself disappears on the
            // next refresh, when the changed key forces a rebuild.
            activity.compact("移除", () -> {
                activity.controls.manualApps.remove(packageName);
                activity.dirty = true;
                activity.drawCurve();
            }, row);
        }
    }

    void picker() {
        // Refuses to open the picker until the runtime reports that the foreground-app event
        // interface works on this device.
        if (activity.runtime == null || !activity.runtime.optBoolean("app_auto_supported")) {
            activity.show("本机前台应用事件接口尚未兼容");
            return;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities appears once, because the TreeMap is keyed by
        // package and the last label read for it wins.
        Map<String, String> choices = new TreeMap<>();
        for (ResolveInfo resolved : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (resolved.activityInfo == null) continue;
            String packageName = resolved.activityInfo.packageName;
            if (!BrightnessControlOptions.validPackage(packageName)) continue;
            String label = resolved.loadLabel(activity.getPackageManager()).toString();
            choices.put(packageName, label);
            labels.put(packageName, label);
        }
        List<String> packages = new ArrayList<>(choices.keySet());
        // The TreeMap gives package order first; the stable sort then orders by label ignoring
        // case, so apps with equal labels stay in package-name order.
        Collections.sort(packages, (left, right) -> choices.get(left).compareToIgnoreCase(choices.get(right)));
        LinearLayout dialogLayout = activity.column();
        EditText search = activity.input("搜索应用名称或包名");
        dialogLayout.addView(search, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        ScrollView scrollView = new ElasticScrollView(activity);
        LinearLayout listLayout = activity.column();
        scrollView.addView(listLayout);
        dialogLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, activity.dp(340)));
        Runnable redraw = () -> {
            listLayout.removeAllViews();
            // An empty query matches every app, because every string contains the empty string, so
            // clearing the search shows the full list again.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (String packageName : packages) {
                String label = choices.get(packageName);
                // Matches against the label and the package name joined by a space, so typing
                // either part, or text that spans the two, finds the app.
                if (!(label + " " + packageName).toLowerCase(Locale.ROOT).contains(query)) continue;
                CheckBox box = new CheckBox(activity);
                box.setText(label + "\n" + packageName);
                box.setTextSize(13);
                box.setTextColor(activity.INK);
                box.setMinimumHeight(activity.dp(64));
                // The checked state is set before the listener is attached, so rebuilding the list
                // on each keystroke does not register false changes.
                box.setChecked(activity.controls.manualApps.contains(packageName));
                box.setOnCheckedChangeListener((buttonView, checked) -> {
                    // The limit applies only when adding; once the list is full, the tick that
                    // would exceed it is undone at once and the list stays unchanged, while
                    // unticking always works.
                    if (checked && activity.controls.manualApps.size() >= BrightnessControlOptions.APP_LIMIT) {
                        box.setChecked(false);
                        activity.show("应用名单最多 64 项");
                        return;
                    }
                    if (checked) activity.controls.manualApps.add(packageName);
                    else activity.controls.manualApps.remove(packageName);
                    activity.dirty = true;
                    activity.drawCurve();
                });
                listLayout.addView(box, new LinearLayout.LayoutParams(-1, -2));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke rebuilds the whole filtered list from the cached launcher data,
            // without querying the package manager again.
            public void onTextChanged(CharSequence s, int start, int before, int count) { redraw.run(); }
            public void afterTextChanged(Editable s) {}
        });
        redraw.run();
        AlertDialog dialog = activity.dialog("选择暂停自动亮度的应用", dialogLayout);
        dialog.show();
        activity.dialogButton(dialog, "完成", null, true);
    }

    void addPackage() {
        EditText input = activity.input("com.example.app");
        LinearLayout container = activity.column();
        container.addView(input, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        AlertDialog dialog = activity.dialog("按包名添加", container);
        dialog.show();
        activity.dialogButton(dialog, "取消", null, false);
        activity.dialogButton(dialog, "添加", () -> {
            String packageName = input.getText().toString().trim();
            // Typed names go through the same package-name check the picker applies to launcher
            // results, but they need not belong to an installed app; such entries later show the
            // raw name as their label.
            if (!BrightnessControlOptions.validPackage(packageName)) {
                activity.show("应用包名无效");
                return;
            }
            // At the limit, a name already in the list is still let through, so re-entering an
            // existing package does not show the limit error.
            if (activity.controls.manualApps.size() >= BrightnessControlOptions.APP_LIMIT
                    && !activity.controls.manualApps.contains(packageName)) {
                activity.show("应用名单最多 64 项");
                return;
            }
            activity.controls.manualApps.add(packageName);
            activity.dirty = true;
            activity.drawCurve();
        }, true);
    }
}
