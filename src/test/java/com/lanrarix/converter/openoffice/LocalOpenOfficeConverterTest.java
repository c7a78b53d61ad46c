/*
 * Runs the local office converter end to end against a real soffice binary located through
 * DMProperties. Helpers write minimal ODT files to temporary storage and wrap them in a
 * PopulatedFilesCollection, where the first file is the main document and later ones are named
 * sub1, sub2 and so on. A further helper reads back the text output. One converter is created
 * before all tests and shut down after them, so the tests share it. The last test checks that it
 * still converts after failed conversions.
 */
package com.lanrarix.converter.openoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalOpenOfficeConverterTest {

    private static DocumentFormatConverter converter;

    /** soffice, found as the server finds it: under the location, in the search path */
    public static File soffice() {
        return new File(DMProperties.getString("lanrarix.openoffice.location") + "/"
                + DMProperties.getString("lanrarix.openoffice.location.binary.searchpath") + "/soffice");
    }

    /** A one-part ODT (mimetype stored first, content.xml, manifest) whose body is the given XML. */
    public static File odt(String body) throws IOException {
        File file = File.createTempFile("test_", ".odt");
        // The file is removed when the JVM exits, not after each test.
        file.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            // ODF expects "mimetype" as the first entry, uncompressed. A STORED entry needs its
            // size and CRC set before putNextEntry, or ZipOutputStream throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            zip.putNextEntry(new ZipEntry("content.xml"));
            // The body is inserted raw, so callers must pass well-formed XML that uses only the
            // office and text prefixes declared here.
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
                    + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
                    + "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest"
                    + " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static PopulatedFilesCollection files(File... files) {
        PopulatedFilesCollection collection = new PopulatedFilesCollection();
        for (int i = 0; i < files.length; i++) {
            // The first file gets a null name as the main document. File i gets "sub" + i, which
            // matches the bookmark names used in insertsASubDocumentAtItsBookmark.
            collection.add(i == 0 ? null : "sub" + i, files[i], false, null, null, null);
        }
        return collection;
    }

    public static String text(BasicDocument document) throws IOException {
        return new String(Files.readAllBytes(document.getFile(ConversionFormat.FORMAT_TEXT).toPath()),
                StandardCharsets.UTF_8);
    }

    @BeforeClass
    public static void startOffice() throws Exception {
        converter = ConverterFactory.create("com.lanrarix.converter.openoffice.LocalOpenOfficeConverter",
                soffice(), Boolean.FALSE);
    }

    @AfterClass
    public static void endOffice() {
        // The null check covers a startOffice that threw before assigning the converter.
        if (converter != null) {
            converter.shutdown();
        }
    }

    @Test
    public void convertsToPdfWordAndTextWithTheContentsRefreshed() throws Exception {
        // The version string doubles as the failure message.
        assertTrue(converter.getVersion(), converter.getVersion().startsWith("LibreOffice "));
        // The table of contents starts with an empty index body, so the heading can only appear in
        // the text output if conversion refreshes the contents.
        BasicDocument document = converter.convert(files(odt(
                "<text:table-of-content text:name=\"toc\"><text:table-of-content-source text:outline-level=\"1\"/>"
                        + "<text:index-body/></text:table-of-content>"
                        + "<text:h text:outline-level=\"1\">Überblick</text:h><text:p>Hello Lanrarix</text:p>")),
                new ConversionInstruction(ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_WORD,
                        ConversionFormat.FORMAT_TEXT));
        try {
            assertEquals(1, document.getPageCount());
            byte[] pdf = Files.readAllBytes(document.getFile(ConversionFormat.FORMAT_PDF).toPath());
            assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
            byte[] doc = Files.readAllBytes(document.getFile(ConversionFormat.FORMAT_WORD).toPath());
            // The first four bytes of the Word output must match this signature.
            assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(doc, 4));
            // no byte order mark; the refreshed table of contents lists the heading
            assertEquals("Table of Contents\nÜberblick\t1\nÜberblick\nHello Lanrarix\n", text(document));
        }
        finally {
            // Cleanup sits in finally, so output files are removed even when an assertion fails.
            BasicDocument.cleanup(document, false);
        }
        // After cleanup the document reports no PDF file.
        assertEquals(null, document.getFile(ConversionFormat.FORMAT_PDF));
    }

    @Test
    public void insertsASubDocumentAtItsBookmark() throws Exception {
        File main = odt("<text:p>Before</text:p><text:p><text:bookmark text:name=\"sub1\"/></text:p><text:p>After</text:p>");
        BasicDocument document = converter.convert(files(main, odt("<text:p>Inserted</text:p>")),
                new ConversionInstruction(ConversionFormat.FORMAT_TEXT));
        try {
            // The bookmark's paragraph is replaced by the inserted text, so no blank line appears
            // where it stood.
            assertEquals("Before\nInserted\nAfter\n", text(document));
        }
        finally {
            BasicDocument.cleanup(document, false);
        }
        // inside a dmSubT bookmark the trailing break stays
        main = odt("<text:p><text:bookmark-start text:name=\"dmSubT1\"/>Before</text:p><text:p><text:bookmark text:name=\"sub1\"/></text:p>"
                + "<text:p>After<text:bookmark-end text:name=\"dmSubT1\"/></text:p>");
        // The inserted document ends with an empty paragraph, which shows up as the blank line in
        // the expected text.
        document = converter.convert(files(main, odt("<text:p>Inserted</text:p><text:p/>")),
                new ConversionInstruction(ConversionFormat.FORMAT_TEXT));
        try {
            assertEquals("Before\nInserted\n\nAfter\n", text(document));
        }
        finally {
            BasicDocument.cleanup(document, false);
        }
    }

    @Test
    public void officeErrorsSurfaceAsConversionExceptions() throws Exception {
        ConversionInstruction pdf = new ConversionInstruction(ConversionFormat.FORMAT_PDF);
        try {
            // A missing input file must fail with this exception type before any output is made.
            converter.convert(files(new File("/nonexistent/missing.odt")), pdf);
            fail();
        }
        catch (BadDocumentLocationException expected) {
        }
        // a text document cannot be written as a spreadsheet
        try {
            converter.convert(files(odt("<text:p>x</text:p>")), new ConversionInstruction(ConversionFormat.FORMAT_EXCEL));
            fail();
        }
        catch (BadFormatException expected) {
        }
        // after all that the office still converts
        BasicDocument document = converter.convert(files(odt("<text:p>x</text:p>")), pdf);
        // A non-empty PDF after the two failures shows the shared converter is still usable.
        assertTrue(document.getFile(ConversionFormat.FORMAT_PDF).length() > 0);
        BasicDocument.cleanup(document, false);
    }
}
