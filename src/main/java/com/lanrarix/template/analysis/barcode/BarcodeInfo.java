package com.lanrarix.template.analysis.barcode;

import java.io.Serializable;

/**
 * How the image of one barcode field is to be drawn: the symbology, the resolution, the turn
 * (degrees clockwise) and, for the 2D types that have one, the error correction level.
 */
public class BarcodeInfo implements Serializable {

    private final BarcodeType type;
    private final int dpi;
    /**
     * The factory allows only 0, 90, 180 or 270. This class checks nothing itself.
     */
    private final int orientation;
    private final String errorCorrection;

    /**
     * Package-private, so instances are made only within this package, such as by
     * BarcodeInfoFactory after it has checked the settings.
     */
    BarcodeInfo(BarcodeType type, int dpi, int orientation, String errorCorrection) {
        this.type = type;
        this.dpi = dpi;
        this.orientation = orientation;
        this.errorCorrection = errorCorrection;
    }

    public BarcodeType getType() {
        return type;
    }

    public int getDpi() {
        return dpi;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * L, M, Q or H.
     */
    public String getErrorCorrection() {
        return errorCorrection;
    }
}
