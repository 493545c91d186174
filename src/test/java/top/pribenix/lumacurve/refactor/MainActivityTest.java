/*
 * Drives MainActivity under Robolectric in a Chinese locale, with the tests grouped by the app's
 * jobs. controller seeds preferences, builds the activity and swaps its worker for a no-op, so no
 * request runs until a test takes one of three routes. connect feeds a canned runtime through
 * absorb. useRoot points the activity at the one shared root bridge and runs work synchronously.
 * script replays fixed replies and captures every command line sent. find and click reach views by
 * their text or hint, and idle drains the main looper after each action so posted UI work lands
 * before the asserts.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import top.pribenix.lumacurve.stubs.UpdateFeed;

/**
 * The app's jobs through MainActivity as the program joins it. Root jobs run against the root
 * server stand-in (the tests' JVM runs on the stand-in device), or, where they need the display
 * engine, against scripted replies that record the commands MainActivity sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
public class MainActivityTest {
    /** One root server for the whole class: starting it costs a JVM. */
    static RootPanelBridge root;

    /**
     * Runs once after every test in the class, and clears the field so a later run of the class
     * builds a new bridge.
     */
    @AfterClass
    public static void stopRoot() {
        if (root != null) root.close();
        root = null;
    }

    /**
     * The factory curve maps 0, 10, 100 and 1000 lux to 2, 50, 200 and 500 logical nit, and every
     * support flag is on. Each call builds a new object, so a test that put()s over a field, such
     * as baseline_id or a support flag, changes only its own copy.
     */
    static JSONObject runtime() throws Exception {
        return new JSONObject().put("curve_backend", "refactor").put("curve_coordinate", "logical_nit")
                .put("phase", "active").put("baseline_id", "b1")
                .put("factory_lux", new JSONArray("[0,10,100,1000]")).put("factory_logical_nit", new JSONArray("[2,50,200,500]"))
                .put("min_logical_nit", 2).put("max_logical_nit", 500)
                .put("control_center_slider", new JSONObject().put("maximum", 2047).put("partition", new JSONObject().put("node", 0.75)))
                .put("control_center_partition_supported", true).put("control_center_raw_supported", true)
                .put("app_auto_supported", true).put("app_brightness_isolation_supported", true)
                .put("response_supported", true).put("thermal_supported", true);
    }

    /**
     * Tests that need recreate use controller instead, because they need to keep the
     * ActivityController.
     */
    static MainActivity start(boolean welcomed) {
        return controller(welcomed).get();
    }

    static ActivityController<MainActivity> controller(boolean welcomed) {
        // These preferences are committed before the activity is built, so onCreate reads them.
        // The welcome flag decides whether the guide covers the pages, the quick-setup invitation
        // is marked as seen, and the update feed points at a local address that only tests with
        // their own feed replace.
        UiPreferences.open(RuntimeEnvironment.getApplication()).edit().putBoolean(WelcomeGuide.COMPLETE_KEY, welcomed)
                .putBoolean("quick_setup_invitation_seen_v1", true).putString("update_feed", "http://localhost:9/").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Nothing reaches the root server unless a test connects it.
        controller.get().worker = work -> { };
        // The lifecycle runs through visible, so the views are attached and can be clicked when
        // the test begins.
        return controller.start().postCreate(null).resume().visible();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void connect(MainActivity activity) throws Exception {
        // The reply passes through absorb just as a read reply would, so the status and curves
        // fill in without any bridge or worker.
        activity.absorb(new JSONObject().put("ok", true).put("connected", true).put("runtime", runtime()), null);
        idle();
    }

    /** Requests go to the root server stand-in, one at a time on the calling thread. */
    static void useRoot(MainActivity activity) {
        // The bridge is built lazily on first use, shared by every later test, and closed only by
        // stopRoot.
        if (root == null) root = new RootPanelBridge(RuntimeEnvironment.getApplication());
        activity.bridge = root;
        // A synchronous worker finishes each root request before the next test line runs.
        activity.worker = Runnable::run;
        activity.reading = false;
    }

    /** Replies the given answers in order and records each command line MainActivity sends. */
    static ByteArrayOutputStream script(MainActivity activity, JSONObject... replies) {
        StringBuilder lines = new StringBuilder();
        // Replies are queued one per line behind the RootControl.REPLY prefix, and they are
        // consumed in order, so the n-th request gets the n-th reply. For example, two replies r1
        // and r2 become REPLY r1 and REPLY r2 on two lines.
        for (JSONObject reply : replies) lines.append(RootControl.REPLY).append(reply).append('\n');
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        RootPanelBridge bridge = new RootPanelBridge(activity);
        bridge.replies = new BufferedReader(new StringReader(lines.toString()));
        // Whatever the bridge writes lands in sent. The input and error streams are empty, and the
        // process reports that it is alive with exit value 0, so it is used like a running
        // process.
        bridge.process = new Process() {
            @Override public OutputStream getOutputStream() { return sent; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
            @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
            @Override public int waitFor() { return 0; }
            @Override public int exitValue() { return 0; }
            @Override public void destroy() { }
            @Override public boolean isAlive() { return true; }
        };
        activity.bridge = bridge;
        activity.worker = Runnable::run;
        activity.reading = false;
        return sent;
    }

    static String commands(ByteArrayOutputStream sent) {
        StringBuilder names = new StringBuilder();
        // Only the first word of each line is kept. For example, the lines "inspect", "apply
        // <payload>" and "inspect" yield "inspect apply inspect".
        for (String line : sent.toString().split("\n")) names.append(line.split(" ")[0]).append(' ');
        return names.toString().trim();
    }

    /** The first view under root that shows this text (a label, button or field hint). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Only a TextView that is also of the requested type can match, by its text or its hint.
        // The search is depth-first in child order, so the first match in layout order wins, and
        // null comes back when nothing matches.
        if (type.isInstance(root) && root instanceof TextView
                && (text.equals(String.valueOf(((TextView) root).getText())) || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks what shows the text: the view itself, or the card that holds it. */
    static void click(View root, String text) {
        View view = find(root, TextView.class, text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static View latestDialog() {
        // The latest dialog's decor view, so find and click can search its contents.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // Job 1: launch, floating navigation, back, theme and language.
    @Test
    public void navigationMovesBetweenPagesAndBackClosesTheTopmostFirst() {
        // A completed welcome keeps the guide from covering the pages.
        MainActivity activity = start(true);
        assertEquals(0, activity.page);
        // The label reads in Chinese because the class's qualifiers set the zh-rCN locale.
        assertEquals("状态", activity.floatingNavigation.labels[0].getText().toString());
        activity.floatingNavigation.tabs[2].performClick();
        idle();
        assertEquals(2, activity.page);
        assertEquals(View.VISIBLE, activity.scrolls[2].getVisibility());
        assertEquals(View.GONE, activity.scrolls[0].getVisibility());
        activity.select(1);
        click(activity.settingsHome, "温控与显示保护");
        assertEquals(9, activity.settingsGroup);
        // Back closes the innermost thing first: the open group, then page 1 back to page 0, and
        // on page 0 it finishes the activity.
        activity.onBackPressed();
        assertEquals(-1, activity.settingsGroup);
        assertEquals(1, activity.page);
        activity.onBackPressed();
        assertEquals(0, activity.page);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "en-w411dp-h891dp-night")
    public void darkThemeAndEnglishFollowTheSystem() {
        MainActivity activity = start(true);
        // Both flags come from the "en" and "night" qualifiers on this test.
        assertTrue(activity.darkTheme && activity.english);
        assertEquals(0xFF11151C, activity.BG);
        assertEquals("Status", activity.floatingNavigation.labels[0].getText().toString());
        assertNotNull(find(activity.settingsHome, TextView.class, "Thermal display protection"));
        // Text that is already English passes through unchanged.
        assertEquals("Save and apply", activity.tr(activity.tr("保存并应用")));
    }

    @Test
    public void recreationKeepsThePageGroupDraftAndOpenGuide() throws Exception {
        // Before recreating, the test builds up state in layers: a connected runtime, page 1,
        // group 8, a control-center option choice that makes the draft dirty, and an open
        // tutorial.
        ActivityController<MainActivity> controller = controller(true);
        MainActivity activity = controller.get();
        connect(activity);
        activity.select(1);
        activity.openGroup(8);
        activity.controlCenter.options[1].performClick();
        activity.welcome.openTutorial();
        controller.recreate();
        MainActivity next = controller.get();
        // Recreation yields a new instance, yet the unsaved draft, the open guide, the page, the
        // group and the slider mode all carry over.
        assertTrue(next != activity && next.dirty && next.welcome.showing());
        assertEquals(1, next.page);
        assertEquals(8, next.settingsGroup);
        assertEquals(3, next.controls.nodeSliderMode);
    }

    // Job 2: the first-run welcome guide, and its replay from settings group 6.
    @Test
    public void welcomeGuideOnFirstRunOnlyLeavesByCompletingAndReplaysFromGroupSix() {
        // On a first run the guide shows and the main root is hidden.
        MainActivity first = start(false);
        assertTrue(first.welcome.showing());
        assertEquals(View.GONE, first.root.getVisibility());
        first.onBackPressed();
        assertTrue("back on a first run's greeting leaves the app", first.isFinishing());

        MainActivity activity = start(false);
        // The loop clicks "next" once per tutorial page, taking the count from
        // TutorialContent.pages(), then clicks the closing button.
        for (int page = 0; page < TutorialContent.pages(); page++) click(activity.welcome.root, "下一步");
        click(activity.welcome.root, "开始使用");
        assertFalse(activity.welcome.showing());
        assertEquals(View.VISIBLE, activity.root.getVisibility());
        // Completion is stored under COMPLETE_KEY in the activity's preferences, the same key
        // controller seeds.
        assertTrue(activity.getPreferences(0).getBoolean(WelcomeGuide.COMPLETE_KEY, false));
        activity.select(1);
        activity.openGroup(6);
        click(activity.groups[6], "再次查看教程");
        assertTrue(activity.welcome.showing());
        // Back during a replay only closes the guide, unlike the first run, where it finished the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.welcome.showing());
        assertFalse(activity.isFinishing());
    }

    // Job 3: the status page shows the connection and draws the draft curve from the runtime.
    @Test
    public void statusPageShowsTheRuntimeAndDrawsTheDraftCurve() throws Exception {
        MainActivity activity = start(true);
        // Nothing is drawn until a runtime has arrived.
        assertNull(activity.curves);
        connect(activity);
        assertTrue(activity.connection.getText().toString().startsWith("自定义亮度正在运行"));
        // The second baseline point is the 50 nit that the canned runtime gives for 10 lux.
        assertEquals(50f, activity.curves.baselineNit[1], 0.01f);
        activity.select(1);
        activity.openGroup(0);
        // The 10 lux knee to 12 % of the factory maximum (500 nit): 60 nit, factor 60 / 50.
        knee(activity, "10 lux").setText("12");
        idle();
        assertTrue(activity.dirty);
        // Only the second factor, the one for the 10 lux knee, moves to 1.2.
        assertEquals("1,1.2,1,1", activity.draft.getString("factors"));
        assertEquals("the preview follows the unsaved knee", 60f, activity.curves.baselineNit[1], 0.01f);
    }

    static EditText knee(MainActivity activity, String lux) {
        // The lux label's parent row holds the input field as its second child.
        return (EditText) ((ViewGroup) find(activity.groups[0], TextView.class, lux).getParent()).getChildAt(1);
    }

    @Test
    public void aKneeAboveTheAllowedMaximumIsRefusedAndLeavesTheDraft() throws Exception {
        MainActivity activity = start(true);
        connect(activity);
        EditText knee = knee(activity, "10 lux");
        // 120 % of the 500 nit maximum would be 600 nit, above max_logical_nit, so the field shows
        // an error, and the draft and the dirty flag stay as they were.
        knee.setText("120");
        idle();
        assertEquals("请输入范围内的数值", String.valueOf(knee.getError()));
        assertEquals("1,1,1,1", activity.draft.getString("factors"));
        assertFalse(activity.dirty);
    }

    // Job 4: a group's option edited into the draft, saved and applied through root, read back.
    @Test
    public void settingsAreSavedAndAppliedThroughRootAndReadBack() throws Exception {
        MainActivity activity = start(true);
        // The save below goes through the real root bridge, synchronously.
        useRoot(activity);
        activity.select(1);
        activity.openGroup(7);
        // The dark_lock card is made visible directly, so its switch can be clicked without
        // unfolding the card.
        activity.details.get("dark_lock").setVisibility(View.VISIBLE);
        click(activity.groups[7], "日落后锁定");
        assertTrue(activity.dirty);
        click(activity.settingsActions, "保存并应用");
        // The latest toast is the failure message, so a failed save explains itself.
        assertFalse(ShadowToast.getTextOfLatestToast(), activity.dirty);
        // lastRead is the reply read back after the save, so this checks what root stored rather
        // than the local draft.
        assertTrue(activity.lastRead.getJSONObject("config").getBoolean("dark_lock_sunset_only"));
        // The save stamps a revision and the owner's user serial, which the mapping needs.
        assertFalse(activity.lastRead.getJSONObject("config").getString("revision").isEmpty());
        assertEquals(0, activity.lastRead.getJSONObject("config").getInt("user_serial"));
        assertTrue(activity.draft.getBoolean("dark_lock_sunset_only"));
    }

    @Test
    public void savingRefusesADraftTheHooksCannotUse() throws Exception {
        MainActivity activity = start(true);
        // With no replies scripted, an empty sent stream proves that validation stopped the save
        // before any command was written.
        ByteArrayOutputStream sent = script(activity);
        // The exit level of 50 lux is not above the enter level of 60 lux, which the hooks cannot
        // use.
        activity.draft.put("dark_lock_enter_lux", 60).put("dark_lock_exit_lux", 50);
        activity.saveAndApply();
        assertEquals("暗光锁定的恢复照度须高于锁定照度", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent.size());
    }

    @Test
    public void theDraftRoundTripsThroughTheStoredConfiguration() throws Exception {
        MainActivity activity = start(true);
        // Non-default values in the controls, the app list and a scene entry make the round trip
        // cover each of them.
        activity.controls.nodeSliderMode = 4;
        activity.controls.manualApps.add("com.example.video");
        activity.sceneOptions.entries[3] = new SceneOptions.Entry(new JSONObject("{\"mode\":\"block\"}"));
        JSONObject stored = activity.configuration();
        MainActivity other = start(true);
        other.loadOptions(stored);
        // Equal strings mean that loadOptions followed by configuration() reproduces every stored
        // key and value.
        assertEquals(stored.toString(), other.configuration().toString());
        assertEquals("block", other.sceneOptions.entries[3].mode);
        try {
            other.loadOptions(new JSONObject().put("control_center_node_mode", 9));
            fail("a stored mode the hooks do not know is refused");
        } catch (IllegalArgumentException expected) {
            // The refused load leaves the mode of 4 from the earlier load untouched.
            assertEquals(4, other.controls.nodeSliderMode);
        }
    }

    @Test
    public void aStoredSetIsFittedToTheDeviceOnReadAndTheUserToldOnce() throws Exception {
        MainActivity activity = start(true);
        // The fingerprint and baseline match the device and the canned runtime, so only the
        // feature check changes the set.
        JSONObject stored = new JSONObject().put("enabled", true).put("memory_persist", true).put("memory_restore_unlock", true)
                .put("fingerprint", android.os.Build.FINGERPRINT).put("baseline_id", "b1").put("curve_backend", "refactor");
        JSONObject read = new JSONObject().put("ok", true).put("runtime", runtime().put("persistent_memory_supported", false)).put("config", stored);
        activity.absorb(read, null);
        assertFalse(activity.draft.getBoolean("memory_persist"));
        assertEquals("本机不支持，已关闭：保持记忆", ShadowToast.getTextOfLatestToast());
        // The same read absorbed a second time adds no second notice, so the toast count stays at
        // 1.
        activity.absorb(read, null);
        assertEquals(1, ShadowToast.shownToastCount());
        // A feature the engine still waits for is kept, with no notice.
        stored.put("manual_brightness_apps", new JSONArray().put("com.example.reader"));
        // A "pending" state counts as still waited for, so the app list survives even though
        // app_auto_supported is false.
        activity.absorb(read.put("runtime", runtime().put("app_auto_supported", false).put("app_auto_supported_state", "pending")), null);
        assertEquals("com.example.reader", activity.draft.getJSONArray("manual_brightness_apps").getString(0));
        assertEquals(1, ShadowToast.shownToastCount());
        // A set made on another baseline is to be applied again.
        activity.absorb(read.put("runtime", runtime().put("baseline_id", "b2")), null);
        assertEquals(ConfigurationCompatibility.REAPPLY, ShadowToast.getTextOfLatestToast());
    }

    // Job 5: settings search jumps to a group's card, or to the feature checks.
    @Test
    public void searchOpensTheGroupAndUnfoldsTheCard() {
        MainActivity activity = start(true);
        activity.select(1);
        activity.search.input.setText("温控");
        idle();
        // A search term hides the settings home and lists matching results in its place.
        assertEquals(View.GONE, activity.settingsHome.getVisibility());
        click(activity.search.results, "温控与显示保护");
        assertEquals(9, activity.settingsGroup);
        assertEquals(View.VISIBLE, activity.details.get("thermal").getVisibility());
        activity.search.input.setText("功能自检");
        idle();
        // A feature-check result switches to page 2 and opens the checks rather than a group.
        click(activity.search.results, "功能自检与兼容路线");
        assertEquals(2, activity.page);
        assertTrue(activity.featureChecksVisible);
    }

    // Job 6: the quick setup wizard inspects the device, then applies the merged configuration.
    @Test
    public void quickSetupInspectsThenAppliesTheChosenPresets() throws Exception {
        MainActivity activity = start(true);
        connect(activity);
        // The three replies answer, in order, the first inspect, the apply and the inspect that
        // follows the apply.
        ByteArrayOutputStream sent = script(activity,
                new JSONObject().put("ok", true).put("runtime", runtime()),
                new JSONObject().put("ok", true).put("message", "配置已保存并应用"),
                new JSONObject().put("ok", true).put("runtime", runtime()));
        activity.select(1);
        activity.openGroup(6);
        click(activity.groups[6], "快速设置");
        // The dialog's start button opens the wizard.
        click(latestDialog(), "开始设置");
        assertTrue(activity.quickSetup.showing());
        click(activity.quickSetup.root, "下一步");
        // A preset is chosen on the first step, and then the "next" clicks walk through the
        // remaining steps to the save.
        click(activity.quickSetup.root, "稍亮");
        for (int step = 1; step < 6; step++) click(activity.quickSetup.root, "下一步");
        click(activity.quickSetup.root, "保存并应用");
        assertFalse(activity.quickSetup.showing());
        assertTrue(commands(sent).startsWith("inspect apply inspect"));
        // The second command line carries the applied configuration as Base64 JSON in its second
        // word. Decoding it shows that the factors changed from all ones, that baseline_id came
        // from the runtime and that a revision was stamped.
        String payload = sent.toString().split("\n")[1].split(" ")[1];
        JSONObject applied = new JSONObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
        assertFalse(applied.getString("factors").equals("1,1,1,1"));
        assertEquals("b1", applied.getString("baseline_id"));
        assertTrue(applied.has("revision"));
        assertFalse(activity.dirty);
    }

    // Job 7: the feature self-check page, and a re-check through root.
    @Test
    public void featureChecksShowTheCombinedReportsAndRecheckThroughRoot() {
        MainActivity activity = start(true);
        useRoot(activity);
        activity.select(2);
        // The route entry on the log page opens the feature checks.
        activity.logPanel.routeEntry.performClick();
        idle();
        assertTrue(activity.featureChecksVisible);
        assertEquals(View.VISIBLE, activity.featurePage.root.getVisibility());
        activity.featurePage.refresh.performClick();
        idle();
        // The refresh goes through root, and the report it returns records the request as "manual"
        // along with a non-empty feature list.
        assertEquals("manual", activity.rootFeatureReport.optString("check_request"));
        assertTrue(activity.rootFeatureReport.optJSONArray("features").length() > 0);
        assertNotNull(find(activity.featurePage.body, TextView.class, "运行与工具"));
        // Back closes the checks before anything else and leaves page 2 showing.
        activity.onBackPressed();
        assertFalse(activity.featureChecksVisible);
        assertEquals(View.VISIBLE, activity.scrolls[2].getVisibility());
    }

    // Job 8: the analysis archive exported through root and shared from the provider.
    @Test
    public void logsExportTheArchiveThroughRootAndShareIt() throws Exception {
        // The device's app cache, where root accepts the share folder; Robolectric's own cache
        // folder name links to it.
        java.nio.file.Path cache = Files.createDirectories(Paths.get("/storage/emulated/0/Android/data/top.pribenix.lumacurve/cache"));
        java.nio.file.Path link = Paths.get("/storage/emulated/0/top.pribenix.lumacurve-cache");
        // The link is created only once, because it survives between tests.
        if (!Files.exists(link)) Files.createSymbolicLink(link, cache);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        MainActivity activity = start(true);
        useRoot(activity);
        activity.select(2);
        click(activity.pages[2], "导出分析包");
        // The export starts a chooser; if none starts, the latest toast becomes the failure
        // message.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("top.pribenix.lumacurve.diagnostics", uri.getAuthority());
        try (InputStream zip = activity.getContentResolver().openInputStream(uri)) {
            // A ZIP archive begins with "PK", so 'P' is its first byte.
            assertEquals('P', zip.read());
        }
    }

    @Test
    public void withoutRootTheAppReportsItsOwnChecksAndExportsItsOwnArchive() throws Exception {
        MainActivity activity = start(true);
        JSONObject refused = new JSONObject().put("ok", false).put("message", "Root 未授权");
        // Two refusals, one for the read and one for the export's root request.
        script(activity, refused, refused);
        activity.read();
        idle();
        // Once root refuses, the app builds its own feature report and the first status row shows
        // that the read failed.
        assertEquals("app_observed_failure", activity.appFeatureReport.getString("mode"));
        assertEquals("读取失败", activity.logPanel.states[0].getText().toString());
        activity.select(2);
        click(activity.pages[2], "导出分析包");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The app's own archive is shared through MediaStore's "media" authority instead of the
        // diagnostics provider.
        assertEquals("media", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
    }

    // Job 9: the about page: update check on the feed, thanks list, group number, links, donate.
    @Test
    public void aboutChecksTheUpdateFeedAndFillsTheThanksList() throws Exception {
        UpdateFeed feed = UpdateFeed.start(0, "9.9.9", "新版本说明", "src/main/assets/thanks.json");
        try {
            MainActivity activity = start(true);
            // The feed address is replaced after start, overriding the local default that
            // controller seeded.
            activity.getPreferences(0).edit().putString("update_feed", feed.address()).commit();
            // A synchronous worker finishes the network check on the test thread.
            activity.worker = Runnable::run;
            activity.select(3);
            activity.updateLabel.performClick();
            idle();
            assertEquals("发现新版本 9.9.9", activity.updateLabel.getText().toString());
            assertNotNull(activity.updateDialog);
            // The test expects two rows in the thanks list from the served thanks file, and
            // expects a copy cached under thanks_cache.
            assertEquals(2, activity.thanksList.getChildCount());
            assertNotNull(activity.getPreferences(0).getString("thanks_cache", null));
            click(activity.about.sheet, "复制群号");
            assertEquals("100000000", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            click(activity.about.sheet, "官网");
            assertEquals(Uri.parse("https://site.example"), shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            feed.stop();
        }
    }

    @Test
    public void aFeedWithoutANewerVersionLeavesTheAppUpToDate() throws Exception {
        // The feed offers the current version with ".0" appended; for example, a build of 1.2 is
        // offered 1.2.0, which the app must not treat as newer.
        UpdateFeed feed = UpdateFeed.start(0, AppBuild.VERSION + ".0", "", null);
        try {
            MainActivity activity = start(true);
            activity.getPreferences(0).edit().putString("update_feed", feed.address()).commit();
            activity.worker = Runnable::run;
            // Calling checkUpdate directly does what clicking the label did in the previous test.
            activity.checkUpdate(true);
            idle();
            assertEquals("已是最新版本 " + AppBuild.VERSION, activity.updateLabel.getText().toString());
            assertNull(activity.updateDialog);
        } finally {
            feed.stop();
        }
    }

    // Job 10: control-center mapping: mode, scope check and SystemUI restart through root, limits.
    @Test
    public void controlCenterModeChecksTheScopeRestartsSystemUiAndTakesTheLimits() throws Exception {
        MainActivity activity = start(true);
        connect(activity);
        // This reply reports the scope present, the module enabled and the injection current, and
        // it answers both the check before the restart and the one after it.
        JSONObject present = new JSONObject().put("ok", true).put("control_center_setup",
                new JSONObject().put("scope_state", "present").put("module_enabled", true).put("injection_state", "current"));
        ByteArrayOutputStream sent = script(activity, present,
                new JSONObject().put("ok", true).put("message", "系统界面已重启"), present);
        activity.select(1);
        activity.openGroup(8);
        // The third option sets node mode 4 and marks the draft dirty.
        activity.controlCenter.options[2].performClick();
        idle();
        assertEquals(4, activity.controls.nodeSliderMode);
        assertTrue(activity.dirty);
        assertEquals("系统界面已加载 · 点击核对作用域", activity.controlCenter.setup.status.getText().toString());
        activity.controlCenter.setup.restart.performClick();
        idle();
        // The restart only goes out after it is confirmed in the dialog.
        click(latestDialog(), "重启");
        assertEquals("系统界面已重启", ShadowToast.getTextOfLatestToast());
        // Advancing the clock by 1.3 s lets the delayed recheck run, which sends the second
        // mapping-setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("mapping-setup restart-system-ui mapping-setup", commands(sent));
        // The two limits feed separate keys: the typed maximum becomes the partition maximum, and
        // the panel input becomes the manual panel maximum.
        activity.controlCenter.maximumInput.setText("1800");
        activity.controlCenter.setLimit.performClick();
        activity.manualPanel.performClick();
        activity.panelLimit.input.setText("1500");
        activity.panelLimit.apply.performClick();
        JSONObject configuration = activity.configuration();
        assertEquals(4, configuration.getInt("control_center_node_mode"));
        assertEquals(1800, configuration.getInt("control_center_partition_maximum"));
        assertTrue(configuration.getBoolean("manual_panel_enabled"));
        assertEquals(1500, configuration.getInt("manual_panel_maximum"));
    }

    // Job 11: the pause-auto-brightness app list and the isolation switch.
    @Test
    public void appListTakesValidPackagesAndIsolationSwitches() throws Exception {
        MainActivity activity = start(true);
        connect(activity);
        activity.select(1);
        activity.openGroup(10);
        // An invalid name is refused and a valid one is added, so the list ends up holding only
        // the valid package.
        for (String name : new String[]{"not a package", "com.example.video"}) {
            click(activity.groups[10], "按包名添加");
            View dialog = latestDialog();
            // The input field is found by its hint text.
            find(dialog, EditText.class, "com.example.app").setText(name);
            click(dialog, "添加");
        }
        assertEquals("[com.example.video]", activity.controls.manualApps.toString());
        // Each listed app gets a remove button.
        assertNotNull(find(activity.groups[10], TextView.class, "移除"));
        activity.openGroup(11);
        activity.isolation.choice.performClick();
        JSONObject configuration = activity.configuration();
        assertEquals("[\"com.example.video\"]", configuration.getJSONArray("manual_brightness_apps").toString());
        assertTrue(configuration.getBoolean("app_brightness_isolation"));
    }

    // Job 14: the archive is served read-only by the provider.
    @Test
    public void providerServesArchivesReadOnly() throws Exception {
        MainActivity activity = start(true);
        String name = "LumaCurve-analysis-20260101-120000-abcdef.zip";
        // The file is written straight into the sharing directory, and its name follows the
        // archive name pattern the provider serves.
        try (FileOutputStream output = new FileOutputStream(new File(DiagnosticSharing.directory(activity), name))) {
            output.write("PK-archive".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = Uri.parse("content://top.pribenix.lumacurve.diagnostics/zip/" + name);
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("PK-archive", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each case is refused with FileNotFoundException: an existing archive opened for writing,
        // and a file that does not exist opened for reading.
        for (String[] refused : new String[][]{{name, "w"}, {"other.zip", "r"}}) {
            try {
                activity.getContentResolver().openFileDescriptor(Uri.parse("content://top.pribenix.lumacurve.diagnostics/zip/" + refused[0]), refused[1]);
                fail(refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) {
                // Only existing archives, only for reading.
            }
        }
    }
}
