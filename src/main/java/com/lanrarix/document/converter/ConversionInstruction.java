package com.lanrarix.document.converter;

import java.io.Serializable;

/**
 * What a conversion must produce: the document in each of the requested formats.
 */
public class ConversionInstruction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConversionFormat[] formats;

    /**
     * The array is kept, not copied, so later changes to it change the instruction. With no
     * formats, nothing is written.
     */
    public ConversionInstruction(ConversionFormat... formats) {
        this.formats = formats;
    }

    public ConversionFormat[] getFormats() {
        return formats;
    }
}
