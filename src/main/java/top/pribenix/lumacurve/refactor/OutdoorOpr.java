package top.pribenix.lumacurve.refactor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owner classes whose OPR relaxation hook is installed. It relaxes the OPR limit only while the
 * outdoor boost runs, which has no installed hook (OutdoorTuning), so none is installed.
 */
final class OutdoorOpr {
    static final Set<Class<?>> owners = ConcurrentHashMap.newKeySet();
}
