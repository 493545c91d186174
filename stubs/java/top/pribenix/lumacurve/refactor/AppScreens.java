/*
 * The app's start here: run inside the Sandbox launcher (a Robolectric sandbox standing in for the
 * phone), it starts MainActivity at a phone's size with the update feed stand-in on localhost,
 * walks the welcome guide and the four pages, and writes one PNG of each, and of an open settings
 * group, into the folder given as args[0] (default target/screens).
 */
package top.pribenix.lumacurve.refactor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import top.pribenix.lumacurve.stubs.UpdateFeed;

import static org.robolectric.Shadows.shadowOf;

public final class AppScreens {
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/screens");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
        UpdateFeed feed = UpdateFeed.start(0, "4.5.0", "更稳定的暗光曲线与更快的读取。", "src/main/assets/thanks.json");
        // args[1] may give other qualifiers, e.g. en-w411dp-h891dp-night-xxhdpi.
        RuntimeEnvironment.setQualifiers(args.length > 1 ? args[1] : "zh-rCN-w411dp-h891dp-xxhdpi");
        UiPreferences.open(RuntimeEnvironment.getApplication()).edit().putString("update_feed", feed.address()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle(activity);
        shot(activity, new File(folder, "welcome.png"));
        activity.welcome.move(TutorialContent.pages());
        activity.welcome.close(true);
        for (Object dialog : activity.openDialogs.toArray()) ((android.app.Dialog) dialog).dismiss();
        // The first read starts the root server through su; its reply may take some seconds.
        for (int i = 0; i < 40 && activity.lastRead == null && activity.appFeatureReport == null; i++) settle(activity);
        String[] names = {"status", "settings", "logs", "about"};
        for (int page = 0; page < 4; page++) {
            activity.select(page);
            settle(activity);
            for (Object dialog : activity.openDialogs.toArray()) ((android.app.Dialog) dialog).dismiss();
            settle(activity);
            shot(activity, new File(folder, names[page] + ".png"));
        }
        activity.select(1);
        activity.openGroup(8);
        settle(activity);
        shot(activity, new File(folder, "settings-group.png"));
        controller.pause().stop().destroy();
        feed.stop();
        System.out.println("screenshots in " + folder);
    }

    /** Lets the worker's replies land and the layout and animations finish. */
    static void settle(MainActivity activity) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            looper.idleFor(Duration.ofMillis(100));
        }
    }

    static void shot(MainActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
