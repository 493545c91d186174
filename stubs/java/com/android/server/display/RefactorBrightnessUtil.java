/* Stand-in for the OEM slider <-> logical brightness table (101 increasing entries). */
package com.android.server.display;

public final class RefactorBrightnessUtil {
    static final float[] mLogicalBrightnessSet = new float[101];

    static {
        for (int i = 0; i <= 100; i++) mLogicalBrightnessSet[i] = 2f + 798f * (i / 100f) * (i / 100f);
    }

    public static float sliderToLogicalBrightness(float slider) {
        float position = Math.max(0f, Math.min(1f, slider)) * 100f;
        int index = Math.min(99, (int) position);
        return mLogicalBrightnessSet[index] + (position - index) * (mLogicalBrightnessSet[index + 1] - mLogicalBrightnessSet[index]);
    }

    public static float logicalBrightnessToSlider(float nit) {
        for (int i = 0; i < 100; i++) {
            if (nit <= mLogicalBrightnessSet[i + 1]) {
                return (i + (nit - mLogicalBrightnessSet[i]) / (mLogicalBrightnessSet[i + 1] - mLogicalBrightnessSet[i])) / 100f;
            }
        }
        return 1f;
    }
}
