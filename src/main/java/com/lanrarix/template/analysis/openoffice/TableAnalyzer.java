/*
 * Turns a parsed table's marker rows and marker cells into template sections. Rows from a
 * repeating-row or conditional-row marker up to its end-row marker are moved into repeatable or
 * conditional sections. Cells under a conditional-column marker in the first row are wrapped in
 * conditional sections. analyze drives the passes in order: it gathers column conditions from the
 * first row and rewrites column definitions, then rebuilds header and non-header rows with a
 * recursive row walk that returns the index of each closing end row. When a column is conditional,
 * it then adds set fields, cell flags and outer row borders, and last it resets every parent link.
 * Inside repeatable sections, cell backgrounds alternate with the start row's colours and borders
 * come from the start and end rows, unless a no-alternate marker turns alternation off; bad row
 * markers or badly spanned conditional cells raise TemplateParseException.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.xml.XMLIndexedAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All of its own methods are static, and the nested helper classes carry the state of one call
 * between the column pass, the row pass and the styling pass, so nothing is kept between calls
 * except the name counter in ColumnEntry.
 */
public class TableAnalyzer {

    /**
     * Used only to warn when the first row holds an entry that is not a table cell.
     */
    private static final Logger LOGGER = LogManager
            .getLogger(TableAnalyzer.class);

    /**
     * Background colour assumed for cells that have no background colour.
     */
    private static final String DEFAULT_BG_COLOUR = "#ffffff";

    public static SimpleTemplateTable analyze(SimpleTemplateTable table,
            Map options, boolean disableBackgroundAltering)
            throws TemplateParseException {

        // A no-alternate marker outside all marker blocks can turn the flag on inside the
        // analysis, but Java passes it by value, so the caller's own flag is not changed.
        doMarkedUpTableAnalysis(table, disableBackgroundAltering);

        // Parent links are rebuilt after the analysis because rows have been moved into new
        // repeatable and conditional sections and cells and columns have been wrapped, so links
        // made during parsing can point at the wrong container.
        resetParents(table.getSubSections(), table);

        return table;
    }

