/*
 * Builds the About screen: a square hero view at the top of an elastic scroll view, followed by a
 * sheet of cards that build() fills in. During the root frame's measure pass, the hero's square
 * size is set from the available width. The root's layout pass and every scroll change both call
 * exposure(), which tells the hero how many of its pixels are on screen. inset() sets the sheet's
 * bottom padding, and active() and dispose() pass lifecycle state to the hero. build() stores
 * several views on the activity so that code there can update them later.
 */
package top.pribenix.lumacurve.refactor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AboutPage {
    final MainActivity act;
    final LinearLayout body;
    final FrameLayout root;
    final FrameLayout icon;
    final AboutHeroView hero;
    final ElasticScrollView scroll;
    final LinearLayout sheet;
    /**
     * Holds the last value passed to inset(). A negative value is stored as given and only clamped
     * to zero when the padding is applied.
     */
    int bottom;

    AboutPage(MainActivity activity, LinearLayout body) {
        this.act = activity;
        this.body = body;
        root = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // setSquare runs before super.onMeasure, so the new icon height is already set
                // when the children are measured in the same pass.
                setSquare(MeasureSpec.getSize(widthMeasureSpec));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Recomputes visibility after every layout, because child positions and the root's
                // height are final only at this point.
                exposure();
            }
        };
        root.setBackgroundColor(activity.BG);
        root.setClipChildren(true);
        hero = new AboutHeroView(activity);
        scroll = new ElasticScrollView(activity) {
            @Override
            protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                super.onScrollChanged(left, top, oldLeft, oldTop);
                // Every change of scroll offset reports the hero's visible height again.
                exposure();
            }
        };
        scroll.setFillViewport(true);
        // -1 means MATCH_PARENT in both directions, so the root's height is the viewport height
        // that exposure() measures against.
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // The body's own padding is cleared, so the icon margins and the sheet padding alone set
        // the page insets.
        body.setPadding(0, 0, 0, 0);
        scroll.addView(body);
        icon = new FrameLayout(activity);
        // setSquare replaces the height of 1 on the first measure pass.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(-1, 1);
        iconLp.setMargins(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(12));
        body.addView(icon, iconLp);
        icon.addView(hero, new FrameLayout.LayoutParams(-1, 1, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        sheet = activity.column();
        body.addView(sheet, new LinearLayout.LayoutParams(-1, -2));
        // Applies the default bottom padding of 22dp before the caller supplies any inset.
        inset(0);
    }

    void setSquare(int width) {
        // root is created before icon is assigned in the constructor, so this returns early until
        // icon exists.
        if (icon == null) return;
        // Subtracts the 36dp of side margins, then clamps to at least 1px and at most 540dp. A
        // 400dp-wide frame gives 364dp, a 700dp-wide frame is capped at 540dp, and a width under
        // 36dp gives 1px.
        int size = Math.min(Math.max(1, width - act.dp(36)), act.dp(540));
        ViewGroup.LayoutParams iconLp = icon.getLayoutParams();
        // setLayoutParams requests another layout and this runs inside onMeasure, so params change
        // only when the size actually differs.
        if (iconLp.height != size) {
            iconLp.height = size;
            icon.setLayoutParams(iconLp);
            ViewGroup.LayoutParams lp = hero.getLayoutParams();
            // The hero gets the same square size and is centred horizontally inside icon by its
            // gravity.
            lp.width = lp.height = size;
            hero.setLayoutParams(lp);
        }
    }

    void exposure() {
        // The layout and scroll callbacks can fire before all three views are assigned.
        if (hero == null || scroll == null || icon == null) return;
        // The hero's top relative to the viewport is its offset in icon plus icon's offset in
        // body, minus the scroll. For example, icon at 10, hero at 0 and a scroll of 200 give
        // -190, meaning 190px lie above the top edge.
        int top = icon.getTop() + hero.getTop() - scroll.getScrollY();
        hero.expose(AboutMarquee.visibleHeight(top, hero.getHeight(), root.getHeight()));
    }

    void inset(int value) {
        bottom = value;
        // Bottom padding is the inset, floored at zero, plus 22dp. An inset of 0 and an inset of
        // -5 both give 22dp.
        sheet.setPadding(act.dp(18), 0, act.dp(18),
                Math.max(0, bottom) + act.dp(22));
    }

    void active(boolean value) {
        hero.active(value);
        // Reports the hero's visible height again right after its active state changes.
        exposure();
    }

    void dispose() {
        hero.dispose();
    }

    Button button(String label, Runnable action, LinearLayout parent) {
        // compact receives the parent row, and fitButton then reads the button's layout params. If
        // the button has none, only the settings that don't involve layout are applied.
        Button button = act.compact(label, action, parent);
        button.setTextSize(13);
        fitButton(button);
        return button;
    }

    void fitButton(Button button) {
        // Removing the state list animator and zeroing elevation and translationZ keeps the button
        // flat, with no shadow when pressed.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTranslationZ(0f);
        button.setClipToOutline(true);
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp != null) {
            // With wrap-content height, up to two lines and no ellipsis, long labels make the
            // button taller instead of being cut off.
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) lp;
                linear.topMargin = act.dp(3);
                linear.bottomMargin = act.dp(3);
            }
            button.setLayoutParams(lp);
        }
        // Both the TextView minimum and the View minimum are set to 40dp, so neither one stays
        // lower.
        button.setMinHeight(act.dp(40));
        button.setMinimumHeight(act.dp(40));
        button.setSingleLine(false);
        button.setMaxLines(2);
        button.setEllipsize(null);
        button.setPadding(act.dp(10), act.dp(6), act.dp(10), act.dp(6));
    }

    void build() {
        // Cards are appended to sheet in call order, which is their order on screen, so this must
        // run once, after the constructor.
        LinearLayout info = act.card(sheet);
        // 不对称气泡：顶部两角大圆角，底部两角小圆角
        GradientDrawable bubble = act.background(-1, 18);
        float big = act.dp(48), small = act.dp(18);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so the first
        // four values round the top corners and the last four the bottom ones.
        bubble.setCornerRadii(new float[]{big, big, big, big, small, small, small, small});
        info.setBackground(bubble);
        info.setPadding(act.dp(18), act.dp(16), act.dp(18), act.dp(16));
        // 顶部主介绍
        TextView appName = act.text("HyperLux", 24, act.INK);
        appName.setGravity(Gravity.CENTER);
        info.addView(appName, new LinearLayout.LayoutParams(-1, -2));
        TextView appDesc = act.text("兼容 HyperOS 的亮度个性化工具", 14, act.INK);
        appDesc.setGravity(Gravity.CENTER);
        info.addView(appDesc, new LinearLayout.LayoutParams(-1, -2));
        // 蓝色版本
        TextView version = act.text(AppBuild.VERSION, 12, act.BLUE);
        version.setGravity(Gravity.CENTER);
        info.addView(version, new LinearLayout.LayoutParams(-1, -2));
        // 按钮式"检查应用更新"标签，附加在版本下方
        act.updateLabel = act.text("自动检查应用更新", 12, act.BLUE);
        act.updateLabel.setPadding(act.dp(12), act.dp(6), act.dp(12), act.dp(6));
        act.updateLabel.setGravity(Gravity.CENTER);
        act.updateLabel.setMinimumHeight(act.dp(40));
        act.updateLabel.setBackground(act.ripple(0xffeef3ff, 12));
        act.updateLabel.setClickable(true);
        act.updateLabel.setFocusable(true);
        act.updateLabel.setOnClickListener(v -> act.checkUpdate(true));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2);
        labelLp.topMargin = act.dp(6);
        labelLp.bottomMargin = act.dp(4);
        info.addView(act.updateLabel, labelLp);
        // 三按钮整行铺满
        LinearLayout actions = act.row(info);
        Button website = button("官网", () -> act.open("https://site.example"), actions);
        Button github = button("GitHub", () -> act.open("https://github.com/example-dev/LumaCurve"), actions);
        Button license = button("开源协议", () -> act.open("https://www.gnu.org/licenses/gpl-3.0.html"), actions);
        // These casts assume compact attached each button with LinearLayout params. Zeroing the
        // outer margins of the first and last buttons lines the row up with the card's edges.
        LinearLayout.LayoutParams websiteLp = (LinearLayout.LayoutParams) website.getLayoutParams();
        websiteLp.leftMargin = 0;
        website.setLayoutParams(websiteLp);
        LinearLayout.LayoutParams licenseLp = (LinearLayout.LayoutParams) license.getLayoutParams();
        licenseLp.rightMargin = 0;
        license.setLayoutParams(licenseLp);
        // QQ 交流群卡片，点击复制群号
        LinearLayout group = act.column();
        group.setPadding(act.dp(12), act.dp(8), act.dp(12), act.dp(8));
        group.setBackground(act.ripple(0xffeef3ff, 14));
        group.setClipToOutline(true);
        group.setClickable(true);
        group.setFocusable(true);
        // Tapping the whole card and tapping the copy button both call copyGroupNumber.
        group.setOnClickListener(v -> act.copyGroupNumber());
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(-1, -2);
        groupLp.topMargin = act.dp(8);
        info.addView(group, groupLp);
        TextView title = act.text("QQ 交流群", 12, act.MUTED);
        title.setPadding(0, 0, 0, act.dp(2));
        group.addView(title);
        LinearLayout groupRow = act.row(group);
        groupRow.setBaselineAligned(false);
        TextView number = act.text("100000000", 20, act.BLUE);
        number.setPadding(0, 0, 0, 0);
        number.setMaxLines(1);
        // The number shrinks from 22sp to 12sp in 1sp steps so that it stays on its single line.
        number.setAutoSizeTextTypeUniformWithConfiguration(12, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        // Width 0 with weight 1 gives the number all the space left after the fixed 88dp copy
        // button.
        groupRow.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
        TextView passcode = act.text("暗号：1691", 12, act.MUTED);
        passcode.setPadding(0, act.dp(2), 0, 0);
        Button copy = act.action("复制群号", act::copyGroupNumber);
        copy.setTextSize(12);
        fitButton(copy);
        groupRow.addView(copy, new LinearLayout.LayoutParams(act.dp(88), -2));
        // passcode is added after groupRow, so it appears below the number row.
        group.addView(passcode);
        // 打赏卡片
        LinearLayout donate = act.card(sheet);
        donate.addView(act.text("打赏", 18, act.INK));
        donate.addView(act.text("完全开源免费。欢迎捐赠 2.3 元支持开发。备注「昵称：想说的一句话」，总计不超过 30 个字符，将会尽快更新到感谢名单。", 13, act.MUTED));
        LinearLayout donateActions = act.row(donate);
        button("微信", () -> act.donate("微信", "donate-wechat.jpg"), donateActions);
        button("支付宝", () -> act.donate("支付宝", "donate-alipay.jpg"), donateActions);
        // 感谢名单卡片
        LinearLayout thanks = act.card(sheet);
        thanks.addView(act.text("感谢名单", 18, act.INK));
        // The list and status views are stored on the activity, so renderThanks and later updates
        // can fill them.
        act.thanksList = act.column();
        thanks.addView(act.thanksList);
        act.thanksStatus = act.text("名单来自官网，联网时自动更新", 11, act.MUTED);
        thanks.addView(act.thanksStatus);
        // 测试贡献卡片
        LinearLayout testers = act.card(sheet);
        testers.addView(act.text("测试贡献", 18, act.INK));
        // Names are joined with three spaces, and at tracks where each name starts. Each span ends
        // at begin plus the name's length, and the next name starts 3 further on. Names of length
        // 2 and 3 give spans 0–2 and 5–8.
        String all = String.join("   ", AboutMarquee.TESTERS);
        SpannableString line = new SpannableString(all);
        int at = 0;
        for (String name : AboutMarquee.TESTERS) {
            int begin = at, end = begin + name.length();
            // A replacement span is laid out as one unit, so line breaking moves a whole name to
            // the next line instead of splitting it. getSize returns the rounded-up text width,
            // and draw paints the text at baseline y.
            line.setSpan(new ReplacementSpan() {
                @Override
                public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
                    return (int) Math.ceil(paint.measureText(text, start, end));
                }

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    canvas.drawText(text, start, end, x, y, paint);
                }
            }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            at = end + 3;
        }
        TextView marquee = act.text("", 14, act.INK);
        marquee.setText(line);
        testers.addView(marquee);
        // 代码贡献卡片
        LinearLayout contributors = act.card(sheet);
        contributors.addView(act.text("代码贡献", 18, act.INK));
        TextView coder = act.text("酷安@示例用户A", 14, act.BLUE);
        coder.setClickable(true);
        coder.setFocusable(true);
        coder.setOnClickListener(v -> act.open("https://www.coolapk.com/u/10000001"));
        contributors.addView(coder);
        contributors.addView(act.text(
                "贡献手动接管恢复、系统进程重启与断连兜底、节点校验顺序修复，以及图片解码优化。", 12, act.MUTED));
        TextView jane = act.text("酷安@示例用户B", 14, act.BLUE);
        jane.setPadding(0, act.dp(10), 0, act.dp(2));
        jane.setClickable(true);
        jane.setFocusable(true);
        jane.setOnClickListener(v -> act.open("https://www.coolapk.com/u/10000002"));
        contributors.addView(jane);
        // The text passes through act.tr, so indexOf may not find the project name. In that case
        // no link span is added and the text shows without a link.
        String ackText = act.tr("参考 unbind-brightness 的思路，完善应用亮度隔离。");
        SpannableString ack = new SpannableString(ackText);
        int highlightStart = ackText.indexOf("unbind-brightness");
        if (highlightStart >= 0) {
            int highlightEnd = highlightStart + "unbind-brightness".length();
            ack.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    act.open("https://github.com/example-user/unbind-brightness");
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // The link is coloured blue and has no underline.
                    paint.setColor(act.BLUE);
                    paint.setUnderlineText(false);
                }
            }, highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView acknowledgement = act.text("", 12, act.MUTED);
        acknowledgement.setText(ack);
        // Without this movement method, the ClickableSpan never receives taps.
        acknowledgement.setMovementMethod(LinkMovementMethod.getInstance());
        contributors.addView(acknowledgement);
        // 优先读取缓存名单，读取失败时回退到内置名单
        try {
            JSONObject root;
            try {
                root = ThanksFeed.parse(act.getPreferences(Context.MODE_PRIVATE).getString("thanks_cache", null));
            } catch (Exception ignored) {
                root = ThanksFeed.parse(ThanksFeed.read(act.getAssets().open("thanks.json")));
            }
            act.renderThanks(root);
        } catch (Exception ignored) {
            act.thanksStatus.setText("暂时无法读取名单");
        }
        // 开发者卡片（头像 + 姓名 + 两按钮）
        LinearLayout developer = act.card(sheet);
        LinearLayout profile = act.row(developer);
        profile.addView(act.image("avatar.jpg", 46, 15));
        LinearLayout intro = act.column();
        intro.setPadding(act.dp(14), 0, 0, 0);
        profile.addView(intro, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = act.text("示例作者", 19, act.INK);
        name.setPadding(0, 0, 0, 0);
        intro.addView(name);
        TextView role = act.text("Example  Studio", 13, act.MUTED);
        role.setPadding(0, act.dp(4), 0, 0);
        intro.addView(role);
        // 博客 / 酷安 按钮整行铺满
        LinearLayout devActions = act.row(developer);
        button("作者博客", () -> act.open("https://blog.example"), devActions);
        button("酷安主页", () -> act.open("https://www.coolapk.com/u/10000003"), devActions);
    }
}
