/*
 * Exercises TableAnalyzer.analyze on section trees built by hand instead of parsed from XML. The
 * row helper turns each string into a parsed field inside a cell and gives every cell the current
 * style. It draws start and end offsets from the shared pos counter, so sections appear at
 * increasing positions in build order. Each test wraps rows with table and runs the analyzer with
 * a null second argument. It then checks how marker rows and columns were restructured, whether
 * alternating backgrounds were set up, or which error was thrown at which index.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableHeaderRows;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * What TableAnalyzer makes of the row and column markers of a table built as the handler builds
 * it: rows of cells holding parsed fields, at increasing offsets.
 */
public class TableAnalyzerTest {

    /**
     * Next free offset, shared by every row built in one test, so build order equals document
     * order.
     */
    private long pos = 100;
    /**
     * Style given to every cell that row() builds; tests reassign it before building rows.
     */
    private TableCellStyle style;

    /**
     * Each array is one cell and each string one field. Row, cell and field starts each take one
     * position, and a field ends 4 after its start. From pos 100, a one-field row gets row 100,
     * cell 101, field 102 to 106, cell end 107 and row end 108, leaving pos at 109.
     */
    private SimpleTemplateTableRow row(String[]... cells) throws TemplateParseException {
        SimpleTemplateTableRow row = new SimpleTemplateTableRow();
        row.setStartIndex(pos++);
        for (String[] texts : cells) {
            SimpleTemplateTableCell cell = new SimpleTemplateTableCell();
            cell.setStartIndex(pos++);
            cell.setStyle(style);
            for (String text : texts) {
                SimpleTemplateField field = new SimpleTemplateField();
                field.setFieldName(text);
                // Parsing the text gives the field the marker and directive details that the
                // assertions later inspect.
                field.setParsedFieldDetails(FieldParser.parse(text));
                field.setStartIndex(pos);
                field.setEndIndex(pos + 4);
                pos += 5;
                cell.addSection(field);
            }
            cell.setEndIndex(pos++);
            row.addSection(cell);
        }
        row.setEndIndex(pos++);
        return row;
    }

    /**
     * Lets a cell's fields be written as c("a", "b") inside row()'s varargs.
     */
    private static String[] c(String... texts) {
        return texts;
    }

    /**
     * A table-cell style with the given background and a fixed border, as three XML lines.
     */
    private static TableCellStyle style(String background) {
        return new TableCellStyle(Arrays.asList("<style:style style:name=\"A\" style:family=\"table-cell\">",
                "<style:table-cell-properties fo:background-color=\"" + background
                        + "\" fo:border=\"0.5pt solid #000000\"/>", "</style:style>"));
    }

    /**
     * Children are added in the order given; the analyzer later rearranges them in place.
     */
    private static SimpleTemplateTable table(SimpleTemplateSection... children) {
        SimpleTemplateTable table = new SimpleTemplateTable();
        for (SimpleTemplateSection child : children) {
            table.addSection(child);
        }
        return table;
    }

    private static TemplateSection first(TemplateSection section) {
        return section.getSubSections()[0];
    }

