/*
 * Checks how saved settings are adapted to the capabilities a device reports. fit rewrites options
 * the device lacks and appends a label to changed for each setting it alters. submissionValidation
 * compares a submission with the device's baseline before dropping an unsupported option.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConfigurationCompatibilityTest {
    @Test
    public void fitDropsWhatTheDeviceLacksAfterNormalisingMemory() throws Exception {
        JSONObject raw = new JSONObject().put("memory_hold_forever", true)
                .put("control_center_node_mode", 4).put("outdoor_node_boost", true);
        JSONObject caps = new JSONObject().put("memory_mode_supported", false)
                .put("control_center_partition_supported", false).put("control_center_raw_supported", true);
        JSONArray changed = new JSONArray();
        JSONObject fitted = ConfigurationCompatibility.fit(raw, caps, changed);
        // Forever holding implies surviving restarts and unlock, which the device keeps.
        assertTrue(fitted.getBoolean("memory_persist"));
        assertTrue(fitted.getBoolean("memory_restore_unlock"));
        assertFalse(fitted.getBoolean("memory_hold_forever"));
        assertFalse(fitted.getBoolean("memory_hold_switch"));
        // Mode 4 needs the partition capability, which is reported false, so it falls back to 0.
        assertEquals(0, fitted.getInt("control_center_node_mode"));
        assertEquals("[\"跨自动亮度开关保持记忆\",\"控制中心节点映射\"]", changed.toString());
        // Mode 3 needs the raw capability, which is present.
        changed = new JSONArray();
        // raw.put changes raw in place, so this second fit sees mode 3 with every other key as
        // before.
        assertEquals(3, ConfigurationCompatibility.fit(raw.put("control_center_node_mode", 3), caps, changed)
                .getInt("control_center_node_mode"));
    }

    @Test
    public void unchangedOutdoorBoostOnAnUnsupportedDeviceIsDropped() throws Exception {
        JSONObject baseline = new JSONObject().put("fingerprint", "brand/dev:15/a").put("curve_backend", "refactor")
                .put("outdoor_node_boost", true).put("outdoor_node_target", 900);
        JSONObject caps = new JSONObject().put("curve_backend", "refactor").put("outdoor_node_supported", false);
        JSONObject raw = new JSONObject(baseline.toString());
        // Outdoor boost is unchanged from the baseline and the device lacks it, so it comes back
        // false.
        assertFalse(ConfigurationCompatibility.submissionValidation(raw, caps, baseline, "brand/dev:15/a")
                .getBoolean("outdoor_node_boost"));
        // Once the target differs from the baseline, the same unsupported boost is kept as true.
        raw.put("outdoor_node_target", 1000);
        assertTrue(ConfigurationCompatibility.submissionValidation(raw, caps, baseline, "brand/dev:15/a")
                .getBoolean("outdoor_node_boost"));
    }
}
