package com.lanrarix.util.pipeline;

/**
 * A task could not be processed.
 */
public class TaskException extends Exception {

    public TaskException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the root error stays reachable through getCause.
     */
    public TaskException(Throwable cause) {
        super(cause);
    }
}
