package com.lanrarix.util.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tells document formats apart by their content.
 */
public final class MimeUtilities {

    private MimeUtilities() {
    }

    /**
     * True if the stream is a zip package holding [Content_Types].xml and a word/ part (an OOXML
     * word processing document). The stream is read, not closed.
     */
    public static boolean isDocxFormat(InputStream in) throws IOException {
        // The ZipInputStream is not closed, because closing it would close the caller's stream.
        ZipInputStream zip = new ZipInputStream(in);
        boolean contentTypes = false;
        boolean word = false;
        ZipEntry entry;
        // Walks every entry. Input with no zip entries gives false.
        while ((entry = zip.getNextEntry()) != null) {
            contentTypes |= entry.getName().equals("[Content_Types].xml");
            word |= entry.getName().startsWith("word/");
        }
        return contentTypes && word;
    }

    /**
     * True if the file starts with the RTF signature.
     */
    public static boolean isRtfFormat(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than five bytes returns fewer bytes and so never matches.
            byte[] start = in.readNBytes(5);
            // ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
            return new String(start, "ISO-8859-1").equals("{\\rtf");
        }
    }
}
