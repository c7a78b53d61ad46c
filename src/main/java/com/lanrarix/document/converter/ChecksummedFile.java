package com.lanrarix.document.converter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A file and the checksum of its content. A client sends one for a flag file it wrote: when the
 * server can read the same path with the same checksum, both share a file system.
 */
public class ChecksummedFile implements Serializable {

    private static final long serialVersionUID = 1L;

    final File flagFile;
    private final byte[] checksum;

    public ChecksummedFile(File flagFile) throws IOException {
        this.flagFile = flagFile;
        try {
            // The whole file is read into memory once; later changes to the file do not change the
            // checksum.
            checksum = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(flagFile.toPath()));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to happen.
            throw new IOException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChecksummedFile)) {
            return false;
        }
        ChecksummedFile that = (ChecksummedFile) other;
        // Paths are compared as written, so a relative path and an absolute one for the same file
        // are not equal.
        return flagFile.getPath().equals(that.flagFile.getPath()) && Arrays.equals(checksum, that.checksum);
    }

    @Override
    public int hashCode() {
        // Hashing the checksum alone agrees with equals, since equal objects have equal checksums.
        return Arrays.hashCode(checksum);
    }
}
