/*
 * Keeps the screen bright on demand with one wake lock held in a static field and guarded by the
 * class monitor. set acquires the lock only while the device is interactive and unlocked, active
 * reports whether the lock is still held, and clear releases it and forgets it.
 */
package top.pribenix.lumacurve.refactor;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

final class TemporaryScreenOn {
    private static PowerManager.WakeLock hold;

    static synchronized boolean active() {
        return hold != null && hold.isHeld();
    }

    static synchronized void set(Context context, boolean on) {
        if (!on) {
            clear();
            return;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Throws instead of acquiring when the service is unavailable, the screen is off or the
        // keyguard is locked.
        if (power == null || !power.isInteractive() || keyguard == null || keyguard.isKeyguardLocked()) {
            throw new IllegalStateException("请解锁并保持主屏亮起");
        }
        // A repeat call while the lock is held returns here, so at most one lock exists.
        if (active()) {
            return;
        }
        PowerManager.WakeLock wake = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "HyperLux:TemporaryScreenOn");
        // Not reference-counted, so a single release drops the lock however many times acquire
        // ran.
        wake.setReferenceCounted(false);
        wake.acquire();
        hold = wake;
    }

    static synchronized void clear() {
        if (hold != null) {
            try {
                if (hold.isHeld()) {
                    hold.release();
                }
            } finally {
                // Runs in finally, so the field is cleared even if release throws.
                hold = null;
            }
        }
    }
}
