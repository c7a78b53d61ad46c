package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.list.ListTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The analysis of an ODF template part (content.xml, with the analyses of styles.xml and meta.xml
 * and of the manifest hung on it): the section tree of {@link TemplateAnalysis} and what the ODF
 * handler found besides.
 */
public class ODFTemplateAnalysis extends TemplateAnalysis {

    private String plainTextFieldPrefix;
    private String plainTextFieldSuffix;
    private final WritableAreas writableSafeAreas = new WritableAreas();
    private ODFManifestAnalysis manifestAnalysis;
    private boolean hasTOC;
    private boolean coordinatorTemplate;
    private boolean templateErrors;
    private boolean hasDynamicTableStyling;
    private boolean hasTableWithMergedNonBreakingRows;
    private char[] staticNewStyles;
    private ListTree listTree;

    public String getPlainTextFieldPrefix() {
        return plainTextFieldPrefix;
    }

    public void setPlainTextFieldPrefix(String plainTextFieldPrefix) {
        this.plainTextFieldPrefix = plainTextFieldPrefix;
    }

    public String getPlainTextFieldSuffix() {
        return plainTextFieldSuffix;
    }

    public void setPlainTextFieldSuffix(String plainTextFieldSuffix) {
        this.plainTextFieldSuffix = plainTextFieldSuffix;
    }

    /**
     * Record a range [start, end) where text may be written without breaking the document's
     * formatting.
     *
     * @param paraBoundary true for a range between paragraphs or in an empty paragraph
     */
    public void addWritableArea(long start, long end, boolean inSpan, boolean inDrawFrame, boolean inCustomShape, boolean paraBoundary) {
        // Areas stay in the order added until WritableAreas.finish sorts them.
        writableSafeAreas.add(new WritableArea(start, end, inSpan, inDrawFrame, inCustomShape, paraBoundary));
    }

    public WritableAreas getWritableSafeAreas() {
        return writableSafeAreas;
    }

    /**
     * @return the analysis of META-INF/manifest.xml, or null when the part had no manifest close
     */
    public ODFManifestAnalysis getManifestAnalysis() {
        return manifestAnalysis;
    }

    public void setManifestAnalysis(ODFManifestAnalysis manifestAnalysis) {
        this.manifestAnalysis = manifestAnalysis;
    }

    public boolean hasTOC() {
        return hasTOC;
    }

    public void setHasTOC(boolean hasTOC) {
        this.hasTOC = hasTOC;
    }

    public boolean isCoordinatorTemplate() {
        return coordinatorTemplate;
    }

    public void setCoordinatorTemplate(boolean coordinatorTemplate) {
        this.coordinatorTemplate = coordinatorTemplate;
    }

    /**
     * @return true when the template has errors; the section tree then holds the error sections
     */
    public boolean hasTemplateErrors() {
        return templateErrors;
    }

    public void setTemplateErrors(boolean templateErrors) {
        this.templateErrors = templateErrors;
    }

    public boolean hasDynamicTableStyling() {
        return hasDynamicTableStyling;
    }

    public void setHasDynamicTableStyling(boolean hasDynamicTableStyling) {
        this.hasDynamicTableStyling = hasDynamicTableStyling;
    }

    public boolean hasTableWithMergedNonBreakingRows() {
        return hasTableWithMergedNonBreakingRows;
    }

    public void setHasTableWithMergedNonBreakingRows(boolean hasTableWithMergedNonBreakingRows) {
        this.hasTableWithMergedNonBreakingRows = hasTableWithMergedNonBreakingRows;
    }

    /**
     * @return the style elements to add to the automatic styles (copies of master page paragraph
     * styles without the master page), or null
     */
    public char[] getStaticNewStyles() {
        return staticNewStyles;
    }

    public void setStaticNewStyles(char[] staticNewStyles) {
        this.staticNewStyles = staticNewStyles;
    }

    public ListTree getListTree() {
        return listTree;
    }

