/*
 * Tracks an overscroll pull and turns it into a bounded elastic offset. scroll first lets the pull
 * absorb movement back toward the content, then turns any movement past 0 or max into pull, and
 * offset maps the pull to pixels. reset clears the pull when there is nothing to scroll.
 */
package top.pribenix.lumacurve.refactor;

final class ScrollElasticity {
    float pull;
    float limit = 1f;

    void reset() {
        pull = 0f;
    }

    void setPull(float value) {
        pull = Float.isFinite(value)
                ? Math.max(-4f * limit, Math.min(4f * limit, value))
                : 0f;
    }

    /**
     * Saturates exponentially toward plus or minus limit; a pull equal to limit gives about 0.36
     * limit.
     */
    float offset() {
        return Math.signum(pull) * limit
                * (float) (1 - Math.exp(-Math.abs(pull) * 0.45f / limit));
    }

    int scroll(int delta, int position, int max, int size, float density,
               boolean touching) {
        if (max <= 0 || size <= 0) {
            reset();
            return delta;
        }
        // limit is 18% of the size, capped at 56 density-scaled units and never below 1.
        limit = Math.max(1f, Math.min(size * 0.18f,
                56f * Math.max(1f, density)));
        // Movement against the overscroll is taken out of the pull first, and only the remainder
        // scrolls the content.
        if (touching && pull != 0f && Math.signum(delta) == Math.signum(pull)) {
            long absorbed = Math.min(Math.abs((long) delta),
                    (long) Math.ceil(Math.abs(pull)));
            delta -= Integer.signum(delta) * (int) absorbed;
            setPull(Math.signum(pull) * Math.max(0f,
                    Math.abs(pull) - absorbed));
        }
        // Long arithmetic keeps position plus delta from overflowing int.
        long requested = (long) position + delta;
        long overflow = requested - Math.max(0L, Math.min(max, requested));
        if (overflow != 0) {
            // A fling without touch can stretch only to 0.85 limit, while a drag can reach 4
            // limit.
            float maximum = limit * (touching ? 4f : 0.85f);
            setPull(Math.max(-maximum, Math.min(maximum, pull - overflow)));
        }
        return delta;
    }

    /**
     * Critically damped easing scaled so that 0 maps to 0 and 1 maps exactly to 1.
     */
    static float returnFraction(float progress) {
        float value = Math.max(0f, Math.min(1f, progress));
        return (float) ((1 - (1 + 8f * value) * Math.exp(-8f * value))
                / (1 - 9f * Math.exp(-8.0)));
    }
}
