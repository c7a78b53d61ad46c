package com.lanrarix.template.analysis.openoffice;

import java.io.Serializable;

/**
 * The analysis of META-INF/manifest.xml: where entries for pictures added during population are
 * written.
 */
public class ODFManifestAnalysis implements Serializable {

    /**
     * Stays 0 until set, and the getter reads 0 as no close tag found.
     */
    private long pictureInsertionPoint;

    /**
     * @return the offset of the "&lt;/manifest:manifest" close tag, or 0 when none was found
     */
    public long getPictureInsertionPoint() {
        return pictureInsertionPoint;
    }

    public void setPictureInsertionPoint(long pictureInsertionPoint) {
        this.pictureInsertionPoint = pictureInsertionPoint;
    }
}
