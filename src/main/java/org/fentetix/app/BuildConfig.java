package org.fentetix.app;

/**
 * Per-build constants.
 */
public final class BuildConfig {

    /** Android application ID. */
    public static final String APPLICATION_ID = "org.fentetix.app";

    /** Build variant: debug. */
    public static final String BUILD_TYPE = "debug";

    /** Flavor name (lowercase): global. */
    public static final String FLAVOR = "global";

    /** Version code. */
    public static final int VERSION_CODE = 21800;

    /** Version name. */
    public static final String VERSION_NAME = "2.18.0";

    /** Network manifest URL; empty on {@code global} builds. */
    public static final String NETWORK_MANIFEST_URL = "";


    /** Network company name. Empty on global builds. */
    public static final String NETWORK_COMPANY = "";

    /** Network domain root. Empty on global builds. */
    public static final String NETWORK_DOMAIN = "";

    /** True iff a per-network logo drawable is bundled. */
    public static final boolean NETWORK_HAS_LOGO = false;

    /** Set to {@code "true"} for debug builds. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
