/*
 * Groups the hook handles added during a multi-step setup so they can be undone together. Closing
 * without a commit unhooks every collected handle in reverse order. commit() or commitTo() instead
 * keeps the hooks and hands them elsewhere. As an AutoCloseable it fits try-with-resources.
 */
package top.pribenix.lumacurve.refactor.hooking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class HookTransaction implements AutoCloseable {
    private final List<XC_MethodHook.Unhook> handles = new ArrayList<>();
    /**
     * Once set, add() throws and close() does nothing.
     */
    private boolean finished;

    public void add(XC_MethodHook.Unhook unhook) {
        if (finished) throw new IllegalStateException("Hook transaction already finished");
        this.handles.add(Objects.requireNonNull(unhook));
    }

    public void addAll(Collection<XC_MethodHook.Unhook> unhooks) {
        for (XC_MethodHook.Unhook unhook : unhooks) add(unhook);
    }

    public void commit() {
        finished = true;
        handles.clear();
    }

    public void commitTo(Collection<XC_MethodHook.Unhook> target) {
        // Handles are copied out before commit() clears the list.
        target.addAll(handles);
        commit();
    }

    @Override public void close() {
        if (finished) return;
        finished = true;
        rollbackAll(handles);
        handles.clear();
    }

    /**
     * Works on a copy and unhooks from last to first. A failing unhook is logged and does not stop
     * the rest, and a failure while logging is ignored too.
     */
    public static void rollbackAll(Collection<XC_MethodHook.Unhook> unhooks) {
        List<XC_MethodHook.Unhook> ordered = new ArrayList<>(unhooks);
        for (int index = ordered.size() - 1; index >= 0; index--) {
            try {
                ordered.get(index).unhook();
            } catch (Throwable rollbackError) {
                try {
                    XposedBridge.log("HyperLux hook rollback failed: " + rollbackError);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
