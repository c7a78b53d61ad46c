package com.lanrarix;

/**
 * The version of this build of Lanrarix.
 */
public final class Version {

    /**
     * getVersion returns this as is; the SNAPSHOT suffix marks a development build.
     */
    private static final String VERSION = "1.0-SNAPSHOT";

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