    @Test
    public void rowMarkersBecomeRepeatingAndConditionalSections() throws Exception {
        SimpleTemplateTableHeaderRows header = new SimpleTemplateTableHeaderRows();
        SimpleTemplateTableRow title = row(c("title"));
        header.addSection(title);
        // A start row can hold more than its marker; here a set-variable directive follows
        // rr_items.
        SimpleTemplateTableRow start = row(c("rr_items", "$v=1"));
        SimpleTemplateTableRow item = row(c("items.name"));
        SimpleTemplateTableRow end = row(c("er_items"));
        SimpleTemplateTableRow ifRow = row(c("cr_flag"));
        SimpleTemplateTableRow shown = row(c("flag.text"));
        // er_ with no name closes the open cr_flag.
        SimpleTemplateTableRow endIf = row(c("er_"));
        SimpleTemplateTableRow total = row(c("total"));
        SimpleTemplateTable table = table(header, start, item, end, ifRow, shown, endIf, total);

        // The false third argument leaves row alternation enabled.
        TableAnalyzer.analyze(table, null, false);

        TemplateSection[] children = table.getSubSections();
        // Header, repeat, conditional and the trailing total row remain: each block's marker rows
        // are absorbed.
        assertEquals(4, children.length);
        assertSame(header, children[0]);
        assertArrayEquals(new TemplateSection[] { title }, header.getSubSections());

        SimpleTemplateRepeatableSection repeat = (SimpleTemplateRepeatableSection) children[1];
        assertEquals("items", repeat.getSectionName());
        // The row marker rr_items is reported with the paragraph prefix rs_, and the section
        // records that it came from a table row.
        assertEquals("rs_items", repeat.getParsedFieldDetails().getOriginalFieldText());
        assertTrue(repeat.isDerivedFromRepeatingTableRow());
        assertEquals(start.getStartIndex(), repeat.getStartIndex());
        // The start row is the preamble and the end row the postamble, each by its own offsets.
        assertEquals(start.getEndIndex(), repeat.getPreAmbleEndIdx());
        assertEquals(end.getStartIndex(), repeat.getPostAmbleStartIdx());
        assertEquals(end.getEndIndex(), repeat.getEndIndex());
        // the marker rows are dropped, the set-variable directive of the start row is kept
        assertEquals(2, repeat.getSubSections().length);
        assertTrue(repeat.getSubSections()[0].getParsedFieldDetails().isSetVariable());
        assertSame(item, repeat.getSubSections()[1]);
        // Moving the row also reparents it to the repeat.
        assertSame(repeat, item.getParentSection());

        SimpleTemplateConditionalSection condition = (SimpleTemplateConditionalSection) children[2];
        assertEquals("flag", condition.getSectionName());
        // cr_ likewise becomes cs_.
        assertEquals("cs_flag", condition.getParsedFieldDetails().getOriginalFieldText());
        assertArrayEquals(new TemplateSection[] { shown }, condition.getSubSections());
        assertSame(total, children[3]);
        // getAllRows lists the content rows in order, leaving out every marker row.
        assertArrayEquals(new TemplateSection[] { title, item, shown, total }, table.getAllRows());
    }

    @Test
    public void conditionalColumnWrapsItsCellsAndColumnDefinition() throws Exception {
        // cells with no style, as the office leaves them
        style = null;
        // One column element repeated twice, placed at offset 50, before the rows, which start
        // from pos.
        String columnTag = "<table:table-column table:style-name=\"T.A\" table:number-columns-repeated=\"2\"/>";
        TemplateTableColumn column = new TemplateTableColumn(XMLIndexedTagParser.parse(new TextBuffer(columnTag), 50));
        column.setStartIndex(50);
        column.setEndIndex(50 + columnTag.length() - 1);
        // The cc_show marker in the first cell makes that column conditional on show.
        SimpleTemplateTableRow heading = row(c("cc_show"), c("b"));
        // a list after the marker in its cell leaves the column conditional
        TemplateListSection list = new TemplateListSection(null, null, null, false, null, pos, 0);
        // A note field borrowed from a throwaway row, which only advances pos.
        list.addSection((SimpleTemplateSection) first(first(row(c("note")))));
        ((SimpleTemplateSection) first(heading)).addSection(list);
        SimpleTemplateTableRow body = row(c("x"), c("y"));
        SimpleTemplateTable table = table(column, heading, body);

        TableAnalyzer.analyze(table, null, false);

        TemplateSection[] children = table.getSubSections();
        // The analyzer inserts a set-variable field that stores show in a generated $DM_ variable;
        // the column definition and each first cell then test that variable.
        SimpleTemplateField set = (SimpleTemplateField) children[0];
        assertTrue(set.getParsedFieldDetails().isSetVariable());
        assertTrue(set.getFieldName(), set.getFieldName().matches("\\$DM_\\d+_\\d+_\\d+=show"));
        // The generated variable name: everything before =.
        String variable = set.getFieldName().substring(0, set.getFieldName().indexOf('='));

        // the repeated column definition is hidden and written once per column, the first one
        // only when the column's condition holds
        assertSame(column, first((SimpleTemplateSkipSection) children[1]));
        // The first column's definition becomes conditional on the generated variable and the
        // second is written unconditionally, both as plain text sections.
        SimpleTemplateConditionalSection columnCondition = (SimpleTemplateConditionalSection) children[2];
        assertEquals(variable, columnCondition.getSectionName());
        assertTrue(first(columnCondition) instanceof SimpleTemplatePlainTextSection);
        assertTrue(children[3] instanceof SimpleTemplatePlainTextSection);
        assertSame(heading, children[4]);
        assertSame(body, children[5]);

        // In every row, heading or not, the first cell is wrapped in a condition on the variable
        // and the second is left alone.
        for (SimpleTemplateTableRow row : new SimpleTemplateTableRow[] { heading, body }) {
            SimpleTemplateConditionalSection cellCondition = (SimpleTemplateConditionalSection) row.getSubSections()[0];
            assertEquals("cs_" + variable, cellCondition.getParsedFieldDetails().getOriginalFieldText());
            assertTrue(first(cellCondition) instanceof SimpleTemplateTableCell);
            assertTrue(row.getSubSections()[1] instanceof SimpleTemplateTableCell);
        }
        // the marker itself is hidden in a skip section
        TemplateSection marker = first(first(first(heading.getSubSections()[0])));
        assertTrue(marker.getParsedFieldDetails().isConditionalColumn());
    }

