/*
 * Exercises FileUtilities against real temp files and folders: stream-to-file copying with a
 * size-limited read back, jarring a nested folder and unzipping it, Base64 encoding of a slowly
 * arriving stream, byte order mark stripping, dot-segment path resolution and finalize-driven
 * deletion. Tests that create files remove them in finally blocks.
 */
package com.lanrarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class FileUtilitiesTest {

    @Test
    public void copiesStreamsAndReadsIntoMemory() throws IOException {
        File file = FileUtilities.createTempFile("fut", ".bin");
        try {
            byte[] data = new byte[10000];
            new Random(1).nextBytes(data);
            FileUtilities.streamOut(new ByteArrayInputStream(data), file);
            // With -1 as the limit, the full 10000 bytes come back; a 5000 limit below the file's
            // size yields null instead of a truncated array.
            assertArrayEquals(data, FileUtilities.readIntoMemory(file, -1, 100));
            assertNull("longer than the limit", FileUtilities.readIntoMemory(file, 5000, 100));
        } finally {
            assertTrue(FileUtilities.delete(file));
        }
    }

    @Test
    public void jarsAFolderWithASubfolderAndUnzipsItBack() throws IOException {
        File src = FileUtilities.createTempDir("futsrc", "");
        File out = FileUtilities.createTempDir("futout", "");
        File jar = FileUtilities.createTempFile("fut", ".zip");
        try {
            Files.write(new File(src, "a.txt").toPath(), "top".getBytes());
            new File(src, "sub").mkdir();
            Files.write(new File(src, "sub/b.txt").toPath(), "nested".getBytes());
            // jar descends into subfolders, as the sub/b.txt entry returned by unzip shows.
            FileUtilities.jar(src, jar);

            String[] names = FileUtilities.unzip(jar, out);
            Arrays.sort(names);
            assertEquals("[a.txt, sub/b.txt]", Arrays.toString(names));
            assertEquals("nested", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));

            // zip() takes only the folder's own files
            FileUtilities.zip(jar, src);
            // zip takes the archive first and the folder second, the reverse of jar's argument
            // order, and rewrites the same archive.
            assertEquals("[a.txt]", Arrays.toString(FileUtilities.getZipEntries(jar)));
        } finally {
            FileUtilities.deleteRecursively(src);
            FileUtilities.deleteRecursively(out);
            FileUtilities.delete(jar);
        }
    }

    @Test
    public void encodesAStreamThatArrivesInShortReads() throws IOException {
        byte[] data = new byte[10000];
        new Random(2).nextBytes(data);
        // Each read returns at most 1000 bytes and available() reports 0, so 10000 bytes need at
        // least ten reads. Because 1000 is not a multiple of 3, encoding each chunk separately
        // would put padding inside the output.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
            public int available() {
                return 0; // like a socket or pipe whose next bytes have not arrived yet
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtilities.toBase64(trickle, out);
        // The expected text is the JDK encoder's output for the whole array in one piece, with no
        // line breaks.
        assertEquals(Base64.getEncoder().encodeToString(data), out.toString("US-ASCII"));
    }

    @Test
    public void stripsAByteOrderMarkOnlyWhenThere() throws IOException {
        File file = FileUtilities.createTempFile("fut", ".txt");
        try {
            Files.write(file.toPath(), new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b'});
            // The three leading bytes are the UTF-8 byte order mark. The first call removes them
            // and returns true; the second finds none, returns false and leaves the 2-byte file
            // alone.
            assertTrue(FileUtilities.stripByteOrderMark(file));
            assertEquals("ab", new String(Files.readAllBytes(file.toPath())));
            assertFalse(FileUtilities.stripByteOrderMark(file));
            assertEquals(2, file.length());
        } finally {
            FileUtilities.delete(file);
        }
    }

    @Test
    public void resolvesDotSegments() {
        // ".." removes the segment before it. A leading ".." on a relative path is dropped, giving
        // "x", while "/../x" stays rooted. "." segments vanish.
        assertEquals("/b", FileUtilities.relativePathToAbsolute("/a/../b"));
        assertEquals("x", FileUtilities.relativePathToAbsolute("../x"));
        assertEquals("/x", FileUtilities.relativePathToAbsolute("/../x"));
        assertEquals("a/b", FileUtilities.relativePathToAbsolute("./a/./b"));
    }

    @Test
    public void cleanupFileDeletesItselfWhenCollected() throws Throwable {
        File file = FileUtilities.createTempFile("fut", ".tmp");
        // The instance initializer calls finalize directly, so deletion is checked without waiting
        // for garbage collection.
        new FileUtilities.FileCleanupOnFinalize(file) {
            {
                finalize();
            }
        };
        assertFalse(file.exists());
    }
}
