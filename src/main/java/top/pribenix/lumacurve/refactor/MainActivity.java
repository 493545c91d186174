/*
 * The settings app: four pages (status, settings, logs, about) under the floating navigation, the
 * overlays (welcome guide, quick setup, feature checks) beside the content root, and the draft
 * configuration that the settings groups edit. Every read and write of the device goes to the root
 * control server through RootPanelBridge on the worker thread; results come back on ui.
 */
package top.pribenix.lumacurve.refactor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI fields change only on the main thread. Root requests and the update check run one at a time
 * on the worker and hand their results back through ui.post, where destroyed is checked before the
 * views are touched.
 */
public final class MainActivity extends Activity {
    /** Where the update feed lives unless the UI store's "update_feed" setting points elsewhere. */
    static final String FEED = "https://site.example/lumacurve/";
    /**
     * Titles in page order: index i names page i, matching the page indices select() uses.
     */
    static final String[] PAGE_TITLES = {"状态", "设置", "日志", "关于"};

    /**
     * Resolved once in onCreate from the night mode in force at that moment.
     */
    int BG, INK, MUTED, BLUE;
    /**
     * busy: a command holds the controls. dirty: the draft has unsaved edits. visible: the
     * activity is between onResume and onPause. destroyed: set in onDestroy and checked by posted
     * results.
     */
    boolean darkTheme, english, visible, destroyed, busy, dirty;
    boolean featureChecksVisible, settingsHomeRestoring, permissionDialogVisible, legacyDialogVisible;
    /**
     * A settingsGroup of -1 means the settings home is shown. settingsScrollRestore is a
     * generation counter for pending scroll restores.
     */
    int page, settingsGroup = -1, settingsHomeY, settingsScrollRestore;
    JSONObject runtime, appFeatureReport, rootFeatureReport;
    /**
     * Factory knee lux values and logical nit range taken from the last successful inspect reply.
     */
    float[] factoryLux;
    float minimum, maximum;
    String loadedBaseline = "";
    /** The last fitting notice shown, so each read of the same stored set tells it once. */
    String fitNotice = "";
    BrightnessControlOptions controls;
    OutdoorOptions outdoorOptions;
    SceneOptions sceneOptions;
    FrameLayout root;
    final LinearLayout[] pages = new LinearLayout[4];
    View settingsActions, settingsHome;
    ScrollView settingsHomeScroll;
    /**
     * Filled on show and emptied on dismiss, so onDestroy can dismiss whatever is still open.
     */
    final Collection<Dialog> openDialogs = new ArrayList<>();
    Dialog updateDialog;
    TextView updateLabel, thanksStatus;
    LinearLayout thanksList;
    Handler ui;
    Runnable tick;
    Executor worker;
    FloatingNavigation floatingNavigation;
    QuickSetupPage quickSetup;
    WelcomeGuide welcome;

