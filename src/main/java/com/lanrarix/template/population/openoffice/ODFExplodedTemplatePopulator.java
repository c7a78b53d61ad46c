/*
 * Populates an ODF template that arrives as an exploded multi-part stream, and writes the result
 * as a new zipped ODF file registered in the task's populated files collection. processTask reads
 * the parts in a fixed order: content XML, styles XML, manifest, a meta part when meta processing
 * is enabled, and then the source archive. Each XML part is populated into its own temporary file.
 * Content runs first because styles and meta reuse its population variables and the manifest lists
 * the pictures it added. When RTF output is requested and a size limit is set, a tracker counts
 * each picture's references and rejects the document if the summed image memory exceeds the limit.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.ImageAnalysis.ImageDetail;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulatedFilesCollection.PopulatedFile;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.Populator;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MultiInputStreamReader;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.pipeline.impl.BasicStreamDataWorker;
import org.devlib.schmidt.imageinfo.ImageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs as a pipeline stream worker whose tasks must be PopulationTasks. The buffer used in every
 * copy loop is not declared in this class, so it comes from the worker base class.
 */
public class ODFExplodedTemplatePopulator extends BasicStreamDataWorker implements
        Populator {
    private static final Logger logger = LogManager.getLogger(ODFExplodedTemplatePopulator.class);

    /**
     * Property holding the total image memory limit in bytes. It is only consulted when RTF output
     * is being generated.
     */
    private static final String IMAGE_SIZE_LIMIT_PROPERTY = 
            "lanrarix.populator.format.rtf.imageTotalSizeLimit";

    /**
     * When this property is true, the input must carry a meta part between the manifest and the
     * archive, and the output archive gets a populated meta.xml.
     */
    private static final String METAFILE_PROCESSING_PROPERTY = 
            "lanrarix.populator.metaFile.processing.enabled";

    /**
     * Opening of an ODF image element, including the trailing space. Its 12 characters are exactly
     * how much of a tag countImageReferences buffers before deciding whether the tag is an image.
     */
    private static final String IMAGE_TAG_PREFIX = "<draw:image ";

    /**
     * The attribute text runs up to and including the opening quote, so the picture name starts
     * right after it.
     */
    private static final String HREF_ATTRIBUTE_PREFIX = "xlink:href=\"";

    /**
     * Read once at construction. A value of zero or below turns image reference tracking off.
     */
    private final long imageTotalSizeLimit;

    /**
     * When false, the meta stage is skipped both when reading parts and when writing the archive.
     */
    private final boolean metaFileProcessingEnabled;

    public ODFExplodedTemplatePopulator() throws IOException {
        super();
        // The default limit is 10000 * 1000 = 10,000,000 bytes.
        imageTotalSizeLimit =
                DMProperties.getLong(IMAGE_SIZE_LIMIT_PROPERTY, 10000 * 1000l);
        metaFileProcessingEnabled =
                DMProperties.getBoolean(METAFILE_PROCESSING_PROPERTY, false);
    }

    @Override
    protected void processTask(DataTask task) throws IOException,
            TaskException {
        long t1;
        // The task type is checked before any part is read, so no temporary files exist yet if it
        // fails.
        if (!(task instanceof PopulationTask)) {
            throw new TaskException("Task given is not a PopulationTask");
        }
        PopulationTask populationTask = (PopulationTask) task;

        // Each nextStream call advances to the next part of the exploded input and returns false
        // when no part remains.
        MultiInputStreamReader in =
            new MultiInputStreamReader(populationTask.getInputStream());
        if (!in.nextStream()) {
            throw new IOException(
            "Stream is not in exploded format.  Expected content.");
        }
        // Declared outside the try so the finally block can delete whatever temporary files were
        // produced, even when a later stage fails.
        PopulationOutput contentPopOutput = null;
        PopulationOutput stylesPopOutput = null;
        File manifestPopFile = null;
        PopulationOutput metaPopOutput = null;

        long t0 = System.currentTimeMillis();
        try {
            boolean imageRefsTracked = false;
            boolean rtfFormatBeingGenerated =
                populationTask.isRtfFormatBeingGenerated();
            // Tracking needs both RTF output and a positive limit. With RTF requested and the
            // default limit it is on; with -1 or 0 it is off.
            if (rtfFormatBeingGenerated && (imageTotalSizeLimit > 0)) {
                imageRefsTracked = true;
            }
            ImageAnalysis templateImagesAnalysis = populationTask
                    .getTemplate().getAnalysis().getTemplateImages();

            // prepare initial image references based on image analysis
            // on the template so if an image is referred to more than once we
            // don't have to re-analyse the image
            ImageReferenceTracker imageReferenceTracker = null;
            if (imageRefsTracked) {
                imageReferenceTracker = new ImageReferenceTracker();
                // Template images seed the tracker with their details, so they need no temporary
                // copy for measuring later. Their reference counts start at zero and rise only
                // through countImageReferences.
                if (templateImagesAnalysis != null) {
                    ImageAnalysis.ImageDetail[] images =
                            templateImagesAnalysis.getImages();
                    if (images != null) {
                        for (int i = 0; i < images.length; i++) {
                            imageReferenceTracker.recordDetail(images[i]);
                        }
                    }
                }
            }

            PopulatedFilesCollection populatedFilesCollection =
                    populationTask.getPopulatedFilesCollection();
            String bookmarkName = populationTask.getBookmarkName();

            // The suffix is .odt when the collection already holds at least one file, otherwise
            // pop. The size is read before this file is added.
            File populatedFile =
                    FileUtilities.createTempFile("dm_",
                            (populatedFilesCollection.size() > 0 ? ".odt" : "pop"));
            // The flags go to the collection entry now and are set later by processContent, so the
            // entry reflects errors found after it was registered.
            AtomicBoolean contentHasErrors = new AtomicBoolean(false);
            AtomicBoolean stylesHasErrors = new AtomicBoolean(false);
            // populatedFile is not deleted in the finally block because the collection entry
            // refers to it. processODF writes the archive into it.
            PopulatedFile pf =
                    populatedFilesCollection.add(bookmarkName,
                            populatedFile, false, null, contentHasErrors, stylesHasErrors);
            pf.setBasedOnTemplateId(populationTask.getTemplate().getId());
            if (logger.isDebugEnabled()) {
                logger.debug("added template file [" + populatedFile.getName()
                        + "] to insert at bookmark [" + bookmarkName + "]");
            }
            contentPopOutput =
                    processContent(in, populationTask, imageRefsTracked,
                        imageReferenceTracker, contentHasErrors, stylesHasErrors);
            pf.setEmptyDocumentCreated(contentPopOutput.information.
                isEmptyDocumentCreated());
            
            long t2 = System.currentTimeMillis();
            logger.debug("content population took:" + (t2 - t0));
            t1 = t2;

            // Styles must follow content. A missing part throws IOException, and the finally block
            // then removes the content temporary file.
            if (!in.nextStream()) {
                throw new IOException(
                        "Stream is not in exploded format.  Expected styles");
            }

            // Styles population reuses the content output's variables and list styles, so it
            // cannot run before processContent.
            stylesPopOutput =
                    processStyles(in, populationTask, imageRefsTracked,
                            imageReferenceTracker, contentPopOutput);
            t2 = System.currentTimeMillis();
            logger.debug("style population took:" + (t2 - t1));
            t1 = t2;

            if (!in.nextStream()) {
                throw new IOException(
                        "Stream is not in exploded format.  Expected manifest");
            }
            // The manifest step needs the picture maps from both the content and styles outputs to
            // list the added pictures.
            manifestPopFile =
                    processManifest(in, populationTask, contentPopOutput,
                            stylesPopOutput);
            t2 = System.currentTimeMillis();
            logger.debug("manifest population took:" + (t2 - t1));
            t1 = t2;

            if (metaFileProcessingEnabled) {
            // The input must carry a meta part here exactly when the property is on; otherwise the
            // next part read would be taken as the archive.
            if (!in.nextStream()) {
                throw new IOException("Stream is not in exploded format.  Expected meta");
            }
            metaPopOutput = processMeta(in, populationTask, contentPopOutput);
            t2 = System.currentTimeMillis();
            logger.debug("meta population took:" + (t2 - t1));
            t1 = t2;
            }
            
            if (!in.nextStream()) {
                throw new IOException(
                        "Stream is not in exploded format.  Expected main ODF.");
            }

            FileOutputStream popOutputStream = null;
            try {
                // The final archive is written straight into the registered file, and the stream
                // is closed whether or not processODF succeeds.
                popOutputStream = new FileOutputStream(populatedFile);
                processODF(in, popOutputStream, contentPopOutput, stylesPopOutput,
                           manifestPopFile, metaPopOutput, populationTask, imageRefsTracked,
                           imageReferenceTracker);
            } finally {
                FileUtilities.close(popOutputStream);
            }

            // if anything left, consume it
            while (in.read(buffer) != -1) {
                // keep on reading
            }

            // Errors are flagged on the task when either content or styles population detected
            // them. The meta output is not consulted.
            if (contentPopOutput.information.isErrorsDetected() || stylesPopOutput.information.isErrorsDetected()) {
                populationTask.setErrorsDetectedInDocument(true);
            }

            t2 = System.currentTimeMillis();
            logger.debug("odf staging took:" + (t2 - t1));

            logger.debug("Populated in " + (t2 - t0));
            // ensure stream has been exhausted
            if (in.nextStream()) {
                // Reached only if another part follows the archive. Every part must have been
                // consumed by this point.
                throw new IOException("Stream is expected to be finished");
            }
        } finally {
            // Temporary part files are removed on every path. deleteIfPresent skips stages that
            // never produced output.
            PopulationOutput.deleteIfPresent(contentPopOutput);
            PopulationOutput.deleteIfPresent(stylesPopOutput);
            PopulationOutput.deleteIfPresent(metaPopOutput);
            FileUtilities.delete(manifestPopFile);
        }
    }

    /**
     * Populates the content part from the current stream into a new temporary file, using the
     * template's main analysis and a fresh ListStyles, and returns that file with the population
     * information. When tracking, the file is closed early so countImageReferences can read the
     * complete text back. Content and styles errors reported by the populator raise the shared
     * flags. On failure the temporary file is deleted; on success the caller owns it.
     */
    private PopulationOutput processContent(InputStream in,
            PopulationTask task,
            boolean imageRefsTracked,
            ImageReferenceTracker imageReferenceTracker,
            AtomicBoolean contentHasErrors,
            AtomicBoolean stylesHasErrors) throws IOException,
            TaskException {
        FileOutputStream popOutputStream = null;
        boolean success = false;
        File popFile = null;
        try {
            popFile = FileUtilities.createTempFile("dm_", "pop");
            popOutputStream = new FileOutputStream(popFile);
            ContentStreamPopulatorObfImpl pop =
                    new ContentStreamPopulatorObfImpl(in,
                            popOutputStream, task.getTemplate()
                                    .getAnalysis(), task
                                    .getDataProvider(), task
                                    .getRendererRegistry(), false,
                            task.getPopulatedFilesCollection(), task
                                    .getTemplate().getId(), task
                                    .getTemplateMergeCoordinates(), task
                                    .populationErrorsFatal(), task
                                    .getTemplateStore(), task
                                    .getImageSupplier(), task
                                    .getImageScalingDefault(), task
                                    .getRequestedFormats(), task
                                    .isProcessStringMarkup(), null,
                                    new ListStyles(),
                                    task.getRenderedListIds(), 
                                    task.getListResetInfo());

            // The task's population context is cast to this package's PopulationContext, so a task
            // carrying another kind fails with ClassCastException.
            ODFPopulationInformation outputInformation =
                    pop.populate((PopulationContext) task.getPopulationContext());
            if (imageRefsTracked) {
                // Closing here flushes everything written so the scan sees the whole file. Closing
                // a FileOutputStream a second time in the finally block is harmless.
                FileUtilities.close(popOutputStream);
                countImageReferences(popFile, imageReferenceTracker);
            }
            if (pop.hasContentErrors()) {
                contentHasErrors.set(true);
            }
            if (pop.hasStylesErrors()) {
                stylesHasErrors.set(true);
            }
            success = true;
            return new PopulationOutput(popFile, outputInformation);
        } finally {
            FileUtilities.close(popOutputStream);
            if (!success) {
                FileUtilities.delete(popFile);
            }

        }
    }

    /**
     * Read a file and pick out any references to pictures.
     * Collect details in the ImageReferenceTracker.
     */
    private static void countImageReferences(File popFile,
            ImageReferenceTracker imageReferenceTracker) throws IOException {
        // The reader's buffer size comes from a property and defaults to 4096 characters.
        int bufferSize =
                DMProperties.getInt("lanrarix.stream.buffer.size", 4096);
        BufferedReader r =
                new BufferedReader(new InputStreamReader(
                        new FileInputStream(popFile), Charset
                                .forName("UTF-8")), bufferSize);
        // inTag means a '<' has been seen without its '>'. imageTag stays true while the buffered
        // tag text could still turn out to be an image tag.
        boolean inTag = false;
        boolean imageTag = true;
        try {
            // Only tag text is buffered. Text between tags is never appended because inTag is
            // false there.
            TextBuffer tbuf = new TextBuffer(1000);
            int ich;
            while ((ich = r.read()) != -1) {
                char ch = (char) ich;
                // A '<' opens a candidate tag and turns buffering back on.
                if (ch == '<') {
                    tbuf.append(ch);
                    inTag = true;
                    imageTag = true;
                } else if (ch == '>') {
                    tbuf.append(ch);
                    // Example: for <draw:image xlink:href="Pictures/a.png" xlink:type="simple"/>
                    // the whole tag is buffered, the href value Pictures/a.png is found, its
                    // prefix is dropped, and a.png gets one more reference.
                    boolean foundImageRef = imageTag && tbuf.startsWith(IMAGE_TAG_PREFIX);
                    if (foundImageRef) {
                        int idx = tbuf.indexOf(HREF_ATTRIBUTE_PREFIX);
                        if (idx == -1) {
                            logger.warn("Cannot find image name attribute processing RTF result");
                        }
                        else {
                            int namePos = idx + HREF_ATTRIBUTE_PREFIX.length();
                            // The search for the closing quote starts at the name, so the
                            // attribute's opening quote is not matched.
                            int endPos = tbuf.indexOfFrom("\"", namePos);
                            if (endPos == -1) {
                                logger.warn("Cannot find end of image name attribute processing RTF result");
                            }
                            else {
                                // The second argument is the distance from the name start to the
                                // closing quote.
                                String name = tbuf.substring(namePos, endPos - namePos);
                                // Names starting with ./ObjectReplacements/ are never counted.
                                if (!name.startsWith("./ObjectReplacements/")) {
                                    if (name.startsWith("Pictures/")) {
                                        name = name.substring("Pictures/".length());
                                    }
                                    imageReferenceTracker.countReference(name);
                                }
                            }
                        }
                    }
                    // Every '>' ends the tag and empties the buffer, whether or not the tag was an
                    // image.
                    inTag = false;
                    tbuf.clear();
                } else {
                    if (inTag && imageTag) {
                        tbuf.append(ch);
                        // After exactly 12 characters the buffer is compared with the image
                        // prefix. A mismatch such as <text:p styl stops buffering for the rest of
                        // that tag.
                        if ((tbuf.length() == IMAGE_TAG_PREFIX.length())
                            && (!tbuf.startsWith(IMAGE_TAG_PREFIX))){
                           imageTag = false;
                           tbuf.clear();
                        }
                    }
                }
            }
        } finally {
            FileUtilities.close(r);
        }
    }

    /**
     * Populates the styles part the same way as processContent, but against the style analysis,
     * and passes in the content output's population variables and list styles so both parts share
     * them. No error flags are read here; the styles error flag is set by processContent. Images
     * referenced in the populated styles are counted into the same tracker.
     */
    private PopulationOutput processStyles(InputStream in,
            PopulationTask task, boolean imageRefsTracked,
            ImageReferenceTracker imageReferenceTracker,
            PopulationOutput contentPopOutput) throws IOException, TaskException {
        FileOutputStream popOutputStream = null;
        boolean success = false;
        File popFile = null;
        try {
            popFile = FileUtilities.createTempFile("dm_", "pop");
            popOutputStream = new FileOutputStream(popFile);
            Map<String,Object> populationVariables = contentPopOutput.information.getPopulationVariables();
            ContentStreamPopulatorObfImpl pop =
                    new ContentStreamPopulatorObfImpl(in,
                            popOutputStream, task.getTemplate()
                                    .getAnalysis()
                                    .getStyleAnalysis(), task
                                    .getDataProvider(), task
                                    .getRendererRegistry(), true,
                            task.getPopulatedFilesCollection(), task
                                    .getTemplate().getId(), task
                                    .getTemplateMergeCoordinates(), task
                                    .populationErrorsFatal(), task
                                    .getTemplateStore(), task
                                    .getImageSupplier(), task
                                    .getImageScalingDefault(), task
                                    .getRequestedFormats(), task
                                    .isProcessStringMarkup(), populationVariables,
                                    contentPopOutput.information.getListStyles(),
                                    task.getRenderedListIds(),
                                    task.getListResetInfo());

            ODFPopulationInformation outputInformation =
                    pop.populate((PopulationContext) task.getPopulationContext());
            if (imageRefsTracked) {
                FileUtilities.close(popOutputStream);
                countImageReferences(popFile, imageReferenceTracker);
            }
            success = true;
            return new PopulationOutput(popFile, outputInformation);
        } finally {
            FileUtilities.close(popOutputStream);
            if (!success) {
                FileUtilities.delete(popFile);
            }

        }
    }


    /**
     * Copies the manifest part into a temporary file and inserts one file-entry per added picture
     * at the picture insertion point recorded by the template's manifest analysis. The template
     * analysis is cast to ODFTemplateAnalysis. The returned file is deleted by processTask.
     */
    private File processManifest(InputStream inn, PopulationTask task,
                                 PopulationOutput contentPopOutput,
                                 PopulationOutput stylesPopOutput
                                        ) throws IOException, TaskException {
        File destFile = null;
        FileOutputStream destFileStream = null;
        boolean success = false;
        try {
            destFile = FileUtilities.createTempFile("dm_", "pop");
            destFileStream = new FileOutputStream(destFile);
            OutputStreamWriter streamWriter =
                    new OutputStreamWriter(destFileStream,
                            Charset.forName("UTF-8"));
            StreamTransferer trans =
                    new StreamTransferer(
                            new InputStreamReader(inn,
                                    Charset.forName("UTF-8")), streamWriter);

            long insertPos = ((ODFTemplateAnalysis)task.getTemplate().getAnalysis()).
                                                    getManifestAnalysis().getPictureInsertionPoint();
            // An insertion point of 0 means none was recorded. The manifest is then copied
            // unchanged, and added pictures get no entries.
            if (insertPos != 0) {
                // Text up to the insertion point is copied first so the new entries land at that
                // offset. The rest follows in streamToEnd.
                trans.streamTo(insertPos);
                Map<String,InputStream> pictures = contentPopOutput.information.getPicturesToAdd();
                // Writing the manifest entries for the image files in the
                // pictures dir.
                if (pictures != null && !pictures.isEmpty()) {
                    Set<String> picNames = pictures.keySet();
                    for (String picName : picNames) {
                       // Each picture key is written as the full path; for example, the key
                       // Pictures/x.jpg gives manifest:full-path="Pictures/x.jpg". The media type
                       // is always written as image/jpeg.
                       streamWriter.write(" <manifest:file-entry manifest:media-type=\"image/jpeg\" " +
                                          "manifest:full-path=\"" + picName + "\"/>");
                    }                    
                }
                // Styles pictures
                pictures = stylesPopOutput.information.getPicturesToAdd();
                // Writing the manifest entries for the image files in the
                // pictures dir.
                if (pictures != null && !pictures.isEmpty()) {
                    Set<String> picNames = pictures.keySet();
                    for (String picName : picNames) {
                       streamWriter.write(" <manifest:file-entry manifest:media-type=\"image/jpeg\" " +
                                          "manifest:full-path=\"" + picName + "\"/>");
                    }                    
                }
            }
            trans.streamToEnd();
            // Flushing pushes the writer's buffered characters into the file stream before the
            // finally block closes it.
            trans.flush();
            success = true;
            return destFile;
        } finally {
            FileUtilities.close(destFileStream);
            if (!success) {
                FileUtilities.delete(destFile);
            }
        }

    }

    /**
     * Populates the meta part against the meta analysis, using the content output's variables and
     * no list styles. It is only called when meta processing is enabled. No image references or
     * error flags are collected for it.
     */
    private PopulationOutput processMeta(InputStream in, PopulationTask task,
         PopulationOutput contentPopOutput) throws IOException, TaskException {
        FileOutputStream popOutputStream = null;
        boolean success = false;
        File popFile = null;
        try {
            popFile = FileUtilities.createTempFile("dm_", "pop");
            popOutputStream = new FileOutputStream(popFile);
            Map<String, Object> populationVariables = contentPopOutput.information.getPopulationVariables();
            ContentStreamPopulatorObfImpl pop =
                    new ContentStreamPopulatorObfImpl(in,
                            popOutputStream, task.getTemplate()
                                    .getAnalysis().getMetaAnalysis(), task
                                    .getDataProvider(), task
                                    .getRendererRegistry(), true,
                            task.getPopulatedFilesCollection(), task
                                    .getTemplate().getId(), task
                                    .getTemplateMergeCoordinates(), task
                                    .populationErrorsFatal(), task
                                    .getTemplateStore(), task
                                    .getImageSupplier(), task
                                    .getImageScalingDefault(), task
                                    .getRequestedFormats(),
                                    task.isProcessStringMarkup(),
                                    populationVariables, null,
                                    task.getRenderedListIds(),
                                    task.getListResetInfo());

            ODFPopulationInformation outputInformation =
                    pop.populate((PopulationContext) task.getPopulationContext());
            success = true;
            return new PopulationOutput(popFile, outputInformation);
        } finally {
            FileUtilities.close(popOutputStream);
            if (!success) {
                FileUtilities.delete(popFile);
            }
        }
    }

    /**
     * Builds the output archive in order: each source entry that neither content nor styles
     * population marked for removal is copied, added pictures are appended, the image memory total
     * is checked when tracking, and then the populated content.xml, styles.xml,
     * META-INF/manifest.xml and, when enabled, meta.xml are written. The size check runs after
     * every picture is known but before the populated parts are written.
     */
    private void processODF(InputStream in, OutputStream out,
            PopulationOutput contentPopOutput,
            PopulationOutput stylesPopOutput, File manifestPopFile, 
            PopulationOutput metaPopOutput,
            PopulationTask task, boolean imageRefsTracked,
            ImageReferenceTracker imageReferenceTracker)
            throws IOException, TaskException {
        // Neither ZIP stream is closed here. zout.finish completes the archive, and processTask
        // closes the file stream underneath.
        ZipInputStream zin = new ZipInputStream(in);

        FileInputStream input = null;
        boolean zipContentSeen = false;

        try {
            ZipOutputStream zout = new ZipOutputStream(out);
            boolean seenPictures = false;
            // Copy every entry from the source archive, skipping
            // pictures that the population has marked for removal.

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                zipContentSeen = true;
                boolean isImage = ze.getName().startsWith("Pictures/");
                if (!seenPictures && isImage) {
                    seenPictures = true;
                }
                // Removal is checked against both outputs, and an entry marked by either one is
                // dropped.
                if (!contentPopOutput.information
                        .isPictureToRemove(ze.getName())
                        && !stylesPopOutput.information
                                .isPictureToRemove(ze.getName())) {
                    InputStream sourceStream = zin;
                    File inputFile = null;
                    InputStream inputFileStream = null;
                    try {
                        // A picture whose detail is already known is copied straight from the
                        // archive. Otherwise getImageInfo spools the entry to a temporary file to
                        // measure it, and the copy is read from that file because the archive
                        // entry has already been consumed.
                        if (isImage && imageRefsTracked) {
                            String name = ze.getName().substring("Pictures/".length());
                            ImageDetail detail = null;  
                            // Looking up an unseen name creates an entry with count zero, so a
                            // picture in the archive that is never referenced adds nothing to the
                            // total.
                            if (imageReferenceTracker.getOrCreateEntry(name).detail != null) {
                                detail = imageReferenceTracker.getOrCreateEntry(name).detail;
                            }
                            else {
                                ImageInfoResult imageInfoResult = getImageInfo(name, zin);
                                detail = imageInfoResult.detail;
                                inputFile = imageInfoResult.file;
                                inputFileStream = new FileInputStream(inputFile);
                                sourceStream = inputFileStream;
                            }
                            imageReferenceTracker.recordDetail(detail);
                        }
                        zout.putNextEntry(new ZipEntry(ze.getName()));

                        // Read the ZipEntry's data
                        int len = 0;
                        while ((len = sourceStream.read(buffer)) != -1) {
                            zout.write(buffer, 0, len);
                        }
                        zout.closeEntry();
                    } finally {
                        // The temporary copy is closed and deleted for each entry, on success or
                        // failure.
                        FileUtilities.close(inputFileStream);
                        FileUtilities.delete(inputFile);
                    }
                }
            }
            zin.closeEntry();

            // Couldn't find any ODF content
            if (!zipContentSeen) {
                // An input archive with no entries at all is rejected.
                throw new TaskException(new PopulationException(
                        "ODF Stream expected"));
            }
            // Add the new pictures.
            Map<String, InputStream> picturesToAdd =
                    contentPopOutput.information.getPicturesToAdd();
            // Content pictures are written before styles pictures, and each is measured first when
            // tracking.
            addPictures(picturesToAdd, buffer, zout, imageRefsTracked,
                        imageReferenceTracker);
            picturesToAdd =
                    stylesPopOutput.information.getPicturesToAdd();
            addPictures(picturesToAdd, buffer, zout, imageRefsTracked,
                        imageReferenceTracker);

            if (imageRefsTracked) {
                // Images with no recorded detail only produce warnings and are left out of
                // totalMemSize.
                imageReferenceTracker.warnIncompleteChecks();
                // Example: with the default limit of 10,000,000, two images with a memory size of
                // 3,000,000 each, both referenced twice, total 12,000,000 and the document is
                // refused.
                long totalMemSize = imageReferenceTracker.totalMemSize();
                if (totalMemSize > imageTotalSizeLimit) {
                    throw new IOException(
                    "RTF format is not compatible with large images.  "
                    + "You will need to reduce the size of the images used in "
                    + "your template or your data if producing RTF format "
                    + "documents. "
                    + "The total size limit is " + imageTotalSizeLimit + " bytes "
                    + "and this document is "
                    + totalMemSize + ".  "
                    + "The property \""
                    + IMAGE_SIZE_LIMIT_PROPERTY
                    + "\" controls this limit (-1 disables)." 
                    );
                }
            }

            // The populated parts are written after all copied entries, each read from its
            // temporary file through the shared buffer.
            ZipEntry entry = new ZipEntry("content.xml");

            // New content.xml file.
            zout.putNextEntry(new ZipEntry(entry.getName()));
            input = new FileInputStream(contentPopOutput.file);
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                zout.write(buffer, 0, len);
            }
            // Closed here so the variable can take the next file. The finally block closes
            // whichever stream is still open after a failure.
            FileUtilities.close(input);
            zout.closeEntry();

            // New styles.xml file
            entry = new ZipEntry("styles.xml");

            zout.putNextEntry(new ZipEntry(entry.getName()));
            input = new FileInputStream(stylesPopOutput.file);
            len = 0;
            while ((len = input.read(buffer)) != -1) {
                zout.write(buffer, 0, len);
            }
            FileUtilities.close(input);
            zout.closeEntry();

            entry = new ZipEntry("META-INF/manifest.xml");

            zout.putNextEntry(new ZipEntry(entry.getName()));
            input = new FileInputStream(manifestPopFile);
            len = 0;
            while ((len = input.read(buffer)) != -1) {
                zout.write(buffer, 0, len);
            }
            FileUtilities.close(input);
            zout.closeEntry();

            if (metaFileProcessingEnabled) {
            // meta.xml is written only when the property is on and the meta stage produced output.
            if (metaPopOutput != null) {
                entry = new ZipEntry("meta.xml");

                zout.putNextEntry(new ZipEntry(entry.getName()));
                input = new FileInputStream(metaPopOutput.file);
                len = 0;
                while ((len = input.read(buffer)) != -1) {
                    zout.write(buffer, 0, len);
                }
                FileUtilities.close(input);
                zout.closeEntry();
            }
            }
            
            // finish writes the ZIP central directory without closing the underlying file stream.
            zout.finish();

        } finally {
            FileUtilities.close(input);
        }
    }

    /**
     * Writes each picture in the map as a new archive entry under its key and skips entries whose
     * stream is null. When tracking, each stream is first spooled through getImageInfo so its
     * detail is recorded under the name without the Pictures/ prefix, and the entry is then copied
     * from the temporary file. The stream in use is closed and the temporary file deleted for each
     * picture.
     */
    private static void addPictures(Map<String, InputStream> picturesToAdd,
                             byte[] buffer, ZipOutputStream zout,
                             boolean imageRefsTracked,
                             ImageReferenceTracker imageReferenceTracker)
                                     throws IOException {
        if (picturesToAdd != null) {
            Iterator<Map.Entry<String, InputStream>> pictureIter =
                    picturesToAdd.entrySet().iterator();
            while (pictureIter.hasNext()) {
                Entry<String, InputStream> pictureEntry = pictureIter.next();
                String name = pictureEntry.getKey();
                InputStream pictureInputStream = pictureEntry.getValue();

                // write picture entry
                if (pictureInputStream != null) {
                    File file = null;
                    try {
                        if (imageRefsTracked) {
                            String imageName = name;
                            if (imageName.startsWith("Pictures/")) {
                                imageName = imageName.substring("Pictures/".length());
                            }
                            ImageInfoResult imageInfoResult =
                                    getImageInfo(imageName, pictureInputStream);
                            imageReferenceTracker.recordDetail(imageInfoResult.detail);
                            file = imageInfoResult.file;
                            pictureInputStream = new FileInputStream(file);
                        }                    
                    zout.putNextEntry(new ZipEntry(name));
                    int len = 0;
                    while ((len = pictureInputStream.read(buffer)) != -1) {
                        zout.write(buffer, 0, len);
                    }
                    zout.closeEntry();
                    }
                    finally {
                        FileUtilities.close(pictureInputStream);
                        FileUtilities.delete(file);
                    }
                }
            }
        }
    }

    /**
     * Copies the stream to a temporary file, reads the image header from that file with ImageInfo,
     * and returns the detail together with the file. The caller owns the returned file and must
     * delete it once the copy is done. An unrecognised format throws IOException naming the image.
     */
    private static ImageInfoResult getImageInfo(String name,
            InputStream pictureInputStream) throws IOException {
        FileInputStream fileInput = null;
        File file = null;
        try {
            // write to temp file
            file = FileUtilities.createTempFile("dmp","img");
            FileUtilities.streamOut(pictureInputStream, file);
            // obtain info
            fileInput = new FileInputStream(file);
            ImageInfo info = new ImageInfo();
            info.setInput(fileInput);
            if (! info.check()) {
                throw new IOException(
                        "Cannot determine image info for name:" + name);
            }
            return new ImageInfoResult(name, info, file);
        } finally {
            FileUtilities.close(fileInput);
        }
    }

    /**
     * Each task supplies its own data provider, so nothing is stored here.
     */
    @Override
    public void setDataProvider(DataProvider dataProvider) {
        // Do nothing
    }

    @Override
    protected String getModuleTimingId() {
        // A fixed identifier for this stage, returned to the base worker.
        return "population";
    }

    /**
     * Pairs a populated part's temporary file with the information produced by its population.
     * delete removes only the file.
     */
    private static class PopulationOutput {
        File file;
        ODFPopulationInformation information;

        public PopulationOutput(File file,
                ODFPopulationInformation information) {
            this.file = file;
            this.information = information;
        }

        public void delete() {
            FileUtilities.delete(file);
        }

        /**
         * Accepts null so cleanup can run for stages that never ran.
         */
        public static void deleteIfPresent(PopulationOutput output) {
            if (output != null) {
                output.delete();
            }
        }
    }



    /**
     * Holds an image detail together with the temporary file its data was spooled to.
     */
    private static class ImageInfoResult {
        private ImageDetail detail;
        private File file;
        public ImageInfoResult(String name, ImageInfo info, File file) {
            super();
            // The size is the spooled file's byte length. Width, height and bits per pixel come
            // from the parsed header.
            this.detail = new ImageDetail(name,
                    file.length(),
                    info.getWidth(),
                    info.getHeight(),
                    info.getBitsPerPixel());
            this.file = file;
        }
    }

    /**
     * Per-image tally. count rises with each reference found in populated XML, and detail stays
     * null until the image is measured or seeded from the template analysis.
     */
    private static class ImageUsage {
        private int count;
        private ImageDetail detail;

        public void increment() {
            ++count;
        }

        public void setDetail(ImageDetail detail) {
            this.detail = detail;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("detail=[").append(
                    detail == null ? "<null>" : detail.toString())
                    .append("] ");
            buf.append("count=").append(count);
            return buf.toString();
        }
    }

    /**
     * Keyed by picture name without the Pictures/ prefix. countReference and recordDetail both
     * create missing entries, so either may come first for a name.
     */
    private static class ImageReferenceTracker {
        private final Map<String, ImageUsage> entries =
                new HashMap<String, ImageUsage>();
        
        private ImageUsage getOrCreateEntry(String name) {
            ImageUsage image = entries.get(name);
            if (image == null) {
                image = new ImageUsage();
                entries.put(name, image);
            }
            return image;
        }

        /**
         * Logs one warning for each name that has no detail. Such images add nothing to
         * totalMemSize.
         */
        private void warnIncompleteChecks() {
            Set<Entry<String, ImageUsage>> es = entries.entrySet();
            for (Iterator<Entry<String, ImageUsage>> iterator = es.iterator(); iterator
                    .hasNext();) {
                Entry<String, ImageUsage> item = iterator.next();
                ImageUsage usage = item.getValue();
                if (usage == null || usage.detail == null) {
                    // no image detail recorded for this image filename
                    logger.warn("Incomplete image check when processing RTF (image=["
                                    + item.getKey() + "])");
                }
            }
        }

        public void countReference(String name) {
            getOrCreateEntry(name).increment();
        }

        /**
         * The entry is keyed by the detail's own name, which must match the name passed to
         * countReference for the references to be counted against it.
         */
        public void recordDetail(ImageDetail detail) {
            getOrCreateEntry(detail.getName()).setDetail(detail);
        }

        /**
         * Sums count times memSize over entries that have a detail. An entry with a detail but
         * zero references contributes 0.
         */
        public long totalMemSize() {
            long total = 0;
            Set<Entry<String, ImageUsage>> items = entries.entrySet();
            for (Iterator<Entry<String, ImageUsage>> iterator =
                    items.iterator(); iterator.hasNext();) {
                Entry<String, ImageUsage> e = iterator.next();
                ImageUsage usage = e.getValue();
                // Each image's memory size is multiplied by the number of references counted for
                // it. Example: an image with a memory size of 400000 that is referenced 3 times
                // adds 1200000 to the total. An image with no recorded detail was warned about and
                // adds nothing.
                if (usage.detail != null) {
                    total += (usage.count * usage.detail.memSize());
                }
            }
            return total;
        }

        /**
         * Lists every entry, then puts the class name, identity hash, recomputed total memory and
         * entry count in front of the list.
         */
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            int count = 0;
            Set<Entry<String, ImageUsage>> es = entries.entrySet();
            for (Iterator<Entry<String, ImageUsage>> iterator = es.iterator(); iterator
                    .hasNext();) {
                Entry<String, ImageUsage> item = iterator.next();
                buf.append("name=[").append(item.getKey()).append("] ");
                buf.append(item.getValue().toString());
                ++count;
            }
            StringBuffer overall = new StringBuffer();
            overall.append(getClass().getName())
                    .append('@')
                    .append(System.identityHashCode(this))
                    .append(':');
            overall.append("totalMemSize=").append(totalMemSize());
            overall.append(" items=").append(count);
            overall.append(' ').append(buf);
            return overall.toString();
        }
    }
}