    /*
     * Re-link every sub-section to its container, recursively.
     */
    private static void resetParents(TemplateSection[] subSections,
            SimpleTemplateSection container) {
        // Each entry is cast to SimpleTemplateSection, so every section below the table must be of
        // that type or the cast fails; a null array is skipped.
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            SimpleTemplateSection ss = (SimpleTemplateSection) subSections[i];
            ss.setParentSection(container);
            if (subSections[i].isContainer()) {
                // Containers are descended with the child as the new parent, so the whole subtree
                // below the table is relinked, including set fields and conditional wrappers added
                // by the analysis.
                resetParents(subSections[i].getSubSections(), ss);
            }
            /**
             * Set the containing cell ref
             */
            if (container instanceof SimpleTemplateTableCell) {
                // Only a field held directly in a cell, or the first entry of a list section held
                // directly in it when that entry is a field, learns its cell. Deeper fields and
                // later list entries are left alone: for example, cell → list[fieldA, fieldB] sets
                // the cell on fieldA only.
                if (subSections[i] instanceof SimpleTemplateField) {
                    ((SimpleTemplateField) subSections[i])
                            .setContainingCell((SimpleTemplateTableCell) container);
                } else if (subSections[i] instanceof TemplateListSection
                        && subSections[i].getSubSections() != null
                        && subSections[i].getSubSections().length > 0
                        && subSections[i].getSubSections()[0] instanceof SimpleTemplateField) {
                    ((SimpleTemplateField) subSections[i].getSubSections()[0])
                            .setContainingCell((SimpleTemplateTableCell) container);
                }
            }
        }
    }

    /**
     * The order of the passes matters. The column pass runs first because it fills ColumnInfo,
     * which the row pass reads when it wraps standard cells. The set fields, cell flags and border
     * styles come last because they read the conditional wrappers that the row pass puts on cells.
     */
    private static void doMarkedUpTableAnalysis(SimpleTemplateTable table,
            boolean disableBackgroundAltering) throws TemplateParseException {

        // Column conditions are taken from the cells of the first row only; every later row is
        // matched against those positions.
        ColumnInfo columnInfo = doColumnAnalysis(table);
        boolean hasConditionalColumns = false;
        // Column definitions are rewritten only when at least one column has a condition;
        // otherwise they stay exactly as parsed.
        if (columnInfo.hasConditionalColumns()) {
            hasConditionalColumns = true;
            // Convert any conditional column definitions to conditional
            // sections
            breakdownTableColumnDefinitions(table, columnInfo);
        }

        /*
         * A row outside any repeating or conditional row that contains an
         * alternate-disabling directive disables background altering for the
         * whole table.
         */
        int depth = 0;
        // depth counts open marker blocks: each start row adds one and each end row takes one
        // away, so only rows outside every block are searched. For example, rows [start, body,
        // end, plain] give depths 1, 1, 0, 0, and only the last row is searched. Marker rows are
        // never searched here, and getRowInfo already throws at this point if a row holds two
        // markers.
        for (int i = 0; i < table.getAllRows().length; i++) {
            SimpleTemplateTableRow ttr = (SimpleTemplateTableRow) table
                    .getAllRows()[i];
            RowInfo rowInfo = getRowInfo(ttr);
            if (rowInfo.conditional || rowInfo.repeating) {
                depth++;
            } else if (rowInfo.endRow) {
                depth--;
            } else if (depth == 0
                    && lookAheadForAlternateDisabled(ttr.getSubSections())) {
                // The break stops at the first such row, and the changed flag is passed to both
                // rebuild calls below, so alternation is off for every repeatable section in the
                // table.
                disableBackgroundAltering = true;
                break;
            }
        }

        /**
         * Rebuild the header rows and the non-header rows into repeating and
         * conditional sections.
         */
        SimpleTemplateContainer container = new SimpleTemplateContainer();

        // Header rows and non-header rows are rebuilt separately, each into a fresh container
        // starting at row 0 with no style snapshot. A block that starts in one group and ends in
        // the other therefore cannot be matched; it fails as a missing end in the first group or
        // as an unexpected end in the second.
        if (table.getHeaderRows() != null) {
            doMarkedUpRepeatingOrConditionalRowAnalysis(table, table
                    .getHeaderRows(), 0, container, null, columnInfo,
                    disableBackgroundAltering);
            // The container's top-level sections, which are plain rows plus the new repeatable and
            // conditional sections, replace the old header rows.
            table.replaceHeaderRows(container.getSubSections());
        }
        // A fresh container keeps the header sections out of the non-header list.
        container = new SimpleTemplateContainer();

        if (table.getNonHeaderRows() != null) {
            doMarkedUpRepeatingOrConditionalRowAnalysis(table, table
                    .getNonHeaderRows(), 0, container, null, columnInfo,
                    disableBackgroundAltering);
            table.replaceNonHeaderRows(container.getSubSections());
        }

        if (hasConditionalColumns) {
            /**
             * 1. Add the 'set' fields for the conditional columns to the
             * table.
             */
            for (int i = 0; i < columnInfo.getColumnCount(); i++) {
                // getColumnName is null for plain columns, so a set field is made only for
                // conditional ones. A cell spanning three conditional columns yields three set
                // fields, each under its own generated name but with the same marker text.
                String uniqueProperName = columnInfo.getColumnName(i);
                if (uniqueProperName != null) {
                    SimpleTemplateField colDef = new SimpleTemplateField();
                    // The field text is the generated name, then '=', then the column marker's
                    // text without its prefix, and it is parsed like any other field. The
                    // conditional wrappers built for that column's cells and definitions are named
                    // with the same generated name.
                    colDef.setFieldName(uniqueProperName
                            + "="
                            + columnInfo.getColumnField(i)
                                    .getParsedFieldDetails()
                                    .getOriginalFieldTextSansPrefix());
                    // The field is flagged artificial and given zero-width indices at 0, because
                    // it has no text of its own in the template.
                    colDef.setStartIndex(0);
                    colDef.setEndIndex(0);
                    colDef.setArtificial(true);
                    colDef.setParsedFieldDetails(FieldParser.parse(colDef
                            .getFieldName()));
                    table.addSectionPositioned(colDef);
                }
            }

            /**
             * 2. Mark each cell with whether all the columns to its left and
             * to its right are conditional.
             */
            TemplateSection[] rows = table.getAllRows();
            if (rows != null) {
                for (int i = 0; i < rows.length; i++) {
                    // A row here is scanned entry by entry; only entries that are table cells, or
                    // conditional sections whose first child is a cell, get their flags set.
                    TemplateSection row = rows[i];
                    TemplateSection[] cells = row.getSubSections();
                    if (cells != null) {
                        for (int j = 0; j < cells.length; j++) {
                            TemplateSection cell = null;
                            // Cells wrapped by the standard-row pass sit one level down, as the
                            // first child of their conditional section. An empty wrapper gives
                            // null, which fails the instanceof test below and is skipped.
                            if (cells[j] instanceof SimpleTemplateConditionalSection) {
                                TemplateSection secondLevel = cells[j];
                                cell = secondLevel.getSubSections() == null
                                        || secondLevel.getSubSections().length <= 0 ? null
                                        : secondLevel.getSubSections()[0];
                            } else {
                                cell = cells[j];
                            }

                            if (cell instanceof SimpleTemplateTableCell) {
                                SimpleTemplateTableCell simpleTemplateTableCell = (SimpleTemplateTableCell) cell;
                                // The flags are worked out from the row's entries by position, and
                                // a wrapped cell counts as conditional. For example, entries
                                // [cond, cond, cell] give the last cell allColumnsLeftConditional
                                // true and the first cell allColumnsRightConditional false.
                                simpleTemplateTableCell
                                        .setAllColumnsLeftConditional(areAllColumnsLeftConditional(
                                                cells, j));
                                simpleTemplateTableCell
                                        .setAllColumnsRightConditional(areAllColumnsRightConditional(
                                                cells, j));
                            }
                        }
                    }
                }
            }

            /**
             * 3. Record the outer left and right border styles of each row.
             */
            TemplateSection[] allRows = table.getAllRows();
            if (allRows != null) {
                for (int i = 0; i < allRows.length; i++) {
                    TemplateSection section = allRows[i];
                    if (section instanceof SimpleTemplateTableRow) {
                        SimpleTemplateTableRow row = (SimpleTemplateTableRow) section;
                        TemplateSection[] cells = row.getSubSections();
                        if (cells != null && cells.length > 0) {

                            // The outer borders come from the first and last entries of the row,
                            // looking through a conditional wrapper as in step 2. When that cell
                            // has no style, the setter is not called and the row's border stays as
                            // it was.
                            TemplateSection firstCell = cells[0];
                            if (firstCell instanceof SimpleTemplateConditionalSection) {
                                firstCell = firstCell.getSubSections() == null
                                        || firstCell
                                                .getSubSections().length <= 0 ? null
                                        : firstCell
                                                .getSubSections()[0];
                            }
                            if (firstCell instanceof SimpleTemplateTableCell
                                    && ((SimpleTemplateTableCell) firstCell).getStyle() != null) {
                                row
                                        .setLeftBorderStyle(((SimpleTemplateTableCell) firstCell)
                                                .getStyle()
                                                .getOriginalLeftBorder());
                            }
                            // For a row with a single entry, the same cell supplies both the left
                            // and the right border.
                            TemplateSection lastCell = cells[cells.length - 1];
                            if (lastCell instanceof SimpleTemplateConditionalSection) {
                                lastCell = lastCell.getSubSections() == null
                                        || lastCell
                                                .getSubSections().length <= 0 ? null
                                        : lastCell
                                                .getSubSections()[0];
                            }
                            if (lastCell instanceof SimpleTemplateTableCell
                                    && ((SimpleTemplateTableCell) lastCell).getStyle() != null) {
                                row
                                        .setRightBorderStyle(((SimpleTemplateTableCell) lastCell)
                                                .getStyle()
                                                .getOriginalRightBorder());
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * @return true if all columns to the left of the cell at the given index
     *         are within a conditional sub-section. Index starts at zero.
     */
    private static boolean areAllColumnsLeftConditional(
            TemplateSection[] subSections, int index) {
        // Index 0 has nothing to its left and an index past the end has no cell, so both give
        // false rather than a vacuous true.
        if (subSections == null || index == 0 || index > subSections.length - 1) {
            return false;
        }
        boolean answer = true;
        // The scan stops at the first entry that is not a conditional wrapper; a bare cell or any
        // other section type ends the run.
        for (int j = 0; j < index; j++) {
            if (!(subSections[j] instanceof SimpleTemplateConditionalSection)) {
                answer = false;
                break;
            }
        }
        return answer;
    }

    /**
     * Mirror of the left check: true only when every entry after index is a conditional wrapper,
     * and false at the last index or beyond. For example, [cell, cond, cond] gives true at index 0
     * and 1 and false at index 2.
     */
    private static boolean areAllColumnsRightConditional(
            TemplateSection[] subSections, int index) {
        if (subSections == null || index >= subSections.length - 1) {
            return false;
        }
        boolean answer = true;
        for (int j = index + 1; j < subSections.length; j++) {
            if (!(subSections[j] instanceof SimpleTemplateConditionalSection)) {
                answer = false;
                break;
            }
        }
        return answer;
    }

    /**
     * Finds the conditional column fields in the cells of the first row, one
     * entry per spanned column.
     */
    private static ColumnInfo doColumnAnalysis(SimpleTemplateTable table)
            throws TemplateParseException {
        ColumnInfo columnInfo = new ColumnInfo();
        if (table.getSubSections() != null) {
            TemplateSection[] rows = table.getAllRows();
            if (rows != null) {
                // Only the first row is read, so column conditions must be marked in the cells of
                // that row, and that row is cast to a table row.
                TemplateSection[] cells = ((SimpleTemplateTableRow) rows[0])
                        .getSubSections();
                for (int i = 0; cells != null && i < cells.length; i++) {
                    TemplateSection[] cellContents = cells[i].getSubSections();
                    // A non-cell entry is only logged, and no column entry is added for it.
                    if (!(cells[i] instanceof SimpleTemplateTableCell)) {
                        LOGGER.warn("Expected cell, but got a "
                                + cells[i].getClass().getName());
                    } else {
                        // One entry is added per spanned column, each a new ColumnEntry holding
                        // the same field. So a cell spanning 2 with marker F adds [F, F] under two
                        // different generated names, and a cell without a marker adds one null per
                        // spanned column.
                        TemplateField columnField = doColumnAnalysis(cellContents);
                        int columnsSpanned = ((SimpleTemplateTableCell) cells[i])
                                .getColumnsSpanned();
                        for (int j = 0; j < columnsSpanned; j++) {
                            columnInfo.addColumn(columnField);
                        }
                    }
                }
            }
        }
        return columnInfo;
    }

    /**
     * Wraps each conditional column field in a skip section and returns the
     * first one found.
     */
    private static TemplateField doColumnAnalysis(TemplateSection[] cellContents) {
        // Every conditional-column marker in the contents is wrapped, but only the first is
        // returned. A second marker in the same cell is hidden behind a skip section yet never
        // becomes a column condition.
        TemplateField columnField = null;
        for (int i = 0; cellContents != null && i < cellContents.length; i++) {
            if (cellContents[i] instanceof TemplateField) {
                TemplateField field = (TemplateField) cellContents[i];
                if (field.getParsedFieldDetails().isConditionalColumn()) {
                    if (columnField == null) {
                        columnField = field;
                    }
                    SimpleTemplateSkipSection sts = new SimpleTemplateSkipSection();
                    sts.setStartIndex(field.getStartIndex());
                    sts.setEndIndex(field.getEndIndex());
                    sts.setSubSections(new TemplateSection[] { field });
                    // The skip section takes the marker's indices and holds the marker as its only
                    // child. It is written into the given array at the marker's slot.
                    cellContents[i] = sts;
                }
            } else if (cellContents[i] instanceof TemplateListSection) {
                // The markers inside a list section are wrapped too, but a field found earlier in
                // this cell stays the first one.
                TemplateField listColumnField = doColumnAnalysis(cellContents[i].getSubSections());
                if (columnField == null) {
                    columnField = listColumnField;
                }
            }
        }
        return columnField;
    }

    /**
     * Recursive row walk over one list. Standard rows are appended to container until an end row
     * is met, and that end row's index is returned to the call that opened the block. A start row
     * opens a new section, which a nested call fills. Running out of rows returns rows.length,
     * which a calling block reads as a missing end. The snapshot is non-null only when container
     * is a repeatable section.
     */
    private static int doMarkedUpRepeatingOrConditionalRowAnalysis(
            SimpleTemplateTable simpleTemplateTable, TemplateSection[] rows,
            int rowIdx, SimpleTemplateContainer container,
            RowStyleSnapshot rowStyleSnapShot, ColumnInfo columnInfo,
            boolean disableBackgroundAltering) throws TemplateParseException {

        // An empty tail returns the start index itself, which is at or past rows.length, so the
        // calling block reports a missing end.
        if (rowIdx >= rows.length) {
            return rowIdx;
        }

        /**
         * Each row contains at most one 'repeating row', 'conditional row' or
         * end row marker.
         */
        for (int currentIdx = rowIdx; currentIdx < rows.length; currentIdx++) {

            SimpleTemplateTableRow curTTRow = (SimpleTemplateTableRow) rows[currentIdx];
            RowInfo rowInfo = getRowInfo(curTTRow);
            if (rowInfo.repeating) {
                /*
                 * RepeatingRow - move all columns and cell styles into new
                 * section and continue at index+1
                 */

                SimpleTemplateRepeatableSection section = new SimpleTemplateRepeatableSection();
                // The section starts at the marker row's start and its preamble ends at that row's
                // end, so the marker row's own text lies inside the preamble.
                section.setSectionName(rowInfo.sectionName);
                section.setStartIndex(curTTRow.getStartIndex());
                section.setPreAmbleEndIdx(curTTRow.getEndIndex());
                section.setSkipPreAndPostAmble(true);
                section.setDerivedFromRepeatingTableRow(true);
                // The parsed details are built from the repeating-section start prefix plus the
                // name, as if the section had been written as an ordinary repeating-section start.
                section
                        .setParsedFieldDetails(FieldParser
                                .parse(FieldParser.DM_REPEATING_SECTION_START_PREFIX
                                        + section.getSectionName()));
                // stepSize has already been turned into 1 when the marker's term reported -1; see
                // getRowInfo.
                section.setStepSize(rowInfo.stepSize);
                section.setStepDown(rowInfo.stepDown);
                container.addSection(section);
                // Of the marker row's cells, only their directives are kept: set fields,
                // no-alternate markers and the sections holding them. All other content of that
                // row is dropped, and the result is null when there are no directives.
                TemplateSection[] repeatingRowContents = extractHeaderRowDirectivesToKeep(curTTRow);
                section.setSubSections(repeatingRowContents);
                // The nested call fills the section with the following rows and returns the index
                // of its end row. The snapshot of the marker row's cell styles is passed down for
                // colour alternation and top borders. The loop's increment then resumes after that
                // end row.
                currentIdx = doMarkedUpRepeatingOrConditionalRowAnalysis(
                        simpleTemplateTable, rows, currentIdx + 1, section,
                        new RowStyleSnapshot(curTTRow), columnInfo,
                        disableBackgroundAltering);
                // Reaching the end of the list means the nested call found no end row for this
                // block.
                if (currentIdx >= rows.length) {
                    throw new TemplateParseException(
                            "Cannot find end repeat row for repeating row \""
                                    + rowInfo.sectionName + "\" ",
                            new String[] {
                                    "Check that your repeating or conditional row markers match",
                                    "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template." },
                            rowInfo.startIndex);
                }
                RowInfo curRowInfo = getRowInfo((SimpleTemplateTableRow) rows[currentIdx]);
                // An end row with an empty name closes any block, while a non-empty name must
                // match the opening name. For example, start 'items' closed by end 'items' or by a
                // bare end passes, but end 'other' throws.
                if (!"".equals(curRowInfo.sectionName)
                        && !rowInfo.sectionName.equals(curRowInfo.sectionName)) {
                    throw new TemplateParseException("Found "
                            + " \""
                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                            + curRowInfo.sectionName + "\""
                            + " instead of "
                            + "\""
                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                            + rowInfo.sectionName + "\"", curRowInfo.startIndex);
                }

            } else if (rowInfo.conditional) {

                /*
                 * ConditionalRow - move all columns and cell styles into new
                 * section and continue at index+1
                 */

                SimpleTemplateConditionalSection section = new SimpleTemplateConditionalSection();
                // Built like the repeating case, but without the repeating-row flag, the step
                // settings or a style snapshot.
                section.setSectionName(rowInfo.sectionName);
                section.setStartIndex(curTTRow.getStartIndex());
                section.setPreAmbleEndIdx(curTTRow.getEndIndex());
                section.setSkipPreAndPostAmble(true);
                section
                        .setParsedFieldDetails(FieldParser
                                .parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
                                        + section.getSectionName()));
                container.addSection(section);
                TemplateSection[] conditionalRowContents = extractHeaderRowDirectivesToKeep(curTTRow);
                section.setSubSections(conditionalRowContents);
                // A null snapshot is passed because colour alternation and border replacement
                // happen only for repeatable containers.
                currentIdx = doMarkedUpRepeatingOrConditionalRowAnalysis(
                        simpleTemplateTable, rows, currentIdx + 1, section,
                        null, columnInfo, disableBackgroundAltering);
                if (currentIdx >= rows.length) {
                    throw new TemplateParseException(
                            "Cannot find end row for conditional row \""
                                    + rowInfo.sectionName + "\" ",
                            new String[] {
                                    "Check that your repeating or conditional row markers match",
                                    "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template." },
                            rowInfo.startIndex);
                }
                RowInfo currentRowInfo = getRowInfo((SimpleTemplateTableRow) rows[currentIdx]);
                // The same name rule as the repeating branch applies, although this message
                // describes the end row as having no start.
                if (!"".equals(currentRowInfo.sectionName)
                        && !rowInfo.sectionName
                                .equals(currentRowInfo.sectionName)) {
                    throw new TemplateParseException("Found "
                            + " \""
                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                            + currentRowInfo.sectionName + "\""
                            + " with no starting repeating or conditional row",
                            currentRowInfo.startIndex);

                }
            } else if (rowInfo.endRow) {

                // Either a repeating or a conditional section allows the end row here.
                boolean inRepeatingSection = container instanceof SimpleTemplateRepeatableSection;
                boolean inConditionalSection = container instanceof SimpleTemplateConditionalSection;
                if (inRepeatingSection || inConditionalSection) {

                    // The end row's start becomes the postamble start and its end becomes the
                    // section's end, so the end row's text is the postamble, just as the start
                    // row's text is the preamble.
                    container.setPostAmbleStartIdx(curTTRow.getStartIndex());
                    container.setEndIndex(curTTRow.getEndIndex());
                    /*
                     * Basic row colouring: alternation of background colours
                     * is skipped if the end row or the section contents hold
                     * an alternate-disabling directive.
                     */
                    boolean disableCellStylesThisRow = (curTTRow != null && lookAheadForAlternateDisabled(curTTRow
                            .getSubSections()))
                            || lookAheadForAlternateDisabled(container
                                    .getSubSections());

                    /*
                     * Cell styles are only adjusted for repeating sections.
                     */
                    if (inRepeatingSection) {
                        /*
                         * Look at ALL cells in the repeating section.
                         */
                        TemplateSection[] repeatingRowContents = container
                                .getSubSections();
                        // The contents are walked by position i, and they begin with any
                        // directives kept from the start row, ahead of the rows. i == 0 selects
                        // the start row's top borders and the last i selects the end row's bottom
                        // borders.
                        for (int i = 0; repeatingRowContents != null
                                && i < repeatingRowContents.length; i++) {
                            TemplateSection section = repeatingRowContents[i];
                            // Conditional wrappers are peeled through their first child until a
                            // section of another kind is reached, and that section's children are
                            // treated as cells. For example, a conditional section holding a
                            // conditional section holding a row is peeled twice to reach the row.
                            while (section instanceof SimpleTemplateConditionalSection
                                    && section.getSubSections() != null
                                    && section.getSubSections().length > 0) {
                                section = section.getSubSections()[0];
                            }
                            TemplateSection rowCells[] = section
                                    .getSubSections();
                            for (int j = 0; rowCells != null
                                    && j < rowCells.length; j++) {
                                SimpleTemplateTableCell stc = null;

                                // A cell may be bare or wrapped by the standard-row pass in a
                                // conditional section. Any other entry leaves stc null and is
                                // skipped.
                                if (rowCells[j] instanceof SimpleTemplateTableCell) {
                                    stc = (SimpleTemplateTableCell) rowCells[j];
                                } else {

                                    if (rowCells[j] instanceof SimpleTemplateConditionalSection
                                            && rowCells[j].getSubSections() != null
                                            && rowCells[j].getSubSections().length > 0
                                            && rowCells[j].getSubSections()[0] instanceof SimpleTemplateTableCell) {
                                        stc = (SimpleTemplateTableCell) rowCells[j]
                                                .getSubSections()[0];
                                    }
                                }

                                if (stc != null) {
                                    TableCellStyle style = stc.getStyle();
                                    if (style != null) {
                                        if (!disableBackgroundAltering
                                                && !disableCellStylesThisRow) {
                                            /*
                                             * Alternate between the repeat
                                             * row's original background colour
                                             * and this cell's original one
                                             * when they differ.
                                             */
                                            String lastStepOrigColour = rowStyleSnapShot
                                                    .getBgColour(j);
                                            // The snapshot is indexed by j, the entry's position
                                            // in this row, not by spanned column. A row with more
                                            // entries than the start row reuses the start row's
                                            // last colour.
                                            String currentOrigColour = style
                                                    .getOrigBgColour();

                                            // A missing colour counts as the
                                            // default background colour.
                                            lastStepOrigColour = lastStepOrigColour == null ? DEFAULT_BG_COLOUR
                                                    : lastStepOrigColour;
                                            currentOrigColour = currentOrigColour == null ? DEFAULT_BG_COLOUR
                                                    : currentOrigColour;
                                            // After defaulting, a start-row colour of '#ffffff'
                                            // (or none) against a cell colour of '#eeeeee' is not
                                            // equivalent. The style then gets both colours as
                                            // alternating backgrounds, and the table is flagged as
                                            // having dynamic styling. Equivalent colours leave the
                                            // background untouched.
                                            if (!Equivalence
                                                    .equivalentObjects(
                                                            lastStepOrigColour,
                                                            currentOrigColour)) {
                                                style
                                                        .setAlternatingBackgroundColours(
                                                                lastStepOrigColour,
                                                                currentOrigColour);
                                                simpleTemplateTable
                                                        .setHasDynamicStyling(true);
                                            }
                                        }
                                        // Borders are rewritten for every styled cell, even when
                                        // alternation is off. Only the items at the first and last
                                        // positions take borders from the start and end rows;
                                        // every other item gets its own original top and bottom
                                        // borders back.
                                        String topBorder;
                                        String bottomBorder;
                                        boolean replacedStyle = false;

                                        // First row, grab the repeat row border
                                        // style.
                                        if (i == 0) {
                                            topBorder = rowStyleSnapShot
                                                    .getTopBorder(j);
                                            replacedStyle = true;
                                        } else {
                                            topBorder = style
                                                    .getOrigTopBorder();
                                        }
                                        if (i == repeatingRowContents.length - 1) {
                                            // Borders are read from the end row by the same
                                            // position j, and an index past that row's last cell
                                            // falls back to its last cell.
                                            RowBottomBorders rBottomBorders = new RowBottomBorders(
                                                    curTTRow);
                                            bottomBorder = rBottomBorders
                                                    .getBottomBorder(j);
                                            replacedStyle = true;
                                        } else {
                                            bottomBorder = style
                                                    .getOrigBottomBorder();
                                        }
                                        // When a start or end border is substituted, a new
                                        // TableCellStyle built from the old one is set on the cell
                                        // before setBorderStyles, rather than writing onto the
                                        // style object the cell held.
                                        if (replacedStyle) {
                                            style = new TableCellStyle(style);
                                            stc.setStyle(style);
                                        }

                                        style.setBorderStyles(topBorder,
                                                bottomBorder);
                                        // Only a style that reports varying borders marks the
                                        // table as dynamically styled.
                                        if (style.borderStylesVary()) {
                                            simpleTemplateTable
                                                    .setHasDynamicStyling(true);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // Returning the end row's index hands control back to the call that opened
                    // this block. The end row itself is never added to the container.
                    return currentIdx;

                } else {
                    // An end row met in the top-level container of header or non-header rows has
                    // no open block to close.
                    RowInfo curRInfo = getRowInfo(curTTRow);
                    throw new TemplateParseException(
                            "Found unexpected end sequence in table for conditional/repeating rows named \""
                                    + curRInfo.sectionName + "\"",
                            new String[] {
                                    "Check that your repeating or conditional row markers match",
                                    "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template." },
                            curRInfo.startIndex);
                }
            } else {

                /*
                 * Standard row - any conditional columns to deal with?
                 */
                TemplateSection[] curRowCells = curTTRow.getSubSections();
                // columnIdx is the real column position, advanced by each cell's span, so it lines
                // up with the ColumnInfo entries even after cells that span several columns.
                // Non-cell entries do not advance it.
                int columnIdx = 0;
                for (int i = 0; curRowCells != null && i < curRowCells.length; i++) {
                    if (curRowCells[i] instanceof SimpleTemplateTableCell) {
                        SimpleTemplateTableCell cell = (SimpleTemplateTableCell) curRowCells[i];
                        int columnsSpanned = cell.getColumnsSpanned();
                        // Only a cell whose first spanned column is conditional is considered, so
                        // a cell that starts in a plain column is never wrapped.
                        if (columnInfo.isConditionalColumn(columnIdx)) {
                            boolean hasSameConditional = true;
                            String columnName = columnInfo.getColumnField(
                                    columnIdx).getFieldName();
                            // Every further spanned column must also be conditional, on a marker
                            // with the same field name. With ColumnInfo [F, F, null], a cell
                            // spanning columns 0–1 finds F at 1 and is wrapped, while a cell
                            // spanning 0–2 finds null at 2 and throws. If column 1 held a marker
                            // with another name, the cell would be left unwrapped.
                            for (int j = 1; j < columnsSpanned; j++) {
                                TemplateField columnField = columnInfo
                                        .getColumnField(columnIdx + j);
                                if (columnField == null) {
                                    throw new TemplateParseException(
                                            "This column can't be conditioned because there are columns spanning this column in some rows of the table.",
                                            columnInfo.getColumnField(columnIdx)
                                                    .getStartIndex());
                                } else {
                                    if (!columnName.equals(columnField
                                            .getFieldName())) {
                                        hasSameConditional = false;
                                        break;
                                    }
                                }
                            }

                            if (hasSameConditional) {
                                SimpleTemplateConditionalSection section = new SimpleTemplateConditionalSection();
                                section.setStartIndex(cell.getStartIndex());
                                section.setEndIndex(cell.getEndIndex());
                                // The section takes the generated name of the cell's first column,
                                // which matches the set field made for that column in
                                // doMarkedUpTableAnalysis.
                                section.setSectionName(columnInfo
                                        .getColumnName(columnIdx));

                                section
                                        .setSubSections(new TemplateSection[] { cell });
                                section.setArtificial(true);
                                section
                                        .setParsedFieldDetails(FieldParser
                                                .parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
                                                        + section
                                                                .getSectionName()));
                                // The wrapper is written into the array from getSubSections at the
                                // cell's slot, taking the cell's indices.
                                curRowCells[i] = section;
                            }
                        }
                        columnIdx += columnsSpanned;
                    }
                }
                // The row, with any wrapped cells, is appended to the current container, whether
                // that is the top level or an open block.
                container.addSection(curTTRow);
            }
        }

        // The loop ends without an end row only when the rows run out, so this value tells a
        // calling block that no end was found.
        return rows.length;
    }

    /**
     * True when any entry, searched depth first, holds a no-alternate marker; a null array gives
     * false.
     */
    private static boolean lookAheadForAlternateDisabled(
            TemplateSection[] subSections) {

        boolean answer = false;

        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (lookAheadForAlternateDisabled(subSections[i])) {
                answer = true;
                break;
            }
        }

        return answer;

    }

    private static boolean lookAheadForAlternateDisabled(
            TemplateSection subSection) {
        /**
         * Nested tables and repeating table rows are not searched.
         */
        if ((subSection instanceof SimpleTemplateTable)
                || ((subSection instanceof SimpleTemplateRepeatableSection) && ((SimpleTemplateRepeatableSection) subSection)
                        .isDerivedFromRepeatingTableRow())) {
            // Returning false means a no-alternate marker inside a nested table or an inner
            // repeating row does not count for the rows around it.
            return false;
        }

        else if (subSection instanceof TemplateNoTableRowAlternateField) {
            return true;
        }

        // Recurse if necessary
        TemplateSection[] subSections = subSection.getSubSections();
        // Any other section is searched through all its children, so a marker nested in cells,
        // lists or conditional sections is found.
        if (subSections != null) {

            for (int i = 0; i < subSections.length; i++) {
                if (lookAheadForAlternateDisabled(subSections[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the directives held in the cells of the given table row.
     * 
     * @param ttRow
     *            the table row with the directives
     * @return the directives found, or null if there are none
     */
    static TemplateSection[] extractHeaderRowDirectivesToKeep(
            SimpleTemplateTableRow ttRow) {
        // The directives from all cells are joined in cell order into one flat array; the cells
        // themselves are not kept. For example, cells [{set a}, {text}, {skip[noAlt]}] give [set
        // a, noAlt].
        TemplateSection[] cells = ttRow.getSubSections();
        List extractList = new ArrayList();
        for (int i = 0; cells != null && i < cells.length; i++) {
            TemplateSection[] cellTemplateSections = cells[i].getSubSections();
            TemplateSection[] cellDirectives = collectDirectives(cellTemplateSections);
            if (cellDirectives != null) {
                for (int j = 0; j < cellDirectives.length; j++) {
                    extractList.add(cellDirectives[j]);
                }
            }
        }
        // An empty result is returned as null rather than as a zero-length array.
        if (extractList.isEmpty()) {
            return null;
        }
        TemplateSection[] extractedDirectives = new TemplateSection[extractList
                .size()];
        extractList.toArray(extractedDirectives);
        return extractedDirectives;
    }

    /**
     * Recurse down into the sections grabbing any if/repeat sections that
     * contain directives, 'set' fields and no-alternate fields.
     */
    private static TemplateSection[] collectDirectives(
            TemplateSection[] repeatingTableRowCellContents) {
        // Thin wrapper over the list-filling overload: null input and input with no directives
        // both give null.
        TemplateSection[] extractedRepeats = null;
        if (repeatingTableRowCellContents != null) {
            List list = new ArrayList();
            collectDirectives(repeatingTableRowCellContents, list);
            if (list.size() > 0) {
                extractedRepeats = new TemplateSection[list.size()];
                list.toArray(extractedRepeats);
            }
        }
        return extractedRepeats;
    }

    /**
     * Walks one level of sections and appends what is kept to extractedDirectives in order,
     * recursing where a section can hold directives.
     */
    private static void collectDirectives(
            TemplateSection[] repeatingTableRowCellContents, List extractedDirectives) {
        if (repeatingTableRowCellContents != null) {

            for (int i = 0; i < repeatingTableRowCellContents.length; i++) {

                TemplateSection section = repeatingTableRowCellContents[i];
                // A conditional section is kept only when something inside it is a directive, and
                // then as a shallow copy whose children are just those directives. For example, if
                // X {text, set y} yields a copy of if X holding only set y.
                if (section instanceof SimpleTemplateConditionalSection) {

                    TemplateSection[] cellSections = collectDirectives(repeatingTableRowCellContents[i]
                            .getSubSections());
                    if (cellSections != null) {
                        SimpleTemplateConditionalSection copy = ((SimpleTemplateConditionalSection) section)
                                .newShallowCopy();
                        copy.setSubSections(cellSections);
                        extractedDirectives.add(copy);
                    }

                } else if (section instanceof SimpleTemplateRepeatableSection) {
                    // Repeatable sections follow the same rule as conditional ones.
                    TemplateSection[] cellSections = collectDirectives(repeatingTableRowCellContents[i]
                            .getSubSections());
                    if (cellSections != null) {
                        SimpleTemplateRepeatableSection copy = ((SimpleTemplateRepeatableSection) section)
                                .newShallowCopy();
                        copy.setSubSections(cellSections);
                        extractedDirectives.add(copy);
                    }
                } else if (section instanceof TemplateField) {
                    // Only fields that set a variable are kept; every other field is dropped.
                    if (((TemplateField) section).getParsedFieldDetails()
                            .isSetVariable()) {
                        extractedDirectives.add(section);
                    }
                } else if (section instanceof SimpleTemplateSkipSection
                        && section.getSubSections() != null
                        && section.getSubSections().length > 0
                        && section.getSubSections()[0] instanceof TemplateNoTableRowAlternateField) {
                    // A skip section whose first child is a no-alternate marker is unwrapped, and
                    // only that marker is kept.
                    extractedDirectives.add(section
                            .getSubSections()[0]);
                } else if (section instanceof TemplateListSection) {
                    // List sections are flattened: their directives go straight into the same
                    // list, with no list wrapper.
                    collectDirectives(repeatingTableRowCellContents[i].getSubSections(), extractedDirectives);
                }
            }
        }

    }

    private static RowInfo getRowInfo(SimpleTemplateTableRow curTTRow)
            throws TemplateParseException {
        TemplateSection[] cells = curTTRow.getSubSections();

        RowInfo ri = null;
        // The same RowInfo is passed through every cell, so a second marker held directly in any
        // later cell throws.
        for (int i = 0; cells != null && i < cells.length; i++) {
            TemplateSection[] repeatingOrConditionalRows = cells[i]
                    .getSubSections();
            ri = getRowInfo(repeatingOrConditionalRows, ri);
        }
        // A row without markers gets a RowInfo with every flag false and no section name, which
        // the callers treat as a standard row.
        if (ri == null) {
            ri = new RowInfo(0);
        }

        return ri;
    }

    private static RowInfo getRowInfo(TemplateSection[] cellSections,
            RowInfo ri) throws TemplateParseException {
        if (cellSections != null) {
            for (int i = 0; i < cellSections.length; i++) {
                TemplateSection section = cellSections[i];
                if (section instanceof TemplateField) {
                    TemplateField curField = (TemplateField) section;
                    ParsedField pfd = curField.getParsedFieldDetails();
                    // Each of the three marker kinds throws when a marker has already been
                    // recorded for this row; otherwise it replaces ri with a new RowInfo at the
                    // marker's start index.
                    if (pfd.isRepeatingTableRowStart()) {
                        if (ri != null) {
                            throw new TemplateParseException("Tag \""
                                    + curField.getFieldName()
                                    + "\"" + " can't exist in the same table row as another \""
                                    + FieldParser.DM_REPEATING_ROW_START_PREFIX
                                    + "xxx\", \""
                                    + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX
                                    + "xxx\" or \""
                                    + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                    + "xxx\" tag.", curField.getStartIndex());
                        }
                        ri = new RowInfo(curField.getStartIndex());
                        ri.repeating = true;
                        ri.sectionName = pfd
                                .getOriginalFieldTextSansPrefix();
                        // A step size of -1 from the last term becomes 1, and any other value
                        // passes through, so 3 stays 3.
                        int ss = pfd.getLastTerm().getStepSize();
                        ri.stepSize = ss == -1 ? 1
                                : ss;
                        ri.stepDown = pfd.getLastTerm().getStepDown();
                    } else if (pfd.isConditionalTableRowStart()) {
                        if (ri != null) {
                            throw new TemplateParseException("Tag \""
                                    + curField.getFieldName()
                                    + "\"" + " can't exist in the same table row as another \""
                                    + FieldParser.DM_REPEATING_ROW_START_PREFIX
                                    + "xxx\", \""
                                    + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX
                                    + "xxx\" or \""
                                    + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                    + "xxx\" tag.", curField.getStartIndex());
                        }
                        ri = new RowInfo(curField.getStartIndex());
                        ri.conditional = true;
                        ri.sectionName = pfd
                                .getOriginalFieldTextSansPrefix();
                    } else if (pfd.isRepeatingOrConditionalTableRowEnd()) {
                        if (ri != null) {
                            throw new TemplateParseException("Tag \""
                                    + curField.getFieldName()
                                    + "\"" + " can't exist in the same table row as another \""
                                    + FieldParser.DM_REPEATING_ROW_START_PREFIX
                                    + "xxx\", \""
                                    + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX
                                    + "xxx\" or \""
                                    + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                    + "xxx\" tag.", curField.getStartIndex());
                        }
                        ri = new RowInfo(curField.getStartIndex());
                        ri.endRow = true;
                        // An end row's name may be empty, and the row walk accepts an empty end
                        // name as closing any block.
                        ri.sectionName = pfd
                                .getOriginalFieldTextSansPrefix();

                    }
                }
            }
            // List sections are searched only while no marker has been found, in this cell or an
            // earlier one, and the search stops at the first list that yields a marker.
            if (ri == null) {
                for (int i = 0; i < cellSections.length; i++) {
                    if (cellSections[i] instanceof TemplateListSection) {
                        ri = getRowInfo(cellSections[i].getSubSections(), ri);
                        if (ri != null) {
                            break;
                        }

                    }
                }
            }

        }
        return ri;
    }

    /**
     * Pojo that tells us the row details for the current row.
     */
    private static class RowInfo {

        /**
         * startIndex is the marker field's start index, or 0 for a row with no marker, and it is
         * the position reported in parse errors.
         */
        public RowInfo(long idx) {
            startIndex = idx;
        }

        /**
         * At most one of repeating, conditional and endRow is true, because getRowInfo throws on a
         * second marker in a row.
         */
        boolean repeating;
        /**
         * stepSize and stepDown are set only for repeating rows.
         */
        int stepSize;
        boolean stepDown;
        boolean endRow;
        boolean conditional;
        String sectionName;
        final long startIndex;

    }

    /**
     * Lookups by position past the last entry give null or false rather than failing, so rows
     * wider than the first row treat the extra columns as plain.
     */
    private static class ColumnInfo {

        // one entry per column, or null if the column is not conditional

        private ArrayList columns;

        /**
         * The list is created on the first add, so a ColumnInfo that never had a column reports a
         * count of 0 and no conditional columns.
         */
        public void addColumn(TemplateField field) throws TemplateParseException {

            if (columns == null) {
                columns = new ArrayList();
            }
            if (field == null) {
                columns.add(null);
            } else {

                // Each call creates its own ColumnEntry, and so its own generated name, even when
                // the same field is added for several spanned columns.
                columns.add(new ColumnEntry(field));
            }
        }

        public String getColumnName(int index) {
            String ret = null;
            if (index < columns.size()) {
                ColumnEntry ce = (ColumnEntry) columns.get(index);
                if (ce != null) {
                    ret = ce.getName();
                }
            }
            return ret;
        }

        public TemplateField getColumnField(int index) {
            TemplateField ret = null;

            if (index < columns.size()) {
                ColumnEntry ce = (ColumnEntry) columns.get(index);
                if (ce != null) {
                    ret = ce.getField();
                }
            }
            return ret;
        }

        /**
         * True as soon as one entry is non-null; this decides whether column definitions are
         * rewritten and set fields are added.
         */
        public boolean hasConditionalColumns() {
            boolean ret = false;
            if (columns != null) {
                for (Iterator iter = columns.iterator(); iter.hasNext();) {
                    ColumnEntry element = (ColumnEntry) iter.next();
                    if (element != null) {
                        ret = true;
                        break;
                    }
                }
            }
            return ret;
        }

        public boolean isConditionalColumn(int index) {
            return columns != null && columns.size() > index
                    && columns.get(index) != null;
        }

        public int getColumnCount() {
            return columns == null ? 0 : columns.size();
        }

    }

    /**
     * Pairs a conditional-column marker with a generated variable name. The set field and the
     * conditional wrappers of that column's cells and definitions all use this name.
     */
    private static class ColumnEntry {

        private static int idCounter = 0;
        private TemplateField field;
        private String name;

        public ColumnEntry(TemplateField field) {
            this.field = field;
            if (field != null) {

                // The name is '$DM_', the counter value, a random number from 0 to 99998 and the
                // current time in milliseconds, joined by underscores; for example, counter 4
                // gives '$DM_4_' followed by the other two parts.
                int rand = (int) (Math.random() * 99999);
                long seed = System.currentTimeMillis();
                long id = nextId();
                name = "$DM_" + id + "_" + rand + "_" + seed;

            }

        }

        public String getName() {
            return name;
        }

        public TemplateField getField() {
            return field;
        }

        /**
         * Synchronized on the class, so concurrent analyses get distinct counter values. The
         * counter is shared by every table analysed while the class is loaded.
         */
        private static synchronized int nextId() {

            return idCounter++;
        }
    }

    /**
     * This class takes a static snapshot of the original background colours and
     * top borders.
     */
    private static class RowStyleSnapshot {

        String[] bgColours;
        String[] topBorders;

        /**
         * Reads the original colours and top borders of the start row. Every entry of the row is
         * cast to a cell, so that row must hold only cells, and a cell without a style leaves
         * nulls at its position.
         */
        public RowStyleSnapshot(SimpleTemplateTableRow row) {

            if (row == null || row.getSubSections() == null) {
                return;
            }
            TemplateSection[] cells = row.getSubSections();
            int length = cells == null ? 0 : cells.length;
            bgColours = new String[length];
            topBorders = new String[length];
            for (int i = 0; i < length; i++) {
                TableCellStyle stco = ((SimpleTemplateTableCell) cells[i])
                        .getStyle();
                if (stco != null) {
                    bgColours[i] = stco.getOrigBgColour();
                    topBorders[i] = stco.getOrigTopBorder();
                }
            }
        }

        /**
         * An index past the end falls back to the last cell's value; for example, a three-cell
         * start row asked for index 5 returns the value at index 2.
         */
        public String getBgColour(int index) {
            if (index >= bgColours.length) {
                return bgColours[bgColours.length - 1];
            }
            return bgColours[index];
        }

        /**
         * Uses the same fallback to the last cell as getBgColour.
         */
        public String getTopBorder(int index) {
            if (index >= topBorders.length) {
                return topBorders[topBorders.length - 1];
            }
            return topBorders[index];
        }
    }

    private static class RowBottomBorders {

        String[] bottomBorders;

        /**
         * Built from the end row, it keeps each cell's original bottom border, with the same cast
         * and null rules as RowStyleSnapshot.
         */
        public RowBottomBorders(SimpleTemplateTableRow row) {

            if (row == null || row.getSubSections() == null) {
                return;
            }
            TemplateSection[] cells = row.getSubSections();
            int length = cells == null ? 0 : cells.length;
            bottomBorders = new String[length];
            for (int i = 0; i < length; i++) {
                TableCellStyle stco = ((SimpleTemplateTableCell) cells[i])
                        .getStyle();
                if (stco != null) {
                    bottomBorders[i] = stco.getOrigBottomBorder();
                }
            }
        }

        /**
         * An index past the end returns the end row's last bottom border.
         */
        public String getBottomBorder(int index) {
            if (index >= bottomBorders.length) {
                return bottomBorders[bottomBorders.length - 1];
            }
            return bottomBorders[index];
        }

    }

    /**
     * Splits each table column that has number-columns-repeated set into
     * single column definitions, keeping the original column inside a skip
     * section. Conditional columns are wrapped in conditional sections.
     */
    private static void breakdownTableColumnDefinitions(
            SimpleTemplateTable simpleTemplateTable, ColumnInfo columnInfo)
            throws TemplateParseException {
        // colIdx counts real columns across definitions. A definition repeated N times advances it
        // by N, so each copy is matched to its own ColumnInfo entry.
        List newSectList = new ArrayList();
        TemplateSection[] columns = simpleTemplateTable.getColumns();
        int colIdx = 0;
        for (int i = 0; i < columns.length; i++) {

            TemplateTableColumn ttc = ((TemplateTableColumn) columns[i]);
            XMLIndexedAttribute xia = ttc.getTag().getAttribute(
                    "table:number-columns-repeated");

            // A repeated definition is expanded. The original is kept only inside a skip section,
            // then one plain-text copy of its tag without the repeat attribute is emitted per
            // repeated column, each placed at the original tag's end index.
            if (xia != null) {
                SimpleTemplateSkipSection sts = new SimpleTemplateSkipSection();
                sts.setStartIndex(ttc.getStartIndex());
                sts.setEndIndex(ttc.getEndIndex());
                sts.setSubSections(new TemplateSection[] { ttc });

                newSectList.add(sts);
                String tag = ((TemplateTableColumn) columns[i]).getTag()
                        .getTagWithoutAttribute(
                                "table:number-columns-repeated");
                // The attribute value must be a decimal integer or parseInt throws
                // NumberFormatException, and a value of 0 or less emits no copies. For example,
                // value 3 at colIdx 1, with columns 1 and 3 conditional, emits a wrapped copy, a
                // plain copy and a wrapped copy, and leaves colIdx at 4.
                int number = Integer.parseInt(xia.getValue());
                while (number-- > 0) {
                    SimpleTemplatePlainTextSection plainSect = new SimpleTemplatePlainTextSection(
                            tag);
                    plainSect.setStartIndex(((TemplateTableColumn) columns[i])
                            .getTag().getEndIdx());
                    plainSect.setEndIndex(((TemplateTableColumn) columns[i])
                            .getTag().getEndIdx());
                    // Each conditional copy is wrapped in an artificial conditional section with
                    // zero width at the tag's end, named with that column's generated name.
                    if (columnInfo.isConditionalColumn(colIdx)) {
                        SimpleTemplateConditionalSection ctsc = new SimpleTemplateConditionalSection();
                        ctsc.addSection(plainSect);
                        ctsc.setStartIndex(((TemplateTableColumn) columns[i])
                                .getTag().getEndIdx());
                        ctsc.setEndIndex(((TemplateTableColumn) columns[i])
                                .getTag().getEndIdx());
                        ctsc.setSectionName(columnInfo.getColumnName(colIdx));
                        ctsc.setArtificial(true);
                        ctsc.setParsedFieldDetails(FieldParser
                                .parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
                                        + ctsc.getSectionName()));
                        newSectList.add(ctsc);
                    } else {
                        newSectList.add(plainSect);
                    }
                    colIdx++;
                }
            } else {
                // An unrepeated conditional definition is wrapped using the tag's own start and
                // end indices.
                if (columnInfo.isConditionalColumn(colIdx)) {
                    SimpleTemplateConditionalSection ctsc = new SimpleTemplateConditionalSection();
                    ctsc.addSection(ttc);
                    ctsc.setStartIndex(ttc.getTag().getStartIdx());
                    ctsc.setEndIndex(ttc.getTag().getEndIdx());
                    ctsc.setSectionName(columnInfo.getColumnName(colIdx));
                    ctsc.setArtificial(true);
                    ctsc.setParsedFieldDetails(FieldParser
                            .parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
                                    + ctsc.getSectionName()));
                    newSectList.add(ctsc);
                } else {
                    newSectList.add(ttc);
                }
                colIdx++;
            }
        }

        /*
         * Strip away any remaining TableColumn rows.
         */
        for (Iterator iter = newSectList.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof TemplateTableColumn) {
                iter.remove();
            }
        }

        // When nothing remains in the list, the table's columns are left as they were.
        if (newSectList.size() > 0) {
            SimpleTemplateSection[] newCols = new SimpleTemplateSection[newSectList
                    .size()];
            newSectList.toArray(newCols);
            simpleTemplateTable.replaceColumns(newCols);
        }
    }

}
