/*
 * Schedules a one-shot job that retries mapping recovery after boot, app update, user unlock or a
 * mapping-ready broadcast. Both receivers route into schedule(), which first checks the enabled
 * flag and then either queues an expedited job or a delayed job chosen by attempt number. Shared
 * preferences are the common state: the enabled cache, the last run's generation, state and
 * attempt, and the ready_generation marker. record() writes that state and report() reads it back,
 * and schedule() and ready() use it to avoid queuing repeat jobs in the same boot.
 */
package top.pribenix.lumacurve.refactor;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public final class MappingStartup {
    static final String PREFS = "hyperlux_mapping_startup";
    /**
     * A single job id is shared by every attempt, so scheduling again replaces whatever job is
     * still pending rather than adding a second one.
     */
    static final int JOB = 44001;
    /**
     * Indexed by attempt number, so the array length is also the maximum attempt count: attempt 0
     * waits 3000 ms and attempt 3 waits 60000 ms.
     */
    static final long[] DELAYS = {3000L, 10000L, 30000L, 60000L};

    static boolean wanted(JSONObject config) {
        return BrightnessControlOptions.mappingRecoveryWanted(config);
    }

    /**
     * Caches the wanted flag so it can be read when the global config is missing, and cancels any
     * queued job once recovery is turned off.
     */
    static void remember(Context context, JSONObject config) {
        if (config == null) return;
        boolean wanted = wanted(config);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", wanted).apply();
        if (!wanted) {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) scheduler.cancel(JOB);
        }
    }

    /**
     * The global config wins when present and no longer than 28,000 characters, and reading it
     * also refreshes the cache. An absent, oversized or unparsable config falls back to the cached
     * flag, which defaults to false.
     */
    static boolean enabled(Context context) {
        try {
            String text = Settings.Global.getString(context.getContentResolver(), HookRuntime.CONFIG);
            if (text != null && text.length() <= 28_000) {
                JSONObject config = new JSONObject(text);
                remember(context, config);
                return wanted(config);
            }
        } catch (Exception ignored) {
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    static boolean supported(Context context) {
        return context.getSystemService(JobScheduler.class) != null;
    }

    /**
     * Tags recorded state with the current boot count so state from an earlier boot never matches;
     * yields an empty string when the count is unavailable.
     */
    static String generation(Context context) {
        try {
            String value = Settings.Global.getString(context.getContentResolver(), "boot_count");
            return value == null ? "" : AppBuild.BUILD + ":" + value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Retries only an ok result still in the pending state while a later delay exists: with four
     * delays, attempt 2 allows a retry (3 < 4) but attempt 3 does not.
     */
    static boolean retry(JSONObject result, int attempt) {
        return result != null
                && result.optBoolean("ok")
                && "pending".equals(result.optString("state"))
                && attempt >= 0
                && attempt + 1 < DELAYS.length;
    }

    static boolean schedule(Context context, int attempt) {
        return schedule(context, attempt, "");
    }

    static boolean schedule(Context context, int attempt, String generationHint) {
        if (attempt < 0 || attempt >= DELAYS.length || !enabled(context)) return false;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return false;
        // Only the plain boot-receiver call is deduplicated; a ready signal passes a generation
        // hint and always reaches the scheduling code below.
        if (attempt == 0 && generationHint.isEmpty()) {
            if (scheduler.getPendingJob(JOB) != null) return true;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String current = generation(context);
            String state = prefs.getString("state", "");
            // A finished or out-of-attempts run in this boot needs no new job.
            boolean exhausted = (!state.isEmpty() && !state.equals("pending"))
                    || prefs.getInt("attempt", 0) + 1 >= DELAYS.length;
            // Needs a known boot count that matches the stored generation, so without one the
            // check never short-circuits and a new job is queued.
            if (!current.isEmpty() && current.equals(prefs.getString("generation", "")) && exhausted) return true;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("attempt", attempt);
        extras.putString("signal", generationHint);
        // The first attempt tries an expedited job with no delay. A rejected schedule call or a
        // RuntimeException from the builder falls through to the ordinary delayed job.
        if (attempt == 0) {
            try {
                JobInfo expedited = new JobInfo.Builder(
                        JOB, new ComponentName(context, MappingRecoveryService.class))
                        .setExpedited(true)
                        .setExtras(extras)
                        .build();
                if (scheduler.schedule(expedited) == JobScheduler.RESULT_SUCCESS) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putString("dispatch", "expedited")
                            .apply();
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // The deadline is the delay plus 15 s, so attempt 1 runs no sooner than 10000 ms and no
        // later than 25000 ms.
        JobInfo job = new JobInfo.Builder(
                JOB, new ComponentName(context, MappingRecoveryService.class))
                .setMinimumLatency(DELAYS[attempt])
                .setOverrideDeadline(DELAYS[attempt] + 15_000L)
                .setExtras(extras)
                .build();
        boolean scheduled = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        if (scheduled) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("dispatch", "scheduled")
                    .apply();
        }
        return scheduled;
    }

    /**
     * Acts only when the broadcast's generation matches the one derived from the current tables
     * setting and boot count, and when that setting is present and no longer than 260,000
     * characters.
     */
    static boolean ready(Context context, Intent intent) {
        if (intent == null || !MappingRecoverySignal.ACTION.equals(intent.getAction())) return false;
        try {
            String tables = Settings.Global.getString(
                    context.getContentResolver(),
                    ControlCenterEngine.TABLES);
            String boot = Settings.Global.getString(context.getContentResolver(), "boot_count");
            if (tables == null || tables.length() > 260_000) return false;
            String generation = MappingRecoveryState.generation(new JSONObject(tables), boot);
            if (generation.isEmpty()
                    || !generation.equals(intent.getStringExtra("generation"))) {
                return false;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // When recovery is off and no config exists at all, the broadcast itself turns
            // recovery on; an explicit config that disables it still wins.
            if (!enabled(context)) {
                String config = null;
                try {
                    config = Settings.Global.getString(
                            context.getContentResolver(), HookRuntime.CONFIG);
                } catch (Exception ignored) {
                }
                if (config != null) return false;
                prefs.edit().putBoolean("enabled", true).apply();
            }
            String state = prefs.getString("state", "");
            // Skip if this generation was already handled or recovery is known to be impossible in this boot.
            if (generation.equals(prefs.getString("ready_generation", ""))
                    || (generation(context).equals(prefs.getString("generation", ""))
                    && (state.equals("root_unavailable")
                    || state.equals("unavailable")
                    || state.equals("unsupported")))) {
                return false;
            }
            // Claims this generation before scheduling so duplicate broadcasts are skipped; the
            // claim is cleared below if scheduling fails, which lets a later broadcast try again.
            prefs.edit()
                    .putString("ready_generation", generation)
                    .putLong("ready_elapsed_ms", SystemClock.elapsedRealtime())
                    .apply();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            JobInfo pending = scheduler == null ? null : scheduler.getPendingJob(JOB);
            // An expedited job already waiting is left alone, since scheduling the same id would
            // replace it.
            if (pending != null && pending.isExpedited()) return true;
            boolean scheduled = schedule(context, 0, generation);
            if (!scheduled) {
                prefs.edit().putString("ready_generation", "").apply();
            }
            return scheduled;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void record(Context context, int attempt, String state, String detail) {
        record(context, attempt, state, detail, "");
    }

    /**
     * commit() writes synchronously, so the state is stored on disk before this returns. An empty
     * trigger is recorded as boot_receiver, anything else as systemui_ready, and detail is cut to
     * 300 characters.
     */
    static void record(Context context, int attempt, String state, String detail, String trigger) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("generation", generation(context))
                .putString("trigger", trigger.isEmpty()
                        ? "boot_receiver"
                        : "systemui_ready")
                .putInt("attempt", attempt)
                .putString("state", state)
                .putString("detail", detail == null
                        ? ""
                        : detail.substring(0, Math.min(300, detail.length())))
                .putLong("elapsed", SystemClock.elapsedRealtime())
                .commit();
    }

    /**
     * Builds a diagnostic snapshot from the stored values, with defaults for keys never written,
     * plus whether a job is pending right now.
     */
    static JSONObject report(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        return new JSONObject()
                .put("route", "android_boot_job")
                .put("configured", prefs.getBoolean("enabled", false))
                .put("state", prefs.getString("state", "not_run"))
                .put("detail", prefs.getString("detail", ""))
                .put("attempt", prefs.getInt("attempt", 0))
                .put("elapsed_ms", prefs.getLong("elapsed", 0))
                .put("pending", scheduler != null && scheduler.getPendingJob(JOB) != null)
                .put("maximum_attempts", DELAYS.length)
                .put("trigger", prefs.getString("trigger", "boot_receiver"))
                .put("dispatch", prefs.getString("dispatch", ""))
                .put("ready_elapsed_ms", prefs.getLong("ready_elapsed_ms", 0));
    }

    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            // Boot, package replacement and user unlock can all arrive in one boot; schedule()'s
            // pending-job and exhausted-run checks keep these from queuing repeat work.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_USER_UNLOCKED.equals(action)) {
                schedule(context, 0);
            }
        }
    }

    public static final class ReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is ignored; all filtering, deduplication and scheduling happen in
            // ready().
            ready(context, intent);
        }
    }
}
