/*
 * A TemplateStoreException subtype with only a message, so callers can catch it on its own.
 */
package com.lanrarix.template;

public class TemplateNotFoundException extends TemplateStoreException {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
