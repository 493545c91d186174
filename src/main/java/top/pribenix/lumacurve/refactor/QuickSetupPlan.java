/*
 * Turns the answers to a six-question brightness quick setup into a settings patch. Each answer is
 * a level index into its topic's LABELS row, and level 0 means leave that topic's settings alone.
 * patch maps one topic and level to a JSON fragment, using device capabilities read from runtime.
 * unavailable runs the same mapping only to report why a choice cannot be used. build merges every
 * non-zero answer over a copy of the current settings and then validates the result.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONObject;

final class QuickSetupPlan {

	/**
	 * COUNT sets the length of every per-topic array and of the levels array.
	 */
	static final int COUNT = 6;
	static final String INVITATION_KEY = "quick_setup_invitation_seen_v1";
	static final String[] TOPICS = {
		"响应速度", "日常亮度", "记忆保持", "暗光体验", "户外高亮", "温控限制"
	};
	static final String[] QUESTIONS = {
		"光线变化时\n你希望亮度怎样响应？",
		"日常使用时\n你更喜欢怎样的亮度？",
		"你希望手动调过的亮度\n被记住多久？",
		"在暗处\n屏幕亮度会来回变化吗？",
		"在强光下\n你希望屏幕再亮一些吗？",
		"温度升高时\n你希望减少屏幕降亮吗？"
	};
	static final String[] NOTES = {
		"灵敏更快跟上环境，温和可以减少小幅波动。只调整本机支持的光感门槛与确认时间。",
		"以本机原始曲线为起点调整，不套用其他机型的亮度配置。",
		"日常拖动控制中心亮度条，就能形成手动偏好。保持范围与自动亮度是否运行是两回事。",
		"暗光稳定让自动调节少些波动；暗光锁定会暂时保持亮度，环境变亮后恢复自动。",
		"已有 nit 上限继续有效；增强程度仍受设备能力、温控、电量与高亮时长限制，不保证达到固定 nit。",
		"仅调整显示层限亮，严重过热仍交回系统。放宽越多，可能发热和耗电越多。"
	};
	/**
	 * A row's length sets the valid levels for its topic, and DETAILS rows match entry for entry;
	 * for example, topic 2 has five levels, 0 to 4.
	 */
	static final String[][] LABELS = {
		{"未修改", "系统默认", "反应灵敏", "温和少动"},
		{"未修改", "系统默认", "稍亮", "柔和"},
		{"未修改", "系统默认", "跨锁屏保持", "跨重启保持", "永久保持"},
		{"未修改", "没有遇到", "暗光稳定", "暗光锁定"},
		{"未修改", "系统默认", "温和增强", "均衡增强", "最大增强"},
		{"未修改", "系统默认", "略微放宽", "更多放宽", "最大放宽"}
	};
	static final String[][] DETAILS = {
		{
			"沿用你已设置的响应方式。",
			"沿用系统原有门槛与确认时间。",
			"更快确认变化，让亮度及时跟上环境。",
			"延长确认并提高变化门槛，减少频繁调节。"
		},
		{
			"保留当前基础曲线及自定义下限。",
			"恢复本机原始蓝色基础曲线。",
			"中低光下适当提亮，高照度端保持原范围。",
			"中低光下柔和一些，高照度端保持原范围。"
		},
		{
			"保留已设置的保持范围与时效。",
			"保持与重判沿用系统，不额外跨锁屏或重启恢复。",
			"锁屏后，在相近光线下恢复本次使用中的偏好。",
			"锁屏、重启后，在相近光线下恢复已保存的偏好。",
			"跨自动亮度开关、锁屏和重启保持，不因时间或照度过期。"
		},
		{
			"保留已设置的稳定、锁定及夜间范围。",
			"不额外启用暗光稳定或暗光锁定。",
			"使用“暗光更稳”预设，继续自动调节亮度。",
			"使用“暗处保持”：≤10 lux 持续1分钟锁定，≥50 lux 持续1秒恢复自动。"
		},
		{
			"保留你的增强开关、力度及上限。",
			"关闭本模块户外增强，沿用系统高亮。",
			"使用50%增强力度，优先保持平稳。",
			"使用85%增强力度，兼顾户外可读性。",
			"使用100%力度并开放本机支持的高亮范围；不会主动开启强制节点增强。"
		},
		{
			"保留你的温控开关及温度门槛。",
			"沿用系统显示温控，不额外放宽。",
			"电池温度达到43℃时交回系统，冷却后再尝试。",
			"电池温度达到46℃时交回系统，冷却后再尝试。",
			"电池温度达到50℃时交回系统；严重过热仍提前退让。"
		}
	};

	static int[] empty() {
		return new int[COUNT];
	}

	/**
	 * Works on a copy, so the caller's array is left untouched. An unanswered topic may be given
	 * as -1 and is stored as 0 (unchanged); for example, {-1,2,0,0,0,0} becomes {0,2,0,0,0,0},
	 * while a 4 for topic 0 throws.
	 */
	static int[] checked(int[] levels, boolean scheduled) {
		if (levels == null || levels.length != COUNT) throw new IllegalArgumentException("快速设置进度无效");
		int[] out = levels.clone();
		for (int i = 0; i < COUNT; i++) {
			if (out[i] < -1 || out[i] >= LABELS[i].length) throw new IllegalArgumentException("快速设置进度无效");
			if (out[i] == -1) out[i] = 0;
		}
		return out;
	}

	/**
	 * Returns an empty string when the choice can be applied and the reason otherwise. Level 0
	 * always passes, because patch returns an empty object before it reads runtime.
	 */
	static String unavailable(int topic, int level, JSONObject runtime) {
		try {
			if (topic < 0 || topic >= COUNT || level < 0 || level >= LABELS[topic].length)
				throw new IllegalArgumentException("未知选项");
			patch(topic, level, runtime);
			return "";
		} catch (Exception e) {
			return e.getMessage() == null ? "本机接口尚未就绪" : e.getMessage();
		}
	}

	/**
	 * A missing capability or runtime value throws, and the exception message is the reason that
	 * unavailable shows.
	 */
	static JSONObject patch(int topic, int level, JSONObject runtime) throws Exception {
		JSONObject patch = new JSONObject();
		if (level == 0) return patch;
		if (runtime == null) throw new IllegalArgumentException("连接设备后可选择此项");
		// Level 0 keeps the current settings; choice indexes the options after it.
		int choice = level - 1;
		switch (topic) {
			case 0:
				boolean any = false;
				for (String key : new String[]{"response", "threshold_override", "assist_override"}) {
					String supported = key.equals("response") ? "response_supported" : key + "_supported";
					// The system-default choice writes all three keys, while other choices skip
					// keys the device does not support.
					if (choice != 0 && !runtime.optBoolean(supported)) continue;
					patch = SettingsPresets.merge(patch, SettingsPresets.patch(key,
						key.equals("threshold_override") ? (choice == 1 ? 2 : choice == 2 ? 1 : 0) : choice, runtime));
					any = true;
				}
				if (!any) throw new IllegalArgumentException("本机光感确认与变化门槛接口尚未就绪");
				break;
			case 1:
				float[] factory = SavedCurve.numbers(runtime.getJSONArray("factory_logical_nit"));
				float floor = (float) runtime.getDouble("min_logical_nit");
				float ceiling = (float) runtime.getDouble("max_logical_nit");
				// Builds the preset from the device's factory curve, bounded by its min and max
				// logical nit, and resets the custom floor to 0.
				patch.put("factors", CurvePlan.encode(CurveEditor.preset(CurveEditor.PRESETS[choice], factory, floor, ceiling)))
					.put("curve_floor_nit", 0);
				break;
			case 2:
				// Choices 1 to 3 hold memory across lock, across reboot and forever. Persisting
				// starts at choice 2, and only forever sets the forever and switch flags.
				if (choice > 0) SettingsPresets.require(runtime, "persistent_memory_supported", true);
				if (choice == 3) {
					SettingsPresets.require(runtime, "memory_forever_supported", true);
					SettingsPresets.require(runtime, "memory_mode_supported", true);
				}
				patch.put("memory_hold_schema", 1)
					.put("memory_hold_forever", choice == 3)
					.put("memory_hold_switch", choice == 3)
					.put("memory_restore_unlock", choice > 0)
					.put("memory_persist", choice >= 2);
				// System default also clears both override flags.
				if (choice == 0) patch.put("memory_reset_override", false).put("memory_timeout_override", false);
				break;
			case 3:
				// Choice 1 applies low-light preset 2 with no lock. Choices 0 and 2 turn off the
				// three low-light flags, and only choice 2 turns the lock on: it enters at 10 lux
				// after 1 minute and exits at 50 lux after 1 second.
				patch.put("dark_lock_enabled", choice == 2);
				if (choice == 1) patch = SettingsPresets.merge(patch, SettingsPresets.patch("low", 2, runtime));
				else {
					patch.put("low_light_stability", false).put("low_light_threshold", false).put("low_light_assist_gate", false);
					if (choice == 2) {
						SettingsPresets.require(runtime, "dark_lock_supported", true);
						patch.put("dark_lock_sunset_only", false).put("dark_lock_manual_exit", false)
							.put("dark_lock_enter_lux", 10).put("dark_lock_exit_lux", 50)
							.put("dark_lock_minutes", 1).put("dark_lock_exit_seconds", 1);
					}
				}
				break;
			case 4:
				patch = SettingsPresets.patch("outdoor", choice, runtime);
				// Removes outdoor_node_target, so this topic's patch never contains that key.
				patch.remove("outdoor_node_target");
				break;
			case 5:
				patch = SettingsPresets.patch("thermal", choice, runtime);
				break;
			default: throw new IllegalArgumentException("未知问题");
		}
		return patch;
	}

	static JSONObject build(JSONObject current, JSONObject runtime, int[] levels) throws Exception {
		levels = checked(levels, true);
		// Reparsing the string gives a separate object, so merging leaves current unchanged.
		JSONObject merged = new JSONObject(current.toString());
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] <= 0) continue;
			merged = SettingsPresets.merge(merged, patch(i, levels[i], runtime));
			// The chosen base curve replaces any saved one.
			if (i == 1) merged.remove("saved_base_curve");
		}
		// Levels 2 to 4 keep memory across lock or longer. A stored strength of 0 or less is
		// raised to 1, while a missing key reads as 1 and is left as it is.
		if (levels[2] >= 2 && merged.optDouble("memory_strength", 1d) <= 0d) merged.put("memory_strength", 1);
		validate(merged);
		return merged;
	}

	/**
	 * Each parser throws on an invalid group. When absent, the thermal ceiling defaults to 43 and
	 * cooling to 1.
	 */
	static void validate(JSONObject merged) throws Exception {
		MemoryOptions.parse(merged);
		BrightnessControlOptions.parseStored(merged);
		OutdoorOptions.parse(merged);
		AdvancedOptions.parse(merged);
		LowLightThresholds.parse(merged);
		ThermalPolicy.validate((float) merged.optDouble("thermal_ceiling", 43d));
		ThermalPolicy.validateCooling((float) merged.optDouble("thermal_cooling", 1d));
	}
}
