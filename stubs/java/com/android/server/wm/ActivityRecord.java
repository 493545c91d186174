/* Stand-in for the window manager's activity record. */
package com.android.server.wm;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class ActivityRecord {
    final String packageName;
    final int mUserId;
    boolean visibleRequested;

    public ActivityRecord(String packageName, int user) {
        this.packageName = packageName;
        mUserId = user;
    }

    /**
     * Always display 0 here, whereas the real record reports the display its task is on.
     */
    int getDisplayId() { return 0; }

    public boolean setVisibleRequested(boolean visible) {
        return (Boolean) HookFramework.call(ActivityRecord.class, "setVisibleRequested", new Class<?>[]{boolean.class},
                this, new Object[]{visible}, args -> {
                    boolean changed = visibleRequested != (Boolean) args[0];
                    visibleRequested = (Boolean) args[0];
                    return changed;
                });
    }
}
