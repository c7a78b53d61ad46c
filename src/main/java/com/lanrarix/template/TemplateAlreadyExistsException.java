/*
 * A TemplateStoreException subtype with only a message, so callers can catch it on its own.
 */
package com.lanrarix.template;

public class TemplateAlreadyExistsException extends TemplateStoreException {

    public TemplateAlreadyExistsException(String message) {
        super(message);
    }
}
