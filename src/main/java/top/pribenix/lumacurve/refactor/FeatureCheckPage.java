/*
 * Builds a feature self-check screen and redraws it from check results. The layout is a header
 * (back arrow, title, re-check button) above a scrolling body. checking and failed set the summary
 * text and toggle the refresh button around a check run. render clears the body and rebuilds it:
 * an intro card with counts and check times, then entries under the headings in groups, each drawn
 * by item, with route details filled by routeRows. The expanded set and the summary view live
 * across renders, so open rows stay open and the scroll position is put back after each rebuild.
 */
package top.pribenix.lumacurve.refactor;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeatureCheckPage {
    final MainActivity activity;
    final LinearLayout root;
    final Button refresh;
    final ScrollView scroll;
    final LinearLayout body;
    final TextView summary;
    /**
     * Headings indexed by each entry's integer "group" value; an entry whose group falls outside
     * 0..3 is never drawn.
     */
    final String[] groups = {"曲线与记忆", "光感与场景", "范围与保护", "运行与工具"};
    /**
     * Holds "source:id" keys of open rows; because it outlives render, a row opened before a
     * refresh is open again afterwards.
     */
    final Set<String> expanded = new LinkedHashSet<>();

    FeatureCheckPage(MainActivity activity) {
        this.activity = activity;
        root = activity.column();
        root.setBackgroundColor(activity.BG);
        LinearLayout header = activity.row(root);
        header.setPadding(activity.dp(10), activity.dp(6), activity.dp(18), activity.dp(6));
        header.setBaselineAligned(false);
        MainActivity.NavigationArrow back = activity.new NavigationArrow(true);
        back.setBackground(activity.ripple(0, 24));
        back.setClipToOutline(true);
        back.setClickable(true); back.setFocusable(true);
        back.setContentDescription(activity.tr("返回日志"));
        back.setOnClickListener(v -> activity.closeFeatureChecks());
        header.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        TextView title = activity.text("功能自检", 18, activity.INK);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = activity.dp(6);
        header.addView(title, titleParams);
        // Disabled by checking, re-enabled by failed or by render when the activity is not busy.
        refresh = activity.action("重新自检", activity::refreshFeatureChecks);
        refresh.setTextSize(12);
        refresh.setMinWidth(0); refresh.setMinimumWidth(0); refresh.setMaxLines(2);
        header.addView(refresh, new LinearLayout.LayoutParams(activity.dp(104), activity.dp(48)));

        scroll = new ElasticScrollView(activity);
        scroll.setFillViewport(true);
        // Zero height with weight 1 lets the scroll view take all space under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = activity.column();
        body.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(20));
        scroll.addView(body);
        // Created once and moved into each new intro card by render, so text set by checking or
        // failed shows until render overwrites it.
        summary = activity.text("", 12, activity.MUTED);
    }

    void checking() {
        refresh.setEnabled(false);
        summary.setText(activity.tr("正在逐项检查；不试调亮度、不切换兼容路线…"));
    }

    /**
     * Rows from the previous render stay on screen; only the summary changes, with the error
     * appended on its own line.
     */
    void failed(String error) {
        refresh.setEnabled(true);
        summary.setText(activity.tr("本次自检未完成；已有结果保留，可能不是当前状态。") + "\n" + error);
    }

    /**
     * Any state other than the three named ones, including "unsupported" or an empty string, gets
     * the unsupported label; a null state throws.
     */
    static String stateLabel(String state) {
        return state.equals("available") ? "接口可用" : state.equals("inactive") ? "系统未启用" : state.equals("pending") ? "等待就绪" : "接口不支持";
    }

    void render(JSONObject systemCheck, JSONObject toolCheck, JSONObject appCheck) {
        // Read before removeAllViews, since clearing the content resets the scroll offset.
        int savedScroll = scroll.getScrollY();
        // summary is still a child of the previous intro card, and adding a view that has a parent
        // throws IllegalStateException.
        if (summary.getParent() instanceof ViewGroup) ((ViewGroup) summary.getParent()).removeView(summary);
        body.removeAllViews();
        LinearLayout intro = activity.card(body); intro.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        intro.addView(summary);
        intro.addView(activity.text("显示最近一次检测；打开页面不重检。接口可用不代表功能已开启，点击条目查看全部路线。", 12, activity.MUTED));
        try {
            JSONArray entries = FeatureCompatibility.combine(systemCheck, toolCheck, appCheck);
            int available = 0, attention = 0;
            for (int i = 0; i < entries.length(); i++) {
                // Every state other than "available" (pending, inactive, unsupported, empty)
                // counts as needing attention; e.g. five entries with three available give 3 and
                // 2.
                if ("available".equals(entries.getJSONObject(i).optString("state"))) available++; else attention++;
            }
            // A null systemCheck adds a not-connected note instead of a time; otherwise the time
            // comes from its "feature_self_check" object, which checkedAt handles when absent. The
            // tool line is left out when toolCheck is null.
            summary.setText(activity.tr("接口可用：") + available + activity.tr(" 项 · 需关注：") + attention + activity.tr(" 项")
                    + (systemCheck == null ? "\n" + activity.tr("系统框架尚未连接；不使用上次缓存推断当前路线。") : "\n" + activity.tr("框架检测：") + checkedAt(systemCheck.optJSONObject("feature_self_check")))
                    + (toolCheck == null ? "" : "\n" + activity.tr("工具检测：") + checkedAt(toolCheck)));
            // Scans all entries once per group, so entries keep their combined order within a
            // group and a heading is added only for groups with at least one entry.
            for (int group = 0; group < groups.length; group++) {
                boolean heading = false;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject item = entries.getJSONObject(i);
                    // optInt gives 0 when "group" is missing, so such entries land under the first
                    // heading.
                    if (item.optInt("group") != group) continue;
                    if (!heading) { TextView title = activity.text(groups[group], 14, activity.MUTED); title.setPadding(activity.dp(8), activity.dp(10), 0, activity.dp(8)); body.addView(title); heading = true; }
                    item(item);
                }
            }
            if (entries.length() == 0) body.addView(activity.text("尚未取得自检结果，请点击重新自检。", 14, activity.MUTED));
        } catch (JSONException e) { summary.setText(activity.tr("结果暂时无法读取，请重新自检。")); }
        refresh.setEnabled(!activity.busy);
        // Posted so the scroll runs after the new content is laid out; skipped if the activity was
        // destroyed in between.
        scroll.post(() -> { if (!activity.destroyed) scroll.scrollTo(0, savedScroll); });
    }

    /**
     * Prefers the positive wall-clock "checked_unix_ms", formatted as month-day time; otherwise
     * "checked_elapsed_ms" shown in whole seconds (65400 gives 65); otherwise a not-reported
     * label. A null result gives a no-record label.
     */
    String checkedAt(JSONObject result) {
        if (result == null) return activity.tr("尚未取得检测记录");
        long unix = result.optLong("checked_unix_ms", -1), elapsed = result.optLong("checked_elapsed_ms", -1);
        String time = unix > 0 ? new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(unix)) : elapsed >= 0 ? activity.tr("本次开机后 ") + (elapsed / 1000) + activity.tr(" 秒") : activity.tr("检测时间未报告");
        // Reads "check_request", falling back to "request". Tests run in order: manual, app start
        // or open, startup readiness, configuration start; anything else, including an empty
        // string, is labelled as engine start.
        String request = result.optString("check_request", result.optString("request")), label = request.contains(":manual:") || request.equals("manual") ? "手动重检" : request.contains("app-start") || request.equals("app-open") ? "应用启动" : request.equals("startup-readiness") ? "就绪补检" : request.equals("configuration-start") ? "应用设置后" : "引擎启动";
        return time + " · " + activity.tr(label);
    }

    TextView compactText(String value, int sp, int color) {
        TextView text = activity.text(value, sp, color); text.setPadding(0, activity.dp(2), 0, activity.dp(2)); text.setIncludeFontPadding(false); return text;
    }

    /**
     * Throws JSONException when the entry has no "routes" array, which ends the whole render
     * through its catch.
     */
    void item(JSONObject item) throws JSONException {
        // Source is part of the key so entries with the same id from different sources open
        // independently.
        String key = item.optString("source") + ":" + item.optString("id"), state = item.optString("state");
        LinearLayout row = activity.column(); row.setPadding(activity.dp(12), activity.dp(2), activity.dp(12), activity.dp(8)); row.setBackground(activity.background(0xFFFFFFFF, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = activity.dp(6); body.addView(row, params);
        LinearLayout line = activity.row(row);
        line.addView(compactText(item.optString("name"), 14, activity.INK), new LinearLayout.LayoutParams(0, -2, 1));
        // Red for unsupported, green for available, muted for pending, inactive and anything else.
        line.addView(compactText(stateLabel(state), 10, state.equals("unsupported") ? 0xFFBD3434 : state.equals("available") ? 0xFF38775C : activity.MUTED));
        JSONArray routes = item.getJSONArray("routes"); TextView expand = activity.text("", 11, activity.BLUE); expand.setMinHeight(activity.dp(48)); expand.setGravity(Gravity.CENTER_VERTICAL); expand.setPadding(activity.dp(10), 0, 0, 0); expand.setClickable(true); expand.setFocusable(true); line.addView(expand, new LinearLayout.LayoutParams(-2, -2));
        TextView route = compactText(item.optString("route_name"), 12, activity.INK); route.setMaxLines(2); route.setEllipsize(TextUtils.TruncateAt.END); row.addView(route);
        // Entries that are not available show detail when it is non-empty, else evidence; the note
        // is hidden when empty or equal to the pass text FeatureSelfCheck writes as detail.
        String evidence = item.optString("evidence"), detail = item.optString("detail"), summaryLine = !state.equals("available") && !detail.isEmpty() ? detail : evidence; if (!summaryLine.isEmpty() && !summaryLine.equals("实际接口检查通过")) { TextView note = compactText(summaryLine, 11, activity.MUTED); note.setMaxLines(2); note.setEllipsize(TextUtils.TruncateAt.END); row.addView(note); }
        // update reads expanded on every call; the detail views are built only on the first open
        // and then kept, hidden with GONE while collapsed.
        LinearLayout detailBox = activity.column(); row.addView(detailBox); Runnable update = () -> { boolean open = expanded.contains(key);
            // detail is added only when it differs from evidence, so the same text is not shown
            // twice.
            if (open && detailBox.getChildCount() == 0) { if (!evidence.isEmpty()) detailBox.addView(activity.text(evidence, 12, activity.MUTED)); if (!detail.isEmpty() && !detail.equals(evidence)) detailBox.addView(activity.text(detail, 12, activity.MUTED)); detailBox.addView(activity.text(checkedAt(item), 10, activity.MUTED)); routeRows(detailBox, routes); }
            // The toggle shows the route count with an up arrow when open and a down arrow when
            // closed.
            detailBox.setVisibility(open ? View.VISIBLE : View.GONE); expand.setText(activity.tr("路线") + " " + routes.length() + " " + (open ? "▴" : "▾")); expand.setContentDescription(activity.tr(open ? "收起兼容路线" : "查看全部兼容路线") + "（" + routes.length() + "）"); };
        // Set.add returns false when the key is already present, so one call opens a closed row or
        // closes an open one; the toggle text and the whole row share this listener.
        update.run(); View.OnClickListener toggle = ignored -> { if (!expanded.add(key)) expanded.remove(key); update.run(); }; expand.setOnClickListener(toggle); row.setClickable(true); row.setFocusable(true); row.setOnClickListener(toggle);
    }

    /**
     * The body parameter shadows the field and receives an item's detail box; null array slots are
     * skipped.
     */
    void routeRows(LinearLayout body, JSONArray routes) {
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i); if (route == null) continue;
            LinearLayout row = activity.column(); row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10)); row.setBackground(activity.background(route.optBoolean("selected") ? 0xFFEEF3FF : 0xFFF4F5F7, 12));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.bottomMargin = activity.dp(8); body.addView(row, rowParams);
            // selected takes precedence over status; only status "unconfirmed" gives a label other
            // than not adopted.
            String status = route.optBoolean("selected") ? "已采用" : route.optString("status").equals("unconfirmed") ? "尚未确认" : "未采用";
            row.addView(activity.text(route.optString("name") + " · " + activity.tr(status), 13, activity.INK));
            row.addView(activity.text(route.optString("condition"), 12, activity.MUTED));
            row.addView(activity.text(route.optString("reason"), 12, activity.MUTED));
        }
    }
}
