package top.pribenix.lumacurve.refactor;

/**
 * Change confirmation (debounce) of the automatic brightness controller. Its debounce members are
 * not known, so both checks report unsupported.
 */
final class ResponseTuning {
    static boolean supported(Object owner) throws Exception {
        return false;
    }

    static boolean smallSupported(Object owner) throws Exception {
        return false;
    }
}
