/*
 * Holds a strictly increasing piecewise-linear table that maps slider positions to node values,
 * both within [0, 1], and converts in either direction by linear interpolation. A table comes from
 * the constructor, from JSON through read (the reverse of json()), or from sampling a Probe with
 * sampleRange. Sampling probes 16 equal blocks and bisects each one until the probe is linear
 * within ERROR. Sampled tables may cover only part of [0, 1], which JSON records as "range".
 * Because both arrays rise strictly, one table also serves as its own inverse.
 */
package top.pribenix.lumacurve.refactor;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ControlCenterCurve {
    /**
     * Cap on table entries, enforced by the constructor, by read and during refinement.
     */
    static final int MAX_POINTS = 2049;
    /**
     * Linearity tolerance of one step on a 16-bit scale.
     */
    static final double ERROR = 1.0D / 65535.0D;
    final double[] input;
    final double[] node;

    /**
     * Conversion sampled at a slider position; it may throw, and any exception passes through
     * sampling unchanged.
     */
    interface Probe {
        double at(double slider) throws Exception;
    }

    /**
     * Thrown when sampled values stop rising strictly, so the mapping could not be inverted.
     */
    static final class NonInvertible extends IllegalArgumentException {
        NonInvertible() { super("设备转换不能单调反解"); }
    }

    ControlCenterCurve(double[] input, double[] node) {
        this(input, node, false);
    }

    /**
     * When subrange is true, the ends need not be exactly 0 and 1; the public constructor always
     * passes false.
     */
    private ControlCenterCurve(double[] input, double[] node, boolean subrange) {
        if (input == null || node == null || input.length != node.length
                || input.length < 2 || input.length > MAX_POINTS) {
            throw new IllegalArgumentException("设备映射表长度无效");
        }
        // Every pair must be finite and within [0, 1], and both arrays must rise strictly; this
        // keeps the interpolation denominator nonzero in both directions.
        for (int index = 0; index < input.length; index++) {
            if (!Double.isFinite(input[index]) || !Double.isFinite(node[index])
                    || input[index] < 0 || input[index] > 1
                    || node[index] < 0 || node[index] > 1
                    || index > 0 && (input[index] <= input[index - 1]
                    || node[index] <= node[index - 1])) {
                throw new IllegalArgumentException("设备映射必须有限且单调");
            }
        }
        if (!subrange && (input[0] != 0 || input[input.length - 1] != 1)) {
            throw new IllegalArgumentException("设备映射范围不完整");
        }
        // Copies are kept, so later edits to the caller's arrays do not change the table.
        this.input = input.clone();
        this.node = node.clone();
    }

    double toNode(double sliderValue) {
        return interpolate(input, node, sliderValue);
    }

    double toInput(double nodeValue) {
        return interpolate(node, input, nodeValue);
    }

    /**
     * Values beyond either end clamp to the end outputs; the binary search keeps x[low] <= value <
     * x[high]. For x={0,0.5,1}, y={0,0.2,1} and value 0.75, it gives low=1, high=2 and
     * 0.2+0.8*0.25/0.5 = 0.6.
     */
    static double interpolate(double[] x, double[] y, double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("亮度坐标无效");
        if (value <= x[0]) return y[0];
        if (value >= x[x.length - 1]) return y[x.length - 1];
        int low = 0;
        int high = x.length - 1;
        while (high - low > 1) {
            int middle = (low + high) >>> 1;
            if (x[middle] <= value) low = middle;
            else high = middle;
        }
        return y[low] + (y[high] - y[low]) * (value - x[low]) / (x[high] - x[low]);
    }

    JSONObject json() throws JSONException {
        JSONArray source = new JSONArray();
        JSONArray values = new JSONArray();
        for (int index = 0; index < input.length; index++) {
            source.put(input[index]);
            values.put(node[index]);
        }
        JSONObject value = new JSONObject().put("input", source).put("node", values);
        // "range" is written only for subrange tables, so read accepts a table not spanning 0..1
        // only when this marker is present.
        if (input[0] != 0 || input[input.length - 1] != 1) {
            value.put("range", new JSONArray().put(input[0]).put(input[input.length - 1]));
        }
        return value;
    }

    /**
     * Elements are type-checked before getDouble so that non-numeric entries are rejected, not
     * coerced; the constructor then repeats the range and monotonicity checks.
     */
    static ControlCenterCurve read(JSONObject value) throws JSONException {
        if (value == null) throw new IllegalArgumentException("设备映射尚未就绪");
        JSONArray source = value.getJSONArray("input");
        JSONArray values = value.getJSONArray("node");
        if (source.length() != values.length() || source.length() > MAX_POINTS) {
            throw new IllegalArgumentException("设备映射表过长");
        }
        double[] inputArray = new double[source.length()];
        double[] nodeArray = new double[values.length()];
        for (int index = 0; index < inputArray.length; index++) {
            if (!(source.get(index) instanceof Number) || !(values.get(index) instanceof Number)) {
                throw new IllegalArgumentException("映射包含非数值");
            }
            inputArray[index] = source.getDouble(index);
            nodeArray[index] = values.getDouble(index);
        }
        boolean subrange = value.has("range");
        if (subrange) {
            JSONArray range = value.getJSONArray("range");
            // The declared range must equal the table's first and last inputs exactly.
            if (inputArray.length < 2 || range.length() != 2
                    || !(range.get(0) instanceof Number) || !(range.get(1) instanceof Number)
                    || inputArray[0] != range.getDouble(0)
                    || inputArray[inputArray.length - 1] != range.getDouble(1)) {
                throw new IllegalArgumentException("设备映射范围不一致");
            }
        }
        return new ControlCenterCurve(inputArray, nodeArray, subrange);
    }

    static ControlCenterCurve sample(Probe probe) throws Exception {
        return sampleRange(probe, 0, 1);
    }

    /**
     * The first block starts exactly at minimum and the last ends exactly at maximum, so rounding
     * in the block arithmetic cannot move the ends. Each block's right value becomes the next
     * block's left value, so each boundary is probed once.
     */
    static ControlCenterCurve sampleRange(Probe probe, double minimum, double maximum) throws Exception {
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum < 0 || maximum > 1 || maximum <= minimum) {
            throw new IllegalArgumentException("设备映射范围无效");
        }
        TreeMap<Double, Double> result = new TreeMap<>();
        double previous = probe.at(minimum);
        // Refinement only ever inserts right endpoints, so this is the sole entry for the lower
        // end.
        result.put(minimum, previous);
        for (int block = 0; block < 16; block++) {
            double left = block == 0 ? minimum : minimum + (maximum - minimum) * block / 16.0;
            double right = block == 15 ? maximum : minimum + (maximum - minimum) * (block + 1) / 16.0;
            double rightValue = probe.at(right);
            refine(probe, result, left, right, previous, rightValue, 0);
            previous = rightValue;
        }
        double[] source = new double[result.size()];
        double[] values = new double[result.size()];
        int index = 0;
        for (Map.Entry<Double, Double> entry : result.entrySet()) {
            source[index] = entry.getKey();
            values[index] = entry.getValue();
            index++;
        }
        // Built as a subrange table because minimum and maximum need not be 0 and 1.
        return new ControlCenterCurve(source, values, true);
    }

    // Splits the segment until the probe is linear within ERROR at its midpoint and quarter points.
    static void refine(Probe probe, TreeMap<Double, Double> output, double left,
                       double right, double leftValue, double rightValue, int depth)
            throws Exception {
        // End values must be finite and within [0, 1].
        if (!Double.isFinite(leftValue) || !Double.isFinite(rightValue)
                || leftValue < 0 || rightValue > 1) throw new IllegalArgumentException("设备转换不能单调反解");
        if (rightValue <= leftValue) throw new NonInvertible();
        double middle = (left + right) / 2.0;
        double middleValue = probe.at(middle);
        double leftMiddle = probe.at((left + middle) / 2.0);
        double rightMiddle = probe.at((middle + right) / 2.0);
        // Interior samples must stay ordered between the two end values.
        if (!Double.isFinite(middleValue) || !Double.isFinite(leftMiddle)
                || !Double.isFinite(rightMiddle) || leftMiddle < leftValue || middleValue < leftMiddle
                || rightMiddle < middleValue || rightMiddle > rightValue) {
            throw new IllegalArgumentException("设备转换采样无效");
        }
        // Compares each sample with the straight chord. With leftValue 0.2 and rightValue 0.6, the
        // chord predicts 0.3, 0.4 and 0.5 at the quarter, middle and three-quarter points.
        boolean coarse = Math.abs(middleValue - (leftValue + rightValue) / 2) > ERROR
                || Math.abs(leftMiddle - (leftValue * 3 + rightValue) / 4) > ERROR
                || Math.abs(rightMiddle - (leftValue + rightValue * 3) / 4) > ERROR;
        if (!coarse) {
            // Only the right end is stored, because the left end was stored by the previous
            // segment or the initial put.
            output.put(right, rightValue);
            if (output.size() > MAX_POINTS) throw new IllegalArgumentException("设备转换表过长");
            return;
        }
        // Depth 16 allows segments as small as 1/65536 of a block. The size check stops further
        // splitting before the table could outgrow MAX_POINTS.
        if (depth >= 16 || output.size() >= MAX_POINTS - 2) {
            throw new IllegalArgumentException("设备转换精度不足");
        }
        // Both halves reuse the middle value already probed, so no point is sampled twice.
        refine(probe, output, left, middle, leftValue, middleValue, depth + 1);
        refine(probe, output, middle, right, middleValue, rightValue, depth + 1);
    }
}
