/*
 * Shows a full-screen, paged tutorial in place of the activity's main view. resume() hides
 * activity.root and attaches its own column to the same parent, and render() rebuilds the current
 * page. move() and back() step between pages, and close() and dispose() detach the guide and show
 * the main view again. The fields requested, firstRun, page and restoreY carry the state and
 * survive recreation through save() and restore(). A first run appears automatically until the
 * completion preference is stored. It can only be closed by finishing the last page, and going
 * back from page 0 finishes the activity.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class WelcomeGuide {
    /**
     * Preference flag written when a first-run tutorial is completed; while it is true, resume()
     * does not auto-show the guide unless an open was requested.
     */
    static final String COMPLETE_KEY = "welcome_completed_v1";

    final MainActivity activity;
    LinearLayout root;
    ScrollView scroll;
    ImageView logo;
    ViewGroup parent;
    ObjectAnimator logoFloat;
    /**
     * Set when the guide should attach at the next resume(), from an explicit open or restored
     * state; cleared once it attaches or is disposed.
     */
    boolean requested;
    /**
     * True for the automatic first showing; it restricts close() to completing the last page and
     * makes back on page 0 finish the activity.
     */
    boolean firstRun;
    int page;
    /**
     * Scroll offset applied once by the next render(), which resets it to 0.
     */
    int restoreY;

    WelcomeGuide(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * dispose() nulls root, and removal from the parent also ends showing, so both checks are
     * needed.
     */
    boolean showing() {
        return root != null && root.getParent() != null;
    }

    /**
     * Only acts when the saved state says the guide was open; setting requested makes the next
     * resume() reopen it at the saved page and offset instead of resetting to page 0.
     */
    void restore(Bundle state) {
        if (state == null || !state.getBoolean("welcome_open", false)) return;
        requested = true;
        firstRun = state.getBoolean("welcome_first", false);
        page = TutorialContent.clamp(state.getInt("welcome_page", 0));
        restoreY = Math.max(0, state.getInt("welcome_y", 0));
    }

    void save(Bundle state) {
        // Also true when an open was requested but resume() deferred it, so a pending open
        // survives recreation.
        state.putBoolean("welcome_open", showing() || requested);
        state.putBoolean("welcome_first", firstRun);
        state.putInt("welcome_page", page);
        // Uses the live scroll position when a scroll view exists, otherwise the offset still
        // waiting to be applied.
        state.putInt("welcome_y", scroll == null ? restoreY : scroll.getScrollY());
    }

    void openTutorial() {
        if (showing()) return;
        requested = true;
        // An explicit open is never a first run, so it can be closed from page 0 and ends with a
        // plain finish label.
        firstRun = false;
        page = 0;
        restoreY = 0;
        resume();
    }

    void resume() {
        if (activity.destroyed || !activity.visible || activity.isFinishing()) return;
        if (showing()) {
            startLogoFloat();
            return;
        }
        // Auto-show stops once completion is stored; requested and restored opens bypass this
        // check.
        if (!requested && activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(COMPLETE_KEY, false)) return;
        // Deferred while any dialog is up or the main view has no ViewGroup parent; requested
        // stays set so a later resume() retries.
        if (activity.permissionDialogVisible || activity.legacyDialogVisible || activity.updateDialog != null
                || !activity.openDialogs.isEmpty() || !(activity.root.getParent() instanceof ViewGroup)) {
            return;
        }
        // Automatic path starts a first run at page 0; a requested open keeps the page chosen by
        // openTutorial() or restore().
        if (!requested) {
            firstRun = true;
            page = 0;
            restoreY = 0;
        }
        requested = false;
        parent = (ViewGroup) activity.root.getParent();
        root = activity.column();
        root.setBackgroundColor(activity.BG);
        // Clears any running animation and end action on the main view so a pending transition
        // cannot change it after it is hidden.
        resetTransition(activity.root);
        activity.root.setVisibility(View.GONE);
        parent.addView(root, new ViewGroup.LayoutParams(-1, -1));
        // The activity's tick callback is removed from its ui handler while the guide covers the
        // screen.
        activity.ui.removeCallbacks(activity.tick);
        render();
        reveal(root, 1);
    }

    TextView copy(String value, int sp, int color) {
        TextView text = activity.text(value, sp, color);
        text.setLineSpacing(activity.dp(3), 1f);
        return text;
    }

    void render() {
        if (!showing()) return;
        // The logo view is about to be replaced, so its animator is stopped first.
        stopLogoFloat();
        logo = null;
        page = TutorialContent.clamp(page);
        root.removeAllViews();
        // Only tutorial pages get a header with a "page / total" counter; the welcome page 0 has
        // none.
        if (page > 0) {
            LinearLayout header = activity.row(root);
            header.setPadding(activity.dp(18), activity.dp(6), activity.dp(18), activity.dp(6));
            header.addView(activity.text("使用教程", 19, activity.INK), new LinearLayout.LayoutParams(0, -2, 1));
            header.addView(activity.text(page + " / " + TutorialContent.pages(), 12, activity.MUTED));
        }
        scroll = new ElasticScrollView(activity);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(24), activity.dp(16), activity.dp(24), activity.dp(20));
        scroll.addView(content);
        if (page == 0) {
            content.setGravity(Gravity.CENTER);
            logo = activity.image(null, 88, 26f);
            logo.setContentDescription("HyperLux");
            content.addView(logo);
            startLogoFloat();
            TextView title = centerCopy(TutorialContent.HELLO, 34, activity.INK);
            title.setPadding(0, activity.dp(30), 0, activity.dp(12));
            content.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView lead = centerCopy(TutorialContent.INTRO, 20, activity.INK);
            SpannableString styled = new SpannableString(lead.getText());
            // Colours the first occurrence of the word in the intro; nothing is coloured if it
            // does not appear.
            int start = styled.toString().indexOf("HyperLux");
            if (start >= 0) {
                styled.setSpan(new ForegroundColorSpan(activity.BLUE), start, start + "HyperLux".length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lead.setText(styled);
            content.addView(lead, new LinearLayout.LayoutParams(-1, -2));
        } else {
            // Content arrays are zero-based while pages start at 1, so page 1 reads TITLES[0].
            int index = page - 1;
            content.addView(copy(TutorialContent.TITLES[index], 25, activity.INK));
            TextView summary = copy(TutorialContent.SUMMARIES[index], 14, activity.MUTED);
            summary.setPadding(0, activity.dp(6), 0, activity.dp(16));
            content.addView(summary);
            for (int i = 0; i < TutorialContent.HEADINGS[index].length; i++) {
                LinearLayout card = activity.card(content);
                card.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
                // On page 2 the first two cards get their own heading colours, blue and a fixed
                // ARGB colour; every other card uses ink.
                int titleColor = page == 2 && i == 0 ? activity.BLUE
                        : page == 2 && i == 1 ? 0xff38775c : activity.INK;
                card.addView(copy(TutorialContent.HEADINGS[index][i], 16, titleColor));
                card.addView(copy(TutorialContent.PARAGRAPHS[index][i], 14, activity.MUTED));
            }
        }

        LinearLayout footer = activity.column();
        footer.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(16));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        if (page == 0) {
            Button start = activity.action("下一步", () -> move(1));
            primary(start);
            footer.addView(start, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        } else {
            LinearLayout buttons = activity.row(footer);
            buttons.addView(activity.action("上一步", this::back), new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            // On the last page the label depends on firstRun and the action closes with
            // complete=true; otherwise it advances one page.
            Button forward = activity.action(page == TutorialContent.pages() ? firstRun ? "开始使用" : "完成" : "下一步",
                    () -> {
                        if (page == TutorialContent.pages()) close(true);
                        else move(page + 1);
                    });
            primary(forward);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(48), 1);
            params.leftMargin = activity.dp(12);
            buttons.addView(forward, params);
            TextView note = centerCopy(TutorialContent.REPLAY, 11, activity.MUTED);
            note.setPadding(0, activity.dp(14), 0, 0);
            footer.addView(note, new LinearLayout.LayoutParams(-1, -2));
        }
        // The offset is captured and cleared, then applied after layout; the check against scroll
        // skips the post if a later render has replaced this scroll view.
        int offset = restoreY;
        ScrollView nextScroll = scroll;
        restoreY = 0;
        nextScroll.post(() -> {
            if (showing() && !activity.destroyed && scroll == nextScroll) nextScroll.scrollTo(0, offset);
        });
    }

    TextView centerCopy(String value, int sp, int color) {
        TextView text = copy(value, sp, color);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    void startLogoFloat() {
        // Keeps at most one animator, only on the welcome page with a logo, and respects the
        // system animator setting.
        if (logo == null || page != 0 || !showing() || !activity.visible || activity.destroyed
                || logoFloat != null || !ValueAnimator.areAnimatorsEnabled()) return;
        // Moves 0 → -4dp → 0 over 3600 ms, repeating indefinitely.
        logoFloat = ObjectAnimator.ofFloat(logo, "translationY", 0f, -activity.dp(4), 0f);
        logoFloat.setDuration(3600);
        logoFloat.setRepeatCount(ValueAnimator.INFINITE);
        logoFloat.setInterpolator(new AccelerateDecelerateInterpolator());
        logoFloat.start();
    }

    void stopLogoFloat() {
        if (logoFloat != null) {
            logoFloat.cancel();
            logoFloat = null;
        }
        // Returns the logo to rest so a cancelled float does not leave it offset.
        if (logo != null) logo.setTranslationY(0f);
    }

    void primary(Button button) {
        button.setTextColor(activity.darkTheme ? activity.BG : Color.WHITE);
        button.setBackground(activity.ripple(activity.BLUE, 12));
    }

    void resetTransition(View view) {
        if (view == null) return;
        view.animate().cancel();
        // Cancels first, then drops the listener and end action, and leaves the view fully opaque
        // at its resting position.
        view.animate().setListener(null).withEndAction(null);
        view.setAlpha(1f);
        view.setTranslationX(0f);
    }

    /**
     * Fades the view in from 12dp to the side: direction +1 enters from the right, -1 from the
     * left, 0 in place. If animators are off or the activity is hidden, the view stays at rest.
     */
    void reveal(View view, int direction) {
        resetTransition(view);
        if (view == null || activity.destroyed || !activity.visible || !ValueAnimator.areAnimatorsEnabled()) return;
        view.setAlpha(0f);
        view.setTranslationX(activity.dp(12) * Integer.signum(direction));
        view.animate().alpha(1f).translationX(0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(180).start();
    }

    void finishTransition() {
        stopLogoFloat();
        resetTransition(root);
        resetTransition(activity.root);
    }

    /**
     * Clamps the target and ignores a move to the current page; going from page 1 to 2 gives
     * direction +1, so the new page slides in from the right.
     */
    void move(int target) {
        int next = TutorialContent.clamp(target);
        if (!showing() || next == page) return;
        int direction = Integer.compare(next, page);
        finishTransition();
        page = next;
        restoreY = 0;
        render();
        reveal(root, direction);
    }

    /**
     * Returns true when the guide consumed the back action. A first run cannot be closed from page
     * 0, so the activity is finished instead.
     */
    boolean back() {
        if (!showing()) return false;
        if (page == 0) {
            if (firstRun) activity.finish();
            else close(false);
        } else {
            move(page - 1);
        }
        return true;
    }

    void close(boolean complete) {
        // A first run is closed only with complete=true on the last page; every other close
        // request is ignored.
        if (!showing() || (firstRun && (!complete || page != TutorialContent.pages()))) return;
        // Writes the completion flag only when it is not stored yet.
        if (complete && firstRun && !activity.destroyed
                && !activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(COMPLETE_KEY, false)) {
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean(COMPLETE_KEY, true).apply();
        }
        dispose();
        // The main view is faded in from the left and the runtime resumed only while the activity
        // is still visible.
        if (!activity.destroyed && activity.visible) {
            reveal(activity.root, -1);
            activity.resumeRuntime();
        }
    }

    /**
     * Detaches the guide and drops its view references; clearing requested stops resume() from
     * reopening it, while page and firstRun are left as they are.
     */
    void dispose() {
        finishTransition();
        requested = false;
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        root = null;
        scroll = null;
        parent = null;
        logo = null;
        if (activity.root != null) activity.root.setVisibility(View.VISIBLE);
    }
}
