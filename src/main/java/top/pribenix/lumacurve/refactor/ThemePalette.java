/*
 * Translates light-theme ARGB colors for dark mode. color looks a value up in a fixed table and
 * returns the input unchanged when dark is off or nothing matches. surface adds a fallback for
 * bright opaque colors that the table lacks.
 */
package top.pribenix.lumacurve.refactor;

final class ThemePalette {
    // Maps known light theme colors to their dark theme counterparts.
    static int color(int light, boolean dark) {
        if (!dark) {
            return light;
        }
        // Several light inputs share one dark output. The alpha byte is part of every case, so a
        // color that differs only in alpha falls to default.
        switch (light) {
            case 0xFF24303C: return 0xFFE4E8EF;
            case 0xFF3265DF: return 0xFF91B3FF;
            case 0xFF616D79:
            case 0xFF778890:
                return 0xFFAAB5C5;
            case 0xFF78B997: return 0xFF9BD3B4;
            case 0xFF9DB4E2: return 0xFF617FAD;
            case 0xFFA5AAB3:
            case 0xFFBBC5D2:
                return 0xFF8290A4;
            case 0xFFAD5426: return 0xFFFFB27E;
            case 0xFFBD3434: return 0xFFFF9C9C;
            case 0xFFE5EAF2:
            case 0xFFE7EBF2:
                return 0xFF384455;
            case 0xFFE5EDFF:
            case 0xFFEDF3FF:
            case 0xFFEEF2FF:
            case 0xFFEEF3FF:
                return 0xFF263650;
            case 0xFFEDF1F7:
            case 0xFFEEF0F4:
            case 0xFFEEF2FA:
            case 0xFFF2F4F8:
            case 0xFFF4F5F7:
                return 0xFF252E3C;
            case 0xFFFAFAFA: return 0xFF11151C;
            case 0xFFFFFFFF: return 0xFF1C232E;
            default:
                return light;
        }
    }

    static int surface(int light, boolean dark) {
        int mapped = color(light, dark);
        // A changed result means the table matched. An unmatched input in dark mode goes on to the
        // brightness test.
        if (!dark || mapped != light) {
            return mapped;
        }
        int alpha = light >>> 24;
        int red = (light >>> 16) & 0xFF;
        int green = (light >>> 8) & 0xFF;
        int blue = light & 0xFF;
        // Example: 0xFFF0F0F0 has alpha 255 and channels of 240, so it becomes 0xFF252E3C with its
        // alpha kept. A fully transparent color, or one with any channel below 200, is returned
        // unchanged.
        return alpha != 0 && red >= 200 && green >= 200 && blue >= 200
                ? (light & 0xFF000000) | 0x252E3C : light;
    }
}
