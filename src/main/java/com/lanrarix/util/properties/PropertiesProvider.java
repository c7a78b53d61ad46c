package com.lanrarix.util.properties;

/**
 * Settings handed to one piece of work, in place of the global ones.
 */
public interface PropertiesProvider {

    /**
     * The key's value for this piece of work, or the given default.
     */
    boolean getBoolean(String key, boolean defaultValue);
}
