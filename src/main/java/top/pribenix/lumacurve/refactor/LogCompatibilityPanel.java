/*
 * Shows a compact runtime and compatibility card. It has a heading, a status title, a detail line,
 * three tappable tiles for Root access, injection and brightness, and a button that opens the
 * feature checks. The constructor builds the views once and keeps them in final fields. update
 * passes the read result and app snapshot, with the activity's bundled feature report and language
 * flag, to LogCompatibilityState.read, and render shows the model it returns. failed follows the
 * same path with no data, then overwrites the first tile and the texts.
 */
package top.pribenix.lumacurve.refactor;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class LogCompatibilityPanel {
    final MainActivity activity;
    final TextView title;
    final TextView detail;
    final Button routeEntry;
    final ScrollView view;
    final TextView[] states = new TextView[3];

    LogCompatibilityPanel(MainActivity activity) {
        this.activity = activity;
        view = new ElasticScrollView(this.activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int total = View.MeasureSpec.getSize(heightSpec);
                // Caps the card at 45% of the height offered by the parent, but never below 88dp;
                // with 2000px offered the limit is 900px. AT_MOST lets shorter content stay
                // smaller, and the scroll view handles anything beyond the cap.
                int cap = Math.max(activity.dp(88), Math.round(total * 0.45f));
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST));
            }
        }; view.setFillViewport(false); view.setBackground(activity.background(Color.WHITE, 18));
        view.setClipToOutline(true);
        LinearLayout root = activity.column(); root.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(12)); view.addView(root);
        // This local heading shadows the title field, which is assigned on the next line; only the
        // field is changed later.
        TextView title = activity.text("运行与兼容", 17, activity.INK); title.setPadding(0, activity.dp(2), 0, activity.dp(6)); root.addView(title);
        this.title = activity.text("", 15, activity.INK); this.title.setPadding(0, 0, 0, activity.dp(4)); root.addView(this.title);
        detail = activity.text("", 12, activity.MUTED); detail.setPadding(0, 0, 0, activity.dp(8)); root.addView(detail);
        LinearLayout row = activity.row(root); String[] names = {activity.english ? "Root access" : "Root 访问", activity.english ? "Injection" : "系统注入", activity.english ? "Brightness" : "亮度引擎"};
        for (int i = 0; i < 3; i++) {
            LinearLayout item = activity.column(); item.setGravity(Gravity.CENTER); item.setPadding(activity.dp(4), activity.dp(9), activity.dp(4), activity.dp(9)); item.setBackground(activity.ripple(0xffeef3ff, 12)); item.setClipToOutline(true); item.setClickable(true); item.setFocusable(true); item.setOnClickListener(ignored -> activity.showFeatureChecks());
            // Zero width with weight 1 splits the row into three equal tiles. The outer tiles drop
            // their outer margin, so neighbouring tiles sit 6dp apart and the edges line up with
            // the text above.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); params.setMargins(activity.dp(i == 0 ? 0 : 3), activity.dp(4), activity.dp(i == 2 ? 0 : 3), activity.dp(8)); row.addView(item, params);
            TextView name = activity.text(names[i], 11, activity.MUTED); name.setGravity(Gravity.CENTER); name.setPadding(0, 0, 0, activity.dp(4)); item.addView(name, new LinearLayout.LayoutParams(-1, -2));
            // Fixed at exactly two lines so the tiles keep the same height whatever status text
            // render sets.
            states[i] = activity.text("", 13, activity.BLUE); states[i].setGravity(Gravity.CENTER); states[i].setMinLines(2); states[i].setMaxLines(2); states[i].setPadding(0, 0, 0, 0); item.addView(states[i], new LinearLayout.LayoutParams(-1, -2));
        }
        routeEntry = activity.action("详细兼容路线", activity::showFeatureChecks); routeEntry.setTextSize(14); routeEntry.setMaxLines(2); routeEntry.setEllipsize(null); routeEntry.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10)); routeEntry.setGravity(Gravity.CENTER); routeEntry.setBackground(activity.ripple(0xffe5edff, 12)); root.addView(routeEntry, new LinearLayout.LayoutParams(-1, -2));
        // Fills the card with the waiting-state texts before the first real read arrives.
        update(null, null);
    }

    void update(JSONObject readResult, JSONObject appSnapshot) {
        render(LogCompatibilityState.read(readResult, appSnapshot, activity.appFeatureReport, activity.english));
    }

    void render(LogCompatibilityState model) {
        // Tone 2 gets the themed accent colour, tone 1 blue, and any other tone the muted colour.
        // Items are read in the root, injection, brightness order that matches the tiles.
        for (int i = 0; i < 3; i++) { states[i].setText(model.items[i].status); states[i].setTextColor(model.items[i].tone == 2 ? activity.themed(0xffbd6a28) : model.items[i].tone == 1 ? activity.BLUE : activity.MUTED); }
        title.setText(model.title); detail.setText(model.detail);
    }

    void failed() {
        render(LogCompatibilityState.read(null, null, activity.appFeatureReport, activity.english));
        // Rendering the no-data model first resets the other two tiles; only the Root tile and the
        // texts are then replaced with the failure message.
        states[0].setText(activity.english ? "Read failed" : "读取失败"); states[0].setTextColor(activity.themed(0xffbd6a28));
        title.setText(activity.english ? "APP connection interrupted" : "APP 读取连接中断");
        detail.setText(activity.english ? "This does not prove that the injected module stopped. Restore Root access and check again; your settings are retained." : "本次读取失败不表示系统中的模块已经停止。请恢复所需访问权限后重新检测；原设置仍保留。");
    }

}
