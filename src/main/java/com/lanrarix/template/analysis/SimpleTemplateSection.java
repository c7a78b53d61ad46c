package com.lanrarix.template.analysis;

/**
 * The base of every section: its range, its parent, its sub-sections and the field it was made
 * from.
 */
public class SimpleTemplateSection implements TemplateSection {

    private long startIndex;
    /**
     * Inclusive: start 10 and end 14 span 5 characters. An end of start - 1 gives length 0.
     */
    private long endIndex;
    private SimpleTemplateSection parentSection;
    /**
     * Null when there are none. setSubSections may still store an empty array, which isContainer
     * also treats as none.
     */
    private TemplateSection[] subSections;
    private ParsedField parsedFieldDetails;
    private long preAmbleEndIdx;
    private long postAmbleStartIdx;
    private boolean artificial;

    @Override
    public long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public long getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(long endIndex) {
        this.endIndex = endIndex;
    }

    @Override
    public long getLength() {
        return endIndex - startIndex + 1;
    }

    public SimpleTemplateSection getParentSection() {
        return parentSection;
    }

    public void setParentSection(SimpleTemplateSection parentSection) {
        this.parentSection = parentSection;
    }

    @Override
    public TemplateSection[] getSubSections() {
        return subSections;
    }

    /**
     * Replaces the sub-sections; each one that is a SimpleTemplateSection gets this section as
     * its parent.
     */
    public void setSubSections(TemplateSection[] subSections) {
        // The array is kept as given, not copied, so later changes by the caller show through.
        this.subSections = subSections;
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            adopt(subSections[i]);
        }
    }

    /**
     * Appends a sub-section after those already held.
     */
    public void addSection(TemplateSection section) {
        insertSection(subSections == null ? 0 : subSections.length, section);
    }

    /**
     * Adds a sub-section before the first one that starts after it, so the sub-sections stay in
     * start order.
     */
    public void addSectionPositioned(TemplateSection section) {
        int position = 0;
        while (subSections != null && position < subSections.length
                && subSections[position].getStartIndex() <= section.getStartIndex()) {
            position++;
        }
        insertSection(position, section);
    }

    private void insertSection(int position, TemplateSection section) {
        int count = subSections == null ? 0 : subSections.length;
        // A new array each time, so an array already handed out by getSubSections, or shared with
        // a shallow copy, is never changed.
        TemplateSection[] newSubSections = new TemplateSection[count + 1];
        if (count > 0) {
            // Position must lie between 0 and count; any other value throws an index exception.
            System.arraycopy(subSections, 0, newSubSections, 0, position);
            System.arraycopy(subSections, position, newSubSections, position + 1, count - position);
        }
        newSubSections[position] = section;
        subSections = newSubSections;
        adopt(section);
    }

    private void adopt(TemplateSection section) {
        // Only a SimpleTemplateSection has a parent; other TemplateSection types are held without
        // one.
        if (section instanceof SimpleTemplateSection) {
            ((SimpleTemplateSection) section).setParentSection(this);
        }
    }

    /**
     * Removes the given sub-section (the same object); the sub-sections become null when none is
     * left.
     */
    public void removeSection(SimpleTemplateSection section) {
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            // Matches by identity, not equals, and removes only the first match; a section not
            // held changes nothing. The removed section keeps its parent.
            if (subSections[i] == section) {
                if (subSections.length == 1) {
                    // Null rather than an empty array, so isContainer turns false.
                    subSections = null;
                } else {
                    TemplateSection[] newSubSections = new TemplateSection[subSections.length - 1];
                    System.arraycopy(subSections, 0, newSubSections, 0, i);
                    System.arraycopy(subSections, i + 1, newSubSections, i, newSubSections.length - i);
                    subSections = newSubSections;
                }
                return;
            }
        }
    }

    /**
     * @return true when the given section lies wholly within this one
     */
    public boolean encapsulates(TemplateSection section) {
        // Both ends are inclusive, so a section with the same range counts as lying within.
        return section.getStartIndex() >= startIndex && section.getEndIndex() <= endIndex;
    }

    /**
     * @return true when the section holds sub-sections
     */
    @Override
    public boolean isContainer() {
        return subSections != null && subSections.length > 0;
    }

    /**
     * @return true when the section holds anything for population to act on, that is
     *         sub-sections
     */
    public boolean isPopulable() {
        return isContainer();
    }

    /**
     * @return true for a conditional section
     */
    public boolean isConditional() {
        // SimpleTemplateConditionalSection overrides this to return true.
        return false;
    }

    @Override
    public ParsedField getParsedFieldDetails() {
        return parsedFieldDetails;
    }

    public void setParsedFieldDetails(ParsedField parsedFieldDetails) {
        this.parsedFieldDetails = parsedFieldDetails;
    }

    @Override
    public long getPreAmbleEndIdx() {
        return preAmbleEndIdx;
    }

    public void setPreAmbleEndIdx(long preAmbleEndIdx) {
        this.preAmbleEndIdx = preAmbleEndIdx;
    }

    @Override
    public long getPostAmbleStartIdx() {
        return postAmbleStartIdx;
    }

    public void setPostAmbleStartIdx(long postAmbleStartIdx) {
        this.postAmbleStartIdx = postAmbleStartIdx;
    }

    /**
     * Marks a section made by analysis rather than written in the template.
     */
    public void setArtificial(boolean artificial) {
        this.artificial = artificial;
    }
}
