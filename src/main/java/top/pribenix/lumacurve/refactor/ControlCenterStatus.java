/*
 * Reads control-center slider settings from a status JSON object, with a backup JSON as a
 * fallback, and maps mode numbers to labels and to whether they can be chosen. Mode 0 means off.
 * Only 0, 3 and 4 are offered as visible modes.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlCenterStatus {
    static int[] visibleModes() {
        return new int[] { 0, 3, 4 };
    }

    static String label(int mode) {
        if (mode == 4) return "分区节点控制";
        if (mode == 3) return "完整节点控制";
        return "关闭";
    }

    /**
     * Tries three sources in turn: the slider maximum, then the backup's main_panel_node
     * node_maximum, then outdoor_node_maximum. Each is accepted only if it is in 11..65535. For
     * example, a slider maximum of 10 falls through to the backup, and if no source is valid the
     * result is 0.
     */
    static int maximum(JSONObject status, JSONObject backup) {
        JSONObject slider = status == null ? null : status.optJSONObject("control_center_slider");
        int value = slider == null ? 0 : slider.optInt("maximum");
        if (value > 10 && value <= 0xffff) return value;
        JSONArray features = backup == null ? null : backup.optJSONArray("features");
        if (features != null) {
            for (int index = 0; index < features.length(); index++) {
                JSONObject feature = features.optJSONObject(index);
                // Stops at the first main_panel_node entry whose node_maximum is valid; an
                // out-of-range entry lets the scan continue.
                if (feature == null || !"main_panel_node".equals(feature.optString("id"))) continue;
                int backupValue = feature.optInt("node_maximum");
                if (backupValue > 10 && backupValue <= 0xffff) return backupValue;
            }
        }
        value = status == null ? 0 : status.optInt("outdoor_node_maximum");
        return value > 10 && value <= 0xffff ? value : 0;
    }

    static double ordinary(JSONObject status) {
        JSONObject slider = status == null ? null : status.optJSONObject("control_center_slider");
        JSONObject partition = slider == null ? null : slider.optJSONObject("partition");
        double node = partition == null ? Double.NaN : partition.optDouble("node", Double.NaN);
        // Only a fraction strictly between 0 and 1 is returned, so 0, 1, a missing value or a
        // non-numeric value all become NaN, which callers must test with Double.isNaN.
        return Double.isFinite(node) && node > 0D && node < 1D ? node : Double.NaN;
    }

    static boolean selectable(JSONObject status, int mode, int maximumMode) {
        // Off and maximumMode need no support flag; every other mode needs its capability.
        if (mode == 0 || mode == maximumMode) return true;
        // With a null status, only off and maximumMode are selectable.
        return status != null && status.optBoolean(BrightnessControlOptions.capability(mode));
    }
}
