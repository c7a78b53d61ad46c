package com.lanrarix.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The deepest cause in the chain, stopping where the chain loops.
     */
    public static Throwable getRootCause(Throwable t) {
        // An identity set, so a cause chain that loops back ends the walk instead of spinning
        // forever.
        Set seen = Collections.newSetFromMap(new IdentityHashMap());
        Throwable result = t;
        while (result.getCause() != null && seen.add(result)) {
            result = result.getCause();
        }
        return result;
    }
}
