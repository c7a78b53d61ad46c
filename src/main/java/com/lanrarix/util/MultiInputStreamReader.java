package com.lanrarix.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream that carries several parts one after the other, such as an exploded template
 * (content, styles, manifest, [meta], package). Each part is written as chunks, each chunk an int
 * byte count (big-endian) followed by that many bytes, and the part ends with a chunk of count 0.
 * The stream ends after the last part.
 * <p>
 * The reader starts before the first part: {@link #nextStream()} moves to the next part, skipping
 * what is left of the current one, and returns false when there are no more parts. The read methods
 * return -1 at the end of the current part.
 */
public class MultiInputStreamReader extends InputStream {

    private final DataInputStream in;
    /** Bytes left in the current chunk. */
    private int chunkRemaining;
    /** True while positioned in a part that has not reached its end chunk. */
    private boolean inPart;

    public MultiInputStreamReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Move to the start of the next part.
     *
     * @return false when the stream holds no more parts
     */
    public boolean nextStream() throws IOException {
        // Drains the rest of the current part, chunk by chunk, up to its zero-count end chunk.
        while (inPart) {
            if (chunkRemaining > 0) {
                in.skipBytes(chunkRemaining);
                chunkRemaining = 0;
            }
            readChunkHeader();
        }
        // A clean end of stream is accepted only here, between parts. An end inside a header
        // counts as truncation.
        int first = in.read();
        if (first == -1) {
            return false;
        }
        int rest;
        try {
            // The other three count bytes. The first was read alone so that the end of the stream
            // can be told apart from a truncated header.
            rest = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        } catch (EOFException e) {
            throw new IOException("Truncated multi-part stream");
        }
        // Big-endian, e.g. bytes 00 00 01 00 give a first chunk of 256 bytes.
        chunkRemaining = checkCount(first << 24 | rest);
        // A first chunk of count 0 is an empty part. It is reported as present, but reads return
        // -1 at once.
        inPart = chunkRemaining > 0;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fillChunk()) {
            return -1;
        }
        chunkRemaining--;
        return in.readUnsignedByte();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fillChunk()) {
            return -1;
        }
        // Never reads past the chunk, so the next header stays in place for readChunkHeader.
        int count = in.read(b, off, Math.min(len, chunkRemaining));
        if (count == -1) {
            throw new IOException("Truncated multi-part stream");
        }
        chunkRemaining -= count;
        return count;
    }

    @Override
    public int available() throws IOException {
        // Capped at the chunk, so header bytes are never counted as available.
        return inPart ? Math.min(chunkRemaining, in.available()) : 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * @return false at the end of the current part
     */
    private boolean fillChunk() throws IOException {
        // Crosses chunk boundaries. Only a header of count 0 ends the part.
        while (inPart && chunkRemaining == 0) {
            readChunkHeader();
        }
        return inPart;
    }

    private void readChunkHeader() throws IOException {
        try {
            chunkRemaining = checkCount(in.readInt());
        } catch (EOFException e) {
            throw new IOException("Truncated multi-part stream");
        }
        inPart = chunkRemaining > 0;
    }

    private static int checkCount(int count) throws IOException {
        if (count < 0) {
            throw new IOException("Corrupt multi-part stream: chunk size " + count);
        }
        return count;
    }
}
