package com.lanrarix.template.analysis;

/**
 * A block delimited by a start field and an end field. The start field's markup is the
 * pre-amble (up to getPreAmbleEndIdx) and the end field's markup the post-amble (from
 * getPostAmbleStartIdx); population leaves both out when told to skip them.
 */
public class SimpleTemplateContainer extends SimpleTemplateSection implements Cloneable {

    private String sectionName;
    /**
     * False by default, so both ambles are output unless this is set.
     */
    private boolean skipPreAndPostAmble;
    private int depth;

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setSkipPreAndPostAmble(boolean skipPreAndPostAmble) {
        this.skipPreAndPostAmble = skipPreAndPostAmble;
    }

    /**
     * @param depth the XML nesting depth of the start field
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * @return a copy of this section holding the same sub-sections array
     */
    protected SimpleTemplateContainer shallowCopy() {
        try {
            // Object.clone copies fields as they are: the copy shares the sub-sections array and
            // the parent. The sub-sections still name the original as their parent.
            return (SimpleTemplateContainer) clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so clone does not throw here; the catch only meets
            // the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
