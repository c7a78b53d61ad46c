package com.lanrarix.util;

/**
 * Names of settings read through {@link DMProperties}.
 */
public interface Configuration {

    /** Overrides the converter pool configuration: a resource, a count of embedded converters or remote host:port specs. */
    String P_CONVERTER_POOL_CONFIG = "lanrarix.converter.pool.config";
}
