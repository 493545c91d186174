/*
 * Runs a guided setup that asks one question per step, shown as a full-screen view laid over the
 * activity's main root, and ends on a summary step. invite or open offers it in a dialog, and
 * begin resets the answers and records the device baseline. resume then swaps the main root for
 * this page's own root, and render rebuilds every view from step, answers and checking after each
 * change. apply starts the activity's "inspect" run, and refreshed receives its result, builds a
 * configuration from the answers, validates it with SavedCurve.plan, then loads and submits it.
 * save and restore carry the answers, step, baseline and pending request in a Bundle, and
 * ChoiceCard writes the user's picks straight into the shared answers array.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class QuickSetupPage {

    final MainActivity activity;
    LinearLayout root;
    ScrollView scroll;
    /**
     * One entry per question group: 0 means leave that setting unchanged, and a positive value is
     * an option index into QuickSetupPlan.LABELS[group], whose options start at 1.
     */
    int[] answers = QuickSetupPlan.empty();
    /**
     * Ranges from 0 to QuickSetupPlan.COUNT; the value COUNT selects the summary page.
     */
    int step;
    /**
     * Set by begin or restore so that a later resume attaches the overlay; cleared once it
     * attaches, when it is abandoned, or in dispose.
     */
    boolean requested;
    /**
     * True while the "inspect" run started by apply is pending; it disables the navigation buttons
     * and blocks move and a second apply.
     */
    boolean checking;
    /**
     * The activity's loadedBaseline captured at begin; resume and refreshed compare it with the
     * current value and abandon the setup if it has changed.
     */
    String baseline = "";
    /**
     * The cards of the question on screen; render refills it so a card's click can uncheck its
     * siblings.
     */
    final List<ChoiceCard> choiceCards = new ArrayList<>();

    QuickSetupPage(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The page counts as shown only while root exists and is attached; dispose sets root to null.
     */
    boolean showing() { return root != null && root.getParent() != null; }

    /**
     * Only acts when the saved state was marked open. If QuickSetupPlan.checked rejects the stored
     * answers, only the answers are reset, requested stays false and the setup does not reopen.
     */
    void restore(Bundle saved) {
        if (saved == null || !saved.getBoolean("quick_setup_open", false)) return;
        try {
            answers = QuickSetupPlan.checked(saved.getIntArray("quick_setup_answers"), false);
            // Clamps a stale step into 0..COUNT, so any saved value above COUNT lands on the
            // summary.
            step = Math.max(0, Math.min(QuickSetupPlan.COUNT, saved.getInt("quick_setup_step")));
            baseline = saved.getString("quick_setup_baseline", "");
            requested = true;
        } catch (IllegalArgumentException ignored) { answers = QuickSetupPlan.empty(); }
    }

    void save(Bundle state) {
        // A request that has not attached yet also counts as open, so it survives the activity
        // being recreated.
        state.putBoolean("quick_setup_open", showing() || requested);
        state.putIntArray("quick_setup_answers", answers);
        state.putInt("quick_setup_step", step);
        state.putString("quick_setup_baseline", baseline);
    }

    void invite() { invite(false); }

    /**
     * With request false this is the automatic, once-only invitation and every refusal is silent;
     * with request true (open) the user asked, so busy or disconnected states show a message and
     * the invitation flag is ignored.
     */
    void invite(boolean request) {
        if (activity.page != 1 || activity.settingsGroup >= 0 || activity.destroyed || !activity.visible
                || showing() || requested || activity.welcome.showing() || !activity.openDialogs.isEmpty()) return;
        if (activity.busy) {
            if (request) activity.show("另一项操作还在执行");
            return;
        }
        if (activity.runtime == null || activity.factoryLux == null) {
            if (request) activity.show("连接设备后再开始快速设置");
            return;
        }
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (!request && prefs.getBoolean(QuickSetupPlan.INVITATION_KEY, false)) return;
        LinearLayout body = activity.column();
        body.setPadding(activity.dp(6), activity.dp(12), activity.dp(6), activity.dp(8));
        body.setGravity(Gravity.CENTER);
        TextView prompt = center("回答6个简单的问题让亮度更符合你的习惯", 18, activity.INK);
        prompt.setTag("quick-invite-description");
        prompt.setLineSpacing(activity.dp(6), 1f);
        prompt.setPadding(0, activity.dp(6), 0, activity.dp(8));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, as in the layout params throughout this
        // class.
        body.addView(prompt, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = activity.dialog(center("试试快速设置", 28, activity.INK), body, 480);
        dialog.show();
        // The flag is written as soon as the dialog is shown, so dismissing it also stops later
        // automatic invitations.
        prefs.edit().putBoolean(QuickSetupPlan.INVITATION_KEY, true).apply();
        activity.dialogButton(dialog, "暂不设置", null, false);
        activity.dialogButton(dialog, "开始设置", this::begin, true);
        // Restyles the buttons in the dialog view tagged "actions" to match navigation(); the cast
        // assumes every child there is a Button.
        LinearLayout actions = dialog.getWindow().getDecorView().findViewWithTag("actions");
        for (int index = 0; index < actions.getChildCount(); index++) {
            Button button = (Button) actions.getChildAt(index);
            button.setTextSize(15);
            button.setMinHeight(activity.dp(52));
            button.setMinimumHeight(activity.dp(52));
            button.setMaxLines(2);
            button.setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(12));
            ViewGroup.LayoutParams params = button.getLayoutParams();
            // A MATCH_PARENT height keeps both buttons equally tall when one label wraps to a
            // second line.
            params.height = -1;
            button.setLayoutParams(params);
        }
    }

    TextView center(String value, int sp, int color) {
        TextView view = activity.text(value, sp, color); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); return view;
    }

    TextView start(String value, int sp, int color) {
        TextView view = activity.text(value, sp, color); view.setGravity(Gravity.START); view.setIncludeFontPadding(false); return view;
    }

    Button navigation(String value, Runnable action) {
        Button button = activity.action(value, action);
        button.setTextSize(15); button.setMinHeight(activity.dp(52)); button.setMinimumHeight(activity.dp(52)); button.setMaxLines(2); button.setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(12)); return button;
    }

    void open() { invite(true); }

    /**
     * Starts a fresh run with empty answers at step 0. If resume cannot attach yet, requested
     * stays true and a later resume call retries.
     */
    void begin() {
        if (showing()) return;
        if (activity.busy) { activity.show("另一项操作还在执行"); return; }
        if (activity.runtime == null || activity.factoryLux == null) { activity.show("连接设备后再开始快速设置"); return; }
        requested = true;
        step = 0;
        answers = QuickSetupPlan.empty();
        baseline = activity.loadedBaseline;
        resume();
    }

    /**
     * Does nothing unless a request is pending and the activity is visible, idle, connected and
     * free of the welcome page and open dialogs, so callers can invoke it freely.
     */
    void resume() {
        if (!requested || showing() || activity.destroyed || !activity.visible || activity.isFinishing() || activity.busy || activity.welcome.showing() || !activity.openDialogs.isEmpty() || activity.runtime == null || activity.factoryLux == null) return;
        // The answers were picked against an older baseline, so the request is dropped rather than
        // applied.
        if (!baseline.equals(activity.loadedBaseline)) {
            requested = false;
            activity.show("设备亮度基准已变化，请重新开始快速设置");
            return;
        }
        // The overlay is added as a sibling of the main root; with no parent group yet, requested
        // stays true for a later retry.
        if (!(activity.root.getParent() instanceof ViewGroup)) return;
        requested = false;
        root = activity.column();
        root.setBackgroundColor(activity.BG);
        activity.finishPageTransition();
        // The main root is hidden rather than removed, and dispose makes it visible again.
        activity.root.setVisibility(View.GONE);
        ((ViewGroup) activity.root.getParent()).addView(root, new ViewGroup.LayoutParams(-1, -1));
        // Marks the invitation as seen, so the automatic invite never appears after the setup has
        // been opened.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(QuickSetupPlan.INVITATION_KEY, true).apply();
        // Removes pending activity.tick posts from the ui handler while the overlay is up; close
        // calls resumeRuntime afterwards.
        activity.ui.removeCallbacks(activity.tick);
        render();
        reveal(1);
    }

    void primary(Button button) {
        button.setTextColor(activity.darkTheme ? activity.BG : Color.WHITE);
        button.setBackground(activity.ripple(activity.BLUE, 12));
    }

    void render() {
        if (!showing()) return;
        // Ends any running slide first so the rebuilt views do not inherit a partial alpha or
        // offset.
        finishTransition();
        root.removeAllViews(); choiceCards.clear();
        LinearLayout headerBar = activity.row(root); headerBar.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        headerBar.addView(start("快速设置", 18, activity.INK), new LinearLayout.LayoutParams(0, -2, 1));
        headerBar.addView(activity.text(step < QuickSetupPlan.COUNT ? step + 1 + " / 6" : "确认设置", 12, activity.MUTED));
        // Height 0 with weight 1 lets the scroll area fill the space between the header and the
        // footer.
        scroll = new ElasticScrollView(activity); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = activity.column(); body.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(16)); scroll.addView(body);
        // Steps 0-5 ask one question each; step 6 shows the summary.
        if (step < QuickSetupPlan.COUNT) {
            int selectedGroup = step;
            TextView question = start(QuickSetupPlan.QUESTIONS[selectedGroup], 22, activity.INK);
            question.setTag("quick-question");
            question.setLineSpacing(activity.dp(4), 1f);
            question.setPadding(0, 0, 0, activity.dp(10));
            body.addView(question, new LinearLayout.LayoutParams(-1, -2));
            TextView note = start(QuickSetupPlan.NOTES[selectedGroup], 13, activity.MUTED);
            note.setTag("quick-question-description");
            note.setLineSpacing(activity.dp(3), 1f);
            note.setPadding(0, 0, 0, activity.dp(18));
            body.addView(note, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout options = activity.column(); body.addView(options, new LinearLayout.LayoutParams(-1, -2));
            // Starts at 1 because option 0 is reserved for leaving the setting unchanged.
            for (int option = 1; option < QuickSetupPlan.LABELS[selectedGroup].length; option++) {
                ChoiceCard card = new ChoiceCard(selectedGroup, option);
                choiceCards.add(card);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = option == QuickSetupPlan.LABELS[selectedGroup].length - 1 ? 0 : activity.dp(8);
                options.addView(card, params);
            }
        } else {
            TextView title = start("确认你的亮度偏好", 22, activity.INK); title.setPadding(0, 0, 0, activity.dp(10));
            body.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView note = start(activity.dirty ? "所选预设与现有草稿一起保存，未选择的项目保持原样。" : "仅修改你选择的项目，其余设置保持原样。", 13, activity.MUTED);
            note.setLineSpacing(activity.dp(3), 1f); note.setPadding(0, 0, 0, activity.dp(14)); body.addView(note, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout rows = activity.card(body); rows.setTag("quick-summary-list"); rows.setPadding(activity.dp(14), activity.dp(4), activity.dp(8), activity.dp(4));
            for (int group = 0; group < QuickSetupPlan.COUNT; group++) {
                LinearLayout row = activity.row(rows); row.setTag("quick-summary-row"); row.setPadding(0, activity.dp(8), 0, activity.dp(8));
                LinearLayout text = activity.column(); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); TextView groupTitle = start(QuickSetupPlan.TOPICS[group], 12, activity.MUTED); groupTitle.setPadding(0, 0, 0, activity.dp(3)); text.addView(groupTitle, new LinearLayout.LayoutParams(-1, -2));
                // An answer of 0 shows the unchanged label in the muted colour.
                int option = answers[group]; String choice = option > 0 ? QuickSetupPlan.LABELS[group][option] : "未修改"; TextView choiceView = start(choice, 15, option > 0 ? activity.INK : activity.MUTED); choiceView.setTag("quick-summary-selection"); choiceView.setPadding(0, 0, 0, 0); text.addView(choiceView, new LinearLayout.LayoutParams(-1, -2));
                // An empty string from QuickSetupPlan.unavailable means the option works on this
                // runtime; any other text is shown in red under the choice.
                if (option > 0) { String unavailable = QuickSetupPlan.unavailable(group, option, activity.runtime); if (!unavailable.isEmpty()) text.addView(start(unavailable, 12, 0xffbd3434), new LinearLayout.LayoutParams(-1, -2)); }
                // The copy of group is needed because the lambda can only capture an effectively
                // final value; tapping jumps straight to that question.
                int questionIndex = group; Button change = activity.action("修改", () -> move(questionIndex)); change.setTextSize(13); change.setMinHeight(activity.dp(40)); change.setMinimumHeight(activity.dp(40)); change.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6)); row.addView(change, new LinearLayout.LayoutParams(activity.dp(56), -2));
                // No divider is drawn after the row with group index 5.
                if (group < 5) {
                    View line = new View(activity); line.setBackgroundColor(activity.darkTheme ? 0xff303b49 : 0xffe5e9f0); rows.addView(line, new LinearLayout.LayoutParams(-1, activity.dp(1)));
                }
            }
            // Adds an extra note only when answers[4] is set and outdoorOptions.nodeBoost is
            // currently on.
            if (answers[4] > 0 && activity.outdoorOptions.nodeBoost) {
                body.addView(start("户外预设将关闭强制节点增强，保留已设置的 nit 上限与节点目标。", 13, activity.MUTED), new LinearLayout.LayoutParams(-1, -2));
            }
        }
        LinearLayout footer = activity.column(); footer.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(18)); root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // Step 0 has no back button, so cancel takes weight 1 and the full width; on later steps
        // it is a fixed 64dp.
        LinearLayout navigation = activity.row(footer); Button cancel = navigation("取消", this::cancel); cancel.setTag("quick-setup-cancel"); navigation.addView(cancel, new LinearLayout.LayoutParams(step == 0 ? 0 : activity.dp(64), -1, step == 0 ? 1 : 0));
        if (step > 0) { Button back = navigation("上一步", () -> move(step - 1)); LinearLayout.LayoutParams backward = new LinearLayout.LayoutParams(0, -1, 1); backward.leftMargin = activity.dp(8); navigation.addView(back, backward); back.setEnabled(!checking); }
        // The label is the waiting text while checking, then on the summary either save-and-apply
        // (some answer set) or finish (none), otherwise next. The click moves forward or, on the
        // summary, calls apply.
        Button next = navigation(checking ? "正在检查…" : step == QuickSetupPlan.COUNT ? hasChanges() ? "保存并应用" : "完成" : "下一步", () -> { if (step < QuickSetupPlan.COUNT) move(step + 1); else apply(); });
        next.setTag("quick-setup-next");
        primary(next); LinearLayout.LayoutParams forward = new LinearLayout.LayoutParams(0, -1, 1); forward.leftMargin = activity.dp(8); navigation.addView(next, forward); next.setEnabled(!checking);
        TextView hint = center("不选择将不会进行修改", 12, activity.MUTED); hint.setTag("quick-footer-hint"); hint.setPadding(0, activity.dp(12), 0, 0); footer.addView(hint, new LinearLayout.LayoutParams(-1, -2));
    }

    boolean hasChanges() { for (int answer : answers) if (answer > 0) return true; return false; }

    /**
     * With no answers set it simply closes. Otherwise it re-renders first, so the waiting label
     * and disabled buttons appear before the run starts, and the result arrives through refreshed.
     */
    void apply() {
        if (activity.busy || checking) return;
        if (!hasChanges()) { close(); return; }
        checking = true;
        render();
        activity.run("inspect", null);
    }

    /**
     * Ignores results of other runs and results that arrive after the page was closed or while no
     * check is pending.
     */
    void refreshed(String name, boolean success) {
        if (!checking || !name.equals("inspect") || !showing()) return;
        // Cleared before every branch, so each exit path re-renders with navigation enabled again.
        checking = false;
        if (!success || activity.runtime == null || activity.factoryLux == null) { render(); return; }
        if (!baseline.equals(activity.loadedBaseline)) {
            render();
            activity.show("设备亮度基准已变化，请重新开始快速设置");
            return;
        }
        // With a dialog open it stays on the summary, and the user can press apply again.
        if (!activity.openDialogs.isEmpty()) {
            render();
            return;
        }
        try {
            JSONObject configuration = QuickSetupPlan.build(activity.configuration(), activity.runtime, answers);
            // Validates the resulting curve before anything is applied.
            SavedCurve.plan(SavedCurve.parse(configuration), activity.factoryLux, SavedCurve.numbers(activity.runtime.getJSONArray("factory_logical_nit")),
                    activity.minimum, activity.maximum, CurvePlan.factors(configuration.getString("factors")), CurvePlan.floor(configuration.opt("curve_floor_nit")));
            // Runs only after parsing and planning succeed; if build or validation throws, nothing
            // has been loaded, and the summary is re-rendered with the exception message.
            activity.loadOptions(configuration);
            activity.dirty = true;
            activity.drawCurve();
            activity.submit(configuration);
            close();
        } catch (Exception exception) { render(); activity.show(exception.getMessage()); }
    }

    /**
     * Clamps the target into 0..COUNT, and the sign of the change sets the slide direction: going
     * from step 2 to step 1 gives -1, so the root starts 12dp to the left.
     */
    void move(int next) {
        if (!showing() || checking) return;
        next = Math.max(0, Math.min(QuickSetupPlan.COUNT, next));
        int direction = Integer.compare(next, step);
        step = next;
        render();
        reveal(direction);
    }

    /**
     * Consumes the back press while the page is showing; on the first step it acts as cancel.
     */
    boolean back() {
        if (!showing()) return false;
        if (step == 0) cancel();
        else move(step - 1);
        return true;
    }

    /**
     * Confirms only when some answer is set; the dialog's confirm action calls close.
     */
    void cancel() {
        if (!hasChanges()) { close(); return; }
        activity.messageDialog("退出快速设置？", "本次选择尚未应用，退出后保留原有设置。", "退出", this::close);
    }

    /**
     * Cancels the animation, drops its listener and end action, and restores full alpha with no
     * offset.
     */
    void finishTransition() {
        if (root == null) return;
        root.animate().cancel();
        root.animate().setListener(null).withEndAction(null);
        root.setAlpha(1f);
        root.setTranslationX(0f);
    }

    /**
     * Skipped when animators are disabled system-wide or the activity is not visible, which leaves
     * the root fully shown.
     */
    void reveal(int direction) {
        finishTransition();
        if (root == null || !activity.visible || !ValueAnimator.areAnimatorsEnabled()) return;
        root.setAlpha(0f);
        root.setTranslationX(activity.dp(12) * Integer.signum(direction));
        root.animate().alpha(1f).translationX(0f).setInterpolator(new DecelerateInterpolator()).setDuration(180).start();
    }

    /**
     * resumeRuntime is called only while the activity is alive and visible.
     */
    void close() {
        dispose();
        if (!activity.destroyed && activity.visible) activity.resumeRuntime();
    }

    /**
     * Each step checks for null, so it also works when nothing is attached. Clearing requested
     * means a later save no longer marks the setup as open.
     */
    void dispose() {
        finishTransition();
        requested = false;
        checking = false;
        if (root != null && root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
        root = null;
        scroll = null;
        choiceCards.clear();
        if (activity.root != null) {
            activity.root.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row that behaves like a radio button for one option of one group, reading and writing
     * answers[group] directly.
     */
    final class ChoiceCard extends LinearLayout implements Checkable {
        final RadioButton indicator;
        final TextView label;
        boolean checked;

        ChoiceCard(int group, int option) {
            super(activity);
            setOrientation(HORIZONTAL);
            setBaselineAligned(false);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
            setMinimumHeight(activity.dp(64));
            // An unavailable option is disabled, drawn in muted colours, and has its reason
            // appended to the description.
            String unavailable = QuickSetupPlan.unavailable(group, option, activity.runtime);
            String main = activity.tr(QuickSetupPlan.LABELS[group][option]);
            String description = activity.tr(QuickSetupPlan.DETAILS[group][option]);
            if (!unavailable.isEmpty()) {
                description += "\n" + activity.tr("暂不可用：") + activity.tr(unavailable);
            }
            indicator = new RadioButton(activity);
            indicator.setMinHeight(0);
            indicator.setMinimumHeight(0);
            indicator.setMinWidth(0);
            indicator.setMinimumWidth(0);
            indicator.setPadding(0, 0, 0, 0);
            // The indicator is only visual: it takes no clicks, focus or accessibility, so the
            // whole card is the single target.
            indicator.setClickable(false);
            indicator.setFocusable(false);
            indicator.setEnabled(unavailable.isEmpty());
            indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            indicator.setButtonTintList(ColorStateList.valueOf(unavailable.isEmpty() ? activity.BLUE : activity.MUTED));
            addView(indicator, new LayoutParams(activity.dp(28), activity.dp(28)));

            LinearLayout text = activity.column();
            LayoutParams textParams = new LayoutParams(0, -2, 1);
            textParams.leftMargin = activity.dp(12);
            addView(text, textParams);
            label = start(main, 16, unavailable.isEmpty() ? activity.BLUE : activity.MUTED);
            label.setTag("quick-choice-label");
            label.setPadding(0, 0, 0, activity.dp(4));
            text.addView(label, new LinearLayout.LayoutParams(-1, -2));
            TextView detail = start(description, 13, activity.MUTED);
            detail.setTag("quick-choice-description");
            detail.setPadding(0, 0, 0, 0);
            detail.setLineSpacing(activity.dp(3), 1f);
            text.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            // The text column's children are hidden from accessibility because the card's
            // contentDescription already combines label and description.
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            setContentDescription(main + "，" + description);
            setEnabled(unavailable.isEmpty());
            setClickable(unavailable.isEmpty());
            setFocusable(unavailable.isEmpty());
            // Restores the earlier pick, so returning to a question shows the saved answer.
            setChecked(answers[group] == option);
            // Tapping a checked card clears the answer; otherwise it becomes the only checked card.
            setOnClickListener(unused -> {
                if (!isEnabled()) return;
                boolean nextChecked = !checked;
                answers[group] = nextChecked ? option : 0;
                for (ChoiceCard card : choiceCards) card.setChecked(nextChecked && card == this);
            });
        }

        /**
         * Besides the flag, this updates the indicator, the selected state and the tinted
         * background, so every path that checks a card stays in sync.
         */
        @Override
        public void setChecked(boolean value) {
            checked = value;
            indicator.setChecked(value);
            setSelected(value);
            setBackground(activity.ripple(value ? 0xffedf3ff : Color.WHITE, 16));
        }

        @Override
        public boolean isChecked() { return checked; }

        /**
         * Routes toggling through the click listener, so answers is updated the same way as a tap.
         */
        @Override
        public void toggle() { performClick(); }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(RadioButton.class.getName());
            info.setCheckable(true);
            info.setChecked(checked);
        }
    }
}
