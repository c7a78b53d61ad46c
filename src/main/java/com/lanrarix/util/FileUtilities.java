package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Useful methods for common file IO: copying, streaming, zipping and
 * cleaning up files.
 */
public class FileUtilities {

    private static final Logger logger =
            LogManager.getLogger(FileUtilities.class);

    /**
     * The default is 4096 when the property is absent. Methods that take a buffer reject
     * zero-sized ones, so a configured 0 makes them fail at call time.
     */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size", 4 * 1024);

    public static final int KB = 1024;
    public static final int MB = KB * KB;
    /**
     * GB is 1073741824, which still fits in an int. Divisions by it in long arithmetic stay exact.
     */
    public static final int GB = MB * KB;


    /**
     * Convert bytes to human readable format KB / MB  / GB
     *
     * @param fileSize
     * @return
     */
    public static String convertBytesToString(final long fileSize) {
        String fileSizeString;
        // Integer division truncates, so 1536 gives "1 Kb" and 1048575 gives "1023 Kb". Zero and
        // negative sizes fall through to bytes.
        if (fileSize / GB > 0) {
            fileSizeString = String.valueOf(fileSize / GB) + " Gb";
        } else if (fileSize / MB > 0) {
            fileSizeString = String.valueOf(fileSize / MB) + " Mb";
        } else if (fileSize / KB > 0) {
            fileSizeString = String.valueOf(fileSize / KB) + " Kb";
        } else {
            fileSizeString = String.valueOf(fileSize) + " bytes";
        }
        return fileSizeString;
    }

    /**
     * Creates a directory inside the users temp directory
     *
     * @param prefix used in the directory created
     * @param suffix used in the directory created
     * @return the new directory
     * @throws IOException in failure
     */
    public static File createTempDir(final String prefix, final String suffix)
        throws IOException {

        final File tempDir = File.createTempFile(prefix, suffix);
        // createTempFile reserves a unique name as a plain file. That file must be deleted so a
        // directory can be created under the same name, and either step failing throws.
        if (!tempDir.delete()) {
            throw new IOException();
        }

        if (!tempDir.mkdir()) {
            throw new IOException();
        }

        return tempDir;
    }

    /**
     * Creates an empty File with a unique name within the system default temporary directory.
     * This method simply forwards to the <code>File.createTempFile(String prefix, String suffix)</code>.
     *
     * @return The newly created file
     */
    public static File createTempFile(final String prefix, final String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Creates an empty File with a unique name within the specified directory.
     * This method simply forwards to the <code>File.createTempFile(String prefix, String suffix, File dir)</code>.
     *
     * @return The newly created File
     */
    public static File createTempFile(final String prefix, final String suffix, final File dir)
        throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }

