package top.pribenix.lumacurve.refactor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How each system brightness scene takes part: "system" keeps the system's own rule, "block"
 * keeps the scene out of brightness control, "condition" lets it take part only while extra
 * conditions hold. Stored per scene id under scene_options.policies.
 */
final class SceneOptions {
    static final String[] IDS = {"night_driving", "step", "touch", "proximity", "stream_proximity",
            "reflection", "night_wake", "manual_sunlight", "game"};
    static final String[] NAMES = new String[IDS.length];
    static {
        for (int i = 0; i < IDS.length; i++) NAMES[i] = CompatibilityCatalog.sceneName(IDS[i]);
    }
    /** Lux sources, in the editor's order: fused, main sensor, assist sensor. */
    static final String[] SOURCES = {"fused", "main", "assist"};
    /** Cover conditions, in the order of SceneSettings.coverLabels(). */
    static final String[] COVERS = {"any", "proximity_covered", "proximity_clear",
            "stream_covered", "stream_clear", "touch_protected", "touch_released"};
    private static final String[] MODES = {"system", "block", "condition"};

    final Entry[] entries = new Entry[IDS.length];

    SceneOptions() {
        for (int i = 0; i < entries.length; i++) entries[i] = new Entry();
    }

    static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }

    private static int position(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    static final class Entry {
        final String mode;
        final Condition condition;

        private Entry() {
            mode = "system";
            condition = new Condition();
        }

        Entry(JSONObject value) throws JSONException {
            mode = value.optString("mode", "system");
            if (position(MODES, mode) < 0) throw new IllegalArgumentException("场景模式无效");
            JSONObject stored = value.optJSONObject("condition");
            condition = stored == null ? new Condition() : new Condition(stored);
            // Only a custom entry must name a condition; the others keep theirs for later.
            if (mode.equals("condition") && !condition.time && !condition.lux && condition.cover.equals("any")) {
                throw new IllegalArgumentException("至少选择一项附加条件");
            }
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("mode", mode).put("condition", condition.json());
        }
    }

    static final class Condition {
        boolean time, lux;
        String source = SOURCES[0], cover = COVERS[0];
        /** Minutes since midnight; start after end spans midnight. */
        int start = 22 * 60, end = 7 * 60;
        double min = 0, max = 50;
        /** Milliseconds, 0..60000. */
        double confirmEnter = 2000, confirmExit = 2000;

        private Condition() {
        }

        private Condition(JSONObject value) {
            time = value.optBoolean("time");
            lux = value.optBoolean("lux");
            source = value.optString("source", source);
            cover = value.optString("cover", cover);
            start = value.optInt("start", start);
            end = value.optInt("end", end);
            min = value.optDouble("min", min);
            max = value.optDouble("max", max);
            confirmEnter = value.optDouble("confirm_enter", confirmEnter);
            confirmExit = value.optDouble("confirm_exit", confirmExit);
            if (position(SOURCES, source) < 0 || position(COVERS, cover) < 0) {
                throw new IllegalArgumentException("场景条件选项无效");
            }
            if (start < 0 || start >= 1440 || end < 0 || end >= 1440) {
                throw new IllegalArgumentException("时间请输入 HHmm");
            }
            if (!(min >= 0) || !(max >= min) || !Double.isFinite(max)) {
                throw new IllegalArgumentException("最低照度不能高于最高照度");
            }
            if (!(confirmEnter >= 0 && confirmEnter <= 60000 && confirmExit >= 0 && confirmExit <= 60000)) {
                throw new IllegalArgumentException("确认时间请输入 0–60 秒（最多三位小数）");
            }
        }

        /** A fresh object each time: callers change the copy they get. */
        JSONObject json() throws JSONException {
            return new JSONObject().put("time", time).put("lux", lux).put("source", source)
                    .put("cover", cover).put("start", start).put("end", end).put("min", min)
                    .put("max", max).put("confirm_enter", confirmEnter).put("confirm_exit", confirmExit);
        }
    }
}
