package com.lanrarix.template;

import java.io.Serializable;

/**
 * What a store tells of a stored template.
 */
public class TemplateDetails implements Serializable {

    /**
     * Both fields are final and set only in the constructor, so a details object never changes.
     */
    private final long size;
    private final long lastModified;

    /**
     * @param size the byte length of the stored body
     * @param lastModified when it was stored, in milliseconds since the epoch
     */
    public TemplateDetails(long size, long lastModified) {
        this.size = size;
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
