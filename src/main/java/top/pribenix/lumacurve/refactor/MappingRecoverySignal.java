/*
 * Sends the mapping-ready broadcast, carrying a generation string, explicitly to this app's
 * MappingStartup ReadyReceiver. send first checks that the context holds STATUS_BAR_SERVICE and
 * throws SecurityException otherwise, so nothing is sent without it.
 */
package top.pribenix.lumacurve.refactor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

final class MappingRecoverySignal {
    static final String APP = "top.pribenix.lumacurve";
    static final String RECEIVER = APP +
            ".refactor.MappingStartup$ReadyReceiver";
    static final String ACTION = APP + ".MAPPING_READY";
    static final String PERMISSION =
            "android.permission.STATUS_BAR_SERVICE";

    static void send(Context context, String generation) {
        if (context.checkSelfPermission(PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                    "SystemUI readiness permission unavailable");
        }
        // setComponent makes the intent explicit, so only the named receiver gets it.
        context.sendBroadcast(new Intent(ACTION)
                .setComponent(new ComponentName(APP, RECEIVER))
                .putExtra("generation", generation));
    }
}
