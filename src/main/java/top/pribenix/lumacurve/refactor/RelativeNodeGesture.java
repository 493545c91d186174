/*
 * Turns vertical drag movement into an integer clamped to a range, starting only after the finger
 * passes the touch slop.
 */
package top.pribenix.lumacurve.refactor;

final class RelativeNodeGesture {
    double value;
    int minimum;
    int maximum;
    float last;
    float start;
    float height;
    float slop;
    /** 位移超过触摸阈值后进入拖动状态。 */
    boolean moving;

    void begin(int current, int low, int high, float y, float track, float touchSlop) {
        value = current; minimum = low; maximum = high; last = start = y;
        height = Math.max(1f, track); slop = Math.max(0f, touchSlop); moving = false;
    }

    /**
     * Moving up raises the value: with range 0..100 and a 200-pixel track, 50 pixels up adds 25.
     * Non-finite y is ignored, and fractions accumulate before rounding.
     */
    int move(float y) {
        if (Float.isFinite(y) && (moving || !(Math.abs(y - start) <= slop))) {
            moving = true;
            // 按轨道高度把像素位移换算成数值，再钳制到范围内。
            value = Math.max(minimum, Math.min(maximum,
                value + (last - y) * (maximum - minimum) / height));
            last = y;
        }
        return (int) Math.round(value);
    }
}
