package com.lanrarix.util.properties;

/**
 * A provider with no settings of its own: every default stands.
 */
public class SimplePropertiesProvider implements PropertiesProvider {

    public boolean getBoolean(String key, boolean defaultValue) {
        // The key is ignored, so every setting reads as its default.
        return defaultValue;
    }
}
