/*
 * Holds the fixed Chinese text of a five-page tutorial: a greeting, an intro and a replay hint,
 * then per-page titles, summaries and three heading/paragraph pairs. The arrays are parallel,
 * indexed by page and then by section, and pages() and clamp() take the page range from TITLES.
 */
package top.pribenix.lumacurve.refactor;

final class TutorialContent {
    static final String HELLO = "你好";
    static final String INTRO = "欢迎使用 HyperLux\n让屏幕亮度更合你的习惯";
    static final String REPLAY = "以后可在 设置 → 运行状态与界面 再次查看教程。";

    private TutorialContent() {}
    /**
     * TITLES sets the page count, so SUMMARIES, HEADINGS and PARAGRAPHS must keep the same outer
     * length and page order.
     */
    static final String[] TITLES = {"先让模块运行起来", "蓝色基础，绿色记忆", "按环境调整亮度", "先看状态，再做调整", "遇到 BUG 或不兼容的情况"};
    static final String[] SUMMARIES = {"需要 Root 与 LSPosed；首次启用或更新后重启一次。", "长期不合适就改基础，日常不舒服就拖亮度条。", "从实际需要出发，每次先调整一项。", "状态页解释正在发生什么，蓝色文字可以点击。", "只要是 HyperOS，HyperLux 都会尽力适配。"};
    /**
     * Each inner HEADINGS array pairs by index with the same-sized PARAGRAPHS array below.
     */
    static final String[][] HEADINGS = {{"1. 启用模块", "2. 重启并授权", "3. 确认连接"}, {"蓝色：基础曲线", "绿色：手动记忆", "按需保持或保存"}, {"暗光稳定", "暗光锁定", "户外高亮"}, {"看懂亮度链路", "查看兼容与排查", "备份自己的偏好"}, {"1. 导出分析包", "2. 选择反馈方式", "3. 一起确认问题"}};
    static final String[][] PARAGRAPHS = {
            {"安装后，在 LSPosed 中启用 HyperLux，作用域选择“系统框架 / Android 系统”。", "重启手机，进入 APP 后允许 Root 授权。更新模块也需重启；平时修改参数只需保存并应用。", "状态页查看连接，日志 → 运行与兼容查看功能自检。没有对应接口的功能会单独说明，其余兼容功能仍可使用。"},
            {"某种光线下总是偏亮或偏暗？在“亮度曲线”调整对应位置，保存并应用后生效。未修改并应用设置时，沿用系统原有策略。", "开启手动记忆后，自动亮度下拖动控制中心亮度条，会影响附近照度的曲线。实际学到偏好后，状态页曲线会显示绿色。", "在“保持记忆”中分别选择跨开关、锁屏或重启保留。也可将当前绿色记忆保存为蓝色基础；这些选择不会因查看教程而改变。"},
            {"亮度在暗处频繁变化时，可调整确认时间和变化阈值；系统仍负责自动亮度与平滑过渡。", "需要在暗处保持亮度时使用。满足退出照度条件后可恢复自动；手动调整后的处理方式也可选择。", "强光下看不清时，按需选择增强预设、范围或上限。可用亮度取决于设备映射与面板，温控、电量和其他保护仍会影响输出。"},
            {"从光感输入与场景，到当前曲线、输出范围与保护，再到实际屏幕亮度。点击蓝色入口查看原因或前往对应设置。", "功能自检按本机实际接口选择路线。查看页面不会重新检测；可主动重检并展开全部路线。异常时从日志页导出分析包反馈。", "先使用预设，再按自己的感受微调。配置导入、导出用于备份自己的偏好，避免照搬其他用户或不同机型的配置。"},
            {"发现功能不支持、设置不生效或其他异常时，前往“日志”界面导出分析包，保留问题发生时的记录。", "可在“关于”界面查看群号入群反馈，也可通过项目 GitHub Issues 提交问题。两种方式均请附上分析包，说明机型、系统版本、问题现象和发生时间。", "我们会结合分析包核对实际接口，与你确认问题并尽力完善适配。"}};

    static int pages() { return TITLES.length; }
    /**
     * The result runs from 0 to pages() inclusive: with five titles, -2 becomes 0, 3 stays 3 and 9
     * becomes 5.
     */
    static int clamp(int page) { return Math.max(0, Math.min(pages(), page)); }
}
