package com.lanrarix.template.population;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.Template;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.pipeline.DataTask;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One template to populate: the stored template, its data, the collection the populated file
 * goes into and the formats the document will be converted to.
 */
public class PopulationTask implements DataTask {

    private final Template template;
    private final DataProvider dataProvider;
    private final PopulatedFilesCollection populatedFilesCollection;
    private final ConversionFormat[] requestedFormats;
    private String bookmarkName;
    private RendererRegistry rendererRegistry;
    private TemplateStore templateStore;
    private ImageSupplier imageSupplier;
    private String templateMergeCoordinates;
    /**
     * False by default, so errors are written into the document.
     */
    private boolean populationErrorsFatal;
    private Object populationContext;
    private boolean errorsDetectedInDocument;
    /**
     * These two are created with the task and never replaced. Their getters return them directly,
     * so callers change the task's own set and map.
     */
    private final Set renderedListIds = new HashSet();
    private final Map listResetInfo = new HashMap();

    public PopulationTask(Template template, DataProvider dataProvider,
            PopulatedFilesCollection populatedFilesCollection, ConversionFormat[] requestedFormats) {
        this.template = template;
        this.dataProvider = dataProvider;
        this.populatedFilesCollection = populatedFilesCollection;
        // The array is kept as given, not copied, and its getter returns the same array.
        this.requestedFormats = requestedFormats;
    }

    /**
     * @return the template's exploded stream
     */
    @Override
    public InputStream getInputStream() {
        return template.getInputStream();
    }

    public Template getTemplate() {
        return template;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    public PopulatedFilesCollection getPopulatedFilesCollection() {
        return populatedFilesCollection;
    }

    public ConversionFormat[] getRequestedFormats() {
        return requestedFormats;
    }

    public boolean isRtfFormatBeingGenerated() {
        // False when no formats were requested. The check uses the formats' equals.
        return requestedFormats != null && Arrays.asList(requestedFormats).contains(ConversionFormat.FORMAT_RTF);
    }

    /**
     * @return the bookmark the populated file is inserted at, null for the main document
     */
    public String getBookmarkName() {
        return bookmarkName;
    }

    public void setBookmarkName(String bookmarkName) {
        this.bookmarkName = bookmarkName;
    }

    public RendererRegistry getRendererRegistry() {
        return rendererRegistry;
    }

    public void setRendererRegistry(RendererRegistry rendererRegistry) {
        this.rendererRegistry = rendererRegistry;
    }

    /**
     * @return the store sub-templates are taken from
     */
    public TemplateStore getTemplateStore() {
        return templateStore;
    }

    public void setTemplateStore(TemplateStore templateStore) {
        this.templateStore = templateStore;
    }

    /**
     * @return true when a population error is thrown rather than written into the document
     */
    public boolean populationErrorsFatal() {
        return populationErrorsFatal;
    }

    public void setPopulationErrorsFatal(boolean populationErrorsFatal) {
        this.populationErrorsFatal = populationErrorsFatal;
    }

    /**
     * @return what is added to the style display names of a sub-template, to keep them apart from
     *         the document it is merged into; null for the main document
     */
    public String getTemplateMergeCoordinates() {
        return templateMergeCoordinates;
    }

    public void setTemplateMergeCoordinates(String templateMergeCoordinates) {
        this.templateMergeCoordinates = templateMergeCoordinates;
    }

    public ImageSupplier getImageSupplier() {
        return imageSupplier;
    }

    public void setImageSupplier(ImageSupplier imageSupplier) {
        this.imageSupplier = imageSupplier;
    }

    public ImageScalingDefault getImageScalingDefault() {
        // Always the system settings; this task has no setter for it.
        return ImageScalingDefault.SYSTEM_SETTINGS;
    }

    public boolean isProcessStringMarkup() {
        // Always false for this task.
        return false;
    }

    /**
     * @return the ids of the lists already written, shared by the documents of one population
     */
    public Set getRenderedListIds() {
        return renderedListIds;
    }

    public Map getListResetInfo() {
        return listResetInfo;
    }

    /**
     * @return where in the data the population starts, or null for the top
     */
    public Object getPopulationContext() {
        return populationContext;
    }

    public void setPopulationContext(Object populationContext) {
        this.populationContext = populationContext;
    }

    public boolean isErrorsDetectedInDocument() {
        return errorsDetectedInDocument;
    }

    public void setErrorsDetectedInDocument(boolean errorsDetectedInDocument) {
        this.errorsDetectedInDocument = errorsDetectedInDocument;
    }
}
