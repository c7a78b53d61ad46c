/*
 * Checks how ODFTemplateAnalyzer turns an ODF text package into a tree of template sections, using
 * packages built from string fragments in memory. The helpers p, f, row and content compose
 * content.xml, and odt zips it with fixed manifest, styles, meta and picture entries. The analyze
 * helper runs the analyzer with << and >> as field delimiters. Assertions compare a one-line
 * outline of the section tree, slice content.xml by each section's offsets, and read back the
 * exploded output part by part. They also check that parse errors either throw or become error
 * sections, depending on the flag.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.util.MultiInputStreamReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ODFTemplateAnalyzerTest {

    /**
     * Offsets into this exact string are asserted: the analysis must report the picture insertion
     * point where its closing manifest tag begins.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest:manifest>"
            + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>";
    /**
     * Must come back byte for byte in the exploded output, and the style insertion section must
     * start where </office:styles> begins in this text.
     */
    private static final String STYLES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-styles><office:styles>"
            + "<style:style style:name=\"Standard\" style:family=\"paragraph\"/></office:styles><office:automatic-styles/></office:document-styles>";
    /**
     * Becomes a separate exploded part only when meta processing is switched on by system
     * property; otherwise it stays in the trailing zip.
     */
    private static final String META = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-meta><office:meta/></office:document-meta>";
    /**
     * The analysis treats the whole database display element as one field named by its column, and
     * the field's section spans the full element.
     */
    private static final String DATABASE_FIELD = "<text:database-display text:column-name=\"company\">company</text:database-display>";
    /**
     * A bookmark pair around an image frame; the analysis reports it as one image section with
     * lookup name logo, the bookmark name without img_, spanning bookmark-start through
     * bookmark-end.
     */
    private static final String IMAGE = "<text:bookmark-start text:name=\"img_logo\"/><draw:frame draw:name=\"Image1\" svg:width=\"2.5cm\" svg:height=\"1cm\">"
            + "<draw:image xlink:href=\"Pictures/logo.png\"/></draw:frame><text:bookmark-end text:name=\"img_logo\"/>";
    /**
     * One body holding each construct whose outline is asserted: a plain and a database field, a
     * paragraph repeat rs_/es_, a conditional with else, a two-column table whose rows repeat via
     * rr_/er_, and an image. Its order fixes the child indices used below, for example top[4] is
     * the repeat and top[9] the image.
     */
    private static final String TEMPLATE = p("Dear " + f("name") + ", from " + DATABASE_FIELD + ".")
            + p(f("rs_items")) + p("Item " + f("item.name")) + p(f("es_items"))
            + p(f("cs_show")) + p("Shown") + p(f("else")) + p("Hidden") + p(f("es_show"))
            + "<table:table><table:table-column table:number-columns-repeated=\"2\"/>"
            + row(f("rr_rows"), "") + row(f("r.a"), f("r.b")) + row(f("er_rows"), "") + "</table:table>"
            + p(IMAGE);

    @Test
    public void analysesTemplateIntoSectionTree() throws Exception {
        // throwOnError is false and no exploded stream is requested.
        ODFTemplateAnalysis analysis = analyze(odt(content(TEMPLATE)), false, null);

        assertFalse(analysis.hasTemplateErrors());
        // Marker paragraphs such as rs_items or cs_show become skip sections, the else paragraph
        // starts a second, unnamed conditional, and the table's marker rows vanish into a
        // repeatable section holding only the content row.
        assertEquals("SimpleTemplateRoot[MasterPageStyleSubTemplateCorrectionSection, SimpleTemplateField(name), "
                + "SimpleTemplateField(company), SimpleTemplateSkipSection, "
                + "SimpleTemplateRepeatableSection(items)[SimpleTemplateField(item.name), SimpleTemplateSkipSection], "
                + "SimpleTemplateSkipSection, SimpleTemplateConditionalSection(show)[SimpleTemplateSkipSection], "
                + "SimpleTemplateConditionalSection()[SimpleTemplateSkipSection], "
                + "SimpleTemplateTable[TemplateTableColumn, SimpleTemplateRepeatableSection(rows)[SimpleTemplateTableRow["
                + "SimpleTemplateTableCell[SimpleTemplateField(r.a)], SimpleTemplateTableCell[SimpleTemplateField(r.b)]]]], "
                + "SimpleTemplateImage(logo), SimpleTemplateEndOfBodySection]", outline(analysis.getSections()));
        // Root child 8 is the table: it follows the correction section, two fields, a skip, the
        // repeat, a skip and two conditionals. The table's child 0 is the column and child 1 the
        // row repeat.
        SimpleTemplateRepeatableSection rows = (SimpleTemplateRepeatableSection) analysis.getSections()[0].getSubSections()[8].getSubSections()[1];
        assertTrue(rows.isDerivedFromRepeatingTableRow());

        // The styles part is analysed separately; the first child of its root marks where new
        // styles go.
        TemplateSection[] styleSections = analysis.getStyleAnalysis().getSections()[0].getSubSections();
        assertTrue(styleSections[0] instanceof StyleInsertionSection);
        // The insertion section starts at the closing tag, so added styles land inside
        // office:styles.
        assertEquals(STYLES.indexOf("</office:styles>"), styleSections[0].getStartIndex());
        assertEquals(MANIFEST.indexOf("</manifest:manifest"), analysis.getManifestAnalysis().getPictureInsertionPoint());

        // a list item whose first field sits in a strip-paragraph condition repeats over its list
        String list = "<text:list><text:list-item>" + p(f("sib_things[*].name")) + "</text:list-item></text:list>";
        // Here throwOnError is true; the list is the root's second child and the list item its
        // only child.
        TemplateSection[] items = analyze(odt(content(list)), true, null).getSections()[0].getSubSections()[1].getSubSections();
        // The sib_ field makes the list item repeat over rs_things[*]; the condition keeps the
        // full field text while the field inside is just name.
        assertEquals("SimpleTemplateListItem(rs_things[*])[SimpleTemplateConditionalSection(sib_things[*].name)[SimpleTemplateField(name)]]",
                outline(items));
        // and its condition tests the item's value
        assertEquals("cs_{name!=null && name != ''}", items[0].getSubSections()[0].getParsedFieldDetails().getOriginalFieldText());
    }

    @Test
    public void formControlsBecomeFields() throws Exception {
        // Three form controls: a text control whose current value is a field, a text control whose
        // name holds a field, and a checkbox named fld_ok whose label holds a field.
        String xml = content("<office:forms><form:form form:name=\"Form\"><form:text form:name=\"Text1\" form:current-value=\"" + f("who")
                + "\"/><form:text form:name=\"fld_" + f("where") + "\"/><form:checkbox form:name=\"fld_ok\" form:label=\"" + f("what")
                + "\"/></form:form></office:forms>" + p("x"));
        // With these analyzer settings each control becomes its own top-level section, in document
        // order.
        TemplateSection[] top = analyze(odt(xml), true, null).getSections()[0].getSubSections();
        // a text control's field is its current value, or its name when it has none
        assertEquals(f("who"), text(xml, top[0]));
        // The section spans the whole name attribute value, fld_ prefix included.
        assertEquals("fld_" + f("where"), text(xml, top[1]));

        // with no plain-text fields set up, only the checkbox's name makes a section
        top = new ODFTemplateAnalyzer(false, true, null, null, true, null).analyze(new ByteArrayInputStream(odt(xml)), null)
                .getSections()[0].getSubSections();
        // Only the checkbox produces a section, a conditional named ok around a plain text
        // section; here the correction and end-of-body sections follow it instead of leading as in
        // the first test.
        assertEquals("SimpleTemplateConditionalSection(ok)[SimpleTemplatePlainTextSection], MasterPageStyleSubTemplateCorrectionSection, "
                + "SingleLineSubTemplateCorrectionSection, SimpleTemplateEndOfBodySection", outline(top));
    }

    @Test
    public void sectionOffsetsCoverTheirXml() throws Exception {
        String xml = content(TEMPLATE);
        TemplateSection[] sections = analyze(odt(xml), false, null).getSections();
        // The root covers all of content.xml; end indices are inclusive, so the last character
        // sits at length - 1.
        assertEquals(0, sections[0].getStartIndex());
        assertEquals(xml.length() - 1, sections[0].getEndIndex());

        TemplateSection[] top = sections[0].getSubSections();
        // A field's section covers only its delimited text, not the enclosing paragraph.
        assertEquals(f("name"), text(xml, top[1]));
        assertEquals(DATABASE_FIELD, text(xml, top[2]));
        // A marker paragraph's skip section covers the whole paragraph element, tags included.
        assertEquals(p(f("rs_items")), text(xml, top[3]));
        // the repeat starts after the paragraph of its start field and takes in the paragraph of its end field
        assertEquals(p("Item " + f("item.name")) + p(f("es_items")), text(xml, top[4]));
        assertEquals(f("item.name"), text(xml, top[4].getSubSections()[0]));
        // Each branch of the conditional takes in the paragraph of the marker that closes it: the
        // cs_show branch ends with the else paragraph, the else branch with the es_show paragraph.
        assertEquals(p("Shown") + p(f("else")), text(xml, top[6]));
        assertEquals(p("Hidden") + p(f("es_show")), text(xml, top[7]));
        // The image section runs from bookmark-start to bookmark-end.
        assertEquals(IMAGE, text(xml, top[9]));

        // a field split by a span: its first piece is skipped and the field is its last piece
        String split = content(p("Split " + "&lt;&lt;na<text:span>me&gt;&gt;</text:span> field"));
        // The delimited name is broken by a text:span, so it exists in the XML as two pieces.
        top = analyze(odt(split), false, null).getSections()[0].getSubSections();
        assertTrue(top[1] instanceof SimpleTemplateSkipSection);
        // The skip section is only the opening piece, up to the span tag.
        assertEquals("&lt;&lt;na", text(split, top[1]));
        assertEquals("name", ((SimpleTemplateField) top[2]).getFieldName());
        // The field section is the closing piece inside the span, yet the name is read across the
        // split as name.
        assertEquals("me&gt;&gt;", text(split, top[2]));
    }

    @Test
    public void explodedStreamReadsBackPartByPart() throws Exception {
        String xml = content(TEMPLATE);
        ByteArrayOutputStream exploded = new ByteArrayOutputStream();
        // Passing a stream makes the analyzer write the package in exploded form alongside the
        // analysis.
        assertNotNull(analyze(odt(xml), false, exploded));
        MultiInputStreamReader in = new MultiInputStreamReader(new ByteArrayInputStream(exploded.toByteArray()));
        // The reader starts before its first part, so a read gives -1 until nextStream moves onto
        // one.
        assertEquals(-1, in.read());
        // The first three parts are content.xml, styles.xml and the manifest, each identical to
        // its input.
        for (String part : new String[]{xml, STYLES, MANIFEST}) {
            assertTrue(in.nextStream());
            assertArrayEquals(part.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        assertTrue(in.nextStream());
        // The remaining entries form one zip part: mimetype stored (method 0), although the input
        // zip deflated every entry, and the picture and meta.xml deflated (8).
        assertEquals("[mimetype/0, Pictures/logo.png/8, meta.xml/8]", entries(in));
        assertFalse(in.nextStream());

        // Set only around this analysis; the finally block clears it so other tests see the
        // default.
        System.setProperty("lanrarix.populator.metaFile.processing.enabled", "true");
        try {
            exploded.reset();
            assertNotNull(analyze(odt(xml), false, exploded).getMetaAnalysis());
        } finally {
            System.clearProperty("lanrarix.populator.metaFile.processing.enabled");
        }
        in = new MultiInputStreamReader(new ByteArrayInputStream(exploded.toByteArray()));
        // Step past the content, styles and manifest parts.
        for (int i = 0; i < 3; i++) {
            assertTrue(in.nextStream());
        }
        assertTrue(in.nextStream());
        // With meta processing on, meta.xml becomes a fourth separate part.
        assertArrayEquals(META.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        assertTrue(in.nextStream());
        // It is then no longer among the zip entries.
        assertEquals("[mimetype/0, Pictures/logo.png/8]", entries(in));
        assertFalse(in.nextStream());
    }

    @Test
    public void templateErrorsThrowOrBecomeErrorSections() throws Exception {
        // Each case pairs a body with the exact message expected when throwing; messages are
        // compared whole, spacing included. The last case starts a repeat in a table cell after a
        // paragraph and ends it outside the table.
        String[][] cases = {
                {p(f("rs_items")) + p("x"), "Section not ended. Name: rs_items"},
                {p(f("cs_a")) + p("x") + p(f("es_b")), "Mismatched sections.  Expecting section end for section \"a\" but end is for section \"b\""},
                {p("x") + p(f("es_a")), "Unmatched ending tag \"es_a\""},
                {"<table:table>" + row(p("x") + f("rs_a"), "") + "</table:table>" + p(f("es_a")), "\"rs_a\" is not ended where it should be"},
        };
        for (String[] c : cases) {
            byte[] odt = odt(content(c[0]));
            try {
                // With throwOnError true the first error must surface as TemplateParseException.
                analyze(odt, true, null);
                fail("no error for " + c[0]);
            } catch (TemplateParseException e) {
                assertEquals(c[1], e.getMessage());
            }
            // The same package with throwOnError false must not throw; the analysis is flagged
            // instead and every top-level child is an error section.
            ODFTemplateAnalysis analysis = analyze(odt, false, null);
            assertTrue(analysis.hasTemplateErrors());
            TemplateSection[] top = analysis.getSections()[0].getSubSections();
            assertTrue(top.length > 0);
            // The failure message prints the body and the outline, to show which case left a
            // non-error section.
            for (TemplateSection section : top) {
                assertTrue(c[0] + " " + outline(top), section instanceof TemplateErrorSection);
            }
        }
    }

    private static ODFTemplateAnalysis analyze(byte[] odt, boolean throwOnError, ByteArrayOutputStream exploded) throws Exception {
        // exploded may be null when only the analysis is needed.
        return new ODFTemplateAnalyzer(false, throwOnError, "<<", ">>", true, null).analyze(new ByteArrayInputStream(odt), exploded);
    }

    private static String p(String text) {
        return "<text:p>" + text + "</text:p>";
    }

    /**
     * The delimiters are written as entities because < and > must be escaped in content.xml text.
     */
    private static String f(String name) {
        return "&lt;&lt;" + name + "&gt;&gt;";
    }

    /**
     * A table row of exactly two cells, each wrapping its text in one paragraph.
     */
    private static String row(String cell1, String cell2) {
        return "<table:table-row><table:table-cell>" + p(cell1) + "</table:table-cell><table:table-cell>" + p(cell2)
                + "</table:table-cell></table:table-row>";
    }

    private static String content(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-content><office:body><office:text>" + body
                + "</office:text></office:body></office:document-content>";
    }

    /**
     * Entries are written in this order with the ZipOutputStream default method, so all of them,
     * mimetype included, are deflated; the picture bytes are plain text, not an image.
     */
    private static byte[] odt(String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String[][] entries = {{"mimetype", "application/vnd.oasis.opendocument.text"}, {"META-INF/manifest.xml", MANIFEST},
                {"content.xml", content}, {"Pictures/logo.png", "PNGBYTES"}, {"styles.xml", STYLES}, {"meta.xml", META}};
        for (String[] entry : entries) {
            zip.putNextEntry(new ZipEntry(entry[0]));
            zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * End indices are inclusive, hence + 1 for substring's exclusive end; the long offsets are
     * cast to int.
     */
    private static String text(String xml, TemplateSection section) {
        return xml.substring((int) section.getStartIndex(), (int) section.getEndIndex() + 1);
    }

    /**
     * The zip part's entries as name/method (0 stored, 8 deflated).
     */
    private static String entries(MultiInputStreamReader in) throws Exception {
        List names = new ArrayList();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            names.add(entry.getName() + "/" + entry.getMethod());
        }
        return names.toString();
    }

    private static String outline(TemplateSection[] sections) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string.
        for (int i = 0; sections != null && i < sections.length; i++) {
            TemplateSection section = sections[i];
            sb.append(i > 0 ? ", " : "").append(section.getClass().getSimpleName());
            // Named sections, fields and images show their name, field name or lookup name in
            // parentheses; a conditional with an empty name shows ().
            if (section instanceof TemplateNamedSection) {
                sb.append('(').append(((TemplateNamedSection) section).getSectionName()).append(')');
            } else if (section instanceof SimpleTemplateField) {
                sb.append('(').append(((SimpleTemplateField) section).getFieldName()).append(')');
            } else if (section instanceof SimpleTemplateImage) {
                sb.append('(').append(((SimpleTemplateImage) section).getLookupName()).append(')');
            }
            // Children follow in brackets, recursively, so a whole tree reads as one line such as
            // Root[Field(name), Repeat(items)[...]].
            if (section.getSubSections() != null) {
                sb.append('[').append(outline(section.getSubSections())).append(']');
            }
        }
        return sb.toString();
    }
}