    /** The configuration being edited; the typed options above are written into a copy on save. */
    JSONObject draft = new JSONObject();
    /** The last inspect reply: the logs card and the app-side export report it. */
    JSONObject lastRead;
    RootPanelBridge bridge;
    /**
     * reading guards the quiet tick read. binding is set while bind() writes controls, so their
     * listeners ignore the change.
     */
    boolean reading, binding;
    FrameLayout frame;
    final ScrollView[] scrolls = new ScrollView[4];
    /**
     * buildSettings indexes the group names and descriptions with these indices, so those arrays
     * need at least twelve entries.
     */
    final LinearLayout[] groups = new LinearLayout[12];
    /**
     * Folds keyed by their settingsDetails key; openAdvice looks them up here.
     */
    final Map<String, LinearLayout> details = new HashMap<>();
    /** Put the draft's values back into the plain settings controls after a load. */
    final List<Runnable> binders = new ArrayList<>();
    AboutPage about;
    FeatureCheckPage featurePage;
    LogCompatibilityPanel logPanel;
    SettingsSearch search;
    SceneSettings scenes;
    ControlCenterSettings controlCenter;
    ManualPanelLimitSettings panelLimit;
    ApplicationBrightnessSettings appList;
    AppIsolationSettings isolation;
    Switch manualPanel;
    TextView connection, curveNote, draftState;
    Button save;
    View curveView;
    CurveCompatibility.Curves curves;
    float curveTop;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Configuration configuration = getResources().getConfiguration();
        // Only UI_MODE_NIGHT_YES selects the dark palette.
        darkTheme = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Any locale language other than "zh" switches to English.
        english = !configuration.getLocales().get(0).getLanguage().equals("zh");
        BG = themed(0xFFFAFAFA);
        INK = themed(0xFF24303C);
        MUTED = themed(0xFF616D79);
        BLUE = themed(0xFF3265DF);
        // WORDS is static, so the English table is loaded once per process and shared by later
        // activity instances.
        if (english && WORDS.isEmpty()) loadWords();
        ui = new Handler(Looper.getMainLooper());
        // A single-thread executor runs root requests and the update check strictly in submission
        // order.
        worker = Executors.newSingleThreadExecutor();
        // Removes any pending tick first, so only one chain runs. While busy it skips the read but
        // keeps rescheduling, and it stops once the activity is hidden or destroyed.
        tick = () -> {
            ui.removeCallbacks(tick);
            if (!visible || destroyed) return;
            if (!busy) read();
            ui.postDelayed(tick, 5000);
        };
        welcome = new WelcomeGuide(this);
        quickSetup = new QuickSetupPage(this);
        try {
            // A restored draft comes back from saved state; a fresh start begins enabled with
            // neutral factors.
            loadOptions(saved != null && saved.getString("draft") != null
                    ? new JSONObject(saved.getString("draft")) : new JSONObject().put("enabled", true).put("factors", "1,1,1,1"));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        // Draws edge to edge; the insets listener below pads the frame and passes the bottom inset
        // to the navigation.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        frame = new FrameLayout(this);
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        // Pages 0 to 2 each get their own elastic scroll view; the about page brings its own root
        // and scroll.
        for (int i = 0; i < 3; i++) {
            pages[i] = column();
            pages[i].setPadding(dp(18), dp(12), dp(18), dp(24));
            scrolls[i] = new ElasticScrollView(this);
            scrolls[i].setFillViewport(true);
            scrolls[i].addView(pages[i]);
            frame.addView(scrolls[i], new FrameLayout.LayoutParams(-1, -1));
        }
        pages[3] = column();
        about = new AboutPage(this, pages[3]);
        scrolls[3] = about.scroll;
        frame.addView(about.root, new FrameLayout.LayoutParams(-1, -1));
        buildStatus(pages[0]);
        buildSettings(pages[1]);
        buildLogs(pages[2]);
        about.build();
        featurePage = new FeatureCheckPage(this);
        featurePage.root.setVisibility(View.GONE);
        frame.addView(featurePage.root, new FrameLayout.LayoutParams(-1, -1));
        floatingNavigation = new FloatingNavigation(this, root);
        for (int i = 0; i < 4; i++) floatingNavigation.watch(scrolls[i], i);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            frame.setPadding(0, bars.top, 0, 0);
            floatingNavigation.insets(bars.bottom, insets.isVisible(WindowInsets.Type.ime()));
            return insets;
        });
        setContentView(root);
        // Restored only after the pages are built, because search, the welcome guide and quick
        // setup need their views.
        if (saved != null) {
            dirty = saved.getBoolean("dirty");
            search.restore(saved.getString("search"));
            welcome.restore(saved);
            quickSetup.restore(saved);
        }
        select(saved == null ? 0 : saved.getInt("page"));
        // The settings group is reopened after select(), because openGroup expects the settings
        // page to be built and selected.
        if (saved != null && saved.getInt("settings_group", -1) >= 0) openGroup(saved.getInt("settings_group"));
        if (saved != null && saved.getBoolean("feature_checks")) showFeatureChecks();
        drawCurve();
        // A quiet check: a failure only updates the label, with no toast.
        checkUpdate(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        welcome.resume();
        quickSetup.resume();
        about.active(page == 3);
        drawCurve();
        // Restarts the five-second read unless an overlay is showing.
        resumeRuntime();
        quickSetup.invite();
    }

    @Override
    protected void onPause() {
        // Clearing visible and removing the tick stops the read chain until the next resume.
        visible = false;
        ui.removeCallbacks(tick);
        about.active(false);
        floatingNavigation.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first, so worker results posted after this point are dropped by their destroyed
        // checks.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        welcome.dispose();
        quickSetup.dispose();
        about.dispose();
        for (Dialog dialog : new ArrayList<>(openDialogs)) dialog.dismiss();
        // shutdown lets a task that has already been queued finish but accepts no new ones.
        if (worker instanceof ExecutorService) ((ExecutorService) worker).shutdown();
        if (bridge != null) bridge.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        welcome.save(state);
        quickSetup.save(state);
        state.putInt("page", page);
        state.putInt("settings_group", settingsGroup);
        state.putBoolean("feature_checks", featureChecksVisible);
        state.putString("search", search.query());
        state.putBoolean("dirty", dirty);
        try {
            // configuration() includes the card options, so restoring through loadOptions parses
            // them back into controls and scenes.
            state.putString("draft", configuration().toString());
        } catch (Exception ignored) {
            // An unreadable draft is left out; the next read loads the stored one.
        }
    }

    @Override
    public void onBackPressed() {
        // The topmost surface closes first: overlays, the feature checks, a search, a group, then
        // the page.
        if (welcome.back() || quickSetup.back()) return;
        if (featureChecksVisible) closeFeatureChecks();
        else if (page == 1 && !search.query().isEmpty()) search.restore("");
        else if (page == 1 && settingsGroup >= 0) closeGroup();
        else if (page != 0) select(0);
        else super.onBackPressed();
    }

    /** The UI store keeps the name the store had before; UiPreferences merges the older ones. */
    @Override
    public SharedPreferences getPreferences(int mode) {
        // The mode argument is ignored; every caller gets the same UI store.
        return UiPreferences.open(this);
    }

    // ---- view factories ----

    int dp(int value) {
        // Rounds to the nearest pixel: 18 dp at density 2.75 gives 49.5, which rounds to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    int themed(int light) {
        return ThemePalette.color(light, darkTheme);
    }

    String tr(String value) {
        // Returns the text unchanged in Chinese, for null, or when WORDS has no entry for it.
        if (!english || value == null) return value;
        String known = WORDS.get(value);
        return known == null ? value : known;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(tr(value));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(2), 0, dp(2));
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout row(LinearLayout parent) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Unlike column(), row() attaches itself to the parent at full width.
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        view.setBackground(background(0xFFFFFFFF, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(view, params);
        return view;
    }

    Button action(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(tr(label));
        view.setAllCaps(false);
        view.setTextSize(14);
        view.setTextColor(BLUE);
        view.setStateListAnimator(null);
        view.setBackground(ripple(0xFFEEF2FA, 12));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    Button compact(String label, Runnable action, LinearLayout parent) {
        Button view = action(label, action);
        // A weight of 1 with zero width gives every compact button in a row an equal share.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(view, params);
        return view;
    }

    Button button(String label, Runnable action, LinearLayout parent) {
        Button view = action(label, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        parent.addView(view, params);
        return view;
    }

    EditText input(String hint) {
        EditText view = new EditText(this);
        view.setHint(tr(hint));
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setSingleLine(true);
        return view;
    }

    /** An asset picture, or the app logo (a plain blue tile) for null, sized and clipped round. */
    ImageView image(String asset, int sizeDp, float radiusDp) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no asset the tile is the accent colour; otherwise a light tile shows behind the
        // picture.
        view.setBackground(background(asset == null ? BLUE : 0xFFEEF2FA, radiusDp));
        view.setClipToOutline(true);
        if (asset != null) {
            try (InputStream stream = getAssets().open(asset)) {
                view.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (Exception ignored) {
                // A missing picture leaves the tile.
            }
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return view;
    }

    /** Colours are light-theme keys; near-white surfaces darken in the dark theme. */
    GradientDrawable background(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.surface(color, darkTheme));
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    Drawable ripple(int color, int radiusDp) {
        // The mask is a plain rounded shape of the same radius, so the ripple stays inside the
        // rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(darkTheme ? 0x3091B3FF : 0x203265DF),
                background(color, radiusDp), background(0xFFFFFFFF, radiusDp));
    }

    // ---- dialogs ----

    AlertDialog dialog(String title, View body) {
        return dialog(text(title, 20, INK), body, 520);
    }

    /** Built, not shown; dialogButton fills the "actions" row after show(). */
    AlertDialog dialog(View title, View body, int maxWidthDp) {
        LinearLayout content = column();
        content.setPadding(dp(22), dp(20), dp(22), dp(14));
        content.setBackground(background(0xFFFFFFFF, 24));
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = row(content);
        // The tag lets dialogButton find this row from the dialog's decor view after show().
        actions.setTag("actions");
        actions.setPadding(0, dp(12), 0, 0);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        // On show the dialog registers itself, clears the window background so the rounded content
        // shows, and sets its width to the screen width minus 32 dp, capped at maxWidthDp.
        dialog.setOnShowListener(ignored -> {
            openDialogs.add(dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(maxWidthDp)), -2);
        });
        dialog.setOnDismissListener(ignored -> {
            openDialogs.remove(dialog);
            // Clearing updateDialog lets a later update check open a new dialog.
            if (updateDialog == dialog) updateDialog = null;
            // Overlays that waited for the dialog get their turn now.
            if (!destroyed) { welcome.resume(); quickSetup.resume(); }
        });
        return dialog;
    }

    void dialogButton(AlertDialog dialog, String label, Runnable action, boolean primary) {
        LinearLayout actions = dialog.getWindow().getDecorView().findViewWithTag("actions");
        // Each button dismisses the dialog before running its action; a null action only
        // dismisses.
        Button view = compact(label, () -> {
            dialog.dismiss();
            if (action != null) action.run();
        }, actions);
        if (primary) {
            view.setTextColor(darkTheme ? BG : 0xFFFFFFFF);
            view.setBackground(ripple(BLUE, 12));
        }
    }

    void messageDialog(String title, String message, String confirm, Runnable action) {
        ScrollView body = new ElasticScrollView(this);
        body.addView(text(message, 14, MUTED));
        AlertDialog dialog = dialog(title, body);
        dialog.show();
        // The cancel button is added first, so it sits to the left of the confirm button.
        dialogButton(dialog, "取消", null, false);
        dialogButton(dialog, confirm, action, true);
    }

    void show(String message) {
        Toast.makeText(this, tr(message), Toast.LENGTH_LONG).show();
    }

    // ---- pages and navigation ----

    void select(int next) {
        // Any fade still running is finished first. The page is then clamped to 0–3, so select(5)
        // shows the about page.
        finishPageTransition();
        page = Math.max(0, Math.min(3, next));
        // The feature checks belong to the logs page, so leaving that page closes them.
        if (page != 2 && featureChecksVisible) closeFeatureChecks();
        // Shows only the chosen page; the logs scroll stays hidden while the feature checks cover
        // it.
        for (int i = 0; i < 4; i++) (i == 3 ? about.root : scrolls[i]).setVisibility(i == page && !(i == 2 && featureChecksVisible) ? View.VISIBLE : View.GONE);
        View shown = page == 3 ? about.root : scrolls[page];
        // The 160 ms fade runs only while the activity is visible and the system allows animators.
        if (visible && android.animation.ValueAnimator.areAnimatorsEnabled()) {
            shown.setAlpha(0f);
            shown.animate().alpha(1f).setDuration(160).withEndAction(floatingNavigation::finishSelection).start();
        }
        floatingNavigation.select(page);
        about.active(page == 3);
        drawCurve();
        quickSetup.invite();
    }

    void finishPageTransition() {
        // Cancelling the fades and resetting alpha to 1 keeps an interrupted fade from leaving a
        // page translucent. about may still be null during onCreate.
        for (View view : new View[]{scrolls[0], scrolls[1], scrolls[2], about == null ? null : about.root}) {
            if (view == null) continue;
            view.animate().cancel();
            view.setAlpha(1f);
        }
        if (floatingNavigation != null) floatingNavigation.finishSelection();
    }

    void updatePageInsets(int bottom) {
        // Each page keeps its base padding plus the bottom inset it is given.
        for (int i = 0; i < 3; i++) pages[i].setPadding(dp(18), dp(12), dp(18), bottom + dp(24));
        about.inset(bottom);
        featurePage.body.setPadding(dp(16), dp(8), dp(16), bottom + dp(20));
    }

    void showFeatureChecks() {
        if (page != 2) select(2);
        featureChecksVisible = true;
        scrolls[2].setVisibility(View.GONE);
        featurePage.root.setVisibility(View.VISIBLE);
        featurePage.render(runtime, rootFeatureReport, appFeatureReport);
        // The floating navigation is hidden while the checks are shown and brought back by
        // closeFeatureChecks.
        floatingNavigation.present(false);
    }

    void closeFeatureChecks() {
        featureChecksVisible = false;
        featurePage.root.setVisibility(View.GONE);
        scrolls[2].setVisibility(page == 2 ? View.VISIBLE : View.GONE);
        floatingNavigation.present(true);
    }

    /** Runs the root and engine checks again; they try no brightness and switch no route. */
    void refreshFeatureChecks() {
        if (busy) { show("另一项操作还在执行"); return; }
        busy = true;
        featurePage.checking();
        drawCurve();
        worker.execute(() -> {
            JSONObject report = null, state = null;
            Exception failure = null;
            try {
                // A failed self-check throws before the inspect, so both results stay null and
                // only the failure is reported.
                report = selfCheck("manual");
                state = request("inspect", null);
            } catch (Exception error) {
                failure = error;
            }
            JSONObject checked = report, read = state;
            Exception error = failure;
            ui.post(() -> {
                busy = false;
                if (destroyed) return;
                // A missing report keeps the previous root report rather than clearing it.
                if (checked != null) rootFeatureReport = checked;
                absorb(read, error);
                if (error == null) featurePage.render(runtime, rootFeatureReport, appFeatureReport);
                else featurePage.failed(String.valueOf(error.getMessage()));
            });
        });
    }

    void openGroup(int group) {
        // The home scroll position is saved only when leaving the home, so moving from one group
        // to another keeps the home position.
        if (settingsGroup < 0) settingsHomeY = settingsHomeScroll.getScrollY();
        settingsGroup = group;
        search.header.setVisibility(View.GONE);
        settingsActions.setVisibility(View.GONE);
        settingsHome.setVisibility(View.GONE);
        for (int i = 0; i < groups.length; i++) groups[i].setVisibility(i == group ? View.VISIBLE : View.GONE);
        floatingNavigation.show(true);
        settingsHomeScroll.scrollTo(0, 0);
        drawCurve();
    }

    void closeGroup() {
        // Raising the generation makes any earlier restore still waiting in the queue return
        // without scrolling.
        settingsGroup = -1;
        for (LinearLayout group : groups) group.setVisibility(View.GONE);
        search.header.setVisibility(View.VISIBLE);
        settingsActions.setVisibility(View.VISIBLE);
        settingsHome.setVisibility(View.VISIBLE);
        settingsScrollRestore++;
        restoreSettingsHome();
        drawCurve();
        quickSetup.invite();
    }

    /** Scrolls home back after layout; a newer restore (a higher generation) drops this one. */
    void restoreSettingsHome() {
        int generation = settingsScrollRestore;
        settingsHomeRestoring = true;
        settingsHomeScroll.post(() -> {
            if (generation != settingsScrollRestore) return;
            settingsHomeScroll.scrollTo(0, settingsHomeY);
            settingsHomeRestoring = false;
        });
    }

    /** Opens the group of the advice and unfolds and shows the part named by its key. */
    void openAdvice(StatusAdvice.Action advice) {
        if (featureChecksVisible) closeFeatureChecks();
        if (page != 1) select(1);
        if (!search.query().isEmpty()) search.restore("");
        openGroup(advice.group);
        LinearLayout body = details.get(advice.key);
        if (body != null) body.setVisibility(View.VISIBLE);
        // For a fold, the target is its card (the fold's parent). Otherwise it is the view tagged
        // with the key inside the group; an empty key means no scroll.
        View target = body != null ? (View) body.getParent() : advice.key.isEmpty() ? null : groups[advice.group].findViewWithTag(advice.key);
        if (target == null) return;
        // Posted so layout has run. Tops are summed up the parent chain to the settings page: a
        // card at 300 inside a group at 900 scrolls to 1200 minus 12 dp.
        settingsHomeScroll.post(() -> {
            int top = 0;
            for (View view = target; view != null && view != pages[1]; view = (View) view.getParent()) top += view.getTop();
            settingsHomeScroll.smoothScrollTo(0, Math.max(0, top - dp(12)));
        });
    }

    /** A fold under a card's heading; advice and search reach it by its key. */
    LinearLayout settingsDetails(LinearLayout card, String key) {
        LinearLayout body = column();
        body.setVisibility(View.GONE);
        TextView toggle = text("展开设置", 13, BLUE);
        toggle.setPadding(0, dp(8), 0, dp(4));
        toggle.setOnClickListener(view -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(tr(open ? "收起设置" : "展开设置"));
        });
        card.addView(toggle);
        card.addView(body);
        // A second fold with the same key replaces the first in the map.
        details.put(key, body);
        return body;
    }

    void scenesDialog() {
        LinearLayout list = column();
        long now = SystemClock.elapsedRealtime();
        List<SceneCatalog.Row> rows = SceneCatalog.read(runtime, now);
        // Rows are paired with SceneOptions.NAMES by index, so the catalog must not return more
        // rows than there are names.
        for (int id = 0; id < rows.size(); id++) {
            list.addView(text(SceneOptions.NAMES[id], 15, INK));
            list.addView(text(SceneCatalog.briefState(rows.get(id), runtime, now), 12, BLUE));
            if (!rows.get(id).values.isEmpty()) list.addView(text(rows.get(id).values, 12, MUTED));
        }
        ScrollView body = new ElasticScrollView(this);
        body.addView(list);
        AlertDialog dialog = dialog("当前场景", body);
        dialog.show();
        dialogButton(dialog, "关闭", null, true);
    }

    // ---- status page ----

    void buildStatus(LinearLayout page) {
        page.addView(text("LumaCurve", 26, INK));
        LinearLayout state = card(page);
        state.addView(text("运行状态", 18, INK));
        connection = text("等待读取运行状态", 14, MUTED);
        state.addView(connection);
        button("读取设备", () -> run("inspect", null), state);
        LinearLayout preview = card(page);
        preview.addView(text("亮度曲线预览", 18, INK));
        curveView = new View(this) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(themed(0xFFE5EAF2));
                // Five horizontal grid lines at the quarters, from the top edge to the bottom
                // edge.
                for (int i = 0; i <= 4; i++) canvas.drawLine(0, getHeight() * i / 4f, getWidth(), getHeight() * i / 4f, paint);
                if (curves == null) return;
                // Widest first, so curves that coincide still show each colour.
                paint.setStrokeWidth(dp(6));
                line(canvas, curves.referenceLux, curves.referenceNit, themed(0xFFBBC5D2));
                paint.setStrokeWidth(dp(3.5f));
                line(canvas, curves.baselineLux, curves.baselineNit, BLUE);
                paint.setStrokeWidth(dp(1.5f));
                line(canvas, curves.currentLux, curves.currentNit, themed(0xFF78B997));
            }

            /** Lux runs on a log scale, so the dark end, where most points sit, gets room. */
            void line(Canvas canvas, float[] lux, float[] nit, int color) {
                if (lux == null || nit == null || lux.length < 2) return;
                // The lux span's end is at least 1, so a last knee at 0 cannot divide by zero. Lux
                // 10 on a curve ending at 1000 lands at log1p(10)/log1p(1000), about 0.35 of the
                // width.
                float last = (float) Math.log1p(Math.max(1f, lux[lux.length - 1]));
                path.reset();
                for (int i = 0; i < lux.length; i++) {
                    float x = getWidth() * (float) Math.log1p(Math.max(0f, lux[i])) / last;
                    // nit over curveTop is capped at 1, so a point above the top sits on the top
                    // edge; curveTop is at least 1.
                    float y = getHeight() * (1f - Math.min(1f, nit[i] / curveTop));
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                paint.setColor(color);
                canvas.drawPath(path, paint);
            }
        };
        preview.addView(curveView, new LinearLayout.LayoutParams(-1, dp(200)));
        curveNote = text("", 12, MUTED);
        preview.addView(curveNote);
        preview.addView(text("灰色：出厂曲线 · 蓝色：基础曲线（含未保存的修改）· 绿色：当前记忆", 12, MUTED));
    }

    /** Redraws the preview from the draft and refreshes every card that shows draft values. */
    void drawCurve() {
        if (curveView == null) return;
        try {
            // The set comes from configuration(), so card-edited options count too, and darkTheme
            // chooses which curve block is previewed.
            JSONObject curve = ThemeCurveOptions.parse(draft).select(configuration(), darkTheme);
            curves = CurveCompatibility.curves(runtime, CurvePlan.factors(curve.optString("factors", "1,1,1,1")),
                    CurvePlan.floor(curve.opt("curve_floor_nit")), true, SavedCurve.parse(curve));
            // The vertical top is the larger of the display range's maximum and the highest point
            // of the three curves, with a floor of 1 nit.
            float top = CurveDisplayRange.maximum(runtime, maximum);
            for (float[] nits : new float[][]{curves.referenceNit, curves.baselineNit, curves.currentNit})
                for (int i = 0; nits != null && i < nits.length; i++) top = Math.max(top, nits[i]);
            curveTop = Math.max(1f, top);
            curveNote.setText(tr("纵轴上限 ") + Math.round(curveTop) + " nit");
        } catch (Exception error) {
            // Without curves onDraw stops after the grid. The note says to connect when nothing
            // has been read yet, and otherwise shows the error.
            curves = null;
            curveNote.setText(tr(runtime == null ? "连接设备后显示曲线" : String.valueOf(error.getMessage())));
        }
        curveView.invalidate();
        // Every card that shows draft values is refreshed on each redraw, so drawCurve also serves
        // as the general refresh after an edit.
        controlCenter.refresh();
        panelLimit.refresh();
        appList.refresh();
        isolation.refresh();
        scenes.refresh();
        manualPanel.setEnabled(!busy);
        drawDraftState();
    }

    void drawDraftState() {
        if (draftState == null) return;
        // The busy text takes priority over the dirty text; only a dirty draft uses the warning
        // colour.
        draftState.setText(tr(busy ? "正在与设备通信…" : dirty ? "有未保存的修改，保存并应用后生效" : "设置与设备一致"));
        draftState.setTextColor(dirty ? themed(0xFFAD5426) : MUTED);
        save.setEnabled(!busy);
    }

    // ---- settings page ----

    void buildSettings(LinearLayout page) {
        settingsHomeScroll = scrolls[1];
        search = new SettingsSearch(this);
        page.addView(search.header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = card(page);
        settingsActions = actions;
        draftState = text("设置与设备一致", 13, MUTED);
        actions.addView(draftState);
        LinearLayout buttons = row(actions);
        save = compact("保存并应用", this::saveAndApply, buttons);
        save.setTextColor(darkTheme ? BG : 0xFFFFFFFF);
        save.setBackground(ripple(BLUE, 12));
        compact("读取设备", () -> run("inspect", null), buttons);
        LinearLayout home = column();
        settingsHome = home;
        page.addView(home);
        // Each group gets a card on the home that opens it, and a hidden body with a back header
        // placed after the home.
        for (int i = 0; i < groups.length; i++) {
            int index = i;
            LinearLayout entry = card(home);
            entry.setBackground(ripple(0xFFFFFFFF, 18));
            entry.setClickable(true);
            entry.setOnClickListener(view -> openGroup(index));
            entry.addView(text(SettingsSearchIndex.GROUP_NAMES[i], 16, INK));
            TextView note = text(SettingsSearchIndex.GROUP_DESCRIPTIONS[i], 12, MUTED);
            // The descriptions are Chinese only, so English hides them.
            if (english) note.setVisibility(View.GONE);
            entry.addView(note);
            groups[i] = column();
            groups[i].setVisibility(View.GONE);
            page.addView(groups[i]);
            LinearLayout header = row(groups[i]);
            NavigationArrow back = new NavigationArrow(true);
            back.setBackground(ripple(0, 24));
            back.setContentDescription(tr("返回设置"));
            back.setOnClickListener(view -> closeGroup());
            header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
            header.addView(text(SettingsSearchIndex.GROUP_NAMES[i], 20, INK), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Search is bound before the groups are built.
        search.bind();
        buildGroups();
    }

    /** Group 5 builds the scene editors that group 2 borrows for manual sunlight (scene 7). */
    void buildGroups() {
        LinearLayout curve = card(groups[0]);
        curve.addView(text("基础亮度曲线", 17, INK));
        curve.addView(text("四个拐点依次调整暗处到强光的目标亮度。", 12, MUTED));
        LinearLayout body = settingsDetails(curve, "curve");
        curveEditor(body, false);
        field(body, "暗处亮度下限（nit，0 为不限）", "curve_floor_nit");
        LinearLayout dark = card(groups[0]);
        dark.addView(text("深色模式基础曲线", 17, INK));
        body = settingsDetails(dark, "dark_curve");
        themeCurve(body);
        LinearLayout memory = card(groups[1]);
        memory.addView(text("手动记忆", 17, INK));
        body = settingsDetails(memory, "memory");
        field(body, "记忆强度", "memory_strength");
        flag(body, "跨锁屏保持", "memory_restore_unlock");
        flag(body, "跨重启保持", "memory_persist");
        flag(body, "跨自动亮度开关保持", "memory_hold_switch");
        flag(body, "跨深浅色切换保持", "memory_hold_theme");
        flag(body, "永久保持记忆", "memory_hold_forever");
        flag(body, "自定义重置时机", "memory_reset_override");
        flag(body, "自定义超时", "memory_timeout_override");
        button("将绿色曲线保存为基础曲线", this::saveLearnedCurve, body);
        LinearLayout outdoor = card(groups[2]);
        outdoor.addView(text("户外高亮", 17, INK));
        body = settingsDetails(outdoor, "outdoor");
        presets(body, "增强强度", "outdoor", "关闭", "温和增强", "均衡增强", "最大增强");
        flag(body, "户外高亮", "outdoor_enabled");
        field(body, "增强力度（%）", "outdoor_strength");
        flag(body, "HBM 触发与预算", "outdoor_hbm_tuning");
        flag(body, "强制达到节点上限", "outdoor_node_boost");
        field(body, "节点增强目标（0 为自动）", OutdoorNodeTarget.KEY);
        field(body, "户外亮度上限（nit，0 为不限）", "outdoor_max_nit");
        LinearLayout range = card(groups[2]);
        range.addView(text("开放系统映射内的高亮范围", 17, INK));
        flag(settingsDetails(range, "range"), "开放系统映射内的高亮范围", "outdoor_range_unlock");
        LinearLayout opr = card(groups[2]);
        opr.addView(text("强光下放宽画面限亮", 17, INK));
        flag(settingsDetails(opr, "opr"), "强光下放宽画面限亮", "outdoor_opr_relax");
        LinearLayout response = card(groups[3]);
        response.addView(text("光感阈值与确认时间", 17, INK));
        presets(response, "亮度响应", "response", "系统默认", "反应灵敏", "温和少动");
        flag(response, "自定义变化门槛", "threshold_override");
        flag(response, "自定义辅助光感确认", "assist_override");
        field(response, "辅助光感变亮确认", "assist_brighten");
        field(response, "辅助光感变暗确认", "assist_darken");
        field(response, "辅助光感小幅变化", "assist_small");
        LinearLayout transition = card(groups[4]);
        transition.addView(text("亮度过渡速度", 17, INK));
        flag(transition, "自定义亮度过渡", "animation_override");
        field(transition, "变亮过渡倍率（0.5–3，1 为系统速度，越大越慢）", AdvancedOptions.SPEEDS[0]);
        field(transition, "变暗过渡倍率（0.5–3，1 为系统速度，越大越慢）", AdvancedOptions.SPEEDS[1]);
        // The scene editors are created before the cards below borrow effects from scenes 7 and 2.
        scenes = new SceneSettings(this, groups[5]);
        // The two scenes whose effects the module tunes get their switches there.
        scenes.addScene(groups[2], 7);
        flag(scenes.effects(7), "阳光模式条件", "sunlight_override");
        flag(scenes.effects(2), "触摸遮挡", "touch_override");
        LinearLayout tools = card(groups[6]);
        tools.addView(text("运行状态与界面", 17, INK));
        // Quick setup starts from the settings home, as search's entry does.
        button("快速设置", () -> { closeGroup(); quickSetup.open(); }, tools);
        button("再次查看教程", () -> welcome.openTutorial(), tools);
        button("功能自检与兼容路线", this::showFeatureChecks, tools);
        LinearLayout low = card(groups[7]);
        low.addView(text("暗光稳定", 17, INK));
        body = settingsDetails(low, "low_light");
        // The low-light preset's third choice, merged into the draft like the other preset rows.
        button("暗光更稳", () -> preset("low", 2), body);
        flag(body, "暗光稳定", "low_light_stability");
        flag(body, "暗光变化门槛", "low_light_threshold");
        flag(body, "辅助光感把关", "low_light_assist_gate");
        LinearLayout lock = card(groups[7]);
        lock.addView(text("暗光锁定", 17, INK));
        body = settingsDetails(lock, "dark_lock");
        flag(body, "暗光锁定", "dark_lock_enabled");
        flag(body, "日落后锁定", "dark_lock_sunset_only");
        flag(body, "手动调整后退出锁定", "dark_lock_manual_exit");
        field(body, "进入照度（lux）", "dark_lock_enter_lux");
        field(body, "退出照度（lux）", "dark_lock_exit_lux");
        field(body, "持续暗光（分钟）", "dark_lock_minutes");
        field(body, "退出确认（秒）", "dark_lock_exit_seconds");
        field(body, "辅助光感等待（毫秒）", "low_light_assist_wait");
        field(body, "辅助光感容差", "low_light_assist_tolerance");
        LinearLayout panel = card(groups[8]);
        panel.addView(text("主屏手动亮度", 17, INK));
        // This switch is bound from controls, not the draft; bind() sets it after the other
        // binders run.
        manualPanel = new Switch(this);
        manualPanel.setText(tr("直接写入主屏节点"));
        manualPanel.setTextColor(INK);
        manualPanel.setMinHeight(dp(48));
        panel.addView(manualPanel, new LinearLayout.LayoutParams(-1, -2));
        manualPanel.setOnCheckedChangeListener((view, on) -> {
            // Ignores changes made by bind() and changes that match the current value, so loading
            // does not mark the draft dirty.
            if (binding || controls.manualPanel == on) return;
            controls.manualPanel = on;
            dirty = true;
            drawCurve();
        });
        panelLimit = new ManualPanelLimitSettings(this, panel);
        controlCenter = new ControlCenterSettings(this, groups[8]);
        LinearLayout thermal = card(groups[9]);
        thermal.addView(text("温控与显示保护", 17, INK));
        body = settingsDetails(thermal, "thermal");
        presets(body, "温度门槛", "thermal", "系统默认", "略微放宽", "更多放宽", "最大放宽");
        flag(body, "放宽显示温控", "thermal_relax");
        field(body, "温度门槛（℃）", "thermal_ceiling");
        field(body, "冷却恢复（℃）", "thermal_cooling");
        appList = new ApplicationBrightnessSettings(this, groups[10]);
        isolation = new AppIsolationSettings(this, groups[11]);
        // Runs every binder once, so the new controls show the draft's values.
        bind();
    }

    /** A switch bound to a boolean key of the draft. */
    void flag(LinearLayout parent, String title, String key) {
        Switch view = new Switch(this);
        view.setText(tr(title));
        view.setTextColor(INK);
        view.setMinHeight(dp(48));
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        // Each bind sets the switch from the draft (false when absent) and disables it while busy.
        binders.add(() -> { view.setChecked(draft.optBoolean(key)); view.setEnabled(!busy); });
        view.setOnCheckedChangeListener((button, on) -> edit(key, on));
    }

    /** A number field bound to a key of the draft. */
    void field(LinearLayout parent, String title, String key) {
        parent.addView(text(title, 13, INK));
        EditText view = input(title);
        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        // A focused field is not overwritten, so a bind during typing keeps the user's text.
        binders.add(() -> { if (!view.hasFocus()) view.setText(draft.optString(key)); });
        view.addTextChangedListener(watcher(value -> {
            try {
                // Whole numbers are stored as long, so "5" becomes 5 and "2.5" stays 2.5. Empty or
                // invalid text only shows an error, and the draft keeps its previous value.
                double parsed = Double.parseDouble(value);
                edit(key, parsed == Math.rint(parsed) ? (Object) (long) parsed : parsed);
            } catch (RuntimeException invalid) {
                view.setError(tr("请输入有效数值"));
            }
        }));
    }

    /** The dark-mode block lives in one key, so each control edits it through ThemeCurveOptions. */
    void themeCurve(LinearLayout parent) {
        Switch enabled = new Switch(this);
        enabled.setText(tr("深色模式使用单独曲线"));
        enabled.setTextColor(INK);
        enabled.setMinHeight(dp(48));
        parent.addView(enabled, new LinearLayout.LayoutParams(-1, -2));
        curveEditor(parent, true);
        parent.addView(text("切换深浅色时的手动记忆", 13, INK));
        LinearLayout modes = row(parent);
        String[] labels = {"切换时清除", "共用记忆", "分开记忆"};
        for (int i = 0; i < labels.length; i++) {
            int mode = i;
            // Mode i stores i in the dark block's memory mode: 0 clears on a switch, 1 shares, 2
            // keeps the memories apart.
            compact(labels[i], () -> themeEdit(options -> options.memoryMode = mode), modes);
        }
        binders.add(() -> {
            try {
                ThemeCurveOptions options = ThemeCurveOptions.parse(draft);
                enabled.setChecked(options.enabled);
                // The current memory mode gets a check-mark prefix.
                for (int i = 0; i < labels.length; i++) ((Button) modes.getChildAt(i)).setText((options.memoryMode == i ? "✓ " : "") + tr(labels[i]));
            } catch (Exception ignored) {
                // A malformed block keeps the controls as they are; saving reports it.
            }
        });
        enabled.setOnCheckedChangeListener((view, on) -> themeEdit(options -> options.enabled = on));
    }

    /**
     * The curve editor (dark: the dark-mode curve): quick setup's presets, and each factory knee's
     * target in percent of the factory maximum, stored as its factor, target over factory nit.
     */
    void curveEditor(LinearLayout parent, boolean dark) {
        LinearLayout presets = row(parent);
        for (int i = 0; i < CurveEditor.PRESETS.length; i++) {
            float[] multipliers = CurveEditor.PRESETS[i];
            // Button labels come from quick setup's curve labels, offset by one.
            compact(QuickSetupPlan.LABELS[1][i + 1], () -> {
                try {
                    editCurveFactors(dark, CurveEditor.preset(multipliers, factoryNits(), minimum, maximum));
                } catch (Exception error) {
                    show(tr("暂不可用：") + tr(String.valueOf(error.getMessage())));
                }
            }, presets).setTextSize(12);
        }
        parent.addView(text("拐点目标亮度（出厂最高亮度的 %）", 13, INK));
        for (int i = 0; i < 4; i++) {
            int knee = i;
            LinearLayout row = row(parent);
            TextView lux = text("", 13, MUTED);
            row.addView(lux, new LinearLayout.LayoutParams(dp(88), -2));
            EditText view = input("%");
            view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            row.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
            binders.add(() -> {
                view.setEnabled(factoryLux != null && !busy);
                // The lux label shows the factory knee, or a dash until a read supplies one.
                lux.setText((factoryLux == null ? "—" : CurvePlan.encode(new float[]{factoryLux[knee]})) + " lux");
                if (view.hasFocus()) return;
                try {
                    float[] factory = factoryNits();
                    // The target nit is the factor times the factory knee, turned into a percent
                    // using the display maximum and the top factory knee, then rounded to one
                    // decimal: 45.67 becomes 45.7.
                    float percent = CurveDisplayRange.percent(curveFactors(dark)[knee] * factory[knee], CurveDisplayRange.maximum(runtime, maximum), factory[3]);
                    view.setText(CurvePlan.encode(new float[]{Math.round(percent * 10f) / 10f}));
                } catch (Exception unknown) {
                    // Without the device's knees, or with a knee outside the range, it stays empty.
                    view.setText("");
                }
            });
            view.addTextChangedListener(watcher(value -> {
                try {
                    float[] factory = factoryNits(), factors = curveFactors(dark);
                    // The inverse of the binder: the percent becomes a target nit, and dividing by
                    // the factory knee gives the factor. A target of 200 nit over a 100 nit knee
                    // stores 2.
                    factors[knee] = CurveDisplayRange.fromPercent(Float.parseFloat(value), CurveDisplayRange.maximum(runtime, maximum), factory[3]) / factory[knee];
                    editCurveFactors(dark, factors);
                } catch (NumberFormatException invalid) {
                    view.setError(tr("请输入有效数值"));
                } catch (Exception refused) {
                    view.setError(tr(String.valueOf(refused.getMessage())));
                }
            }));
        }
    }

    float[] factoryNits() throws JSONException {
        // Null until an inspect reply carries factory_logical_nit.
        return runtime == null || !runtime.has("factory_logical_nit") ? null : SavedCurve.numbers(runtime.getJSONArray("factory_logical_nit"));
    }

    float[] curveFactors(boolean dark) throws JSONException {
        // The dark curve's factors come from the theme block; the normal curve's come from the
        // "factors" key, defaulting to neutral.
        return dark ? ThemeCurveOptions.parse(draft).factors : CurvePlan.factors(draft.optString("factors", "1,1,1,1"));
    }

    void editCurveFactors(boolean dark, float[] factors) {
        // A knee at 0 is refused here, as the stored form would be.
        CurvePlan.factors(CurvePlan.encode(factors));
        if (dark) {
            themeEdit(options -> options.factors = factors);
        } else {
            // Rebinding refreshes the other knees' percentages; the dark path rebinds inside
            // themeEdit.
            edit("factors", CurvePlan.encode(factors));
            bind();
        }
    }

    interface ThemeEdit { void apply(ThemeCurveOptions options); }

    void themeEdit(ThemeEdit change) {
        if (binding) return;
        try {
            // The whole dark block is parsed, changed and written back. A failure shows the
            // message and leaves dirty as it was.
            ThemeCurveOptions options = ThemeCurveOptions.parse(draft);
            change.apply(options);
            options.put(draft);
        } catch (Exception error) {
            show(String.valueOf(error.getMessage()));
            return;
        }
        dirty = true;
        bind();
        drawCurve();
    }

    /** A row of preset buttons; choice i merges SettingsPresets.patch(name, i) into the draft. */
    void presets(LinearLayout parent, String title, String name, String... labels) {
        parent.addView(text(title, 13, INK));
        LinearLayout row = row(parent);
        for (int i = 0; i < labels.length; i++) {
            int choice = i;
            compact(labels[i], () -> preset(name, choice), row).setTextSize(12);
        }
    }

    void preset(String name, int choice) {
        // Ignored while busy; presets need a runtime because the patch is built from the device's
        // values.
        if (busy) return;
        if (runtime == null) { show("连接设备后可选择此项"); return; }
        try {
            draft = SettingsPresets.merge(draft, SettingsPresets.patch(name, choice, runtime));
        } catch (Exception error) {
            show(tr("暂不可用：") + tr(String.valueOf(error.getMessage())));
            return;
        }
        dirty = true;
        bind();
        drawCurve();
    }

    TextWatcher watcher(java.util.function.Consumer<String> change) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
            // Only the final text is used, trimmed; changes made while binding are ignored.
            @Override public void afterTextChanged(Editable value) { if (!binding) change.accept(value.toString().trim()); }
        };
    }

    void edit(String key, Object value) {
        if (binding) return;
        try {
            // The draft is updated before the outdoor options are re-parsed. A parse failure is
            // swallowed, but the draft still counts as dirty.
            draft.put(key, value);
            outdoorOptions = OutdoorOptions.parse(draft);
        } catch (Exception ignored) {
            // Checked as a whole on save; a half-typed value must not stop the typing.
        }
        dirty = true;
        drawCurve();
    }

    /** Puts the draft's values into the plain controls without counting as an edit. */
    void bind() {
        // binding is reset in finally, so a throwing binder does not leave every listener muted.
        binding = true;
        try {
            for (Runnable binder : binders) binder.run();
            if (manualPanel != null) manualPanel.setChecked(controls.manualPanel);
        } finally {
            binding = false;
        }
    }

    void saveLearnedCurve() {
        try {
            // Copies the engine's current curve into the draft as the base curve; with no runtime
            // the capture throws, and the message is shown.
            CurveCompatibility.capture(runtime).put(draft);
        } catch (Exception error) {
            show(String.valueOf(error.getMessage()));
            return;
        }
        dirty = true;
        show("已转存为基础曲线，保存并应用后生效");
        drawCurve();
    }

    void saveAndApply() {
        if (busy) return;
        try {
            // The scene editors are committed before the set is built from sceneOptions.
            scenes.commit();
            JSONObject configuration = configuration();
            // The same checks as quick setup: a set the hooks cannot use is refused here.
            QuickSetupPlan.validate(configuration);
            ThemeCurveOptions.parse(configuration);
            submit(configuration);
        } catch (Exception error) {
            scenes.revealError();
            show(String.valueOf(error.getMessage()));
        }
    }

    /** Save and quick setup both send a configuration through here. */
    void submit(JSONObject configuration) throws JSONException {
        // The set stored on the device, from the last inspect reply; null before any read.
        JSONObject stored = lastRead == null ? null : lastRead.optJSONObject("config");
        // The submission travels as Base64 of its UTF-8 JSON text.
        run("apply", Base64.getEncoder().encodeToString(submission(this, configuration, runtime, stored).toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * What is applied: a new revision, the serial of the user the app runs as (the mapping serves
     * the owner, 0) and the baseline the set was made on, checked against the stored set.
     */
    static JSONObject submission(Context context, JSONObject configuration, JSONObject runtime, JSONObject stored) throws JSONException {
        // A copy through toString keeps the draft untouched. Each submission gets a new random
        // revision.
        JSONObject result = new JSONObject(configuration.toString()).put("revision", UUID.randomUUID().toString())
                .put("user_serial", context.getSystemService(UserManager.class).getSerialNumberForUser(android.os.Process.myUserHandle()));
        // With no runtime these keys are put as null, which removes them from the copy.
        for (String key : new String[]{"fingerprint", "baseline_id", "curve_backend"}) result.put(key, runtime == null ? null : runtime.opt(key));
        return ConfigurationCompatibility.submissionValidation(result, runtime, stored, Build.FINGERPRINT);
    }

    // ---- the draft ----

    /** The draft with the options the cards edit written in. */
    JSONObject configuration() throws JSONException {
        JSONObject result = new JSONObject(draft.toString());
        result.put("control_center_node_mode", controls.nodeSliderMode)
                .put("control_center_partition_maximum", controls.partitionMaximum)
                .put("control_center_partition_restore_auto", controls.partitionRestoreAuto)
                .put("manual_panel_enabled", controls.manualPanel)
                .put("manual_panel_maximum", controls.manualMaximum)
                .put("app_brightness_isolation", controls.appIsolation)
                .put("manual_brightness_apps", new JSONArray(controls.manualApps));
        JSONObject sceneBlock = result.optJSONObject("scene_options");
        JSONObject policies = new JSONObject();
        // A scene left as the system's is not stored, so fitting to a device without it drops nothing.
        String unchanged = new SceneOptions().entries[0].json().toString();
        for (int i = 0; i < SceneOptions.IDS.length; i++) {
            if (!sceneOptions.entries[i].json().toString().equals(unchanged)) policies.put(SceneOptions.IDS[i], sceneOptions.entries[i].json());
        }
        // Keeps any other members of an existing scene_options block and replaces only its
        // policies.
        result.put("scene_options", (sceneBlock == null ? new JSONObject() : sceneBlock).put("policies", policies));
        if (!result.has("factors")) result.put("factors", "1,1,1,1");
        return result;
    }

    void loadOptions(JSONObject configuration) throws JSONException {
        // Everything is parsed before any field changes, so a throw leaves the controls, options
        // and draft as they were.
        BrightnessControlOptions nextControls = BrightnessControlOptions.parseStored(configuration);
        OutdoorOptions nextOutdoor = OutdoorOptions.parse(configuration);
        SceneOptions nextScenes = new SceneOptions();
        JSONObject block = configuration.optJSONObject("scene_options");
        JSONObject policies = block == null ? null : block.optJSONObject("policies");
        // A missing block or missing policies leave every scene at its default.
        for (int i = 0; policies != null && i < SceneOptions.IDS.length; i++) {
            JSONObject entry = policies.optJSONObject(SceneOptions.IDS[i]);
            if (entry != null) nextScenes.entries[i] = new SceneOptions.Entry(entry);
        }
        controls = nextControls;
        outdoorOptions = nextOutdoor;
        sceneOptions = nextScenes;
        draft = new JSONObject(configuration.toString());
        bind();
        // Scene editors are written after bind, from the entries just loaded; editors not yet
        // created are skipped.
        if (scenes != null) for (SceneSettings.Editor editor : scenes.editors) if (editor != null) editor.write(sceneOptions.entries[editor.id]);
    }

    // ---- talking to the root server ----

    JSONObject request(String command, String argument) throws Exception {
        RootPanelBridge current;
        // Synchronised because requests come from the worker while onDestroy closes the bridge
        // from the main thread.
        synchronized (this) {
            if (bridge == null) bridge = new RootPanelBridge(this);
            current = bridge;
        }
        try {
            // A command gets 30 seconds to answer.
            return current.command(command, argument, 30000);
        } catch (Exception error) {
            // A broken connection is dropped; the next request starts the server again.
            synchronized (this) {
                if (bridge == current) bridge = null;
            }
            // The broken bridge is closed outside the lock, and the error goes to the caller.
            current.close();
            throw error;
        }
    }

    /** A command that holds the controls; "apply" reads the device back before it ends. */
    void run(String name, String argument) {
        if (busy) { show("另一项操作还在执行"); return; }
        busy = true;
        drawCurve();
        worker.execute(() -> {
            JSONObject reply = null, state = null;
            Exception failure = null;
            try {
                reply = request(name, argument);
                // A reply without ok becomes an error carrying the server's message, or the
                // command name when there is none.
                if (!reply.optBoolean("ok")) throw new IllegalStateException(reply.optString("message", name));
                // An inspect reply is its own read; any other command is followed by an inspect,
                // so the views show the device afterwards.
                state = name.equals("inspect") ? reply : request("inspect", null);
            } catch (Exception error) {
                failure = error;
            }
            JSONObject result = reply, read = state;
            Exception error = failure;
            ui.post(() -> {
                busy = false;
                if (destroyed) return;
                // A successful apply clears dirty even when the follow-up read failed.
                if (name.equals("apply") && result != null && result.optBoolean("ok")) {
                    dirty = false;
                    show(result.optString("message", "已保存并应用"));
                }
                // The toast is skipped when apply succeeded and only the follow-up read failed,
                // since the success message already showed.
                if (error != null && !(name.equals("apply") && read == null && result != null && result.optBoolean("ok"))) show(String.valueOf(error.getMessage()));
                // The error goes to absorb only when no read arrived.
                absorb(read, read == null ? error : null);
                // Quick setup learns which command finished and whether it failed.
                quickSetup.refreshed(name, error == null);
            });
        });
    }

    /** The root checks, tagged with what asked for them ("app-open", "manual"). */
    JSONObject selfCheck(String tag) throws Exception {
        JSONObject report = request("self-check", Base64.getEncoder().encodeToString(
                new JSONObject().put("request", tag).toString().getBytes(StandardCharsets.UTF_8)));
        if (!report.optBoolean("ok")) throw new IllegalStateException(report.optString("message"));
        return report;
    }

    /** The tick's quiet read: no busy state, no message; the first one also runs the root checks. */
    void read() {
        // Only one quiet read runs at a time. Whether it is the first is decided before the task
        // is queued.
        if (reading) return;
        reading = true;
        boolean first = rootFeatureReport == null;
        worker.execute(() -> {
            JSONObject reply = null, report = null;
            Exception failure = null;
            try {
                // A failing self-check skips the inspect; both failures end up in the same error.
                if (first) report = selfCheck("app-open");
                reply = request("inspect", null);
                if (!reply.optBoolean("ok")) throw new IllegalStateException(reply.optString("message"));
            } catch (Exception error) {
                failure = error;
            }
            JSONObject result = reply, checked = report;
            Exception error = failure;
            ui.post(() -> {
                reading = false;
                // The root report is kept even when the read is dropped. absorb is skipped while a
                // command holds the controls, because that command reads the device itself.
                if (checked != null) rootFeatureReport = checked;
                if (!destroyed && !busy) absorb(result, error);
            });
        });
    }

    /** Takes in one inspect reply, or the failure that replaced it. */
    void absorb(JSONObject reply, Exception failure) {
        // On failure only the app-side report, the logs card and the connection text change;
        // runtime and the draft keep their last values.
        if (failure != null || reply == null) {
            try {
                appFeatureReport = AppRootDiagnostics.unavailable(failure);
            } catch (JSONException ignored) {
                appFeatureReport = null;
            }
            logPanel.failed();
            connection.setText(tr("APP 读取连接中断") + "\n" + (failure == null ? "" : failure.getMessage()));
            drawCurve();
            return;
        }
        lastRead = reply;
        appFeatureReport = null;
        runtime = reply.optJSONObject("runtime");
        // The root report is replaced only when the reply carries one.
        if (reply.has("root_feature_self_check")) rootFeatureReport = reply.optJSONObject("root_feature_self_check");
        try {
            factoryLux = runtime == null || !runtime.has("factory_lux") ? null : SavedCurve.numbers(runtime.getJSONArray("factory_lux"));
        } catch (JSONException invalid) {
            factoryLux = null;
        }
        // Missing range values read as 0.
        minimum = runtime == null ? 0f : (float) runtime.optDouble("min_logical_nit", 0d);
        maximum = runtime == null ? 0f : (float) runtime.optDouble("max_logical_nit", 0d);
        loadedBaseline = runtime == null ? "" : runtime.optString("baseline_id");
        JSONObject stored = reply.optJSONObject("config");
        // Unsaved edits win over the stored set until they are saved or the app restarts.
        if (stored != null && !dirty) {
            try {
                JSONArray changed = new JSONArray();
                // Fitting uses the settled runtime and collects the labels of what it turned off
                // in changed.
                loadOptions(runtime == null ? stored : ConfigurationCompatibility.fit(stored, settled(runtime), changed));
                noticeFit(stored, changed);
            } catch (Exception error) {
                show(tr("已保存的设置无法读取：") + error.getMessage());
            }
        } else {
            // The curve editor's knees follow the device even while the draft stays.
            bind();
        }
        logPanel.update(reply, appFeatureReport);
        LogCompatibilityState summary = LogCompatibilityState.read(reply, appFeatureReport, null, english);
        connection.setText(summary.title + "\n" + summary.detail);
        if (featureChecksVisible) featurePage.render(runtime, rootFeatureReport, appFeatureReport);
        drawCurve();
        quickSetup.invite();
    }

    /** The engine status without the capabilities it still reports as pending, so fitting keeps what they serve. */
    static JSONObject settled(JSONObject runtime) throws JSONException {
        JSONObject capabilities = new JSONObject(runtime.toString());
        for (Iterator<String> keys = runtime.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // For example, "x_state": "pending" removes the capability key "x"; the "_state" key
            // itself stays.
            if (key.endsWith("_state") && "pending".equals(runtime.opt(key))) capabilities.remove(key.substring(0, key.length() - "_state".length()));
        }
        return capabilities;
    }

    /** Says once what fitting the stored set to this device turned off, or that its baseline changed. */
    void noticeFit(JSONObject stored, JSONArray changed) throws JSONException {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        // A LinkedHashSet drops repeated labels and keeps their order.
        for (int i = 0; i < changed.length(); i++) labels.add(tr(changed.getString(i)));
        String notice = labels.isEmpty() ? "" : tr("本机不支持，已关闭：") + String.join(english ? ", " : "、", labels);
        // When the stored set cannot be reused on this device, the reapply notice is put in front.
        if (runtime != null && !ConfigurationCompatibility.canReuse(stored, runtime, Build.FINGERPRINT)) {
            notice = tr(ConfigurationCompatibility.REAPPLY) + (notice.isEmpty() ? "" : "\n" + notice);
        }
        // Shown only when it differs from the last notice. An empty notice is stored too, so the
        // same notice shows again after a read with nothing to report.
        if (!notice.isEmpty() && !notice.equals(fitNotice)) show(notice);
        fitNotice = notice;
    }

    void resumeRuntime() {
        ui.removeCallbacks(tick);
        // The tick does not run while the welcome guide or quick setup is showing.
        if (visible && !destroyed && !welcome.showing() && !quickSetup.showing()) ui.post(tick);
    }

    // ---- logs page ----

    void buildLogs(LinearLayout page) {
        logPanel = new LogCompatibilityPanel(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        page.addView(logPanel.view, params);
        LinearLayout export = card(page);
        export.addView(text("日志与分析包", 17, INK));
        export.addView(text("分析包包含运行记录、兼容状态与设置，用于反馈问题。Root 不可用时导出 APP 侧报告。", 12, MUTED));
        button("导出分析包", this::exportDiagnostics, export);
    }

    /** Root collects the archive into the share folder; without root the app writes its own. */
    void exportDiagnostics() {
        if (busy) { show("另一项操作还在执行"); return; }
        busy = true;
        drawCurve();
        // The last read is captured on the main thread before the task is handed to the worker.
        JSONObject last = lastRead;
        worker.execute(() -> {
            JSONObject reply;
            try {
                try {
                    // Root is asked first; any failure, including a refused reply, falls back to
                    // the app-side export built from the last read.
                    reply = request("diagnostics", DiagnosticSharing.payload(this));
                    if (!reply.optBoolean("ok")) throw new IllegalStateException(reply.optString("message"));
                } catch (Exception failure) {
                    reply = AppRootDiagnostics.export(this, last, failure);
                }
                // A failure while preparing either archive ends the export with a message and no
                // share.
                DiagnosticSharing.prepare(this, reply);
            } catch (Exception failure) {
                String message = String.valueOf(failure.getMessage());
                ui.post(() -> { busy = false; if (!destroyed) { show(tr("导出失败：") + message); drawCurve(); } });
                return;
            }
            JSONObject result = reply;
            ui.post(() -> {
                busy = false;
                if (destroyed) return;
                drawCurve();
                show(result.optString("message", "已导出分析包"));
                DiagnosticSharing.share(this, result);
            });
        });
    }

    // ---- about page ----

    void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException missing) {
            show("没有可打开链接的应用");
        }
    }

    void copyGroupNumber() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("QQ", "100000000"));
        show("已复制群号");
    }

    void donate(String channel, String asset) {
        LinearLayout body = column();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        // The picture is shown at 240 dp with 12 dp corners.
        body.addView(image(asset, 240, 12));
        body.addView(text("截图后在" + tr(channel) + "中扫码", 13, MUTED));
        AlertDialog dialog = dialog(channel, body);
        dialog.show();
        dialogButton(dialog, "关闭", null, true);
    }

    void renderThanks(JSONObject feed) {
        thanksList.removeAllViews();
        JSONArray entries = feed.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            TextView line = text(entry.optString("name") + "：" + ThanksFeed.message(entry.optString("message")), 14, INK);
            line.setPadding(0, dp(3), 0, dp(3));
            thanksList.addView(line);
        }
        // The count includes entries that were skipped for not being objects.
        thanksStatus.setText(tr("共 ") + (entries == null ? 0 : entries.length()) + tr(" 位 · 名单来自官网，联网时自动更新"));
        try {
            about.hero.data(feed);
        } catch (JSONException ignored) {
            // The marquee keeps its previous names.
        }
    }

    /**
     * Asks the update feed (a setting in the UI store) for the latest version; the same feed
     * carries the thanks list, which is cached for the next start.
     */
    void checkUpdate(boolean userInitiated) {
        if (userInitiated && updateLabel != null) updateLabel.setText(tr("正在检查更新…"));
        // The feed base comes from the UI store when set; "update.json" is appended to it.
        String feed = getPreferences(MODE_PRIVATE).getString("update_feed", FEED);
        worker.execute(() -> {
            JSONObject answer = null;
            Exception failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feed + "update.json").openConnection();
                // Five-second connect and read timeouts keep a slow network from holding the
                // single worker for long.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream stream = connection.getInputStream()) {
                    answer = new JSONObject(ThanksFeed.read(stream));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                failure = error;
            }
            JSONObject result = answer;
            Exception error = failure;
            // Dropped when the activity is gone by the time the answer arrives.
            ui.post(() -> { if (!destroyed) updated(result, error, userInitiated); });
        });
    }

    void updated(JSONObject answer, Exception failure, boolean userInitiated) {
        if (answer == null) {
            updateLabel.setText(tr("检查更新失败，点击重试"));
            if (userInitiated) show(tr("检查更新失败：") + (failure == null ? "" : failure.getMessage()));
            return;
        }
        // The thanks list is cached only when it parses and renders; otherwise the earlier cache
        // stays.
        JSONObject thanks = answer.optJSONObject("thanks");
        if (thanks != null) {
            try {
                renderThanks(ThanksFeed.parse(thanks.toString()));
                getPreferences(MODE_PRIVATE).edit().putString("thanks_cache", thanks.toString()).apply();
            } catch (Exception ignored) {
                // A bad list in the feed keeps the cached one.
            }
        }
        String version = answer.optString("version");
        if (!newer(version, AppBuild.VERSION)) {
            updateLabel.setText(tr("已是最新版本 ") + AppBuild.VERSION);
            if (userInitiated) show("已是最新版本");
            return;
        }
        updateLabel.setText(tr("发现新版本 ") + version);
        // The start's quiet check does not cover an overlay; the label keeps the news.
        if (updateDialog != null || !userInitiated && (welcome.showing() || quickSetup.showing())) return;
        LinearLayout body = column();
        body.addView(text(answer.optString("notes"), 14, MUTED));
        UpdateDialogActions footer = new UpdateDialogActions(this);
        body.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = dialog(tr("发现新版本 ") + version, body);
        updateDialog = dialog;
        // Without a url in the feed the site address is used for the download, and also for the
        // changelog when that is missing.
        String url = answer.optString("url", "https://site.example");
        String[] labels = {"下载更新", "更新说明", "官网", "稍后"};
        String[] links = {url, answer.optString("changelog", url), "https://site.example", null};
        for (int i = 0; i < labels.length; i++) {
            String link = links[i];
            // Each choice dismisses the dialog; the last one has no link and only closes it.
            Button choice = action(labels[i], () -> { dialog.dismiss(); if (link != null) open(link); });
            if (i == 0) { choice.setTextColor(darkTheme ? BG : 0xFFFFFFFF); choice.setBackground(ripple(BLUE, 12)); }
            footer.addView(choice);
        }
        dialog.show();
    }

    /** Dotted versions compared number by number; a missing part counts as 0. */
    static boolean newer(String candidate, String current) {
        // Parts are compared as numbers: "1.10" is newer than "1.9", "1.2" equals "1.2.0", and a
        // non-numeric part such as "beta" counts as 0.
        String[] next = candidate.split("\\."), now = current.split("\\.");
        for (int i = 0; i < Math.max(next.length, now.length); i++) {
            int left = i < next.length ? number(next[i]) : 0, right = i < now.length ? number(now[i]) : 0;
            if (left != right) return left > right;
        }
        return false;
    }

    static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    // ---- navigation drawings ----

    /** Tab icon i: status (a sun), settings (sliders), logs (lines), about (an i in a ring). */
    final class NavIcon extends View {
        final int index;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean selected;

        NavIcon(int index) {
            super(MainActivity.this);
            this.index = index;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // All four icons scale with the view, so one size setting covers every tab.
            float w = getWidth(), h = getHeight(), cx = w / 2f;
            paint.setColor(selected ? BLUE : MUTED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.8f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (index == 0) {
                canvas.drawCircle(cx, h / 2f, w * 0.2f, paint);
                for (int i = 0; i < 8; i++) {
                    // Eight rays at 45° steps, drawn from 0.32 to 0.44 of the size away from the
                    // centre.
                    double angle = Math.PI * i / 4;
                    canvas.drawLine(cx + (float) Math.cos(angle) * w * 0.32f, h / 2f + (float) Math.sin(angle) * h * 0.32f,
                            cx + (float) Math.cos(angle) * w * 0.44f, h / 2f + (float) Math.sin(angle) * h * 0.44f, paint);
                }
            } else if (index == 1) {
                for (int i = 0; i < 3; i++) {
                    // Three slider lines; the middle knob sits right of centre, the other two
                    // left.
                    float y = h * (0.25f + i * 0.25f), knob = w * (i == 1 ? 0.65f : 0.35f);
                    canvas.drawLine(w * 0.12f, y, w * 0.88f, y, paint);
                    canvas.drawCircle(knob, y, w * 0.09f, paint);
                }
            } else if (index == 2) {
                canvas.drawRoundRect(w * 0.18f, h * 0.1f, w * 0.82f, h * 0.9f, w * 0.1f, w * 0.1f, paint);
                for (int i = 0; i < 3; i++) canvas.drawLine(w * 0.32f, h * (0.32f + i * 0.18f), w * 0.68f, h * (0.32f + i * 0.18f), paint);
            } else {
                canvas.drawCircle(cx, h / 2f, w * 0.4f, paint);
                canvas.drawLine(cx, h * 0.45f, cx, h * 0.7f, paint);
                canvas.drawPoint(cx, h * 0.3f, paint);
            }
        }
    }

    /** The back chevron of a header (back = true) or the forward one at the end of a result. */
    final class NavigationArrow extends View {
        final boolean back;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        NavigationArrow(boolean back) {
            super(MainActivity.this);
            this.back = back;
            // Only the back arrow takes clicks and focus; the forward one is decoration.
            setClickable(back);
            setFocusable(back);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, size = dp(6);
            paint.setColor(back ? INK : MUTED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The tip points left for back and right for forward; the two strokes meet at the tip.
            float tip = back ? cx - size / 2f : cx + size / 2f, tail = back ? cx + size / 2f : cx - size / 2f;
            canvas.drawLine(tail, cy - size, tip, cy, paint);
            canvas.drawLine(tip, cy, tail, cy + size, paint);
        }
    }

    /** English for the app's texts (the asset english.json); the search index lends its names. */
    static final Map<String, String> WORDS = new HashMap<>();

    void loadWords() {
        // The search index's names go in first, so an entry in english.json with the same key
        // replaces them.
        for (int i = 0; i < SettingsSearchIndex.GROUP_NAMES.length; i++) WORDS.put(SettingsSearchIndex.GROUP_NAMES[i], SettingsSearchIndex.GROUP_EN[i]);
        for (SettingsSearchIndex.Entry entry : SettingsSearchIndex.ENTRIES) {
            WORDS.put(entry.title, entry.enTitle);
            WORDS.put(entry.description, entry.enDescription);
        }
        try (InputStream stream = getAssets().open("english.json")) {
            JSONObject words = new JSONObject(ThanksFeed.read(stream));
            for (Iterator<String> keys = words.keys(); keys.hasNext(); ) {
                String key = keys.next();
                WORDS.put(key, words.getString(key));
            }
        } catch (Exception unreadable) {
            // Texts without an English entry show as written.
        }
    }
}
