package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.pribenix.lumacurve.stubs.DisplayService;

/** The hook jobs, each through HookEntry as the stand-in framework loads it into the stand-in display service. */
@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    DisplayService boot(String config) throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.Global.putString(resolver, HookRuntime.CONFIG, config);
        return DisplayService.boot(new Handler(Looper.getMainLooper()));
    }

    HookRuntime runtime(DisplayService service) {
        return HookEntry.ownerState(service.owner);
    }

    JSONObject status() throws Exception {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(Settings.Global.getString(resolver, HookRuntime.STATUS));
    }

    @Test
    public void configuredCurveDrivesTheRefactorEngine() throws Exception {
        DisplayService service = boot("{\"enabled\":true,\"revision\":\"r1\",\"factors\":\"2,1,1,1\"}");
        float factory = service.step(0f);
        float configured = service.step(0f);
        HookRuntime runtime = runtime(service);
        assertEquals("active", runtime.phase);
        assertEquals(10f, runtime.kernel.currentAt(0f), 0.01f);
        assertTrue(configured > factory);
        JSONObject status = status();
        assertEquals("refactor", status.getString("curve_backend"));
        assertEquals("r1", status.getString("revision"));
    }
}
