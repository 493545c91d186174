/*
 * Job service that asks a root bridge to resume mapping on a worker thread and records the outcome
 * through MappingStartup. Each job's extras carry an attempt index, which must lie within
 * MappingStartup.DELAYS, and a signal generation that is passed on to record and schedule. Only
 * one Run is current at a time: a new start stops the previous run, and onStopJob stops only the
 * matching request. The worker re-checks stopped and current under the service lock before it
 * records, finishes or schedules the next attempt, so a superseded run leaves no trace.
 */
package top.pribenix.lumacurve.refactor;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONObject;

public final class MappingRecoveryService extends JobService {
    /**
     * The one run whose outcome may still be recorded; replaced on each start and cleared when it
     * finishes or is stopped.
     */
    volatile Run current;

    @Override
    public synchronized boolean onStartJob(JobParameters params) {
        int attempt = params.getExtras().getInt(
                "attempt", 0);
        String generation = params.getExtras().getString(
                "signal", "");
        // Returning false means no work is pending, so an out-of-range attempt or a disabled
        // feature ends the job at once.
        if (attempt < 0 || attempt >= MappingStartup.DELAYS.length
                || !MappingStartup.enabled(this)) {
            return false;
        }
        Run active = current;
        // A newer start supersedes the running one: its stopped flag blocks its recording, its job
        // is finished here, and its bridge is cancelled.
        if (active != null) {
            active.stopped = true;
            jobFinished(active.params, false);
            RootPanelBridge stale = active.bridge;
            if (stale != null) stale.cancel();
        }
        Run run = new Run(params);
        current = run;
        Thread thread = new Thread(() -> {
            RootPanelBridge bridge = new RootPanelBridge(this);
            // Published so a later start or onStopJob can cancel this bridge while the command is
            // in flight.
            run.bridge = bridge;
            JSONObject response = null;
            try {
                // A run stopped before the command starts skips it and is handled as a null
                // response.
                response = run.stopped ? null
                        : bridge.command("resume-mapping", null, 8000);
                synchronized (MappingRecoveryService.this) {
                    // A null response is recorded as cancelled with an empty message; otherwise a
                    // missing state is recorded as error.
                    if (!run.stopped && current == run) {
                        MappingStartup.record(this, attempt,
                                response == null ? "cancelled"
                                        : response.optString("state", "error"),
                                response == null ? "" : response.optString("message"),
                                generation);
                    }
                }
            } catch (Exception rootError) {
                // A failing command is recorded as root_unavailable, with the exception text as
                // the message.
                synchronized (MappingRecoveryService.this) {
                    if (!run.stopped && current == run) {
                        MappingStartup.record(this, attempt, "root_unavailable",
                                rootError.toString(), generation);
                    }
                }
            } finally {
                // Runs on every path, and the reference is dropped so cancel callers no longer see
                // this bridge.
                bridge.close();
                run.bridge = null;
            }
            synchronized (MappingRecoveryService.this) {
                if (!run.stopped && current == run) {
                    // No reschedule is requested here because retries go through
                    // MappingStartup.schedule with attempt + 1, and only when retry accepts the
                    // response, which is null after an exception.
                    jobFinished(params, false);
                    current = null;
                    if (MappingStartup.retry(response, attempt)) {
                        MappingStartup.schedule(this, attempt + 1, generation);
                    }
                }
            }
        }, "HyperLux-mapping-recovery");
        thread.setDaemon(true);
        thread.start();
        // True keeps the job alive until the worker calls jobFinished.
        return true;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters params) {
        Run active = current;
        // Only stop the run that belongs to this exact job request.
        if (active != null && active.params.getJobId() == params.getJobId()
                && active.params.getExtras().getInt(
                "attempt", -1) == params.getExtras().getInt(
                "attempt", -2)
                && active.params.getExtras().getString(
                "signal", "").equals(
                        params.getExtras().getString(
                                "signal", ""))) {
            // Clearing current makes the worker's later checks fail, so it neither records nor
            // finishes.
            active.stopped = true;
            current = null;
            RootPanelBridge bridge = active.bridge;
            if (bridge != null) bridge.cancel();
        }
        // False asks the system not to reschedule this job.
        return false;
    }

    /**
     * Per-job state shared by the job callbacks and the worker thread; the fields are volatile
     * because one thread writes them and another reads them.
     */
    static final class Run {
        final JobParameters params;
        volatile boolean stopped;
        volatile RootPanelBridge bridge;

        Run(JobParameters params) {
            this.params = params;
        }
    }
}
