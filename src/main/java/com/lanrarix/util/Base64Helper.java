package com.lanrarix.util;

import java.util.Base64;

/**
 * Utility holder; the private constructor keeps it from being created.
 */
public final class Base64Helper {

    private Base64Helper() {
    }

    /**
     * Standard Base64 with padding and no line breaks.
     */
    public static String toBase64(byte[] data) {
        // Five bytes encode to eight characters: two padded groups of four.
        return Base64.getEncoder().encodeToString(data);
    }
}
