/*
 * Gates node mapping on screen state: allowsNodes is true only for an interactive, unlocked
 * device, and observe calls back whenever that state may have changed.
 */
package top.pribenix.lumacurve.refactor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

final class ControlCenterScreen {
    /**
     * A null context, a missing service or a platform error all count as not allowed.
     */
    static boolean allowsNodes(Context context) {
        if (context == null) return false;
        try {
            Object keyguard = context.getSystemService(Context.KEYGUARD_SERVICE);
            Object power = context.getSystemService(Context.POWER_SERVICE);
            // 仅在亮屏且已解锁时允许节点映射。
            return keyguard instanceof KeyguardManager && power instanceof PowerManager
                    && ((PowerManager) power).isInteractive()
                    && !((KeyguardManager) keyguard).isKeyguardLocked();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Screen off, screen on and user present each run changed with no payload, and the receiver is
     * registered as not exported.
     */
    static void observe(Context context, Runnable changed) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent ignoredIntent) {
                changed.run();
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
