/*
 * Constant build flags and version labels; the beta, internal and test flags are all off here.
 */
package top.pribenix.lumacurve.refactor;

public final class AppBuild {
    public static final boolean BETA = false;
    public static final boolean INTERNAL = false;
    public static final boolean TEST = false;
    public static final String BUILD = "release-4.4.2";
    public static final String VERSION = "4.4.2";
    public static final String ARTIFACT_VERSION = "4.4.2";
}
