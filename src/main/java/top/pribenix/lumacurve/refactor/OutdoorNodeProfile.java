/*
 * Tests whether a panel qualifies for node boosting: one of two driver names, a finite positive
 * maximum, 11 to 65535 levels, physical output and an advertised range.
 */
package top.pribenix.lumacurve.refactor;

final class OutdoorNodeProfile {
    static boolean matches(String driver, double panelMax, int levels, boolean physical,
            boolean advertisedRange) {
        return ("physical_mapping".equals(driver) || "refactor".equals(driver))
                && Double.isFinite(panelMax) && panelMax > 0d && levels > 10
                && levels <= 65535 && physical && advertisedRange;
    }
}
