/*
 * Tracks vertical scroll distance per direction to decide whether a navigation element is hidden,
 * and sizes content width and reserved space using clamped arithmetic.
 */
package top.pribenix.lumacurve.refactor;

final class NavigationPolicy {
    int direction, travel;
    boolean hidden;

    void reset() { hidden = false; travel = 0; direction = 0; }
    boolean scroll(int y, int old, int revealY, int threshold) {
        int dy = y - old, next = Integer.signum(dy);
        if (next == 0) return hidden;
        if (next != direction) { direction = next; travel = 0; }
        // The sum is widened to long and capped at Integer.MAX_VALUE, so a long scroll cannot
        // overflow travel.
        travel = (int) Math.min(Integer.MAX_VALUE, travel + Math.abs((long) dy));
        if (next > 0 && y > revealY && travel >= revealY) hidden = true;
        else if (next < 0 && travel >= threshold) hidden = false;
        return hidden;
    }

    static int width(int viewport, int margin, int capacity) {
        // The margin counts on both sides and the result is at least 1: viewport 400, margin 20,
        // capacity 300 gives min(300, 360) = 300.
        return Math.max(1, Math.min(capacity, viewport - Math.max(0, margin) * 2));
    }
    static int reserve(int top, int bottom, int extra) {
        return Math.max(0, top) + Math.max(0, bottom) + Math.max(0, extra);
    }
}
