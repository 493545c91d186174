package top.pribenix.lumacurve.refactor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owner classes whose OPR relaxation hook is installed (OutdoorTuning.install). It relaxes the OPR
 * limit only while the outdoor boost runs.
 */
final class OutdoorOpr {
    static final Set<Class<?>> owners = ConcurrentHashMap.newKeySet();
}