    /**
     * recursively delete files returning a success flag at the end.
     *
     * @param file
     * @return boolean true if all files and directories are deleted.
     */
    public static boolean deleteRecursively(final File file) {
        boolean success = true;

        if (file != null) {
            // Children are removed first because a directory can be deleted only when empty. A
            // child failure is remembered, but deletion continues with the rest.
            if (file.isDirectory()) {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        success &= deleteRecursively(files[i]);
                    }
                } else {
                    // listFiles returned null, so the contents cannot be listed and the result is
                    // false. The delete below is still attempted.
                    logger.warn(
                        "Unable to clear away folder:" + file.getAbsolutePath());
                    success = false;
                }
                success &= file.delete();
            } else {
                success = file.delete();
            }
        } else {
            // nothing supplied counts as a failure
            success = false;
        }

        return success;
    }

    /**
     * attempt to delete all files in the array returning a success flag.
     *
     * @param files array of files to clear away
     * @return boolean true if all files are deleted
     */
    public static boolean delete(final File[] files) {
        boolean success = true;

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                success &= files[i].delete();
            }
        }

        return success;
    }

    /**
     * attempt to delete the file, tolerating null files.
     *
     * @param file to clear away
     * @return boolean true if successful.
     */
    public static boolean delete(final File file) {
        boolean success = true;

        // tolerate and assume successful if no file supplied
        if (file != null) {
            // A missing file makes delete return false, so this reports failure for a path that
            // does not exist.
            success = file.delete();
        }

        return success;
    }

    /**
     * Zip the files of the given directory
     *
     * @param out    the target file
     * @param source the source directory to be compressed
     */
    public static void zip(final File out, final File source)
        throws IOException {
        zip(out, source, null);
    }

    /**
     * Zip the files of the given directory, including only those in the given list
     * (all files if the list is null).
     *
     * @param out    the target file
     * @param source the source directory to be compressed
     * @param files  List containing Files to be included
     */
    public static void zip(final File out, final File source, final List files)
        throws IOException {
        zip(out, source, files, -1);
    }

    public static void zip(final File out, final File source, final List files, final int compression)
        throws IOException {

        final ZipOutputStream zip =
            new ZipOutputStream(new FileOutputStream(out));

        // A value of -1 selects the Deflater default level.
        zip.setLevel(compression);

        final byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // This check runs inside the try so the finally block still closes the already opened
            // zip stream.
            if (buffer.length == 0) {
                throw new IllegalStateException(
                    "BUFFER_SIZE is zero - bad configuration");
            }

            // listFiles returns null when source is not a readable directory, so source must be an
            // existing directory.
            final File[] filesArr = source.listFiles();

            // only plain files are added, sub directories are skipped
            for (int i = 0; i < filesArr.length; i++) {
                // The list lookup uses File.equals, which compares paths, so listed files must use
                // the same path form that source.listFiles produces. Entries are stored by simple
                // name, so the archive is flat.
                if (filesArr[i].isFile() && ((files == null) || files.contains(filesArr[i]))) {
                    zip.putNextEntry(new ZipEntry(filesArr[i].getName()));
                    final FileInputStream in = new FileInputStream(filesArr[i]);
                    try {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            zip.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Unzip or unjar the contents of the given file. The directory is created if necessary.
     *
     * @param in     the source file located on the filesystem
     * @param folder the target directory
     * @return String[] containing the names of all unzipped files
     */
    public static String[] unzip(final File in, final File folder)
        throws IOException {
        String[] files;
        final ZipInputStream zin = new ZipInputStream(new FileInputStream(in));
        try {
            files = unzip(zin, folder);
        } finally {
            close(zin);
        }

        return files;
    }

    /**
     * Unzip or unjar the contents of the given file. The directory is created if necessary.
     *
     * @param zin    the source file located on the filesystem
     * @param folder the target directory
     * @return String[] containing the names of all unzipped files
     */
    public static String[] unzip(final ZipInputStream zin, final File folder)
        throws IOException {
        final ArrayList outFiles = new ArrayList();
        final byte[] buffer = new byte[BUFFER_SIZE];
        ZipEntry entry;

        while ((entry = zin.getNextEntry()) != null) {

            // Directory entries only create folders and are not added to the returned names.
            // Parent folders of file entries are created below in any case, so archives without
            // directory entries still extract.
            if (entry.isDirectory()) {
                new File(folder, entry.getName()).mkdirs();
            } else {
                // The name is recorded before the containment check, but a rejected entry throws,
                // so no partial list is ever returned.
                outFiles.add(entry.getName());

                final File outFile = new File(folder, entry.getName());
                // refuse entries that would be written outside the target directory
                if (folder != null && !outFile.getCanonicalPath().startsWith(
                        folder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry is outside the target directory: " + entry.getName());
                }
                final File parent = outFile.getParentFile();
                parent.mkdirs();

                final OutputStream out = new FileOutputStream(outFile);
                try {
                    streamOut(zin, out, buffer);
                } finally {
                    close(out);
                }
            }
        } // while

        final String[] files = new String[outFiles.size()];
        outFiles.toArray(files);

        return files;
    }

    /**
     * Jar the contents of the given source Folder into the target File.
     *
     * @param source
     * @param target
     */
    public static void jar(final File source, final File target)
        throws IOException {
        JarOutputStream jos = null;
        try {
            // The stream is assigned inside the call so the finally block closes it even when
            // jarring fails. It is null there only if opening the target failed.
            jar(source, jos = new JarOutputStream(new FileOutputStream(target)));
        } finally {
            close(jos);
        }
    }

    /**
     * Jar the contents of the given source Folder into the target JarOutputStream.
     *
     * @param source the source directory
     * @param jos    the target JarOutputStream
     */
    public static void jar(final File source, final JarOutputStream jos)
        throws IOException {
        jar(source, jos, "", new byte[BUFFER_SIZE]);
    }

    /**
     * Jar the contents of the current folder, recursing into sub folders.
     *
     * @param source    the source directory
     * @param jos       target JarOutputStream
     * @param relativePath the entry path of the current folder within the jar
     * @param buffer    a buffer used for IO operations
     */
    public static void jar(final File source, final JarOutputStream jos,
                           final String relativePath, final byte[] buffer)
        throws IOException {
        final File[] files = source.listFiles();

        // listFiles returns null for a non-directory or unreadable source, so source must be a
        // readable directory.
        for (int i = 0; i < files.length; i++) {
            final StringBuffer buffPath = new StringBuffer();
            if (relativePath != null) {
                buffPath.append(relativePath);
            }

            // A '/' is added only when needed, so passing "" or a path that already ends in '/'
            // never produces "//".
            if (buffPath.length() > 0 && buffPath.charAt(buffPath.length() - 1) != '/') {
                buffPath.append('/');
            }
            buffPath.append(files[i].getName());

            // are we dealing with a folder
            if (files[i].isDirectory()) {
                // add the '/' - a directory terminator
                buffPath.append('/');

                // add an entry
                jos.putNextEntry(new JarEntry(buffPath.toString()));
                jos.closeEntry();
                jar(files[i], jos, buffPath.toString(), buffer);
            }
            // otherwise handle as a file
            else {
                // open an output stream
                jos.putNextEntry(new JarEntry(buffPath.toString()));

                // copy the data to the output stream
                streamOut(files[i], jos, buffer);
                jos.closeEntry();
            }
        }
    }

    /**
     * Store the input stream to the given output file, using
     * default buffer sizing.
     */
    public static void storeToFile(final InputStream in, final File outFile)
        throws IOException {
        storeToFile(in, outFile, new byte[BUFFER_SIZE]);
    }

    /**
     * Store the input stream to the given output file <CODE>outFile</CODE>,
     * using the given buffer.
     */
    public static void storeToFile(final InputStream in, final File outFile,
                                   final byte[] buffer)
        throws IOException {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(
                "buffer cannot be null or zero-sized");
        }

        final OutputStream out = new FileOutputStream(outFile);


        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Store the exact length number of bytes to the given output file.
     */
    public static void storeToFile(final InputStream in, final File outFile, final long exactLength)
        throws IOException {
        storeToFile(in, outFile, new byte[BUFFER_SIZE], exactLength);
    }


    /**
     * Store the exact length number of characters to the given output file.
     */
    public static void storeToFile(final Reader in, final File outFile, final long exactLength)
        throws IOException {
        storeToFile(in, outFile, new char[BUFFER_SIZE], exactLength);
    }

    public static void storeToFile(final Reader in, final File outFile,
                                   final char[] buffer, final long exactLength)
        throws IOException {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(
                "buffer cannot be null or zero-sized");
        }

        // Characters are always encoded as UTF-8, whatever the platform default.
        final Writer out = new OutputStreamWriter(new FileOutputStream(outFile),"UTF-8");

        try {
            long written = 0;
            while (written < exactLength) {
                // The cast is within int range because the value never exceeds buffer.length. For
                // example, 5000 characters with a 4096 buffer are read as 4096 then 904. A source
                // that ends early fails rather than producing a short file.
                final int toRead = (int) Math.min(buffer.length, exactLength - written);
                final int len = in.read(buffer, 0, toRead);
                if (len == -1) {
                    throw new IOException("End of stream before length");
                }
                out.write(buffer, 0, len);
                written += len;
            }
        } finally {
            close(out);
        }
    }

    /**
     * Store the exact length number of bytes to the given output file.
     */
    public static void storeToFile(final InputStream in, final File outFile,
                                   final byte[] buffer, final long exactLength)
        throws IOException {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException("buffer cannot be null or zero-sized");
        }

        final OutputStream out = new FileOutputStream(outFile);

        try {
            long written = 0;
            while (written < exactLength) {
                // The cast is within int range because the value never exceeds buffer.length. The
                // file ends up exactly exactLength bytes long or the call throws; an exactLength
                // of 0 or less writes an empty file.
                final int toRead = (int) Math.min(buffer.length, exactLength - written);
                final int len = in.read(buffer, 0, toRead);
                if (len == -1) {
                    throw new IOException("End of stream before length");
                }
                out.write(buffer, 0, len);
                written += len;

            }
        } finally {
            close(out);
        }
    }

    public static void storeToFile(final String content, final File fileToStoreTo) throws IOException {
        final PrintWriter writer = new PrintWriter(fileToStoreTo);
        try {
            writer.print(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Copy the file <CODE>inFile</CODE> to the file <CODE>outFile</CODE>.
     *
     * @param inFile  cannot be null
     * @param outFile the file to contain the copied content
     */
    public static void copyFile(final File inFile, final File outFile) throws IOException {
        // A missing source fails before the target is opened, so an existing target is not
        // truncated.
        if (inFile == null || !inFile.exists()) {
            throw new IOException("Source file for copy does not exist");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            streamOut(inFile, out);
        } finally {
            close(out);
        }
    }

    /**
     * Copy the directory <CODE>srcDirectory</CODE> to the directory <CODE>destDirectory</CODE>.
     *
     * @param srcDirectory cannot be null
     * @param destDirectory the directory to contain the copied content
     */
    public static void copyDir(final File srcDirectory, final File destDirectory) throws IOException {
        if (srcDirectory == null || !srcDirectory.exists()) {
            throw new IOException("Source dir for copy does not exist");
        }
        if (!srcDirectory.isDirectory()) {
            throw new IOException("Source dir for copy is not a directory");
        }
        // A missing destination and its parents are created. An existing plain file at the
        // destination is rejected.
        if ( !destDirectory.exists()) {
            destDirectory.mkdirs();
        } else if ( !destDirectory.isDirectory()) {
            throw new IOException("Dest dir for copy is not a directory");
        }

        final List copyFailures = new ArrayList();
        // listFiles with a filter is used only to visit each child; the returned array is ignored.
        // After the first failure the remaining children are skipped, and only the first exception
        // is rethrown. Children copied before it stay in place.
        srcDirectory.listFiles(new FileFilter() {

            public boolean accept(final File childPathname) {
                // avoid anything once an error occurs
                if (!copyFailures.isEmpty()) {
                    return false;
                }
                try {
                    if (childPathname.isDirectory()) {
                        copyDir(childPathname, new File(destDirectory, childPathname.getName()));
                    } else {
                        copyFile(childPathname, new File(destDirectory, childPathname.getName()));
                    }
                } catch (IOException e) {
                    copyFailures.add(e);
                }
                return true;
            }

        });

        if (!copyFailures.isEmpty()) {
            throw (IOException) copyFailures.get(0);
        }
    }

    /**
     * @param fileIn
     * @param outFile
     * @return the total number of bytes copied
     */
    public static long streamOut(File fileIn, File outFile) throws IOException {
        return streamOut(fileIn, outFile, false);
    }

    /**
     * @param fileIn
     * @param outFile
     * @param fileAppend whether to append or start fresh removing any file found
     * @return the total number of bytes copied
     */
    public static long streamOut(File fileIn, File outFile, boolean fileAppend) throws IOException {
        long result;
        // When fileAppend is true, bytes are added to any existing content; otherwise the file is
        // truncated.
        FileOutputStream out = new FileOutputStream(outFile, fileAppend);
        try {
            result = streamOut(fileIn, out, new byte[BUFFER_SIZE]);
        } finally {
            close(out);
        }
        return result;
    }

    /**
     * Convenience synonymn for: streamOut(fileIn, out, new byte[
     * BUFFER_SIZE]);
     *
     * @param fileIn
     * @param out
     * @return the total number of bytes copied
     */
    public static long streamOut(File fileIn, OutputStream out)
        throws IOException {
        return streamOut(fileIn, out, new byte[BUFFER_SIZE]);
    }

    /**
     * Streams the fileIn to out.
     *
     * @param fileIn
     * @param out
     * @param buffer developer is able to pass in a buffer to reduce overall
     *               garbage collection, saving a little bit of a performance hit.
     * @return the total number of bytes copied
     */
    public static long streamOut(File fileIn, OutputStream out,
                                 byte[] buffer) throws IOException {
        // The input is always closed here, but out stays open for the caller.
        InputStream in = new FileInputStream(fileIn);
        try {
            return streamOut(in, out, buffer);
        } finally {
            in.close();
        }
    }

    /**
     * @param in
     * @param fileOut
     * @return the total number of bytes copied
     */
    public static long streamOut(InputStream in, File fileOut)
        throws IOException {
        FileOutputStream out = new FileOutputStream(fileOut);
        try {
            return streamOut(in, out, new byte[BUFFER_SIZE]);
        } finally {
            close(out);
        }
    }

    /**
     * Streams the input to output. This is a
     * low-level method that does not close the input
     * or output stream in any case. These streams are handled by higher methods.
     *
     * @param in
     * @param out
     * @param buffer user buffer
     * @return the total number of bytes copied
     */
    public static long streamOut(InputStream in, OutputStream out,
                                 byte[] buffer) throws IOException {

        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(
                "buffer cannot be null or zero-sized");
        }

        int length;
        long overallBytes = 0;

        // The streams are not closed here; callers own them. The flush pushes buffered output so a
        // caller can read the target right away.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);

            overallBytes += length;
        } // r.len

        // closing the input and output streams are up to the calling method
        out.flush();
        return overallBytes;
    }

    /**
     * @param in
     * @param out
     * @return the total number of characters copied
     */
    public static long streamOut(Reader in, Writer out) throws IOException {
        return streamOut(in, out, new char[4096], -1);
    }

    /**
     * Streams the reader input to the writer output. This is a low-level method that does not
     * close the reader or writer in any case. These are handled by higher
     * methods.
     * </p>
     * If the reported length is negative then the stream is read to the end
     *
     * @param in
     * @param out
     * @param buffer user buffer
     * @param length length of characters in the stream.
     * @return the total number of characters copied
     */
    public static long streamOut(Reader in, Writer out,
                                 char[] buffer,
                                 long length) throws IOException {

        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(
                "buffer cannot be null or zero-sized");
        }

        int readCount;
        long overallBytes = 0;

        // read a whole buffer at a time when copying fully ( length < 0 )
        int toRead = length < 0 ? buffer.length
            : (int) Math.min(buffer.length, length - overallBytes);
        while (true) {


            readCount = in.read(buffer, 0, toRead);
            // Zero also ends the loop. This is how bounded mode stops, because a request for 0
            // characters returns 0, and a length of 0 copies nothing.
            if (readCount <= 0) {
                break;
            }

            out.write(buffer, 0, readCount);

            overallBytes += readCount;

            toRead = length < 0 ? buffer.length
                : (int) Math.min(buffer.length, length - overallBytes);
        }

        // closing the input and output streams are up to the calling method
        out.flush();
        return overallBytes;
    }

    /**
     * A failed close is logged rather than thrown, so it never hides an exception raised in the
     * caller's try block.
     */
    public static void close(final OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ignored) {
                logger.warn("Close failed", ignored);
            }
        }
    }

    public static void close(final InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
                logger.warn("Close failed", ignored);
            }
        }
    }

    public static void close(final Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                logger.warn("Close failed", ignored);
            }
        }
    }

    public static void close(final Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
                logger.warn("Close failed", ignored);
            }
        }
    }


    /**
     * Read at most the given number of bytes from the start of the file.
     *
     * @param file
     * @param length
     * @return bytes read
     * @throws IOException
     */
    public static byte[] readPartial(File file, int length) throws IOException {
        byte[] result;
        int oustand = length;
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        try {
            byte[] buffer = new byte[4096];
            int len;
            // The count is checked first, so no read happens once the limit is met, and a length
            // of 0 returns an empty array. Files shorter than length return only what they hold.
            while ((oustand > 0) && (len = in.read(buffer, 0, Math.min(buffer.length, oustand))) != -1) {
                out.write(buffer, 0, len);
                oustand -= len;
            }
        } finally {
            close(in);
        }
        result = out.toByteArray();

        return result;
    }

    public static byte[] readIntoMemory(final File file, final int maxLengthBytes,
                                        final int allocateBytes) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readIntoMemory(in, maxLengthBytes, allocateBytes);
        } finally {
            close(in);
        }
    }

    /**
     * Load into memory the contents of the input stream, giving up once more
     * than the specified length has been read
     *
     * @param in
     * @return contents of file loaded into memory or null if file size is larger than maxLengthBytes
     */
    public static byte[] readIntoMemory(final InputStream in, final int maxLengthBytes, final int allocateBytes)
        throws IOException {

        byte[] result;
        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] container = new byte[allocateBytes];

        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(
                "buffer cannot be null or zero-sized");
        }

        int len;
        int count = 0;

        // continue to read into look-aside memory until we hit the end of the stream or
        // an IOexception has occurred which should fail the operation.
        while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
            // The container grows by the larger of allocateBytes and the bytes just read, so one
            // growth step always fits the read. For example, with allocateBytes 1000 and a
            // 4096-byte read into an empty container, it grows to 4096. An allocateBytes of 0
            // still works because growth then follows len; a negative value fails at allocation.
            if ((len + count) > container.length) {
                byte[] largercontainer =
                    new byte[container.length + Math.max(allocateBytes, len)];
                System.arraycopy(container, 0, largercontainer, 0,
                                 container.length);

                container = largercontainer;
            }

            System.arraycopy(buffer, 0, container, count, len);
            count += len;

            // give up once the limit is exceeded
            if (maxLengthBytes > -1 && count > maxLengthBytes) {
                return null;
            }
        }

        // The result is trimmed to the bytes actually read, since the container is usually larger.
        // The container itself is returned only when it fits exactly.
        if (container.length != count) {
            result = new byte[count];
            System.arraycopy(container, 0, result, 0, result.length);
        } else {
            result = container;
        }

        return result;
    }

    /**
     * Resolve the "." and ".." references in a "/" separated path. ".."
     * references above the root are dropped.
     *
     * @return converted translation
     */
    public static String relativePathToAbsolute(final String path) {
        // A path without any '.' cannot contain "." or ".." segments, so it is returned unchanged,
        // and null stays null.
        if (path == null || path.indexOf(".") == -1) {
            return path;
        }
        // A leading '/' yields an empty first segment, which is kept, so "/a/../b" becomes "/b".
        // ".." at the start of a relative path is dropped, so "../x" becomes "x".
        final String[] paths = path.split("/");
        final ArrayList absolutePaths = new ArrayList();
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].equals("..")) {
                // nothing to remove when already at the root (the empty segment of a leading '/')
                if (absolutePaths.size() > 0 && !(absolutePaths.size() == 1 && path.startsWith("/"))) {
                    absolutePaths.remove(absolutePaths.size() - 1);
                }
            } else if (!paths[i].equals(".")) {
                absolutePaths.add(paths[i]);
            }
        }
        final TextBuffer result = new TextBuffer(100);
        for (final Iterator iter = absolutePaths.iterator(); iter.hasNext(); ) {
            result.append((String) iter.next());
            if (iter.hasNext()) {
                result.append('/');
            }
        }
        return result.toString();
    }

    /**
     * @param zipFile
     * @param entryName
     * @param inputFile
     */
    public static void addToZip(final File zipFile, final String entryName,
                                final File inputFile) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(inputFile);
            addToZip(zipFile, entryName, in);
        } finally {
            close(in);
        }
    }

    /**
     * Add or replace the named entry in the zip file by rewriting the whole zip
     * from a temporary copy.
     *
     * @param zipFile   FILE repreenting a zip file
     * @param in        InputStream that copies into the zip file. Operation should not close this stream
     * @param entryName the name to add to the zip file
     */
    public static void addToZip(final File zipFile, final String entryName,
                                final InputStream in)
        throws IOException {
        final File tempFile = createTempFile("dmfu", "atzip");

        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            // The original zip is copied aside and then rewritten in place from the copy. The copy
            // is deleted in every case, even after a failure.
            FileUtilities.copyFile(zipFile, tempFile);

            zis = new ZipInputStream(
                new FileInputStream(tempFile));

            zos = new ZipOutputStream(
                new FileOutputStream(zipFile));

            ZipEntry zipEntry = null;
            boolean found = false;
            final byte[] buffer = new byte[BUFFER_SIZE];
            while ((zipEntry = zis.getNextEntry()) != null) {
                // New entries carry only the name, so the remaining entry metadata is not carried
                // over and data is recompressed.
                zos.putNextEntry(new ZipEntry(zipEntry.getName()));
                // The matching entry takes its content from in, read to its end, instead of the
                // old data. When no entry matches, it is appended after all existing ones.
                if (entryName.equals(zipEntry.getName())) {
                    // Neither in nor the zip streams are closed here; streamOut leaves closing to
                    // the caller.
                    streamOut(in, zos, buffer);
                    found = true;
                } else {
                    streamOut(zis, zos, buffer);
                }
            }

            if (!found) {
                zos.putNextEntry(new ZipEntry(entryName));
                streamOut(in, zos, buffer);
            }
        } finally {
            close(zis);
            close(zos);
            delete(tempFile);
        }
    }

    /**
     * Extracts a particular named zipFile (if it exists ) into the target file.
     *
     * @param zipFile
     * @param entryName
     * @param outFile
     * @throws IOException
     * @return true if the entry was found
     */
    public static boolean extractFromZip(final File zipFile,
                                         final String entryName,
                                         final File outFile) throws IOException {

        boolean found = false;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(
                new FileInputStream(zipFile));
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Only the first entry with the exact name is extracted. The name is matched
                // case-sensitively, including any folder path.
                if (entryName.equals(zipEntry.getName())) {
                    streamOut(zis, outFile);
                    found = true;
                    break;
                }
            }

        } finally {
            close(zis);
        }
        return found;
    }

    /**
     * Extracts a particular named zipFile (if it exists ) into the target stream.
     *
     * @param zipFile 
     * @param entryName
     * @param out
     * @throws IOException
     * @return true if the entry was found
     */
    public static boolean extractFromZip(final File zipFile,
                                         final String entryName,
                                         final OutputStream out) throws IOException {

        boolean found = false;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry;
            final byte[] buffer = new byte[BUFFER_SIZE];
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (entryName.equals(zipEntry.getName())) {
                    streamOut(zis, out, buffer);
                    found = true;
                    break;
                }
            }

        } finally {
            close(zis);
        }
        return found;
    }

    public static String[] getZipEntries(final File zipFile) throws IOException {
        String[] result = null;
        // A null zip file gives null rather than an empty array.
        if (zipFile != null) {
            List entries = new ArrayList();
            ZipInputStream zis = new ZipInputStream(
                new FileInputStream(zipFile));
            try {
                ZipEntry zipEntry = null;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    entries.add(zipEntry.getName());
                }
            } finally {
                close(zis);
            }
            result = new String[entries.size()];
            entries.toArray(result);
        }
        return result;
    }

    /**
     * Extracts the file type extension from the supplied filename
     *
     * @param filename
     * @return the text after the last dot, or an empty String if there is none
     */
    public static String getFilenameExtension(final String filename) {
        if (StringUtilities.isEmpty(filename)) {
            return "";
        }
        // Only the text after the last dot counts. So "a.tar.gz" gives "gz", ".profile" gives
        // "profile", and "name." gives "".
        final int dotpos = filename.lastIndexOf('.');
        if (dotpos < 0) {
            return "";
        }
        return filename.substring(dotpos + 1);
    }

    /**
     * @param file to test for modern word processor format
     * @return true if the file is in a format that is likely to be a modern office document such
     *         as docx, etc
     */
    public static boolean isDocxFormat(final File file) throws IOException {
        boolean result = false;
        // An unreadable file returns false without throwing.
        if (file.canRead()) {
            FileInputStream in = new FileInputStream(file);
            try {
                result = isDocxFormat(in);
            } finally {
                close(in);
            }
        }
        return result;
    }

    /**
     * @param in
     * @return true if the stream is likely to be a modern office extensible doc format
     *         as docx, etc is otherwise false
     * @throws IOException
     */
    public static boolean isDocxFormat(final InputStream in) throws IOException {
        return MimeUtilities.isDocxFormat(in);
    }

    /**
     * Convert the input to base64 format without the huge heap costs of
     * careless guys.
     *
     * @param fileIn
     * @param outFile
     */
    public static void toBase64(final File fileIn, final File outFile) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(fileIn);
            out = new FileOutputStream(outFile);
            toBase64(in, out);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Convert the input to base64 format without the huge heap costs of
     * careless guys.
     *
     * @param in
     * @param out
     */
    public static void toBase64(final InputStream in, final OutputStream out) throws IOException {

        // The chunk size is a multiple of 3, so every full chunk encodes to whole 4-character
        // groups with no '=' padding. For example, 3072 bytes become 4096 characters, and the
        // encoded chunks can be concatenated into one valid stream.
        final int readChunckSize = 3 * KB; // best if it is a multiple of 3
        final BufferedInputStream bufRead =
            new BufferedInputStream(in, readChunckSize);
        try {
            final byte[] buf = new byte[readChunckSize];
            int bytesRead;
            int offset = 0;
            // The loop encodes only chunks that filled the whole buffer (readNBytes keeps reading
            // through short reads). The shorter final chunk is copied to an exact-size array below,
            // so padding can occur only at the end of the output.
            while ((bytesRead = bufRead.readNBytes(buf, 0, buf.length)) == buf.length) {
                // The buffer is reused for each chunk because the encoded form is written out
                // before the next read overwrites it.
                out.write(Base64Helper.toBase64(buf).getBytes());
            }
            if (bytesRead > 0) {
                final byte[] encodingBuf = new byte[bytesRead];
                System.arraycopy(buf, offset, encodingBuf, 0, bytesRead);
                out.write(Base64Helper.toBase64(encodingBuf).getBytes());
            }
        } finally {
            close(bufRead);
        }

    }

    /**
     * Strip a BOM from the start of a file, usually used on text files to define the
     * encoding. If true is returned, then the file has had the BOM stripped prior to the end of the
     * method.
     *
     * @param file
     * @return true if a BOM was found
     */
    public static boolean stripByteOrderMark(File file) throws IOException {
        boolean bomStripped = false;

        // Files shorter than 2 bytes are returned as unchanged with no BOM, without being opened.
        if (file.length() < 2) {
            return bomStripped;
        }

        byte[] buffer = new byte[8192];
        byte[] utf8bom = new String("\uFEFF").getBytes("UTF-8");

        InputStream in = null;
        OutputStream out = null;
        File stripped = null;
        try {
            in = new FileInputStream(file);
            // A single read is used, so a short read is treated as no BOM. The UTF-8 BOM is 3
            // bytes long.
            int len = in.read(buffer, 0, utf8bom.length);
            boolean startsWithBom = false;
            if (len == utf8bom.length) {
                startsWithBom = true;
                for (int i = 0; i < utf8bom.length; i++) {
                    if (buffer[i] != utf8bom[i]) {
                        startsWithBom = false;
                        break;
                    }
                }
            }

            // don't do it if there is no need (doesn't start with a BOM)
            if (!startsWithBom) {
                return bomStripped;
            }

            // copy the remainder of the file after the BOM
            stripped = FileUtilities.createTempFile("dm_", "bom");
            out = new FileOutputStream(stripped);
            // The read position is already past the BOM, so only the remainder is copied.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            bomStripped = true;
        } finally {
            FileUtilities.close(in);
            FileUtilities.close(out);

            // move the replacement for file's path, only when the whole remainder was copied
            if (stripped != null) {
                if (bomStripped) {
                    copyFile(stripped, file);
                }
                delete(stripped);
            }
        }

        return bomStripped;
    }

    /**
     * @param file to test for rtf format
     * @return true if the file is in a format that is likely to be an existing rtf document format
     */
    public static boolean isRtfFormat(final File file) throws IOException {
        return MimeUtilities.isRtfFormat(file);
    }


    /**
     * Get a parent path from the supplied path as for a directory. The parent path includes the trailing
     * separator. If no parent can be found an empty String is returned.
     *
     * @param dirPath
     * @return the parent path complete with a trailing separator or an empty String
     */
    public static String getParentPath(final String dirPath) {
        String result = "";
        if (dirPath != null) {
            char c;
            // Trailing separators are skipped first, so "a/b/c/" and "a/b/c" both give "a/b/".
            // Either '/' or '\' counts as a separator.
            int pos = dirPath.length() - 1;
            while (pos >= 0) {
                c = dirPath.charAt(pos);
                if (c == '/' || c == '\\') {
                    pos--;
                } else {
                    break;
                }
            }
            while (pos >= 0) {
                c = dirPath.charAt(pos);
                if (c == '/' || c == '\\') {
                    break;
                } else {
                    pos--;
                }
            }
            // A separator at position 0 gives "", not "/". So "/x" and "x" both have no parent.
            if (pos > 0) {
                result = dirPath.substring(0, pos + 1);
            }
        }
        return result;
    }

    // a File that deletes itself when finalized
    public static class FileCleanupOnFinalize extends File {

        public FileCleanupOnFinalize(String pathname) {
            super(pathname);
        }

        /**
         * Only the path is taken; the new object deletes that path on finalization, independently
         * of the given File.
         */
        public FileCleanupOnFinalize(File file) {
            this(file.getPath());
        }

        /**
         * The garbage collector runs this at most once per object, at no guaranteed time, so the
         * file may outlive the program. Deletion failure is only logged, at debug level.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            if (exists()) {
                if (FileUtilities.delete(this)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cleaned up self " + getPath());
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("COULD NOT CLEANUP (DELETE) " + getPath());
                    }
                }
            }
        }
    }

}
