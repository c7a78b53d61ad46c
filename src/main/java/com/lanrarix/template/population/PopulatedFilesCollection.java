package com.lanrarix.template.population;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The populated files of one document: the main document first, then the documents to insert
 * into it, each under the name of the bookmark where it goes.
 */
public class PopulatedFilesCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(PopulatedFilesCollection.class);

    /**
     * Entries are kept in the order they are added. Indexes are positions in this list.
     */
    private final List files = new ArrayList();

    public int size() {
        return files.size();
    }

    public PopulatedFile get(int index) {
        return (PopulatedFile) files.get(index);
    }

    /**
     * Adds a populated file.
     *
     * @param bookmarkName where the file is inserted; null for the main document
     * @param file the populated file
     * @param html whether the file holds injected HTML rather than a document
     * @param afterRetThis text removed where it directly follows the inserted content, or null
     * @param contentHasErrors set when populating the content found errors
     * @param stylesHasErrors set when populating the styles found errors
     * @return the entry added
     */
    public PopulatedFile add(String bookmarkName, File file, boolean html, String afterRetThis,
            AtomicBoolean contentHasErrors, AtomicBoolean stylesHasErrors) {
        // The flags are held by reference, so values set on them later are seen through this
        // entry.
        PopulatedFile populatedFile = new PopulatedFile(bookmarkName, file, html, afterRetThis,
                contentHasErrors, stylesHasErrors);
        files.add(populatedFile);
        return populatedFile;
    }

    /**
     * A copy whose files travel with their content, for a reader on another file system: there
     * each file is written to a temporary file as it is read.
     */
    public PopulatedFilesCollection copyWithContent() throws IOException {
        PopulatedFilesCollection copy = new PopulatedFilesCollection();
        for (int i = 0; i < files.size(); i++) {
            PopulatedFile source = get(i);
            // The copy shares the source's File and flag objects. Only the bytes are new.
            PopulatedFile target = copy.add(source.bookmarkName, source.file, source.html,
                    source.afterRetThis, source.contentHasErrors, source.stylesHasErrors);
            target.basedOnTemplateId = source.basedOnTemplateId;
            target.emptyDocumentCreated = source.emptyDocumentCreated;
            // The whole file is read into memory. Being a plain field, it is written out when the
            // copy is serialized.
            target.content = Files.readAllBytes(source.file.toPath());
        }
        return copy;
    }

    /**
     * Deletes the files of the collection.
     */
    public static void cleanup(PopulatedFilesCollection collection) {
        // A null collection is allowed and does nothing.
        if (collection == null) {
            return;
        }
        for (int i = 0; i < collection.size(); i++) {
            File file = collection.get(i).getFile();
            // Files already gone are skipped. A failed delete is only logged, and the rest are
            // still tried.
            if (file != null && file.exists() && !FileUtilities.delete(file)) {
                logger.warn("Unable to delete populated file " + file);
            }
        }
    }

    public static class PopulatedFile implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String bookmarkName;
        /**
         * Not final, because readObject replaces it with a local file.
         */
        private File file;
        private final boolean html;
        private final String afterRetThis;
        private final AtomicBoolean contentHasErrors;
        private final AtomicBoolean stylesHasErrors;
        private TemplateIdentifier basedOnTemplateId;
        private boolean emptyDocumentCreated;
        /** the file's bytes, only while travelling to another file system */
        private byte[] content;

        PopulatedFile(String bookmarkName, File file, boolean html, String afterRetThis,
                AtomicBoolean contentHasErrors, AtomicBoolean stylesHasErrors) {
            this.bookmarkName = bookmarkName;
            this.file = file;
            this.html = html;
            this.afterRetThis = afterRetThis;
            this.contentHasErrors = contentHasErrors;
            this.stylesHasErrors = stylesHasErrors;
        }

        public String getBookmarkName() {
            return bookmarkName;
        }

        public File getFile() {
            return file;
        }

        public boolean isHtml() {
            return html;
        }

        public String getAfterRetThis() {
            return afterRetThis;
        }

        public void setBasedOnTemplateId(TemplateIdentifier basedOnTemplateId) {
            this.basedOnTemplateId = basedOnTemplateId;
        }

        public void setEmptyDocumentCreated(boolean emptyDocumentCreated) {
            this.emptyDocumentCreated = emptyDocumentCreated;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Only entries made by copyWithContent carry bytes. Others keep the path as sent.
            if (content != null) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // The temporary file keeps the extension after the last dot, for example ".docx"
                // from "report.docx". A name without a dot gets ".odt".
                file = FileUtilities.createTempFile("dm_", dot < 0 ? ".odt" : name.substring(dot));
                Files.write(file.toPath(), content);
                // The bytes are dropped once on disk, so serializing this entry again sends only
                // the path.
                content = null;
            }
        }
    }
}
