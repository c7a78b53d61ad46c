package com.lanrarix.template.population.openoffice;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies characters from a reader to a writer up to given character offsets, so that the caller
 * can write its own text between the copies.
 */
public class StreamTransferer {

    private final Reader in;
    private final Writer out;
    /**
     * Counts every character read from in so far, whichever method read it.
     */
    private long position;

    public StreamTransferer(Reader in, Writer out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Copy the characters from the current position up to (not including) the offset pos.
     */
    public void streamTo(long pos) throws IOException {
        // Only moves forward: an offset at or before the current position copies nothing.
        while (position < pos) {
            int ch = in.read();
            if (ch == -1) {
                // Characters read before the end are already written to out when this is thrown.
                throw new IOException("Stream ended at " + position + " before " + pos);
            }
            out.write(ch);
            position++;
        }
    }

    public void streamToEnd() throws IOException {
        int ch;
        while ((ch = in.read()) != -1) {
            out.write(ch);
            position++;
        }
    }

    public void flush() throws IOException {
        out.flush();
    }
}