    private SimpleTemplateTable repeatWithBackgrounds(SimpleTemplateTableRow extraRow) throws TemplateParseException {
        // The start row's cells get a grey style. The content and end rows share one white style
        // object, which is still in the style field afterwards.
        style = style("#eeeeee");
        SimpleTemplateTableRow start = row(c("rr_items"));
        style = style("#ffffff");
        SimpleTemplateTable table = table(start, row(c("items.name")), row(c("er_")));
        // An optional row after the end marker, outside the repeat.
        if (extraRow != null) {
            table.addSection(extraRow);
        }
        return table;
    }

    @Test
    public void repeatedRowsAlternateBackgroundsUnlessDisabled() throws Exception {
        SimpleTemplateTable table = repeatWithBackgrounds(null);
        // The style object that the repeated row's cells share before analysis.
        TableCellStyle shared = style;
        TableAnalyzer.analyze(table, null, false);
        assertTrue(table.hasDynamicStyling());
        // the repeated row's style is copied before it is changed
        SimpleTemplateTableCell cell = (SimpleTemplateTableCell) first(first(first(table)));
        // Path: table, repeat, row, cell.
        assertNotSame(shared, cell.getStyle());

        table = repeatWithBackgrounds(null);
        // true as the third argument turns alternation off.
        TableAnalyzer.analyze(table, null, true);
        assertFalse(table.hasDynamicStyling());

        // a no-alternate directive in a row outside the repeat disables it too
        SimpleTemplateTableRow directiveRow = row(c("note"));
        // The directive sits in a skip section appended to the extra row's first cell.
        SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
        skip.addSection(new TemplateNoTableRowAlternateField());
        ((SimpleTemplateSection) first(directiveRow)).addSection(skip);
        table = repeatWithBackgrounds(directiveRow);
        TableAnalyzer.analyze(table, null, false);
        assertFalse(table.hasDynamicStyling());
    }

    private void assertError(String message, long index, SimpleTemplateTableRow... rows) {
        // The message need only contain the text, but the insertion index must equal the given
        // offset exactly.
        TemplateParseException e = assertThrows(TemplateParseException.class,
                () -> TableAnalyzer.analyze(table(rows), null, false));
        assertTrue(e.getMessage(), e.getMessage().contains(message));
        assertEquals(index, e.getErrorInsertionIndex());
    }

    private long markerStart(SimpleTemplateTableRow row) {
        // Start of the first cell's first field, where the marker sits.
        return first(first(row)).getStartIndex();
    }

    @Test
    public void unmatchedRowMarkersAreErrorsAtTheMarker() throws Exception {
        SimpleTemplateTableRow start = row(c("rr_items"));
        // A start marker with no end row; the error points at the marker field.
        assertError("Cannot find end repeat row for repeating row \"items\"", markerStart(start),
                start, row(c("x")));

        start = row(c("cr_flag"));
        assertError("Cannot find end row for conditional row \"flag\"", markerStart(start), start);

        SimpleTemplateTableRow end = row(c("er_other"));
        // An end row naming a different repeat; the doubled space is part of the expected message.
        assertError("Found  \"er_other\" instead of \"er_items\"", markerStart(end),
                row(c("rr_items")), row(c("x")), end);

        end = row(c("er_items"));
        // An end row with nothing open.
        assertError("Found unexpected end sequence", markerStart(end), row(c("x")), end);

        SimpleTemplateTableRow both = row(c("rr_a"), c("cr_b"));
        // Repeat and condition start markers share one row; the error is placed at the second
        // marker, the cr_b field.
        assertError("can't exist in the same table row", both.getSubSections()[1].getSubSections()[0]
                .getStartIndex(), both);
    }
}
