/*
 * Maps elapsed time to one frame of an 11-second demo loop. Each frame holds the phase index used
 * to pick the heading, the slider fill, the finger position and whether a finger is down.
 */
package top.pribenix.lumacurve.refactor;

final class ControlCenterDemoState {
    static final long CYCLE_MS = 11000;

    static final class Frame {
        final int phase;
        final double progress;
        final double finger;
        final boolean touching;
        Frame(int phase, double progress, double finger, boolean touching) {
            this.phase = phase;
            this.progress = progress;
            this.finger = finger;
            this.touching = touching;
        }
    }

    /**
     * Smoothstep on a clamped input: 0 gives 0, 0.5 gives 0.5 and 1 gives 1.
     */
    static double ease(double value) {
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - 2 * value);
    }

    static Frame at(long elapsed, boolean animated) {
        // Without animation, a still frame at the normal limit is returned.
        if (!animated) return new Frame(1, 0.75, 0.75, false);
        // floorMod keeps even a negative elapsed time within 0..CYCLE_MS.
        long time = Math.floorMod(elapsed, CYCLE_MS);
        if (time < 2000) {
            double value = ease(time / 2000.0);
            double position = 0.12 + 0.63 * value;
            return new Frame(0, position, position, true);
        }
        if (time < 3300) {
            // The finger overshoots to 0.92 while the fill stays at 0.75, so the slider holds at
            // the normal limit.
            double position = 0.75 + 0.17 * ease((time - 2000) / 1300.0);
            return new Frame(1, 0.75, position, true);
        }
        if (time < 4100) {
            return new Frame(1, 0.75, 0.75, false);
        }
        if (time < 5700) {
            // At time 4900, (4900-4100)/1600 is 0.5, which eases to 0.5 and gives position 0.875.
            double position = 0.75 + 0.25 * ease((time - 4100) / 1600.0);
            return new Frame(2, position, position, true);
        }
        if (time < 6700) {
            return new Frame(2, 1.0, 1.0, false);
        }
        if (time < 9000) {
            double position = 1.0 - 0.82 * ease((time - 6700) / 2300.0);
            return new Frame(3, position, position, true);
        }
        double position = 0.18 + 0.77 * ease((time - 9000) / 2000.0);
        return new Frame(4, position, position, false);
    }
}
