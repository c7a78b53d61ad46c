/*
 * Runs ODFExplodedTemplatePopulator end to end on packages built from strings and checks the
 * populated output. The populate, populateXml and populateOdt helpers build an ODT and analyse it
 * into its exploded form. They store it in an in-memory template store, populate it from plain
 * maps through MapData and read back the resulting package, by default for PDF. The tests cover
 * fields, variables, expressions, renderers, repeats, conditions, table rows and columns, list
 * numbering, images, QR codes, hyperlinks, break directives and the RTF image size limit. One test
 * renders sub-templates and HTML through a local office converter. Errors are checked both as
 * inline [Template error: ...] text and as thrown exceptions when population errors are fatal.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.Template;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalyzer;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.RendererRegistry;
import com.lanrarix.template.store.CachingTemplateStore;
import com.lanrarix.template.store.CachingTemplateStoreTest;
import com.lanrarix.template.store.CompressingTemplateStore;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.pipeline.TaskException;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ODFExplodedTemplatePopulatorTest {

    /**
     * Declares logo.png; the image test expects generated pictures to be appended before the
     * closing tag.
     */
    static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest:manifest"
            + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
            + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
            + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
            + "<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>"
            + "<manifest:file-entry manifest:full-path=\"Pictures/logo.png\" manifest:media-type=\"image/png\"/></manifest:manifest>";
    /**
     * Namespace declarations placed on the root element of both styles.xml and content.xml.
     */
    static final String NAMESPACES = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
            + " office:version=\"1.2\"";
    static final String STYLES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-styles" + NAMESPACES + "><office:styles>"
            + "<style:style style:name=\"Standard\" style:family=\"paragraph\"/></office:styles><office:automatic-styles/></office:document-styles>";

    @Test
    public void populatesFieldsRepeatsConditionsAndVariables() throws Exception {
        // The assignment $greeting='Hello' prints nothing. {items.size() + 1} gives 4 for three
        // items, and items[L].title gives c, the third title. The upper renderer uppercases Ann
        // and appends its parameter, giving ANN!.
        String body = p("Dear " + f("name") + f("$greeting='Hello'"))
                + p(f("rs_items")) + p("Item " + f("title") + " of " + f("name")) + p(f("es_items"))
                + p(f("cs_vip")) + p("VIP") + p(f("else")) + p("Regular") + p(f("es_vip"))
                + p(f("$greeting") + " " + f("{items.size() + 1}") + " " + f("items[L].title") + " " + f("name{renderer=upper('!')}"));
        // vip is the string "false", which selects the else branch; the three maps drive the
        // repeat.
        Map data = map("name", "Ann", "vip", "false", "items", Arrays.asList(map("title", "a"), map("title", "b"), map("title", "c")));
        // Marker paragraphs leave no output. Inside the repeat, name still gives the top-level Ann
        // because the items have no name key.
        assertEquals(p("Dear Ann") + p("Item a of Ann") + p("Item b of Ann") + p("Item c of Ann") + p("Regular")
                + p("Hello 4 c ANN!"), body(populate(body, data, false)));

        // inside a repeat, a name that spells out the repeated data is its current item; dump_ of a name or a variable
        String nested = p(f("rs_order")) + p(f("id") + f("order.id")) + p(f("rs_line"))
                + p(f("product") + f("line.product") + f("order.line.product") + f("{line.qty * 10}")) + p(f("es_line"))
                + p(f("es_order")) + p(f("rs_order")) + p(f("rs_order.line")) + p(f("product")) + p(f("es_order.line"))
                + p(f("es_order")) + p(f("$sum='9'") + f("dump_customer") + f("dump_$sum") + f("order[1].id") + f("order.line[0].product"));
        // Two orders: A with lines a1 and a2, and B with b1. qty values are Longs, so {line.qty *
        // 10} gives 10, 20 and 30.
        data = map("customer", "Max", "order", Arrays.asList(
                map("id", "A", "line", Arrays.asList(map("product", "a1", "qty", 1L), map("product", "a2", "qty", 2L))),
                map("id", "B", "line", Arrays.asList(map("product", "b1", "qty", 3L)))));
        // Per order, id and order.id both give the order's id (AA, BB). Per line, the three
        // spellings of product all give the line's product, followed by qty * 10, as in a1a1a110.
        // The rs_order.line repeat lists every line of every order: a1, a2, b1. Afterwards
        // $sum='9' prints nothing, dump_customer gives Max, dump_$sum gives 9, order[1].id gives B
        // and order.line[0].product gives a1.
        assertEquals(p("AA") + p("a1a1a110") + p("a2a2a220") + p("BB") + p("b1b1b130") + p("a1") + p("a2") + p("b1")
                + p("Max9Ba1"), body(populate(nested, data, false)));
    }

    @Test
    public void missingValuesBlankParagraphsAndElseIfChains() throws Exception {
        // blank is an empty string, a is 1, and nothing is given for missing.
        Map data = map("a", Long.valueOf(1), "blank", "");
        // A missing plain field renders as nothing, leaving []. A sib_ paragraph is dropped for
        // the missing and the empty value and kept, with its value, for a.
        assertEquals(p("[]") + p("kept 1"), body(populate(p("[" + f("missing") + "]") + p(f("sib_missing"))
                + p("kept " + f("sib_a")) + p(f("sib_blank")), data, false)));
        // An if, else-if, else chain: cs_ opens it, ecs_ adds a further condition, and es_, naming
        // the first condition, closes it.
        String chain = p(f("cs_{a = 2}")) + p("two") + p(f("ecs_{a = 1}")) + p("one") + p(f("else")) + p("other")
                + p(f("es_{a = 2}"));
        // a is 1, so the ecs_ branch is written; with a at 3 neither condition holds and the else
        // branch is written.
        assertEquals(p("one"), body(populate(chain, data, false)));
        assertEquals(p("other"), body(populate(chain, map("a", Long.valueOf(3)), false)));
        // The registry set up in populateOdt returns null for every name but upper, and the
        // populator writes an inline error in place of the field.
        assertTrue(body(populate(p(f("a{renderer=none('x')}")), data, false))
                .startsWith("<text:p>[Template error: There is no renderer named &quot;none&quot;"));
    }

    @Test
    public void repeatsStepAndErrors() throws Exception {
        // none is an empty list; items holds five strings.
        Map data = map("none", Arrays.asList(), "items", Arrays.asList("x", "y", "z", "w", "v"));
        // An empty repeat writes nothing, marker paragraphs included.
        assertEquals(p("after"), body(populate(p(f("rs_none")) + p("E") + p(f("es_none")) + p("after"), data, false)));
        // With five items, step2 yields x, z and v (indices 0, 2, 4), and step2down yields x, y
        // and z.
        assertEquals(p("x") + p("z") + p("v") + p("x") + p("y") + p("z"),
                body(populate(p(f("rs_items:step2")) + p(f("items")) + p(f("es_items:step2"))
                        + p(f("rs_items:step2down")) + p(f("items")) + p(f("es_items:step2down")), data, false)));

        // A repeat that is never ended.
        String unended = p(f("rs_items")) + p("x");
        assertTrue(body(populate(unended, data, false)).contains("[Template error: Section not ended. Name: rs_items"));
        // Multiplying a list is an expression that cannot be evaluated.
        String badExpression = p(f("{items * 2}"));
        assertTrue(body(populate(badExpression, data, false)).startsWith("<text:p>[Template error: Expression &quot;items * 2&quot;"));
        for (String template : new String[]{unended, badExpression}) {
            try {
                // With errors fatal both templates fail the task, and the message is on the
                // TaskException's cause.
                populate(template, data, true);
                fail("no error for " + template);
            } catch (TaskException e) {
                // template == unended compares references, which holds because the loop iterates
                // the same String objects.
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(template == unended ? "Section not ended" : "cannot be evaluated"));
            }
        }
    }

    /**
     * Two cell styles, A grey and B white, supplied as content.xml's automatic styles.
     */
    private static final String CELL_STYLES = "<office:automatic-styles>" + cellStyle("A", "#cccccc") + cellStyle("B", "#ffffff")
            + "</office:automatic-styles>";

    private static String cellStyle(String name, String colour) {
        return "<style:style style:name=\"" + name + "\" style:family=\"table-cell\"><style:table-cell-properties fo:background-color=\""
                + colour + "\" fo:border=\"0.5pt solid #000000\"/></style:style>";
    }

    @Test
    public void populatesTableRowsColumnsAndListItems() throws Exception {
        // Marker rows use style A and content rows style B. cc_wide in the start row's second cell
        // makes the second column conditional, and cr_ok/er_ok wrap a conditional row.
        String table = "<table:table><table:table-column table:number-columns-repeated=\"2\"/>"
                + row("A", f("rr_rows"), f("cc_wide")) + row("B", f("rows.a"), f("b")) + row("A", f("er_rows"), "")
                + row("B", f("cr_ok"), "") + row("B", "ok", "") + row("B", f("er_ok"), "") + "</table:table>";
        // things[*].name in a list item repeats that item once per element of things.
        String list = "<text:list text:style-name=\"L1\"><text:list-item>" + p(f("things[*].name")) + "</text:list-item></text:list>";
        // wide is Boolean false, dropping the second column; ok is "yes", keeping the conditional
        // row.
        Map data = map("wide", Boolean.FALSE, "ok", "yes", "rows", Arrays.asList(map("a", "1", "b", "2"), map("a", "3", "b", "4")),
                "things", Arrays.asList(map("name", "t1"), map("name", "t2")));
        String content = populateContent(CELL_STYLES, table + list, data);
        // Alternation adds B_DMC1 with B's white background and B_DMC2 with grey #cccccc, both
        // appended at the end of the automatic styles.
        assertTrue(content, content.contains(cellStyle("B_DMC1", "#ffffff") + cellStyle("B_DMC2", "#cccccc") + "</office:automatic-styles>"));
        // Expected: the repeated column definition reduced to one column and only the first cell
        // in each row. The two repeated rows alternate B_DMC1 and B_DMC2, the kept conditional row
        // gets B_DMC1, and there is one list item per thing.
        assertEquals("<table:table><table:table-column/>" + row1("B_DMC1", "1") + row1("B_DMC2", "3") + row1("B_DMC1", "ok")
                + "</table:table><text:list text:style-name=\"L1\"><text:list-item>" + p("t1") + "</text:list-item><text:list-item>"
                + p("t2") + "</text:list-item></text:list>", body(content));
    }

    @Test
    public void tableAndListRules() throws Exception {
        String table = "<table:table><table:table-column table:number-columns-repeated=\"2\"/>"
                + row("A", f("rr_rows"), f("cc_wide")) + row("B", f("a"), f("b")) + row("A", f("er_rows"), "") + "</table:table>";
        // wide is the string "true" here, so both columns stay and the repeated column definition
        // is written out as two columns.
        Map data = map("wide", "true", "rows", Arrays.asList(map("a", "1", "b", "2"), map("a", "3", "b", "4")));
        assertEquals("<table:table><table:table-column/><table:table-column/>" + row("B_DMC1", "1", "2") + row("B_DMC2", "3", "4")
                + "</table:table>", body(populateContent(CELL_STYLES, table, data)));
        // An empty rows list leaves only the column definitions.
        data.put("rows", Arrays.asList());
        assertEquals("<table:table><table:table-column/><table:table-column/></table:table>", body(populateContent(CELL_STYLES, table, data)));
        data.put("rows", Arrays.asList(map("a", "1", "b", "2"), map("a", "3", "b", "4")));
        // noTableRowAlternate in the end row keeps every repeated row on its original style B.
        String noAlternate = table.replace(f("er_rows"), f("er_rows") + f("noTableRowAlternate"));
        assertEquals("<table:table><table:table-column/><table:table-column/>" + row("B", "1", "2") + row("B", "3", "4")
                + "</table:table>", body(populateContent(CELL_STYLES, noAlternate, data)));

        // %s is filled with a list directive, or with nothing in the expected text; xml:id list1
        // lets a later copy refer back to the first list.
        String list = "<text:list xml:id=\"list1\" text:style-name=\"L1\"><text:list-item>" + p(f("item") + "%s") + "</text:list-item></text:list>";
        String repeatedList = p(f("rs_groups")) + list + p(f("es_groups"));
        String styles = "<office:automatic-styles><text:list-style style:name=\"L1\"><text:list-level-style-number text:level=\"1\"/></text:list-style></office:automatic-styles>";
        data = map("groups", Arrays.asList(map("item", "a"), map("item", "b")));
        // With listContinue the first copy gets continue-numbering. The second gets the new id
        // list1_1 and continue-list pointing at list1.
        String continued = body(populateContent(styles, String.format(repeatedList, f("listContinue")), data));
        assertEquals(String.format(list, "").replace(f("item"), "a").replace("L1\"", "L1\" text:continue-numbering=\"true\"")
                + String.format(list, "").replace(f("item"), "b").replace("list1", "list1_1")
                .replace("L1\"", "L1\" text:continue-list=\"list1\""), continued);
        // With listReset each copy gets its own list style, L1_DMR1 and then L1_DMR2, and the
        // copies of L1 are written into the automatic styles.
        String reset = populateContent(styles, String.format(repeatedList, f("listReset")), data);
        assertTrue(reset, reset.contains("<text:list-style style:name=\"L1_DMR2\"><text:list-level-style-number text:level=\"1\"/></text:list-style>"));
        assertEquals(String.format(list, "").replace(f("item"), "a").replace("L1", "L1_DMR1") + String.format(list, "")
                .replace(f("item"), "b").replace("list1", "list1_1").replace("L1", "L1_DMR2"), body(reset));
    }

    /**
     * A bookmarked image frame that refers to Pictures/logo.png, with width and height in cm.
     */
    private static String frame(String bookmark, String width, String height) {
        return "<text:bookmark-start text:name=\"" + bookmark + "\"/><draw:frame draw:name=\"Image1\" svg:width=\"" + width
                + "cm\" svg:height=\"" + height + "cm\"><draw:image xlink:href=\"Pictures/logo.png\"/></draw:frame>"
                + "<text:bookmark-end text:name=\"" + bookmark + "\"/>";
    }

    @Test
    public void populatesImagesQrCodesAndHyperlinks() throws Exception {
        // The img_, qrcode_ and link_ prefixes select image, QR code and hyperlink handling.
        String body = p(frame("img_logo", "2", "1")) + p(frame("qrcode_code", "3", "3")) + p(f("link_url"));
        // logo is a 40 by 10 pixel PNG, code is the text to encode, and url contains an & that
        // must be escaped in XML.
        Map data = map("logo", png(40, 10), "code", "HELLO", "url", "http://example.com/a?b&c");
        Map<String, byte[]> odt = entries(populateOdt(content(body), data, false, ConversionFormat.FORMAT_PDF));
        // Generated pictures are named DMc1 and DMc2 in order of use. logo.png, whose only
        // reference was replaced, is absent; entry order comes from the LinkedHashMap in
        // entries().
        assertEquals("[mimetype, Pictures/DMc1.png, Pictures/DMc2.png, content.xml, styles.xml, META-INF/manifest.xml]",
                odt.keySet().toString());
        assertArrayEquals(png(40, 10), odt.get("Pictures/DMc1.png"));
        // Decoding the QR picture with ZXing must give back HELLO.
        BufferedImage qr = ImageIO.read(new ByteArrayInputStream(odt.get("Pictures/DMc2.png")));
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        assertEquals("HELLO", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        String manifest = new String(odt.get("META-INF/manifest.xml"), StandardCharsets.UTF_8);
        // Both new pictures are listed after the manifest's existing entries.
        assertTrue(manifest, manifest.contains("manifest:full-path=\"Pictures/DMc1.png\"/> <manifest:file-entry "
                + "manifest:media-type=\"image/jpeg\" manifest:full-path=\"Pictures/DMc2.png\"/></manifest:manifest>"));
        // In the frames only the picture paths change; the link's href and text both carry the url
        // with & escaped as &amp;.
        assertEquals(p(frame("img_logo", "2", "1").replace("logo.png", "DMc1.png"))
                + p(frame("qrcode_code", "3", "3").replace("logo.png", "DMc2.png"))
                + p("<text:a xlink:type=\"simple\" xlink:href=\"http://example.com/a?b&amp;c\">http://example.com/a?b&amp;c</text:a>"),
                body(new String(odt.get("content.xml"), StandardCharsets.UTF_8)));
    }

    @Test
    public void imageScalingMissingImagesBreaksAndTheRtfLimit() throws Exception {
        // The 40 by 10 pixel image has a 4:1 aspect ratio.
        Map data = map("logo", png(40, 10), "items", Arrays.asList("a", "b", "c"));
        // imgfit keeps that ratio inside the 2 by 1 cm frame: width is the limit, so 2 cm wide
        // gives 2 / 4 = 0.5 cm high. imgstretch leaves the frame's size unchanged.
        assertEquals(p(frame("imgfit_logo", "2.0", "0.5").replace("logo.png", "DMc1.png"))
                + p(frame("imgstretch_logo", "2", "1").replace("logo.png", "DMc2.png")),
                body(populate(p(frame("imgfit_logo", "2", "1")) + p(frame("imgstretch_logo", "2", "1")), data, false)));

        // With no data for none, the frame and its original picture stay as they were.
        Map<String, byte[]> odt = entries(populateOdt(content(p(frame("img_none", "2", "1"))), data, false, ConversionFormat.FORMAT_PDF));
        assertTrue(odt.containsKey("Pictures/logo.png"));
        assertEquals(p(frame("img_none", "2", "1")), body(new String(odt.get("content.xml"), StandardCharsets.UTF_8)));

        // For each item but the last, pageBreakNotLast closes the item's paragraph and opens one
        // styled DM_pageBreakBefore, so a and b get it and c does not.
        String breaks = body(populate(p(f("rs_items")) + p(f("items") + f("pageBreakNotLast")) + p(f("es_items")), data, false));
        assertEquals(p("a</text:p><text:p text:style-name=\"DM_pageBreakBefore\">") + p("b</text:p><text:p text:style-name=\"DM_pageBreakBefore\">")
                + p("c"), breaks);
        // columnBreakNotLast in its own paragraph becomes an empty paragraph whose style breaks
        // the column after it, and that style is defined in the content.
        breaks = populate(p(f("rs_items")) + p(f("items")) + p(f("columnBreakNotLast")) + p(f("es_items")), data, false);
        assertTrue(breaks, breaks.contains("<style:style style:name=\"DM_columnBreakAfter\" style:family=\"paragraph\">"
                + "<style:paragraph-properties fo:break-after=\"column\"/></style:style>"));
        String after = "<text:p text:style-name=\"DM_columnBreakAfter\"/>";
        // Again only between items, never after c.
        assertEquals(p("a") + after + p("b") + after + p("c"), body(breaks));

        // Caps the total RTF image size at 1000 bytes; the finally block clears the property.
        System.setProperty("lanrarix.populator.format.rtf.imageTotalSizeLimit", "1000");
        try {
            // a picture that neither the archive nor the analysis holds only warns
            populateOdt(content(p(frame("x", "2", "1").replace("logo", "gone"))), map(), false, ConversionFormat.FORMAT_RTF);
            // A 10 by 10 image stays under the limit.
            populateOdt(content(p(frame("img_logo", "2", "1"))), map("logo", png(10, 10)), false, ConversionFormat.FORMAT_RTF);
            // A 40 by 40 image exceeds the limit, and the IOException reports 4800 bytes for this
            // document. The first two calls must succeed, or their exceptions would reach this
            // catch instead.
            populateOdt(content(p(frame("img_logo", "2", "1"))), map("logo", png(40, 40)), false, ConversionFormat.FORMAT_RTF);
            fail("no RTF image size error");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The total size limit is 1000 bytes and this document is 4800."));
        } finally {
            System.clearProperty("lanrarix.populator.format.rtf.imageTotalSizeLimit");
        }
    }

    @Test
    public void insertsSubTemplatesAndHtmlThroughTheConverter() throws Exception {
        // Templates are stored and read back through compressing and caching layers over an
        // in-memory store.
        TemplateStore store = new CompressingTemplateStore(new CachingTemplateStore(new CachingTemplateStoreTest.MemoryStore(), -1, -1));
        // main has ref_sub inside the repeat, refLookup_tpl whose template name comes from the
        // data (tpl is sub), refLookup_other with no such data, and html_notes inserting HTML.
        store("main", content(p("Start") + p(f("rs_items")) + p(f("ref_sub")) + p(f("es_items")) + p(f("refLookup_tpl"))
                + p(f("refLookup_other")) + p(f("html_notes")) + p("End")), store);
        store("sub", content(p("Sub " + f("name"))), store);
        Map data = map("name", "top", "tpl", "sub", "items", Arrays.asList(map("name", "a"), map("name", "b")),
                "notes", "<p>Note</p><ul><li>one</li><li>two</li></ul>");
        PopulatedFilesCollection files = new PopulatedFilesCollection();
        Template main = store.getTemplate(new TemplateIdentifier("main"));
        PopulationTask task = new PopulationTask(main, new MapData(data), files, new ConversionFormat[]{ConversionFormat.FORMAT_TEXT});
        // Gives the populator the store that also holds sub.
        task.setTemplateStore(store);
        new ODFExplodedTemplatePopulator().process(task);
        main.cleanup();
        // The converter is created by class name through the factory.
        DocumentFormatConverter converter = ConverterFactory.create("com.lanrarix.converter.openoffice.LocalOpenOfficeConverter",
                LocalOpenOfficeConverterTest.soffice(), Boolean.FALSE);
        BasicDocument document = null;
        try {
            // Inside the repeat, sub's name field gives each item's name, Sub a and Sub b; the
            // lookup outside the repeat gives the top-level name, Sub top.
            document = converter.convert(files, new ConversionInstruction(ConversionFormat.FORMAT_TEXT));
            // the missing lookup leaves its paragraph empty; the HTML's list keeps its bullets
            assertEquals("Start\nSub a\nSub b\nSub top\n\nNote\n    \u2022 one\n    \u2022 two\nEnd\n",
                    LocalOpenOfficeConverterTest.text(document));
        } finally {
            // Shutdown and both cleanups run even when conversion or the assertion fails.
            converter.shutdown();
            BasicDocument.cleanup(document, false);
            PopulatedFilesCollection.cleanup(files);
        }
    }

    /**
     * Analyses without throwing on template errors and stores the exploded form together with its
     * analysis under the given name.
     */
    private static void store(String name, String content, TemplateStore store) throws Exception {
        ByteArrayOutputStream exploded = new ByteArrayOutputStream();
        TemplateAnalysis analysis = new ODFTemplateAnalyzer(false, false, "<<", ">>", true, null)
                .analyze(new ByteArrayInputStream(odt(content)), exploded);
        store.storeTemplate(new TemplateIdentifier(name), null, null, new ByteArrayInputStream(exploded.toByteArray()), analysis,
                null, false, false, null, name, true, null);
    }

    private static String row1(String style, String text) {
        // One cell only, for rows whose conditional column was dropped.
        return "<table:table-row><table:table-cell table:style-name=\"" + style + "\">" + p(text) + "</table:table-cell></table:table-row>";
    }

    static String row(String style, String cell1, String cell2) {
        // Both cells share one style name.
        return "<table:table-row><table:table-cell table:style-name=\"" + style + "\">" + p(cell1) + "</table:table-cell><table:table-cell table:style-name=\"" + style + "\">" + p(cell2)
                + "</table:table-cell></table:table-row>";
    }

    static String p(String text) {
        return "<text:p>" + text + "</text:p>";
    }

    static String f(String name) {
        return "&lt;&lt;" + name + "&gt;&gt;";
    }

    /**
     * Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static Map map(Object... pairs) {
        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String content(String body) {
        // Includes an empty automatic-styles element.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-content" + NAMESPACES
                + "><office:automatic-styles/><office:body><office:text>" + body
                + "</office:text></office:body></office:document-content>";
    }

    static String populateContent(String automaticStyles, String body, Map data) throws Exception {
        // Same frame as content, but with the caller's automatic styles so that the styles a test
        // relies on are present.
        return populateXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-content" + NAMESPACES + ">" + automaticStyles + "<office:body><office:text>" + body
                + "</office:text></office:body></office:document-content>", data, false);
    }

    static String body(String content) {
        // 13 is the length of <office:text>, so the slice starts right after that tag.
        return content.substring(content.indexOf("<office:text>") + 13, content.indexOf("</office:text>"));
    }

    static byte[] odt(String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String[][] entries = {{"mimetype", "application/vnd.oasis.opendocument.text"}, {"META-INF/manifest.xml", MANIFEST},
                {"content.xml", content}, {"styles.xml", STYLES}};
        for (String[] entry : entries) {
            zip.putNextEntry(new ZipEntry(entry[0]));
            zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
        }
        // The picture is a real 4 by 4 PNG, written after the XML entries.
        zip.putNextEntry(new ZipEntry("Pictures/logo.png"));
        zip.write(png(4, 4));
        zip.close();
        return bytes.toByteArray();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A newly created TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /**
     * Analyses the body as a template, populates it with the data and gives the populated content.xml.
     */
    static String populate(String body, Map data, boolean errorsFatal) throws Exception {
        // Uses the default frame from content.
        return populateXml(content(body), data, errorsFatal);
    }

    static String populateXml(String content, Map data, boolean errorsFatal) throws Exception {
        // Populates for PDF and returns content.xml as UTF-8 text.
        return entry(populateOdt(content, data, errorsFatal, ConversionFormat.FORMAT_PDF), "content.xml");
    }

    /**
     * @return the populated package
     */
    static byte[] populateOdt(String content, Map data, boolean errorsFatal, ConversionFormat format) throws Exception {
        // A fresh in-memory store on each call keeps tests apart.
        TemplateStore store = new CachingTemplateStoreTest.MemoryStore();
        store("test", content, store);
        PopulatedFilesCollection files = new PopulatedFilesCollection();
        PopulationTask task = new PopulationTask(store.getTemplate(new TemplateIdentifier("test")), new MapData(data),
                files, new ConversionFormat[]{format});
        task.setPopulationErrorsFatal(errorsFatal);
        // upper uppercases the value and appends its first parameter; every other name gives null.
        task.setRendererRegistry(new RendererRegistry() {
            public String render(String rendererName, String[] params, Object value) {
                return "upper".equals(rendererName) ? value.toString().toUpperCase() + params[0] : null;
            }
        });
        try {
            new ODFExplodedTemplatePopulator().process(task);
            // The bytes are read before the finally block cleans up the populated files.
            return Files.readAllBytes(files.get(0).getFile().toPath());
        } finally {
            PopulatedFilesCollection.cleanup(files);
        }
    }

    static String entry(byte[] zipBytes, String name) throws Exception {
        byte[] bytes = entries(zipBytes).get(name);
        // null when the package has no such entry.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static Map<String, byte[]> entries(byte[] zipBytes) throws Exception {
        // Keeps the zip's entry order, which the image test compares.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    /** Data as maps: a List is repeating data, a Map nested data. */
    static class MapData implements DataProvider {
        /**
         * Maps data names to values, lists or nested maps.
         */
        private final Map map;

        MapData(Map map) {
            this.map = map;
        }

        public Object getValue(String name, int index) {
            // A List is indexed, with null past its end; any other value exists only at index 0.
            Object value = map.get(name);
            if (value instanceof List) {
                value = index < ((List) value).size() ? ((List) value).get(index) : null;
            } else if (index > 0) {
                value = null;
            }
            // Nested maps are wrapped so that their own names can be looked up.
            return value instanceof Map ? new MapData((Map) value) : value;
        }

        public int getCount(String name) {
            Object value = map.get(name);
            // An absent name counts 0, a List its size, and anything else 1.
            return value == null ? 0 : value instanceof List ? ((List) value).size() : 1;
        }
    }
}
