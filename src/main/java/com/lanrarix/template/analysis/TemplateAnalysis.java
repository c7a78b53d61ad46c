package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * What analysis found in one XML part of a template: its section tree and length, with the
 * analyses of the template's other parts and images.
 */
public class TemplateAnalysis implements Serializable {

    private TemplateSection[] sections;
    /**
     * The number of characters in the analysed part, the range that section offsets point into.
     */
    private long length;
    private ImageAnalysis templateImages;
    /**
     * styleAnalysis and metaAnalysis are separate analyses, so their sections' offsets refer to
     * their own parts, not this one.
     */
    private TemplateAnalysis styleAnalysis;
    private TemplateAnalysis metaAnalysis;

    public TemplateSection[] getSections() {
        return sections;
    }

    /**
     * The array is kept as given, not copied.
     */
    public void setSections(TemplateSection[] sections) {
        this.sections = sections;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * @return the template's images, or null when they were not measured
     */
    public ImageAnalysis getTemplateImages() {
        return templateImages;
    }

    /**
     * @return the analysis of styles.xml
     */
    public TemplateAnalysis getStyleAnalysis() {
        return styleAnalysis;
    }

    public void setStyleAnalysis(TemplateAnalysis styleAnalysis) {
        this.styleAnalysis = styleAnalysis;
    }

    /**
     * @return the analysis of meta.xml, or null when it was not analysed
     */
    public TemplateAnalysis getMetaAnalysis() {
        return metaAnalysis;
    }

    public void setMetaAnalysis(TemplateAnalysis metaAnalysis) {
        this.metaAnalysis = metaAnalysis;
    }
}
