/*
 * Seeds the app's own store and two old stores, "Launcher" and "<package>.Launcher", then opens
 * UiPreferences. Keys already in the own store survive. For other keys, the "Launcher" store wins
 * over the package-named one. The notice acknowledgement carries over, and the migrated flag gets
 * set.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiPreferencesTest {
    @Test
    public void migrationKeepsOwnKeysEarliestOldStoreAndOrsTheNotice() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(UiPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putString("theme", "own").commit();
        context.getSharedPreferences("Launcher", Context.MODE_PRIVATE).edit()
                .putString("theme", "old").putInt("page", 2).commit();
        context.getSharedPreferences(context.getPackageName() + ".Launcher", Context.MODE_PRIVATE).edit()
                .putInt("page", 3).putBoolean(UiPreferences.LEGACY_NOTICE_ACK, true).commit();

        SharedPreferences store = UiPreferences.open(context);

        assertEquals("own", store.getString("theme", null));
        // The page is 2 in "Launcher" and 3 in the package-named store, so 2 shows which store
        // takes precedence.
        assertEquals(2, store.getInt("page", 0));
        // Only the package-named store sets the acknowledgement, and it still ends up true.
        assertTrue(store.getBoolean(UiPreferences.LEGACY_NOTICE_ACK, false));
        assertTrue(store.getBoolean(UiPreferences.MIGRATED, false));
    }
}
