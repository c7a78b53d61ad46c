package com.lanrarix.template.analysis;

/**
 * A text:list, with what population needs to keep numbering right when lists are repeated:
 * its xml:id, the list it continues, the list before it, whether it continues numbering, its
 * style and how many lists enclose it.
 */
public class TemplateListSection extends SimpleTemplateSection {

    /**
     * Everything but the two directive flags is fixed at construction. The flags are set later,
     * once the fields inside the list are known.
     */
    private final String xmlId;
    private final String continueList;
    private final String lastListName;
    private final boolean continueNumbering;
    private final String textStyleName;
    /**
     * Content of the list starts at openTagEndIdx + 1.
     */
    private final long openTagEndIdx;
    private final int nestingLevels;
    /**
     * Both flags are false unless set.
     */
    private boolean continueListDirective;
    private boolean resetListDirective;

    public TemplateListSection(String xmlId, String continueList, String lastListName,
            boolean continueNumbering, String textStyleName, long openTagEndIdx, int nestingLevels) {
        this.xmlId = xmlId;
        this.continueList = continueList;
        this.lastListName = lastListName;
        this.continueNumbering = continueNumbering;
        this.textStyleName = textStyleName;
        this.openTagEndIdx = openTagEndIdx;
        this.nestingLevels = nestingLevels;
    }

    public String getTextStyleName() {
        return textStyleName;
    }

    /**
     * @param continueListDirective true when a listContinue field is inside the list
     */
    public void setContinueListDirective(boolean continueListDirective) {
        this.continueListDirective = continueListDirective;
    }

    /**
     * @param resetListDirective true when a listReset field is inside the list
     */
    public void setResetListDirective(boolean resetListDirective) {
        this.resetListDirective = resetListDirective;
    }

    public String getXmlId() {
        return xmlId;
    }

    /**
     * @return the last index of the list's open tag
     */
    public long getOpenTagEndIdx() {
        return openTagEndIdx;
    }

    public boolean isContinueListDirective() {
        return continueListDirective;
    }

    public boolean isResetListDirective() {
        return resetListDirective;
    }
}
