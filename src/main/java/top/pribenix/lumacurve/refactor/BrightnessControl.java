package top.pribenix.lumacurve.refactor;

import android.app.KeyguardManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who drives the main panel ("none", "raw_panel" while a control-center session holds the node
 * through the root writer, or "dark_lock" while the dark lock holds the brightness), and the pause
 * of auto-brightness for listed foreground apps.
 */
final class BrightnessControl {
    final HookRuntime runtime;
    final DarkLock darkLock;
    BrightnessControlOptions options = BrightnessControlOptions.parseStored(new JSONObject());
    boolean active;
    String owner = "none";
    String session = "";
    String rawPhysical = "";
    int rawTarget = -1;
    boolean rawConfirmed, rawWasAuto, rawPaused, rawScreenOff;
    long lastAutoEnabledAt;
    /**
     * The panel read-back; none is attached in the display service.
     */
    ActivePanelNode.DisplaySource display;
    String released = "";
    boolean foregroundQuerying;
    long foregroundQueryGeneration;
    /**
     * The listed app that switched auto-brightness off, or "".
     */
    String pausedFor = "";
    String foregroundError = "";
    final Runnable foregroundQuery = () -> {
        long generation;
        synchronized (this) {
            foregroundQuerying = true;
            generation = ++foregroundQueryGeneration;
        }
        ForegroundApps.query(this, generation);
    };

    final Runnable renew = this::renew;

    BrightnessControl(HookRuntime runtime) {
        this.runtime = runtime;
        darkLock = new DarkLock(this);
    }

    boolean mainDisplay() {
        try {
            return ((Number) HookEntry.get(runtime.owner, "mDisplayId")).intValue() == Display.DEFAULT_DISPLAY;
        } catch (Throwable unreadable) {
            return false;
        }
    }

    boolean available() {
        return !runtime.closed && mainDisplay();
    }

    boolean enabled() {
        return active && available() && runtime.appliesToUser();
    }

    boolean awake() {
        return runtime.screenOn();
    }

    boolean unlocked() {
        KeyguardManager keyguard = runtime.context.getSystemService(KeyguardManager.class);
        return keyguard == null || !keyguard.isKeyguardLocked();
    }

    boolean auto() {
        return Settings.System.getInt(runtime.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    void setAuto(boolean value) {
        if (value) lastAutoEnabledAt = SystemClock.elapsedRealtime();
        Settings.System.putInt(runtime.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                value ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * A raw session stays valid only on the panel it was armed for.
     */
    boolean rawIdentityCurrent() {
        return owner.equals("raw_panel") && !rawPhysical.isEmpty()
                && rawPhysical.equals(runtime.controlCenter.nodes.physical());
    }

    /**
     * Takes the panel for a session: auto-brightness goes off and the root writer is asked for
     * the target until it confirms.
     */
    void armRaw(String next, int target, String physical) {
        if (!owner.equals("raw_panel")) rawWasAuto = auto();
        owner = "raw_panel";
        session = next;
        rawTarget = target;
        rawPhysical = physical;
        rawConfirmed = rawPaused = rawScreenOff = false;
        if (auto()) setAuto(false);
        writeRawLease(true);
        runtime.queuePublish();
    }

    void relinquish(String reason, boolean allAttempts) {
        if (owner.equals("raw_panel")) writeRawLease(false);
        owner = "none";
        session = "";
        rawPhysical = "";
        rawTarget = -1;
        rawConfirmed = rawPaused = rawScreenOff = false;
        released = reason;
        runtime.log("释放节点控制：" + reason);
        runtime.queuePublish();
    }

    /**
     * Writes RawPanelLease.LEASE for the root writer; a held lease is renewed every 500 ms and
     * lapses 1.5 s after the last renewal.
     */
    void writeRawLease(boolean held) {
        runtime.handler.removeCallbacks(renew);
        try {
            Path lease = Paths.get(RawPanelLease.LEASE), next = Paths.get(RawPanelLease.LEASE + ".new");
            Files.write(next, ("v1 " + Process.myPid() + " " + session + " " + (SystemClock.uptimeMillis() + 1500L)
                    + " " + rawTarget + " " + (held ? 1 : 0) + "\n").getBytes(StandardCharsets.US_ASCII));
            Files.move(next, lease, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (held) runtime.handler.postDelayed(renew, 500L);
        } catch (Throwable failure) {
            runtime.log("节点租约写入失败：" + failure);
        }
    }

    void renew() {
        if (!runtime.closed && owner.equals("raw_panel")) writeRawLease(true);
    }

    /**
     * Called on the task thread; the decision is made on the display thread.
     */
    void enqueueForeground(ForegroundApps.Snapshot snapshot) {
        runtime.handler.post(() -> foreground(snapshot));
    }

    void finishForegroundQuery(long generation, ForegroundApps.Snapshot snapshot, String message) {
        synchronized (this) {
            if (!foregroundQuerying || generation != foregroundQueryGeneration) return;
            foregroundQuerying = false;
        }
        foregroundError = message;
        foreground(snapshot);
    }

    void invalidateForeground() {
        ForegroundApps.refresh(this);
    }

    void cancelForeground() {
        synchronized (this) {
            foregroundQuerying = false;
            foregroundQueryGeneration++;
        }
        runtime.handler.removeCallbacks(foregroundQuery);
        foreground(ForegroundApps.Snapshot.unknown());
    }

    /**
     * A listed app in front turns auto-brightness off; leaving it turns auto back on, unless the
     * user changed the mode meanwhile.
     */
    void foreground(ForegroundApps.Snapshot snapshot) {
        String selected = enabled() && owner.equals("none") ? snapshot.selected(options.manualApps) : "";
        if (!selected.isEmpty() && pausedFor.isEmpty() && auto()) {
            setAuto(false);
            pausedFor = selected;
            runtime.log("暂停自动亮度：" + selected);
        } else if (selected.isEmpty() && !pausedFor.isEmpty()) {
            if (!auto()) setAuto(true);
            pausedFor = "";
        }
        runtime.queuePublish();
    }

    JSONObject status() throws JSONException {
        return new JSONObject()
                .put("owner", owner)
                .put("session", session)
                .put("raw_target", rawTarget)
                .put("raw_confirmed", rawConfirmed)
                .put("released", released)
                .put("paused_for", pausedFor)
                .put("foreground_error", foregroundError)
                .put("dark_lock_schedule", runtime.darkLock.status())
                .put("app_multiwindow_supported", ForegroundApps.multiWindowSupported)
                .put("app_error", ForegroundApps.error);
    }
}
