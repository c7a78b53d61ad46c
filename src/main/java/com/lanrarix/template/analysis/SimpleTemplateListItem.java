package com.lanrarix.template.analysis;

/**
 * A text:list-item. When its first field names a multi-valued term the item repeats over that
 * term's data and takes the repeating name; otherwise its sub-sections belong to the parent.
 */
public class SimpleTemplateListItem extends SimpleTemplateSection implements TemplateNameableSection {

    private String sectionName;
    /**
     * False by default, so the item repeats over every value of the term.
     */
    private boolean singleIteration;

    @Override
    public String getSectionName() {
        return sectionName;
    }

    @Override
    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    /**
     * @param singleIteration true when the multi-valued term is the field's last, so the item is
     *            output once
     */
    public void setSingleIteration(boolean singleIteration) {
        this.singleIteration = singleIteration;
    }

    public boolean isSingleIteration() {
        return singleIteration;
    }
}
