package com.lanrarix.template.analysis;

/**
 * A table cell, with its style (shared with the other cells of that style until a copy is
 * made for it), the range of its style name's value and the columns and rows it spans.
 */
public class SimpleTemplateTableCell extends SimpleTemplateSection {

    private TableCellStyle style;
    /**
     * Offsets into the analysed XML. Both stay 0 unless set.
     */
    private long styleNameStartIdx;
    private long styleNameEndIdx;
    /**
     * Spans start at 1, a cell that covers only its own column and row.
     */
    private int columnsSpanned = 1;
    private int rowsSpanned = 1;
    /**
     * Both are false unless set.
     */
    private boolean allColumnsLeftConditional;
    private boolean allColumnsRightConditional;

    /**
     * @return the cell's style, or null for an unstyled cell
     */
    public TableCellStyle getStyle() {
        return style;
    }

    public void setStyle(TableCellStyle style) {
        this.style = style;
    }

    public void setStyleNameStartIdx(long styleNameStartIdx) {
        this.styleNameStartIdx = styleNameStartIdx;
    }

    public void setStyleNameEndIdx(long styleNameEndIdx) {
        this.styleNameEndIdx = styleNameEndIdx;
    }

    public int getColumnsSpanned() {
        return columnsSpanned;
    }

    public void setColumnsSpanned(int columnsSpanned) {
        this.columnsSpanned = columnsSpanned;
    }

    public void setRowsSpanned(int rowsSpanned) {
        this.rowsSpanned = rowsSpanned;
    }

    /**
     * @param allColumnsLeftConditional true when every cell to the left is in a conditional
     *            column
     */
    public void setAllColumnsLeftConditional(boolean allColumnsLeftConditional) {
        this.allColumnsLeftConditional = allColumnsLeftConditional;
    }

    /**
     * @param allColumnsRightConditional true when every cell to the right is in a conditional
     *            column
     */
    public void setAllColumnsRightConditional(boolean allColumnsRightConditional) {
        this.allColumnsRightConditional = allColumnsRightConditional;
    }

    /**
     * @return true when the cell spans several rows and its row may not break across pages
     */
    public boolean spansMultipleRowsAndInNonBreakingRow() {
        // A cell that covers a single row is never merged across rows, so the row lookup is
        // skipped.
        if (rowsSpanned <= 1) {
            return false;
        }
        // The cell may sit inside conditional or other sections, so the nearest enclosing row is
        // searched for. If there is none, the answer is false.
        SimpleTemplateSection row = getParentSection();
        while (row != null && !(row instanceof SimpleTemplateTableRow)) {
            row = row.getParentSection();
        }
        return row != null && ((SimpleTemplateTableRow) row).isKeepRowTogetherStyleSet();
    }

    /**
     * @return the first index of the style name's value, or 0 for an unstyled cell
     */
    public long getStyleNameStartIdx() {
        return styleNameStartIdx;
    }

    public long getStyleNameEndIdx() {
        return styleNameEndIdx;
    }
}
