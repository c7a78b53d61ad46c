package com.lanrarix.template;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A converted document: one file for each format it was converted to.
 * <p>
 * When written to an object stream the files travel with their content; the reader gets its own
 * temporary copies.
 */
public class BasicDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(BasicDocument.class);

    /**
     * Transient because writeObject sends the content of each file, not its path. LinkedHashMap
     * keeps the order of adding, so a copy read back lists its files in the same order.
     */
    private transient Map files = new LinkedHashMap();
    private final int pageCount;
    private long remoteWaitTime;

    public BasicDocument(int pageCount) {
        this.pageCount = pageCount;
    }

    public void addFile(ConversionFormat format, File file) {
        // A second file for the same format replaces the first, which cleanup then no longer
        // deletes.
        files.put(format, file);
    }

    /**
     * The file in the given format, or null when the document was not converted to it.
     */
    public File getFile(ConversionFormat format) {
        return (File) files.get(format);
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * How long the conversion waited for a busy remote converter, in milliseconds.
     */
    public long getRemoteWaitTime() {
        return remoteWaitTime;
    }

    public void setRemoteWaitTime(long remoteWaitTime) {
        this.remoteWaitTime = remoteWaitTime;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order written here is pageCount and remoteWaitTime, then the file count, then format
        // and bytes for each file; readObject must read in exactly this order.
        out.defaultWriteObject();
        out.writeInt(files.size());
        for (Iterator i = files.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            out.writeObject(entry.getKey());
            // The whole file is read into memory, and a file that cannot be read fails the write
            // with an IOException.
            out.writeObject(Files.readAllBytes(((File) entry.getValue()).toPath()));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initialisers do not run on deserialisation, so the transient map would be null
        // without this.
        files = new LinkedHashMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            ConversionFormat format = (ConversionFormat) in.readObject();
            // Each copy is a new temporary file named after its format's extension; the reader's
            // cleanup deletes these copies, not the writer's files.
            File file = FileUtilities.createTempFile("dm_", "." + format.getFileExtension());
            Files.write(file.toPath(), (byte[]) in.readObject());
            files.put(format, file);
        }
    }

    /**
     * Deletes the files of the document.
     *
     * @param document the document, or null
     * @param quietly whether a file that cannot be deleted goes unreported
     */
    public static void cleanup(BasicDocument document, boolean quietly) {
        if (document == null) {
            return;
        }
        // A file that is already gone is skipped; quietly only hides the warning, and never stops
        // the deleting.
        for (Iterator i = document.files.values().iterator(); i.hasNext();) {
            File file = (File) i.next();
            if (file.exists() && !FileUtilities.delete(file) && !quietly) {
                logger.warn("Unable to delete converted file " + file);
            }
        }
        // After clearing, a second cleanup does nothing and getFile returns null for every format.
        document.files.clear();
    }
}
