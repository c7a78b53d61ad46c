package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A table. Its sub-sections are its column definitions, its header rows and its rows, which
 * table analysis regroups into repeating and conditional sections.
 */
public class SimpleTemplateTable extends SimpleTemplateSection implements TemplateTable {

    /**
     * False until setHasDynamicStyling is called.
     */
    private boolean hasDynamicStyling;

    /**
     * @return the column definitions (table:table-column) directly in the table, or null
     */
    public TemplateSection[] getColumns() {
        // Only direct sub-sections are checked, so column definitions already grouped into other
        // sections are not returned.
        List columns = new ArrayList();
        TemplateSection[] subSections = getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (subSections[i] instanceof TemplateTableColumn) {
                columns.add(subSections[i]);
            }
        }
        // toArray gives null, never an empty array, when nothing matched.
        return toArray(columns);
    }

    /**
     * Puts the given sections where the column definitions were.
     */
    public void replaceColumns(SimpleTemplateSection[] columns) {
        replaceSubSections(TemplateTableColumn.class, columns);
    }

    /**
     * @return the sections inside the header rows, or null when the table has none
     */
    public TemplateSection[] getHeaderRows() {
        SimpleTemplateTableHeaderRows headerRows = findHeaderRows();
        return headerRows == null ? null : headerRows.getSubSections();
    }

    public void replaceHeaderRows(TemplateSection[] rows) {
        SimpleTemplateTableHeaderRows headerRows = findHeaderRows();
        // A table without header rows is left unchanged, and the given rows are dropped.
        if (headerRows != null) {
            headerRows.setSubSections(rows);
        }
    }

    /**
     * @return the rows outside the header rows, or null when there are none
     */
    public TemplateSection[] getNonHeaderRows() {
        // Only rows directly in the table count. Rows already regrouped into repeating or
        // conditional sections, and rows inside the header rows, are left out.
        List rows = new ArrayList();
        TemplateSection[] subSections = getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (subSections[i] instanceof SimpleTemplateTableRow) {
                rows.add(subSections[i]);
            }
        }
        return toArray(rows);
    }

    /**
     * Puts the given sections where the rows outside the header rows were.
     */
    public void replaceNonHeaderRows(TemplateSection[] rows) {
        replaceSubSections(SimpleTemplateTableRow.class, rows);
    }

    /**
     * @return every table row in order, header rows first, including rows grouped into
     *         repeating and conditional sections (but not the rows of nested tables)
     */
    public TemplateSection[] getAllRows() {
        List rows = new ArrayList();
        collectRows(getSubSections(), rows);
        return toArray(rows);
    }

    private static void collectRows(TemplateSection[] sections, List rows) {
        for (int i = 0; sections != null && i < sections.length; i++) {
            // A row is added whole and not searched, so rows of tables nested in its cells are
            // never collected.
            if (sections[i] instanceof SimpleTemplateTableRow) {
                rows.add(sections[i]);
            } else if (sections[i] instanceof SimpleTemplateTableHeaderRows
                    || sections[i] instanceof SimpleTemplateContainer) {
                // Header rows and containers are only groupings, so their rows are collected in
                // place, keeping document order.
                collectRows(sections[i].getSubSections(), rows);
            }
        }
    }

    /**
     * @return true when a field is anywhere in the table
     */
    public boolean hasFields() {
        return containsField(getSubSections());
    }

    /**
     * This searches every depth, nested tables included, unlike collectRows.
     */
    private static boolean containsField(TemplateSection[] sections) {
        for (int i = 0; sections != null && i < sections.length; i++) {
            if (sections[i] instanceof TemplateField || containsField(sections[i].getSubSections())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when cell styles change from row to row in the output (alternating
     *         backgrounds, borders of the first and last repeated rows)
     */
    public boolean hasDynamicStyling() {
        return hasDynamicStyling;
    }

    public void setHasDynamicStyling(boolean hasDynamicStyling) {
        this.hasDynamicStyling = hasDynamicStyling;
    }

    /**
     * @return true when a cell spans several rows from a row that may not break across pages
     */
    public boolean hasMergedNonBreakingRows() {
        TemplateSection[] rows = getAllRows();
        for (int i = 0; rows != null && i < rows.length; i++) {
            TemplateSection[] cells = rows[i].getSubSections();
            for (int j = 0; cells != null && j < cells.length; j++) {
                TemplateSection cell = cells[j];
                // A cell in a conditional column sits inside a conditional section, and its first
                // sub-section is checked as the cell.
                if (cell instanceof SimpleTemplateConditionalSection && cell.getSubSections() != null) {
                    cell = cell.getSubSections()[0];
                }
                if (cell instanceof SimpleTemplateTableCell
                        && ((SimpleTemplateTableCell) cell).spansMultipleRowsAndInNonBreakingRow()) {
                    return true;
                }
            }
        }
        return false;
    }

    private SimpleTemplateTableHeaderRows findHeaderRows() {
        TemplateSection[] subSections = getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (subSections[i] instanceof SimpleTemplateTableHeaderRows) {
                return (SimpleTemplateTableHeaderRows) subSections[i];
            }
        }
        return null;
    }

    /*
     * Drops the sub-sections of the given class and puts the replacements where the first of them
     * was (at the end when there was none).
     */
    private void replaceSubSections(Class replacedClass, TemplateSection[] replacements) {
        // Example: with sub-sections C1 C2 H R1 R2, replacing the rows by X gives C1 C2 H X, and
        // replacing the columns by A gives A H R1 R2. Null or empty replacements just drop the
        // matches.
        List kept = new ArrayList();
        int position = -1;
        TemplateSection[] subSections = getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (replacedClass.isInstance(subSections[i])) {
                if (position == -1) {
                    position = kept.size();
                }
            } else {
                kept.add(subSections[i]);
            }
        }
        // With no match, the replacements go at the end.
        if (position == -1) {
            position = kept.size();
        }
        for (int i = 0; replacements != null && i < replacements.length; i++) {
            // Adding at position + i keeps the replacements in their given order.
            kept.add(position + i, replacements[i]);
        }
        setSubSections(toArray(kept));
    }

    /**
     * An empty list gives null, the same way sections report having no sub-sections.
     */
    private static TemplateSection[] toArray(List sections) {
        if (sections.isEmpty()) {
            return null;
        }
        TemplateSection[] array = new TemplateSection[sections.size()];
        sections.toArray(array);
        return array;
    }
}
