/*
 * Builds a settings search bar and, as the user types, swaps the settings home for a list of
 * matching entries from SettingsSearchIndex. The constructor builds the header widgets, but bind
 * must run before filtering does anything, because results stays null until then. Every text
 * change calls filter, which switches search mode on or off, rebuilds the result cards, saves or
 * restores the home scroll position and hands mode changes to revealMode for a short fade. Tapping
 * a result hides the keyboard and routes by the entry's target.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class SettingsSearch {
    final MainActivity activity;
    final TextView clear;
    final EditText input;
    final LinearLayout header;
    /**
     * Null until bind runs; filter returns early while it is null.
     */
    LinearLayout results;
    /**
     * True only inside restore, so the text change it causes filters without animation and does
     * not overwrite homePosition.
     */
    boolean restoring;
    boolean searching;
    /**
     * Scroll offset of the settings home, captured on entering search and used to scroll back on
     * leaving.
     */
    int homePosition;

    SettingsSearch(MainActivity owner) {
        activity = owner;
        header = activity.column();
        header.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        LinearLayout box = activity.row(header);
        box.setPadding(activity.dp(8), 0, activity.dp(4), 0);
        box.setMinimumHeight(activity.dp(52));
        box.setBackground(activity.background(0xffeef2fa, 28));
        // Hand-drawn magnifier: a 6dp circle centred 2dp up and left of the view centre, plus a
        // handle running diagonally from +3dp to +8dp. It is hidden from accessibility because the
        // input carries the description.
        View icon = new View(activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                paint.setColor(activity.MUTED);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.dp(1.8f));
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                canvas.drawCircle(cx - activity.dp(2), cy - activity.dp(2), activity.dp(6), paint);
                canvas.drawLine(cx + activity.dp(3), cy + activity.dp(3), cx + activity.dp(8), cy + activity.dp(8), paint);
            }
        };
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(icon, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(48)));
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(activity.INK);
        input.setHintTextColor(activity.MUTED);
        input.setHint(activity.english ? "Search settings" : "搜索设置与功能");
        input.setContentDescription(input.getHint());
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(activity.dp(2), activity.dp(9), activity.dp(2), activity.dp(9));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        box.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        clear = activity.text("×", 22, activity.MUTED);
        clear.setGravity(Gravity.CENTER);
        clear.setContentDescription(activity.english ? "Clear search" : "清空搜索");
        clear.setBackground(activity.ripple(Color.TRANSPARENT, 24));
        clear.setClickable(true);
        clear.setFocusable(true);
        // Emptying the text fires onTextChanged, so filtering and leaving search mode follow from
        // this alone.
        clear.setOnClickListener(value -> input.setText(""));
        box.addView(clear, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        clear.setVisibility(View.GONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            // Animates on user edits but not while restore is setting the text.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { filter(!restoring); }
            @Override public void afterTextChanged(Editable value) { }
        });
        input.setOnEditorActionListener((view, action, event) -> {
            // Results already update on each keystroke, so the search key only dismisses the
            // keyboard.
            if (action == EditorInfo.IME_ACTION_SEARCH) { blur(); return true; }
            return false;
        });
    }

    void bind() {
        results = activity.column();
        activity.pages[1].addView(results);
        results.setVisibility(View.GONE);
    }

    String query() { return input.getText().toString(); }
    /**
     * Null becomes empty and the cursor moves to the end; the restoring flag brackets setText
     * because onTextChanged fires synchronously inside it.
     */
    void restore(String value) { restoring = true; input.setText(value == null ? "" : value); input.setSelection(input.length()); restoring = false; }

    void filter(boolean animate) {
        if (results == null) return;
        String value = query();
        // Mode follows the normalized query, but the clear button follows the raw text, so text
        // that normalizes to empty shows the × while the home stays visible.
        boolean active = !SettingsSearchIndex.normalize(value).isEmpty();
        // Leaving search mode brings the settings home back to its saved scroll position.
        boolean leaving = searching && !active;
        boolean changed = searching != active;
        // The scroll position is captured only on the transition into search, and not while
        // restoring, so a restored query keeps the earlier saved position.
        if (active && !searching && !restoring && activity.settingsHomeScroll != null) homePosition = activity.settingsHomeScroll.getScrollY();
        searching = active;
        clear.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        activity.settingsActions.setVisibility(searching ? View.GONE : View.VISIBLE);
        activity.settingsHome.setVisibility(searching ? View.GONE : View.VISIBLE);
        results.setVisibility(searching ? View.VISIBLE : View.GONE);
        // Results are rebuilt from scratch on each call rather than updated in place.
        results.removeAllViews();
        if (searching) {
            List<SettingsSearchIndex.Entry> matches = SettingsSearchIndex.find(value);
            // With no matches, a single hint card is shown in place of results.
            if (matches.isEmpty()) {
                LinearLayout empty = activity.card(results);
                empty.addView(activity.text(activity.english ? "No matching settings" : "没有找到相关功能", 16, activity.INK));
                empty.addView(activity.text(activity.english ? "Try brightness, memory, low light or temperature." : "试试亮度、记忆、暗光或温控等关键词", 13, activity.MUTED));
            }
            for (SettingsSearchIndex.Entry item : matches) {
                LinearLayout card = activity.card(results);
                card.setPadding(activity.dp(16), activity.dp(12), activity.dp(14), activity.dp(12));
                card.setBackground(activity.ripple(Color.WHITE, 18));
                card.setClipToOutline(true);
                card.setClickable(true);
                card.setFocusable(true);
                card.setOnClickListener(view -> open(item));
                LinearLayout row = activity.row(card);
                LinearLayout texts = activity.column();
                row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                texts.addView(activity.text(item.title(activity.english), 16, activity.INK));
                texts.addView(activity.text(item.description(activity.english), 12, activity.MUTED));
                texts.addView(activity.text(item.section(activity.english), 11, activity.BLUE));
                row.addView(activity.new NavigationArrow(false), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(40)));
            }
        }
        // Bumps the restore counter and clears the pending-restore flag before choosing a target.
        // For example, with homePosition 640 and leaving, settingsHomeY becomes 640 and
        // restoreSettingsHome runs; otherwise the home scrolls to the top so results start there.
        if (animate && activity.settingsHomeScroll != null) {
            activity.settingsScrollRestore++;
            activity.settingsHomeRestoring = false;
            activity.settingsHomeY = leaving ? homePosition : 0;
            if (leaving) activity.restoreSettingsHome(); else activity.settingsHomeScroll.scrollTo(0, 0);
            if (activity.floatingNavigation != null) activity.floatingNavigation.show(false);
        }
        // Fades only when the mode flipped, so typing within search does not re-fade the list on
        // each keystroke.
        if (changed) revealMode(animate);
    }

    /**
     * Listeners and end actions are cleared before cancel, so cancelling cannot fire stale
     * callbacks; views are then forced to their resting alpha and offset. Null views are skipped
     * because results is null before bind.
     */
    void finishAnimation() {
        for (View view : new View[]{results, activity.settingsActions, activity.settingsHome}) {
            if (view == null) continue;
            view.animate().setListener(null).withEndAction(null);
            view.animate().cancel();
            view.setAlpha(1f);
            view.setTranslationY(0f);
        }
    }

    void revealMode(boolean animate) {
        finishAnimation();
        // Running animations are always settled first, so views end at rest even when animation is
        // skipped because the activity is not visible or animators are disabled.
        if (!animate || !activity.visible || !ValueAnimator.areAnimatorsEnabled()) return;
        // Only the views that just became visible animate, from 0.8 alpha and 4dp down to rest
        // over 160 ms.
        for (View view : searching ? new View[]{results} : new View[]{activity.settingsActions, activity.settingsHome}) {
            view.setAlpha(0.8f);
            view.setTranslationY(activity.dp(4));
            view.animate().alpha(1f).translationY(0f).setDuration(160)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Hides the keyboard first, then routes: feature_checks and logs select page 2, and
     * feature_checks also shows the checks; quick_setup opens quick setup; any other target opens
     * advice built from the entry's title, group and target.
     */
    void open(SettingsSearchIndex.Entry entry) {
        blur();
        if (entry.target.equals("feature_checks")) { activity.select(2); activity.showFeatureChecks(); }
        else if (entry.target.equals("logs")) activity.select(2);
        else if (entry.target.equals("quick_setup")) activity.quickSetup.open();
        else activity.openAdvice(new StatusAdvice.Action(entry.title(activity.english), entry.group, entry.target));
    }

    /**
     * Clears focus and hides the soft keyboard through the input's window token; a null manager is
     * skipped.
     */
    void blur() {
        input.clearFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
