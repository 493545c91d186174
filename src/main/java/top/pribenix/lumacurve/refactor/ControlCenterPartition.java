/*
 * Maps brightness between a full slider range and a partitioned one, where the first 75% of travel
 * covers ordinary brightness up to a normal ceiling and the last 25% covers the extra range up to
 * an effective node maximum. logicalInput and logicalPosition convert integer samples between the
 * two layouts. node and position convert slider travel to a node fraction and back, both
 * validating through upper. boundary, read and normal find the ordinary-brightness ceiling by
 * reflection on a display configuration and manager, and reject the result if the configuration
 * object changes during the read. Gate is a mutable per-slider state machine that decides, call by
 * call, whether a drag past the ceiling is held, prompted or passed into raw node control.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

final class ControlCenterPartition {
    static final double ORDINARY_SPAN = 0.75D;
    /**
     * Length of the confirmation window after a prompt, in the same milliseconds as the elapsed
     * values given to Gate and checked in proof.
     */
    static final long WINDOW_MS = 3000L;

    /**
     * Stretches the ordinary part of the sample range over the whole range: inputs from
     * sampleMinimum up to the ordinary point become node 0..1, which progress maps back over the
     * full range, so any input at or above the ordinary point clamps to node 1. If progress puts
     * the ordinary point at 75 for range 0..100, input 30 gives node 0.4 and input 90 gives node
     * 1.
     */
    static int logicalInput(int input, int sampleMinimum, int sampleMaximum) {
        int ordinary = ControlCenterMapping.progress(ORDINARY_SPAN,
                sampleMinimum, sampleMaximum);
        // The ordinary point must lie strictly inside the range, otherwise the division below
        // would be by zero or the partition would be empty.
        if (ordinary <= sampleMinimum || ordinary >= sampleMaximum) {
            throw new IllegalArgumentException("普通亮度区间不足以分区");
        }
        ControlCenterMapping.fraction(input, sampleMinimum, sampleMaximum);
        double node = ((double) (Math.min(input, ordinary) - sampleMinimum))
                / (ordinary - sampleMinimum);
        return ControlCenterMapping.progress(node, sampleMinimum,
                sampleMaximum);
    }

    /**
     * Works in the opposite direction to logicalInput: the input's fraction of the full range is
     * placed into the span from sampleMinimum to the ordinary point, compressing the whole scale
     * into the ordinary part.
     */
    static int logicalPosition(int input, int sampleMinimum,
                               int sampleMaximum) {
        int ordinary = ControlCenterMapping.progress(ORDINARY_SPAN,
                sampleMinimum, sampleMaximum);
        if (ordinary <= sampleMinimum || ordinary >= sampleMaximum) {
            throw new IllegalArgumentException("普通亮度区间不足以分区");
        }
        double node = ControlCenterMapping.fraction(input, sampleMinimum,
                sampleMaximum);
        return ControlCenterMapping.progress(node, sampleMinimum, ordinary);
    }

    /**
     * Resolves the highest node the partition may reach and checks that it leaves room above the
     * ordinary ceiling. For devicePeak 2047 and normalCeiling 0.5 the ceiling is ceil(1023.5) =
     * 1024, so maximum 1024 is rejected, 1025 is accepted and 3000 is clamped to 2047.
     */
    static int upper(int maximum, int devicePeak, double normalCeiling) {
        if (devicePeak <= 10 || devicePeak > 65535 || !Double.isFinite(normalCeiling)
                || normalCeiling <= 0D || normalCeiling >= 1D
                || maximum < 0 || maximum > 65535) {
            throw new IllegalArgumentException("分区节点范围无效");
        }
        // 0 表示使用设备最高节点
        int effective = maximum == 0 ? devicePeak : Math.min(maximum, devicePeak);
        if (effective <= Math.ceil(normalCeiling * devicePeak)) {
            throw new IllegalArgumentException("最高节点必须高于普通区间上限");
        }
        return effective;
    }

    /**
     * Converts slider travel to a node fraction piecewise-linearly: travel up to 0.75 scales to
     * 0..normalCeiling, and the rest scales from normalCeiling to effective/devicePeak. With
     * normalCeiling 0.5 and effective equal to devicePeak, travel 0.75 gives 0.5, 0.875 gives 0.75
     * and 1 gives 1.0.
     */
    static double node(double travel, double normalCeiling, int maximum,
                       int devicePeak) {
        if (!Double.isFinite(travel) || travel < 0D || travel > 1D) {
            throw new IllegalArgumentException("分区滑条位置无效");
        }
        int effective = upper(maximum, devicePeak, normalCeiling);
        return travel <= ORDINARY_SPAN
                ? normalCeiling * travel / ORDINARY_SPAN
                : normalCeiling + (((double) effective / devicePeak)
                - normalCeiling) * (travel - ORDINARY_SPAN)
                / (1D - ORDINARY_SPAN);
    }

    /**
     * Inverts node, then clamps to 0..1 so nodes below zero or above effective/devicePeak land on
     * the slider ends; with the numbers used for node, node 0.75 gives travel 0.875.
     */
    static double position(double node, double normalCeiling, int maximum,
                           int devicePeak) {
        if (!Double.isFinite(node)) {
            throw new IllegalArgumentException("分区节点坐标无效");
        }
        int effective = upper(maximum, devicePeak, normalCeiling);
        // Neither divisor can be zero: upper rejects a normalCeiling of 0 or less, and it only
        // returns an effective maximum strictly above normalCeiling times devicePeak.
        double travel = node <= normalCeiling
                ? node * ORDINARY_SPAN / normalCeiling
                : ORDINARY_SPAN + (node - normalCeiling)
                * (1D - ORDINARY_SPAN)
                / (((double) effective / devicePeak) - normalCeiling);
        return Math.max(0D, Math.min(1D, travel));
    }

    /**
     * Picks the ordinary-brightness boundary as a float in (0, 1] and tags its source in profile.
     * It uses the transitionPoint of the configuration's high-brightness-mode data when that
     * public accessor exists and returns non-null, and otherwise the controller value from normal.
     */
    static JSONObject boundary(Object manager) throws Exception {
        Object configuration =
                ControlCenterCalibration.configuration(manager);
        Method structured = methodOrNull(configuration, "getHighBrightnessModeData");
        float brightness;
        String profile;
        if (structured != null) {
            // If the accessor exists but is static or returns another type, the read fails instead
            // of falling back to normal.
            if (Modifier.isStatic(structured.getModifiers())
                    || !structured.getReturnType().getName()
                    .equals("com.android.server.display.config."
                            + "HighBrightnessModeData")) {
                throw new IllegalArgumentException("普通亮度边界接口格式变化");
            }
            Object hbm = structured.invoke(configuration);
            if (hbm != null) {
                // getField finds only public fields and throws NoSuchFieldException when
                // transitionPoint is absent; that exception reaches the caller.
                Field field = hbm.getClass().getField("transitionPoint");
                if (field.getType() != float.class
                        || Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException("普通亮度边界类型变化");
                }
                brightness = field.getFloat(hbm);
                profile = "ddc_hbm_transition";
            } else {
                brightness = normal(manager);
                profile = "hbm_normal_ceiling";
            }
        } else {
            brightness = normal(manager);
            profile = "hbm_normal_ceiling";
        }
        if (!Float.isFinite(brightness) || brightness <= 0F || brightness > 1F) {
            throw new IllegalArgumentException("普通亮度边界无效");
        }
        // An identity comparison with a fresh read rejects a boundary taken while the
        // configuration object was being replaced.
        if (ControlCenterCalibration.configuration(manager) != configuration) {
            throw new IllegalStateException("主屏配置正在变化");
        }
        return new JSONObject().put("profile", profile).put("brightness", brightness);
    }

    /**
     * Converts the boundary into a node coordinate through the calibration's standard curve and
     * returns profile, brightness and node. The configuration is captured before boundary runs and
     * rechecked after the curve conversion, so the whole result is tied to one configuration
     * object.
     */
    static JSONObject read(Object manager, JSONObject calibration)
            throws Exception {
        Object configuration = ControlCenterCalibration.configuration(manager);
        JSONObject boundary = boundary(manager);
        float brightness = (float) boundary.getDouble("brightness");
        String profile = boundary.getString("profile");
        ControlCenterCurve curve = ControlCenterCurve.read(calibration.getJSONObject("standard"));
        double input = brightness;
        // Treats input[0] as the lowest and the last entry as the highest calibrated input.
        if (input < curve.input[0] || input > curve.input[curve.input.length - 1]) {
            throw new IllegalArgumentException("普通亮度边界超出实际标定范围");
        }
        double node = curve.toNode(input);
        // A node at or beyond 0 or 1 would leave no room above the ordinary part, so the partition
        // is refused.
        if (!Double.isFinite(node) || node <= 0D || node >= 1D) {
            throw new IllegalArgumentException("本机没有可确认的额外节点区间");
        }
        if (ControlCenterCalibration.configuration(manager) != configuration) {
            throw new IllegalStateException("主屏配置正在变化");
        }
        return new JSONObject().put("profile", profile)
                .put("brightness", input).put("node", node);
    }

    /**
     * Reads the normal brightness maximum from the manager's mHbmController. getDeclaredMethod
     * looks only at the controller's own runtime class, not its superclasses, and setAccessible
     * lets a non-public method be called.
     */
    static float normal(Object manager) throws Exception {
        Field controllerField = ControlCenterCalibration.field(manager.getClass(), "mHbmController");
        Object controller = controllerField.get(manager);
        if (controller == null) throw new IllegalStateException("普通亮度控制器尚未就绪");
        Method method = controller.getClass()
                .getDeclaredMethod("getNormalBrightnessMax");
        method.setAccessible(true);
        if (method.getReturnType() != float.class
                || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("普通亮度上限接口格式变化");
        }
        return (float) method.invoke(controller);
    }

    /**
     * Returns a public no-argument method, inherited ones included, or null when there is none; a
     * null here selects the fallback path in boundary.
     */
    private static Method methodOrNull(Object object, String name) {
        try {
            return object.getClass().getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Per-slider state kept across move calls. since marks when a PROMPT opened the confirmation
     * window, confirmed marks when raw control began, and released records a finger lift inside
     * that window. stroke records that the current drag has been seen. releasePending records that
     * raw was left while automatic high brightness is still on, which stops raw being forced back
     * on until autoHigh turns false.
     */
    static final class Gate {
        static final int NORMAL = 0;
        static final int CAP = 1;
        static final int PROMPT = 2;
        static final int RAW = 3;
        static final int RELEASE = 4;

        /**
         * -1 means no window or no confirmation; every time comparison below first requires a
         * non-negative value.
         */
        long since = -1L;
        long confirmed = -1L;
        boolean automaticHigh;
        boolean releasePending;
        boolean raw;
        boolean released;
        boolean stroke;

        void reset() {
            confirmed = -1L;
            since = -1L;
            automaticHigh = false;
            releasePending = false;
            raw = false;
            released = false;
            stroke = false;
        }

        void beginStroke() { stroke = false; }

        /**
         * Lifting the finger within WINDOW_MS of the prompt sets released, which the next drag
         * needs before it can enter raw; nothing changes while raw is already on.
         */
        void endStroke(long elapsed) {
            stroke = false;
            if (!raw && since >= 0L && elapsed >= since
                    && elapsed - since <= WINDOW_MS) released = true;
        }

        /**
         * Starts raw control directly with both timestamps at elapsed, so the manual expiry in
         * move counts from this moment.
         */
        void fromAutomaticHigh(long elapsed) {
            reset();
            automaticHigh = true;
            raw = true;
            confirmed = elapsed;
            since = elapsed;
        }

        /**
         * A typical pass: at t=0 a drag reaches peak == maximum with no window open and returns
         * PROMPT with since 0. The stroke ends at t=500, which sets released. A new drag at t=1200
         * with peak above maximum returns RAW and sets confirmed to 1200. A peak back at or below
         * maximum while raw returns RELEASE.
         */
        int move(int peak, int maximum, boolean stroked, boolean ended,
                 long elapsed, boolean autoHigh) {
            // Manual raw lasts only 1500 ms after confirmation while automatic high brightness is
            // off; the elapsed >= confirmed check ignores a clock that went backwards.
            boolean manualExpired = raw && !autoHigh && confirmed >= 0L
                    && elapsed >= confirmed
                    && elapsed - confirmed > 1500L;
            if (manualExpired) {
                automaticHigh = false;
                raw = false;
                confirmed = -1L;
                since = -1L;
                released = false;
            }
            if (!autoHigh) releasePending = false;
            // Automatic high brightness forces raw unless a RELEASE has already happened during
            // it.
            if (autoHigh && !releasePending) raw = true;
            // opened is true only for the first stroked call of a drag, because stroke stays set
            // until a stroke ends or the gate is reset.
            boolean opened = stroked && !stroke;
            if (stroked) stroke = true;
            int state;
            if (raw) {
                if (peak <= maximum) {
                    automaticHigh = false;
                    raw = false;
                    releasePending = true;
                    confirmed = -1L;
                    since = -1L;
                    released = false;
                    state = RELEASE;
                } else state = RAW;
            } else if (peak < maximum) {
                // Dropping below the maximum keeps the window only for the same released,
                // unfinished drag still inside it; otherwise the prompt must be earned again.
                boolean stillReleased = since >= 0L
                        && released
                        && elapsed >= since
                        && elapsed - since <= WINDOW_MS
                        && stroked
                        && !ended;
                if (!stillReleased) {
                    confirmed = -1L;
                    since = -1L;
                    released = false;
                }
                state = NORMAL;
            } else if (since >= 0L && elapsed >= since
                    && elapsed - since <= WINDOW_MS
                    && released && stroked && !ended && peak > maximum) {
                raw = true;
                confirmed = elapsed;
                state = RAW;
            } else if (since >= 0L && elapsed >= since
                    && (elapsed - since <= WINDOW_MS || !opened)) {
                state = CAP;
            } else {
                since = elapsed;
                automaticHigh = false;
                released = false;
                state = PROMPT;
            }
            // Applies the endStroke release rule after the state is chosen, so the lift counts for
            // the next drag and not this one.
            if (ended) {
                stroke = false;
                if (since >= 0L && elapsed >= since
                        && elapsed - since <= WINDOW_MS) released = true;
            }
            return state;
        }

        /**
         * Checks a stored gate record: missing or non-numeric timestamps fail, and a missing
         * elapsed reads as -1 and so fails. since 1000, confirmed 3500 and elapsed 4000 pass;
         * confirmed 4100 would fall outside the window.
         */
        static boolean proof(JSONObject state) {
            Object shown = state.opt("partition_since");
            Object entered = state.opt("partition_confirmed");
            if (!(shown instanceof Number) || !(entered instanceof Number)) {
                return false;
            }
            long startedAt = ((Number) shown).longValue();
            long permittedAt = ((Number) entered).longValue();
            long elapsed = state.optLong("elapsed", -1L);
            // 两个时间戳都必须是精确的整数毫秒值。
            return ((Number) shown).doubleValue() == startedAt
                    && ((Number) entered).doubleValue() == permittedAt
                    && startedAt >= 0L && permittedAt >= startedAt
                    && permittedAt - startedAt <= WINDOW_MS
                    && permittedAt <= elapsed;
        }
    }
}