    public void setListTree(ListTree listTree) {
        this.listTree = listTree;
    }

    /**
     * Give each image named by a barcode field the field's barcode settings. The fields linked are
     * taken out of the list, so what is left names images that do not exist.
     *
     * @param barcodeFields the barcode fields' ParsedFields
     */
    public void linkBarcodesToImages(List barcodeFields) {
        // Images anywhere in the tree, nested sections included, in depth-first order.
        List images = new ArrayList();
        collectImages(getSections(), images);
        // barcodeFields must allow removal through its iterator.
        for (Iterator iter = barcodeFields.iterator(); iter.hasNext(); ) {
            ParsedField barcodeField = (ParsedField) iter.next();
            String name = barcodeField.getLastTerm().getLookupName();
            boolean linked = false;
            // The search goes on after a match, so one field links every image of that name. A
            // field with no name links none.
            for (int i = 0; i < images.size(); i++) {
                SimpleTemplateImage image = (SimpleTemplateImage) images.get(i);
                if (name != null && name.equals(image.getLookupName())) {
                    image.setBarcodeInfo(barcodeField.getBarcodeInfo());
                    linked = true;
                }
            }
            // A field stays in the list only when no image carried its name.
            if (linked) {
                iter.remove();
            }
        }
    }

    private static void collectImages(TemplateSection[] sections, List images) {
        // A null subsection array ends that branch.
        for (int i = 0; sections != null && i < sections.length; i++) {
            if (sections[i] instanceof SimpleTemplateImage) {
                images.add(sections[i]);
            }
            collectImages(sections[i].getSubSections(), images);
        }
    }

    /**
     * A range where text may be written.
     */
    public static class WritableArea implements Serializable {
        private final long start;
        private final long end;
        private final boolean inSpan;
        private final boolean inDrawFrame;
        private final boolean inCustomShape;
        private final boolean paraBoundary;

        WritableArea(long start, long end, boolean inSpan, boolean inDrawFrame, boolean inCustomShape, boolean paraBoundary) {
            this.start = start;
            this.end = end;
            this.inSpan = inSpan;
            this.inDrawFrame = inDrawFrame;
            this.inCustomShape = inCustomShape;
            this.paraBoundary = paraBoundary;
        }

        public long getStart() {
            return start;
        }

        /**
         * @return the offset just past the range
         */
        public long getEnd() {
            return end;
        }

        public boolean isInSpan() {
            return inSpan;
        }

        public boolean isInDrawFrame() {
            return inDrawFrame;
        }

        public boolean isInCustomShape() {
            return inCustomShape;
        }

        public boolean isParaBoundary() {
            return paraBoundary;
        }
    }

    /**
     * The writable areas of a part, in start order once {@link #finish()} has run.
     */
    public static class WritableAreas implements Serializable {
        private final List areas = new ArrayList();

        void add(WritableArea area) {
            areas.add(area);
        }

        /**
         * Sort the areas by start and drop those recorded twice.
         */
        public void finish() {
            // Ties on start are broken by end, so identical ranges become neighbours, as the loop
            // below needs.
            Collections.sort(areas, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    WritableArea a1 = (WritableArea) o1;
                    WritableArea a2 = (WritableArea) o2;
                    return a1.start != a2.start ? Long.compare(a1.start, a2.start) : Long.compare(a1.end, a2.end);
                }
            });
            // Walks backwards, so removing index i leaves the pairs still to be compared in place.
            // Only exact duplicates go; overlapping ranges stay.
            for (int i = areas.size() - 1; i > 0; i--) {
                WritableArea a1 = (WritableArea) areas.get(i - 1);
                WritableArea a2 = (WritableArea) areas.get(i);
                if (a1.start == a2.start && a1.end == a2.end) {
                    areas.remove(i);
                }
            }
        }

        public WritableArea[] getAreas() {
            return (WritableArea[]) areas.toArray(new WritableArea[areas.size()]);
        }
    }
}
