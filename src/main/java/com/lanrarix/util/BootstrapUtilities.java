package com.lanrarix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Details of the office engine a converter bootstrapped.
 */
public final class BootstrapUtilities {

    private BootstrapUtilities() {
    }

    /**
     * The product name and version of an office engine, e.g. "LibreOffice" and "7.4.7.2".
     */
    public static class EngineVersion {

        private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d+)(?:\\.(\\d+))?");

        private final String productName;
        private final String version;

        public EngineVersion(String productName, String version) {
            this.productName = productName;
            this.version = version;
        }

        public String getProductName() {
            return productName;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Whether this engine is the given product (any product when null) at the given
         * "major.minor" version or later. An engine whose version cannot be read is not.
         */
        public boolean isVersionAtLeast(String product, float minVersion) {
            // Product names compare case-insensitively. An engine with a null product name never
            // matches a non-null product.
            if (product != null && !product.equalsIgnoreCase(productName)) {
                return false;
            }
            // A null version counts as unreadable rather than throwing.
            Matcher matcher = version == null ? null : MAJOR_MINOR.matcher(version.trim());
            if (matcher == null || !matcher.find()) {
                return false;
            }
            return Float.parseFloat(matcher.group()) >= minVersion;
        }

        @Override
        public String toString() {
            return productName + " " + version;
        }
    }
}
