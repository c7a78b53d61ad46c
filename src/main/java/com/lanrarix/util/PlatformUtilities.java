package com.lanrarix.util;

public final class PlatformUtilities {

    private PlatformUtilities() {
    }

    public static boolean isWindows() {
        // A missing os.name counts as not Windows. Any name starting "Windows" matches.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * The name of an executable on this platform.
     */
    public static String getExeName(String base) {
        return isWindows() ? base + ".exe" : base;
    }
}
