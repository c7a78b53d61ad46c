package com.lanrarix.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * The settings: lanrarix.properties from the class path, each key overridden by a System property
 * of the same name.
 * <p>
 * This class is read from static initialisers, LogManager's among them, so it loads its table
 * before it touches any other Lanrarix class and reports problems through System.err only.
 */
public final class DMProperties {

    /**
     * Loaded once, at class initialisation, so later edits to the file are not seen. System
     * properties are read on every call.
     */
    private static final Properties properties = load();

    private DMProperties() {
    }

    private static Properties load() {
        Properties result = new Properties();
        // With no such resource the table stays empty, and every key falls back to System
        // properties or the default.
        try (InputStream in = DMProperties.class.getClassLoader().getResourceAsStream("lanrarix.properties")) {
            if (in != null) {
                result.load(in);
            }
        } catch (Exception e) {
            // The failure is reported, not thrown, so a bad file never makes class initialisation
            // fail.
            System.err.println("Unable to read lanrarix.properties: " + e);
        }
        return result;
    }

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : properties.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // Any value other than "true" (case and surrounding space ignored) is false, not the
        // default.
        return value != null ? "true".equalsIgnoreCase(value.trim()) : defaultValue;
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A value that is not a number falls back to the default rather than failing.
            System.err.println("Setting " + key + " is not a number (\"" + value + "\"), using " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * The value split on the literal separator; an empty array when the key is absent.
     */
    public static String[] getStringArray(String key, String separator) {
        String value = getString(key);
        if (StringUtilities.isEmpty(value)) {
            return new String[0];
        }
        // Quoting makes the separator literal, so "." or "|" split as written. String.split drops
        // trailing empty pieces.
        return value.split(java.util.regex.Pattern.quote(separator));
    }
}
