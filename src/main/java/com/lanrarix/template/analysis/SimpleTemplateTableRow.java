package com.lanrarix.template.analysis;

/**
 * A table row; its sub-sections are its cells.
 */
public class SimpleTemplateTableRow extends SimpleTemplateSection implements TemplateTableRow {

    /**
     * False unless set. A cell that spans rows from such a row makes its table report merged
     * non-breaking rows.
     */
    private boolean keepRowTogetherStyleSet;
    /**
     * Both are null unless set.
     */
    private String leftBorderStyle;
    private String rightBorderStyle;

    /**
     * @return true when the row's style keeps it together (it may not break across pages)
     */
    public boolean isKeepRowTogetherStyleSet() {
        return keepRowTogetherStyleSet;
    }

    public void setKeepRowTogetherStyleSet(boolean keepRowTogetherStyleSet) {
        this.keepRowTogetherStyleSet = keepRowTogetherStyleSet;
    }

    /**
     * @param leftBorderStyle the left border of the row's first cell, for when conditional
     *            columns leave another cell first
     */
    public void setLeftBorderStyle(String leftBorderStyle) {
        this.leftBorderStyle = leftBorderStyle;
    }

    /**
     * @param rightBorderStyle the right border of the row's last cell, for when conditional
     *            columns leave another cell last
     */
    public void setRightBorderStyle(String rightBorderStyle) {
        this.rightBorderStyle = rightBorderStyle;
    }
}
