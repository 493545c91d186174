/*
 * Checks QuickSetupPlan with plain JUnit. build merges a list of answer indices into the current
 * configuration, validates the result and leaves the caller's draft untouched. unavailable
 * explains which options a device description cannot carry. Stored values out of range are refused
 * with an IllegalArgumentException that carries a message.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QuickSetupPlanTest {
    /**
     * A device that supports every feature except the outdoor range, with factory logical nits of
     * 2, 100, 300 and 500.
     */
    private static JSONObject device() throws Exception {
        return new JSONObject().put("factory_logical_nit", new JSONArray(new double[] {2, 100, 300, 500}))
                .put("min_logical_nit", 2).put("max_logical_nit", 500)
                .put("response_supported", true).put("threshold_override_supported", true)
                .put("persistent_memory_supported", true).put("memory_persist_supported", true)
                .put("outdoor_supported", true).put("outdoor_range_supported", false)
                .put("thermal_supported", true);
    }

    @Test
    public void answersMergeIntoAValidatedConfiguration() throws Exception {
        JSONObject current = new JSONObject().put("factors", "1,1,1,1").put("curve_floor_nit", 5)
                .put("saved_base_curve", new JSONObject()).put("outdoor_node_boost", true)
                .put("outdoor_node_target", 900).put("threshold_override", true);
        // 响应: 系统默认, 日常: 稍亮, 记忆: 跨重启保持, 户外: 均衡增强, 温控: 更多放宽
        JSONObject merged = QuickSetupPlan.build(current, device(), new int[] {1, 2, 3, 0, 3, 3});

        // The merge both overwrites and keeps: the floor drops from 5 to 0 and the saved base
        // curve is removed, while outdoor_node_target 900 from the draft survives.
        float[] factors = CurvePlan.factors(merged.getString("factors"));
        assertEquals(1.2f, factors[0], 1e-6f);
        assertEquals(1.0f, factors[3], 1e-6f);
        assertEquals(0, merged.getInt("curve_floor_nit"));
        assertFalse(merged.has("saved_base_curve"));
        assertFalse(merged.getBoolean("response_override"));
        assertFalse(merged.getBoolean("threshold_override"));
        assertTrue(merged.getBoolean("memory_persist"));
        assertTrue(merged.getBoolean("memory_restore_unlock"));
        assertTrue(merged.getBoolean("outdoor_enabled"));
        assertEquals(85, merged.getInt("outdoor_strength"));
        assertFalse(merged.getBoolean("outdoor_node_boost"));
        assertEquals(900, merged.getInt("outdoor_node_target"));
        assertEquals(46, merged.getInt("thermal_ceiling"));
        // The caller's draft is left as it was.
        assertTrue(current.has("saved_base_curve"));
    }

    @Test
    public void optionsTheDeviceCannotCarryAreReported() throws Exception {
        JSONObject device = device();
        // unavailable returns a non-empty explanation when an answer needs support the device
        // lacks, and an empty string when everything is supported; a null device also yields a
        // non-empty answer.
        assertTrue(QuickSetupPlan.unavailable(4, 4, device).length() > 0);
        assertTrue(QuickSetupPlan.unavailable(2, 4, device.put("memory_forever_supported", false)).length() > 0);
        assertEquals("", QuickSetupPlan.unavailable(4, 3, device));
        assertTrue(QuickSetupPlan.unavailable(1, 2, null).length() > 0);
    }

    @Test
    public void aStoredOptionSetTheHooksCannotUseIsRefused() throws Exception {
        // Each entry sets one stored value of the wrong type or outside what is accepted, such as
        // an exit lux below the enter lux or a string that is not a package name.
        String[] bad = {"{\"control_center_node_mode\":7}", "{\"control_center_partition_maximum\":2.5}",
                "{\"manual_brightness_apps\":[\"not a package\"]}", "{\"app_brightness_isolation\":\"yes\"}",
                "{\"memory_strength\":-1}", "{\"outdoor_node_target\":5}", "{\"outdoor_max_nit\":\"x\"}",
                "{\"dark_lock_enter_lux\":60,\"dark_lock_exit_lux\":50}", "{\"thermal_ceiling\":70}",
                "{\"animation_override\":1}", "{\"animation_darken_factor\":5}", "{\"outdoor_strength\":150}"};
        for (String config : bad) {
            try {
                // With the empty answer set, any refusal has to come from the stored configuration
                // itself.
                QuickSetupPlan.build(new JSONObject(config), device(), QuickSetupPlan.empty());
                fail(config);
            } catch (IllegalArgumentException expected) {
                // The refusal must also say why; an empty message fails, with the offending config
                // as the assertion text.
                assertFalse(config, expected.getMessage().isEmpty());
            }
        }
    }
}
