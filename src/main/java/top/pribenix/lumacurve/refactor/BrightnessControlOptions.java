package top.pribenix.lumacurve.refactor;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The brightness-control part of the stored configuration: control-center node mapping, the main
 * panel's manual limit, app brightness isolation and the pause-auto-brightness app list. The app
 * edits a copy as its draft; the hooks and the root side read the stored one.
 */
final class BrightnessControlOptions {
    static final int APP_LIMIT = 64;
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    /** 0 off, 1 and 2 the older coordinate modes, 3 full node control, 4 partitioned. */
    int nodeSliderMode;
    /** 0 means the device's highest node. */
    int partitionMaximum;
    boolean partitionRestoreAuto = true;
    /** 0 means the device's highest node. */
    int manualMaximum;
    boolean manualPanel;
    boolean appIsolation;
    final Set<String> manualApps = new LinkedHashSet<>();

    /** Throws on a value the hooks could not use, so a bad set is refused before it is stored. */
    static BrightnessControlOptions parseStored(JSONObject config) {
        BrightnessControlOptions options = new BrightnessControlOptions();
        options.nodeSliderMode = whole(config, "control_center_node_mode", 4, "控制中心映射模式无效");
        options.partitionMaximum = whole(config, "control_center_partition_maximum", 65535, "分区最高节点无效");
        options.partitionRestoreAuto = !config.has("control_center_partition_restore_auto")
                || flag(config, "control_center_partition_restore_auto");
        options.manualMaximum = whole(config, "manual_panel_maximum", 65535, "主屏手动上限无效");
        options.manualPanel = flag(config, "manual_panel_enabled");
        options.appIsolation = flag(config, "app_brightness_isolation");
        JSONArray apps = config.optJSONArray("manual_brightness_apps");
        if (config.has("manual_brightness_apps") && apps == null || apps != null && apps.length() > APP_LIMIT)
            throw new IllegalArgumentException("暂停自动亮度名单无效");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            Object name = apps.opt(i);
            if (!(name instanceof String) || !validPackage((String) name))
                throw new IllegalArgumentException("暂停自动亮度名单包含无效包名");
            options.manualApps.add((String) name);
        }
        return options;
    }

    private static int whole(JSONObject config, String key, int maximum, String error) {
        if (!config.has(key)) return 0;
        Object value = config.opt(key);
        double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (!(number >= 0 && number <= maximum && number == Math.rint(number)))
            throw new IllegalArgumentException(error);
        return (int) number;
    }

    private static boolean flag(JSONObject config, String key) {
        Object value = config.opt(key);
        if (value != null && !(value instanceof Boolean)) throw new IllegalArgumentException("设置开关无效：" + key);
        return Boolean.TRUE.equals(value);
    }

    /** The engine capability each slider mode needs; every mode below 3 needs the slider one. */
    static String capability(int mode) {
        return mode == 4 ? "control_center_partition_supported"
                : mode == 3 ? "control_center_raw_supported" : "control_center_slider_supported";
    }

    /** Boot recovery serves an enabled mapping of the primary user (serial 0) only; null is false. */
    static boolean mappingRecoveryWanted(JSONObject config) {
        if (config == null || !config.optBoolean("enabled")) return false;
        int mode = config.optInt("control_center_node_mode");
        return mode >= 1 && mode <= 4 && config.optInt("user_serial", -1) == 0;
    }

    static boolean validPackage(String name) {
        return name != null && name.length() <= 255 && PACKAGE.matcher(name).matches();
    }

    /** The ceiling the manual panel really uses: 0 means the device maximum. */
    static int manualCeiling(int stored, int deviceMaximum) {
        return stored <= 0 ? deviceMaximum : Math.min(stored, deviceMaximum);
    }
}
