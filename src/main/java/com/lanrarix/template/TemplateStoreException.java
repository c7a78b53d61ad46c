/*
 * A checked exception holding only a message, which the already-exists and not-found template
 * exceptions extend.
 */
package com.lanrarix.template;

public class TemplateStoreException extends Exception {

    public TemplateStoreException(String message) {
        super(message);
    }
}
