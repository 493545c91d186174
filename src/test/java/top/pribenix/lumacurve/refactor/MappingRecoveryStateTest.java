/*
 * Checks MappingRecoveryState's pure rules: which tables yield a recovery generation, when a
 * SystemUI status acknowledges the requested profile, and how Gate rations claims. Each test
 * builds JSON inputs and asserts only on the returned values.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappingRecoveryStateTest {
    /**
     * A table set that passes every identity check against boot count "5"; each case below changes
     * one key from this base.
     */
    static JSONObject tables() throws Exception {
        return new JSONObject().put("enabled", true).put("build", AppBuild.BUILD).put("pid", 42)
                .put("process_start", "900").put("revision", "7").put("user_serial", 0).put("mode", 3)
                .put("boot_count", "5").put("maximum", 2047).put("calibration", new JSONObject());
    }

    @Test
    public void generationNeedsEveryIdentityCheck() throws Exception {
        String generation = MappingRecoveryState.generation(tables(), "5");
        assertEquals("3", new JSONObject(generation).get("mode").toString());
        // An empty string marks a refused generation; here only the boot count argument differs
        // from the table's "5".
        assertEquals("", MappingRecoveryState.generation(tables(), "6"));
        assertEquals("", MappingRecoveryState.generation(tables().put("mode", 0), "5"));
        assertEquals("", MappingRecoveryState.generation(tables().put("user_serial", 10), "5"));
        assertEquals("", MappingRecoveryState.generation(tables().put("build", "release-4.3.0"), "5"));
        assertEquals("", MappingRecoveryState.generation(tables().put("enabled", false), "5"));
    }

    @Test
    public void acknowledgedComparesTheBoundProfile() throws Exception {
        JSONObject requested = tables();
        JSONObject status = new JSONObject().put("build", AppBuild.BUILD).put("pid", 77)
                .put("process_start", "1").put("coordinate_abi", true).put("profile_ready", true)
                .put("bound_profile", MappingRecoveryState.identity(requested));
        assertTrue(MappingRecoveryState.acknowledged(requested, status));
        // Changing one value inside the bound profile, here the maximum, makes it differ from the
        // requested identity, so acknowledgement fails.
        status.getJSONObject("bound_profile").put("maximum", 1023);
        assertFalse(MappingRecoveryState.acknowledged(requested, status));
    }

    @Test
    public void gateAllowsTwoClaimsFiveSecondsApartPerGeneration() {
        MappingRecoveryState.Gate gate = new MappingRecoveryState.Gate();
        // Traced: the empty generation is refused; "a" passes at 0, is too soon at 3000, passes
        // again at 6000, then is spent at 20000, while "b" starts its own count.
        assertFalse(gate.claim("", 0));
        assertTrue(gate.claim("a", 0));
        assertFalse(gate.claim("a", 3000));
        assertTrue(gate.claim("a", 6000));
        assertFalse(gate.claim("a", 20000));
        assertTrue(gate.claim("b", 20000));
    }
}
