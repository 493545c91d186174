package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import top.pribenix.lumacurve.stubs.SettingsStore;

/**
 * Boot recovery end to end: the boot broadcast schedules the job, the JobService starts the root
 * server through su and app_process on the stand-in device, and the server's resume-mapping answer
 * is recorded and retried. The app and the server share the stand-in Settings.Global store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsStore.class)
public class MappingRecoveryServiceTest {
    @Test
    public void aBootJobAsksTheRootServerToResumeTheMappingAndRetriesWhilePending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().sourceDir = "/data/app/lumacurve/base.apk";
        Settings.Global.putString(context.getContentResolver(), RootControl.STATUS, null);
        Settings.Global.putString(context.getContentResolver(), RootControl.CONFIG, MainActivity.submission(context, new JSONObject()
                .put("enabled", true).put("control_center_node_mode", 3), null, null).toString());
        new MappingStartup.Receiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(MappingStartup.JOB);
        assertTrue(job.isExpedited());

        MappingRecoveryService service = Robolectric.setupService(MappingRecoveryService.class);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, true, false, null, null, null);
        synchronized (service) {
            assertTrue(service.onStartJob(params));
            // A second start supersedes the first run, whose job is let go at once.
            assertTrue(service.onStartJob(params));
            assertTrue(shadowOf(service).getIsJobFinished());
        }
        SharedPreferences prefs = context.getSharedPreferences(MappingStartup.PREFS, Context.MODE_PRIVATE);
        // The worker records the answer, then queues the next attempt after it lets the job go.
        JobInfo next = job;
        for (int i = 0; i < 600 && (next == null || next.getExtras().getInt("attempt") == 0); i++) {
            Thread.sleep(100);
            next = scheduler.getPendingJob(MappingStartup.JOB);
        }
        // No engine runs here, so the server answers pending and the next attempt is queued.
        assertEquals(prefs.getString("detail", ""), "pending", prefs.getString("state", ""));
        assertEquals(1, next.getExtras().getInt("attempt"));
        assertEquals("android_boot_job", new JSONObject(Settings.Global.getString(context.getContentResolver(),
                ControlCenterRoot.RECOVERY)).getString("route"));
    }

    @Test
    public void systemUisMappingReadySignalForTheCurrentTablesQueuesRecoveryOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putString(context.getContentResolver(), "boot_count", "4");
        Settings.Global.putString(context.getContentResolver(), RootControl.CONFIG, null);
        JSONObject tables = new JSONObject().put("build", "release-4.4.2").put("pid", 900).put("process_start", "77")
                .put("boot_count", "4").put("enabled", true).put("mode", 3).put("revision", "r1").put("user_serial", 0)
                .put("calibration", new JSONObject());
        Settings.Global.putString(context.getContentResolver(), "hyperlux_control_center_tables_v2", tables.toString());
        String generation = MappingRecoveryState.generation(tables, "4");
        Intent ready = new Intent("top.pribenix.lumacurve.MAPPING_READY").putExtra("generation", generation);
        new MappingStartup.ReadyReceiver().onReceive(context, ready);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertEquals(generation, scheduler.getPendingJob(MappingStartup.JOB).getExtras().getString("signal"));
        scheduler.cancelAll();
        new MappingStartup.ReadyReceiver().onReceive(context, ready);
        assertNull(scheduler.getPendingJob(MappingStartup.JOB));
    }
}
