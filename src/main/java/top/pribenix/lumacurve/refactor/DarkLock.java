package top.pribenix.lumacurve.refactor;

import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Dark lock: after dark_lock_minutes below dark_lock_enter_lux the brightness is held by handing
 * automatic brightness over as the pause list does (owner "dark_lock"); dark_lock_exit_seconds at
 * or above dark_lock_exit_lux give it back. The lux comes from the automatic brightness
 * controller's own sensors through its SensorManager (BrightnessSensorAccess): the main sensor,
 * with the assist sensor confirming alongside when one is bound. Runs on the display thread.
 */
final class DarkLock implements SensorEventListener {
    /** While locked, automatic brightness no longer samples, so the exit is watched once a second. */
    static final int LOCKED_PERIOD_US = 1_000_000;

    final BrightnessControl control;
    final Runnable check = this::check;
    final ContentObserver manual;
    boolean enabled, sunsetOnly, manualExit;
    double enterLux, exitLux, minutes, exitSeconds;
    BrightnessSensorAccess.Binding binding;
    float main = Float.NaN, assist = Float.NaN;
    /** When the current spell of darkness (unlocked) or of light (locked) began, or -1. */
    long since = -1L;
    /** The manual brightness setting the lock holds. */
    int held = -1;

    DarkLock(BrightnessControl control) {
        this.control = control;
        manual = new ContentObserver(control.runtime.handler) {
            @Override
            public void onChange(boolean self) {
                adjusted();
            }
        };
        for (String key : new String[]{Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE}) {
            control.runtime.context.getContentResolver().registerContentObserver(Settings.System.getUriFor(key), false, manual);
        }
    }

    void configure(JSONObject config) {
        enabled = config.optBoolean("dark_lock_enabled");
        sunsetOnly = config.optBoolean("dark_lock_sunset_only");
        manualExit = config.optBoolean("dark_lock_manual_exit");
        enterLux = config.optDouble("dark_lock_enter_lux", 10d);
        exitLux = config.optDouble("dark_lock_exit_lux", 50d);
        minutes = config.optDouble("dark_lock_minutes", 1d);
        exitSeconds = config.optDouble("dark_lock_exit_seconds", 1d);
    }

    boolean locked() {
        return control.owner.equals("dark_lock");
    }

    /**
     * Listens to the controller's current sensors while the feature may run and the screen is on;
     * a new binding (Binding.same) starts the readings over.
     */
    void refresh() {
        boolean wanted = enabled && control.enabled();
        if (!wanted && locked()) release("dark_lock_disabled", true);
        BrightnessSensorAccess.Binding next = null;
        if (wanted && control.awake()) {
            try {
                next = BrightnessSensorAccess.read(control.runtime.owner);
            } catch (Throwable failure) {
                control.runtime.log("暗光锁定光感不可用：" + failure);
            }
        }
        if (next == null ? binding == null : next.same(binding)) return;
        if (binding != null) binding.manager.unregisterListener(this);
        binding = next;
        main = assist = Float.NaN;
        since = -1L;
        listen();
    }

    void listen() {
        if (binding == null) return;
        binding.manager.unregisterListener(this);
        int period = locked() ? LOCKED_PERIOD_US : SensorManager.SENSOR_DELAY_NORMAL;
        binding.manager.registerListener(this, binding.main, period, control.runtime.handler);
        if (binding.assist != null) binding.manager.registerListener(this, binding.assist, period, control.runtime.handler);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (binding == null) return;
        try {
            if (BrightnessSensorAccess.same(event.sensor, binding.main)) {
                main = BrightnessSensorAccess.mainValue(binding, event);
            } else if (BrightnessSensorAccess.same(event.sensor, binding.assist)) {
                assist = event.values[0] * binding.assistScale;
            }
        } catch (Throwable failure) {
            main = Float.NaN;
        }
        check();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void check() {
        control.runtime.handler.removeCallbacks(check);
        if (binding == null || control.runtime.closed) return;
        boolean locked = locked();
        // Main and assist confirm together: darkness is both below the entry level, light both at
        // the exit level; a missing reading (NaN) confirms neither.
        float other = binding.assist == null ? main : assist;
        boolean wanted = locked ? Math.min(main, other) >= exitLux
                : Math.max(main, other) < enterLux && eligible();
        if (!wanted) {
            since = -1L;
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (since < 0L) since = now;
        long wait = since + (long) ((locked ? exitSeconds : minutes * 60d) * 1000d) - now;
        if (wait > 0L) {
            control.runtime.handler.postDelayed(check, wait);
            return;
        }
        since = -1L;
        if (locked) release("dark_lock_light", true);
        else lock();
    }

    /** Only automatic brightness that nothing else holds is taken, and after sunset if so set. */
    boolean eligible() {
        return control.enabled() && control.owner.equals("none") && control.pausedFor.isEmpty()
                && control.awake() && control.auto() && (!sunsetOnly || control.runtime.darkLock.allowed());
    }

    void lock() {
        control.owner = "dark_lock";
        held = setting();
        control.setAuto(false);
        control.runtime.log("暗光锁定：保持当前亮度");
        listen();
        control.runtime.queuePublish();
    }

    /** Automatic brightness goes back on only when the lock gives back what it took. */
    void release(String reason, boolean restore) {
        control.owner = "none";
        control.released = reason;
        if (restore && !control.auto()) control.setAuto(true);
        control.runtime.log("暗光锁定结束：" + reason);
        listen();
        control.runtime.queuePublish();
    }

    /**
     * Automatic brightness turned back on ends the lock; a new manual level either stays held or,
     * with dark_lock_manual_exit, leaves the lock in manual mode.
     */
    void adjusted() {
        if (!locked()) return;
        if (control.auto()) {
            release("auto_restored", false);
            return;
        }
        int now = setting();
        if (now == held) return;
        held = now;
        if (manualExit) release("manual_adjustment", false);
    }

    int setting() {
        return Settings.System.getInt(control.runtime.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }
}
