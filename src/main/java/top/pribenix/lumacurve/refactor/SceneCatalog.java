package top.pribenix.lumacurve.refactor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What each system scene is and what the engine reports about it. The engine publishes scene
 * <id> as runtime "scene_<id>": {active, values}, beside "scene_<id>_supported" and its _state.
 */
final class SceneCatalog {
    static final String[] BRIEF = {
            "夜间驾驶时由系统调整自动亮度",
            "步行时系统放慢降亮",
            "手指遮住光感时系统暂停取光",
            "距离传感器遮挡时系统忽略照度变化",
            "流式距离确认遮挡时系统跳过降亮",
            "反射或 AON 确认期间系统推迟降亮",
            "夜间唤醒时系统使用夜间亮度目标",
            "手动亮度下强光持续时系统提亮",
            "游戏中系统防止误降亮"
    };
    static final String[] EFFECTS = {
            "场景期间使用系统的夜间驾驶亮度策略。",
            "延长降亮确认，走动时不频繁变暗。",
            "遮挡期间不接收环境照度，避免误降亮。",
            "遮挡期间丢弃照度变化，避免误降亮。",
            "确认遮挡后跳过这次亮度变化。",
            "确认期间推迟降亮，由系统决定是否继续。",
            "按系统夜间唤醒目标设定亮度。",
            "开启系统阳光屏，提高手动亮度下的可读性。",
            "游戏触摸保护期间不降低亮度。"
    };

    static final class Row {
        final boolean active;
        /** The system's current parameters as text, "" when not reported. */
        final String values;

        Row(boolean active, String values) {
            this.active = active;
            this.values = values;
        }
    }

    /** One row per scene id; a missing runtime gives empty rows. */
    static List<Row> read(JSONObject runtime, long elapsedRealtime) {
        List<Row> rows = new ArrayList<>();
        for (String id : SceneOptions.IDS) {
            JSONObject scene = runtime == null ? null : runtime.optJSONObject("scene_" + id);
            rows.add(new Row(scene != null && scene.optBoolean("active"),
                    scene == null ? "" : scene.optString("values")));
        }
        return rows;
    }

    static String briefState(Row row, JSONObject runtime, long elapsedRealtime) {
        if (runtime == null) return "未连接";
        return row.active ? "场景进行中" : "未触发";
    }
}
