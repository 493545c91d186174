/* Stand-in for the window manager's activity task service: the resumed (focused) activity. */
package com.android.server.wm;

import java.util.ArrayList;
import java.util.List;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class ActivityTaskManagerService {
    ActivityRecord mLastResumedActivity;

    public void setLastResumedActivityUncheckLocked(ActivityRecord record, String reason) {
        HookFramework.call(ActivityTaskManagerService.class, "setLastResumedActivityUncheckLocked",
                new Class<?>[]{ActivityRecord.class, String.class}, this, new Object[]{record, reason}, args -> {
                    mLastResumedActivity = (ActivityRecord) args[0];
                    return null;
                });
    }

    /**
     * Always an empty list here, whereas the real service returns up to maximum running tasks.
     */
    public List<Object> getTasks(int maximum, boolean filterOnlyVisibleRecents, boolean keepIntentExtra, int displayId) {
        return new ArrayList<>();
    }
}
