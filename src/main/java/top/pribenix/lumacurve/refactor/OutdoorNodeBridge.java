/*
 * Publishes a short-lived lease file that tells a node driver whether to boost panel output. Frame
 * and state changes post evaluate onto the runtime handler. While every condition in allowed
 * holds, evaluate sends an active record and re-checks every 500 ms; otherwise it sends one
 * inactive record. send keeps only the newest record, and a single drain task on the executor
 * writes it through the sink, so file I/O stays off the handler.
 */
package top.pribenix.lumacurve.refactor;

import android.os.Process;
import android.os.SystemClock;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import top.pribenix.lumacurve.refactor.hooking.XposedBridge;

/** Announces only a configured, freshly read outdoor-maximum state to the physical-node driver. */
final class OutdoorNodeBridge {
    static final String LEASE = "/data/system/hyperlux-outdoor-node-lease";
    static final Executor IO = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "HyperLux-outdoor-lease");
        thread.setDaemon(true);
        return thread;
    });

    interface Sink { void write(String content) throws Exception; }

    final HookRuntime runtime;
    final Executor executor;
    final Sink sink;
    final Runnable check = this::evaluate;
    /**
     * writing and pending are only touched while holding this object's lock.
     */
    boolean closed, queued, requested, writing;
    String acceptedRevision = "", pending;
    /**
     * Set when a lease write fails, and keeps activation off until runtime.revision changes;
     * volatile because the executor thread sets it.
     */
    volatile boolean failed;
    volatile float frame = Float.NaN;

    OutdoorNodeBridge(HookRuntime runtime) { this(runtime, IO, OutdoorNodeBridge::writeLease); }

    OutdoorNodeBridge(HookRuntime runtime, Executor executor, Sink sink) {
        this.runtime = runtime;
        this.executor = executor;
        this.sink = sink;
    }

    /**
     * Probes the reflected fields and methods before use: a missing object returns false, and a
     * wrong return or field type throws. The result says whether HDR state is known.
     */
    static boolean interfaces(HookRuntime runtime, boolean scope) throws Exception {
        if (!OutdoorNodeProfile.matches(runtime.backend.name(), runtime.backend.max,
                65535, RawPanelOutputHooks.supports(runtime.owner.getClass()),
                scope)) return false;
        Object controller = HookEntry.get(runtime.owner, "mDisplayPowerController");
        if (controller == null) return false;
        Object state = controller.getClass().getMethod("getDisplayPowerState").invoke(controller);
        if (state == null) return false;
        for (String name : new String[] {"getScreenBrightness", "getSdrScreenBrightness"}) {
            if (state.getClass().getMethod(name).getReturnType() != float.class)
                throw new NoSuchMethodException(name + " return type");
        }
        Object clamper = HookEntry.get(controller, "mBrightnessClamperController");
        if (clamper == null) return false;
        if (clamper.getClass().getMethod("getMaxBrightness").getReturnType() != float.class)
            throw new NoSuchMethodException("getMaxBrightness return type");
        if (!(HookEntry.get(runtime.owner, "mBatteryThermalLimitBrightness") instanceof Number))
            throw new NoSuchFieldException("mBatteryThermalLimitBrightness type");
        OutdoorSdrScope.resolve(runtime.owner.getClass());
        OutdoorOutputAccess.profile(runtime);
        return runtime.hdrActive() != null;
    }

    void frame(float value) { frame = value; changed(); }

    /**
     * Schedules one evaluation unless one is already queued, and only when boosting is enabled or
     * a lease still needs releasing. A rejected post clears queued, so a later change can retry.
     */
    void changed() {
        if (!closed && !runtime.closed && (runtime.outdoor.options.nodeBoost || requested)
                && !queued) {
            queued = true;
            if (!runtime.handler.post(check)) queued = false;
        }
    }

    /**
     * Any failed precondition returns false. The final check needs the frame, screen, SDR, clamp
     * ceiling and thermal values all at exactly 1f, under the automatic strategy.
     */
    boolean allowed() throws Exception {
        if (failed || closed || runtime.closed || !runtime.outdoor.options.nodeBoost
                || !"active".equals(runtime.phase) || !runtime.appliesToUser()
                || !runtime.onDisplayThread() || !runtime.screenOn() || runtime.power == null
                || !runtime.power.isInteractive() || runtime.power.isPowerSaveMode()) return false;
        if (!OutdoorNodeProfile.matches(runtime.backend.name(), runtime.backend.max,
                65535, RawPanelOutputHooks.supports(runtime.owner.getClass()),
                runtime.outdoor.rangeSupported())
                || runtime.outdoor.access == null || runtime.outdoor.access.max() != 1f)
            return false;
        OutdoorSdrScope scope = OutdoorSdrScope.resolve(runtime.owner.getClass());
        if (scope.privacy != null && !scope.allows(runtime.owner)) return false;
        if (!runtime.outdoor.policy.active || runtime.outdoor.block() != null
                || runtime.outdoor.lux() < runtime.outdoor.options.values[1]
                || runtime.outdoor.options.values[10] != 0d) return false;
        if (!runtime.brightnessControl.owner.equals("none")
                || !runtime.brightnessControl.auto()
                || !runtime.brightnessControl.unlocked()
                || !Boolean.FALSE.equals(runtime.hdrActive())) return false;
        // Battery temperature must not exceed the lower of 43 and the thermal ceiling; with a
        // ceiling of 40, a reading of 41 fails.
        if (runtime.thermalSeverity != 0 || !Float.isFinite(runtime.batteryTemperature)
                || runtime.batteryTemperature > Math.min(43f, runtime.thermalCeiling)
                || runtime.batteryLevel < 30) return false;

        Object controller = HookEntry.get(runtime.owner, "mDisplayPowerController");
        Object state = controller.getClass().getMethod("getDisplayPowerState").invoke(controller);
        float base = ((Number) state.getClass().getMethod("getScreenBrightness")
                .invoke(state)).floatValue();
        float sdr = ((Number) state.getClass().getMethod("getSdrScreenBrightness")
                .invoke(state)).floatValue();
        Object clamper = HookEntry.get(controller, "mBrightnessClamperController");
        float ceiling = ((Number) clamper.getClass().getMethod("getMaxBrightness")
                .invoke(clamper)).floatValue();
        float thermal = ((Number) HookEntry.get(runtime.owner,
                "mBatteryThermalLimitBrightness")).floatValue();
        return frame == 1f && base == 1f && sdr == 1f && ceiling == 1f && thermal == 1f
                && "AutomaticBrightnessStrategy".equals(OutdoorOutputAccess.name(runtime));
    }

    void evaluate() {
        // A new revision clears an earlier write failure, so activation can be tried again.
        if (!acceptedRevision.equals(runtime.revision)) {
            acceptedRevision = runtime.revision;
            failed = false;
        }
        queued = false;
        // Cleared before rescheduling, so at most one periodic check stays pending.
        runtime.handler.removeCallbacks(check);
        boolean allowed;
        // Reflection errors count as not allowed, which releases any active lease.
        try { allowed = allowed(); } catch (Throwable e) { allowed = false; }
        if (allowed) {
            requested = true;
            send(true, runtime.outdoor.options.nodeTarget);
            // Each record expires 1500 ms after it is sent, so if this loop stops, the lease
            // lapses within that time.
            runtime.handler.postDelayed(check, 500L);
        } else release();
    }

    void release() {
        runtime.handler.removeCallbacks(check);
        queued = false;
        if (!requested) return;
        requested = false;
        send(false, 0);
    }

    void close() {
        release();
        closed = true;
    }

    synchronized void send(boolean active, int level) {
        long physical = OutdoorOutputAccess.physical(runtime);
        // Fields are version, pid, expiry in uptime ms, level, active flag and, for v3, the
        // physical value; pid 900 at uptime 10000 activating level 3 without a physical value
        // gives "v2 900 11500 3 1".
        pending = (physical > 0L ? "v3 " : "v2 ") + Process.myPid() + " "
                + (SystemClock.uptimeMillis() + 1500L) + " " + level + " "
                + (active ? 1 : 0) + (physical > 0L ? " " + physical : "") + "\n";
        // A running drain picks up the replaced record, so older unsent records are dropped.
        if (writing) return;
        writing = true;
        try {
            executor.execute(this::drain);
        } catch (RuntimeException e) {
            // If the executor rejects the task, writing is cleared so the next send can schedule
            // again.
            writing = false;
        }
    }

    void drain() {
        while (true) {
            String next;
            synchronized (this) {
                next = pending;
                pending = null;
                if (next == null) {
                    writing = false;
                    return;
                }
            }
            try { sink.write(next); }
            catch (Throwable e) {
                // The log runs only while failed is still false, so repeated failures log once.
                if (!failed) XposedBridge.log("HyperLux outdoor lease unavailable: " + e);
                failed = true;
            }
        }
    }

    static void writeLease(String content) throws Exception {
        // Writes a temporary sibling, limits it to its owner, then renames it over the lease so
        // readers see a whole record. The finally removes a leftover temporary file if a step
        // fails.
        File target = new File(LEASE + ".new");
        try {
            try (FileOutputStream stream = new FileOutputStream(target)) {
                stream.write(content.getBytes(StandardCharsets.US_ASCII));
            }
            Os.chmod(target.toString(), 0600);
            Os.rename(target.toString(), LEASE);
        } finally {
            target.delete();
        }
    }
}
