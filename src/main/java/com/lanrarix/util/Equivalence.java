package com.lanrarix.util;

public final class Equivalence {

    private Equivalence() {
    }

    /**
     * True if both are null or the first equals the second.
     */
    public static boolean equivalentObjects(Object a, Object b) {
        // Uses the first argument's equals, so that object's equals decides the result.
        return a == null ? b == null : a.equals(b);
    }
}
