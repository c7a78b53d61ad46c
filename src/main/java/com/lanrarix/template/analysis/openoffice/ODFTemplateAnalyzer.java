package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Analyses a whole ODT template: content.xml, styles.xml, META-INF/manifest.xml and, when
 * "lanrarix.populator.metaFile.processing.enabled" is set, meta.xml, each through an
 * {@link ODFContentAnalyzer} with its own {@link ODFHandlerObfImpl}, into one
 * {@link ODFTemplateAnalysis}.
 * <p>
 * It also writes the template's exploded stream, which population reads with
 * {@link com.lanrarix.util.MultiInputStreamReader}: the content, styles, manifest and (when meta
 * processing is on) meta parts exactly as they are in the package, then every other entry of the
 * package as a zip. The meta setting must be the same when the stream is populated.
 */
public class ODFTemplateAnalyzer {

    static final String CONTENT = "content.xml";
    static final String STYLES = "styles.xml";
    static final String MANIFEST = "META-INF/manifest.xml";
    static final String META = "meta.xml";
    private static final String MIMETYPE = "mimetype";
    private static final String METAFILE_PROCESSING_PROPERTY = "lanrarix.populator.metaFile.processing.enabled";

    private final boolean isSubTemplate;
    private final boolean throwOnError;
    private final String plainTextPrefix;
    private final String plainTextSuffix;
    private final boolean trimFieldNames;
    private final PropertiesProvider propertiesProvider;

    /**
     * The arguments are handed to each part's {@link ODFHandlerObfImpl}.
     */
    public ODFTemplateAnalyzer(boolean isSubTemplate, boolean throwOnError, String plainTextPrefix, String plainTextSuffix, boolean trimFieldNames, PropertiesProvider propertiesProvider) {
        this.isSubTemplate = isSubTemplate;
        this.throwOnError = throwOnError;
        this.plainTextPrefix = plainTextPrefix;
        this.plainTextSuffix = plainTextSuffix;
        this.trimFieldNames = trimFieldNames;
        this.propertiesProvider = propertiesProvider;
    }

    public ODFTemplateAnalysis analyze(File template, OutputStream exploded) throws IOException, TemplateParseException {
        InputStream in = new FileInputStream(template);
        try {
            return analyze(in, exploded);
        } finally {
            in.close();
        }
    }

    /**
     * @param template the ODT package
     * @param exploded where the exploded stream is written, or null for none; it is not closed
     */
    public ODFTemplateAnalysis analyze(InputStream template, OutputStream exploded) throws IOException, TemplateParseException {
        // Read once, so the parts checked, analysed and written all agree.
        final boolean metaEnabled = DMProperties.getBoolean(METAFILE_PROCESSING_PROPERTY, false);
        Map entries = new LinkedHashMap();
        ZipInputStream zin = new ZipInputStream(template);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            // Every entry is held in memory. A name given twice keeps the later bytes at the first
            // one's place, and the map keeps package order for the zip written below.
            entries.put(entry.getName(), zin.readAllBytes());
        }
        String[] parts = metaEnabled ? new String[]{CONTENT, STYLES, MANIFEST, META} : new String[]{CONTENT, STYLES, MANIFEST};
        for (int i = 0; i < parts.length; i++) {
            // Checked before any part is analysed, so a package missing one fails before any
            // analysis is done.
            if (!entries.containsKey(parts[i])) {
                throw new IOException("The template has no " + parts[i]);
            }
        }

        ODFTemplateAnalysis analysis = new ODFTemplateAnalysis();
        ODFHandler contentHandler = analyzePart((byte[]) entries.get(CONTENT), analysis, null);

        ODFTemplateAnalysis styleAnalysis = new ODFTemplateAnalysis();
        // Takes the list styles content.xml wants and the XML it collected, so content.xml must be
        // analysed first.
        analyzePart((byte[]) entries.get(STYLES), styleAnalysis, contentHandler);
        analysis.setStyleAnalysis(styleAnalysis);

        ODFTemplateAnalysis manifestAnalysis = new ODFTemplateAnalysis();
        // The manifest gets an analysis of its own, and only its manifest analysis is kept.
        analyzePart((byte[]) entries.get(MANIFEST), manifestAnalysis, null);
        analysis.setManifestAnalysis(manifestAnalysis.getManifestAnalysis());

        if (metaEnabled) {
            ODFTemplateAnalysis metaAnalysis = new ODFTemplateAnalysis();
            analyzePart((byte[]) entries.get(META), metaAnalysis, null);
            analysis.setMetaAnalysis(metaAnalysis);
        }

        if (exploded != null) {
            PartOutputStream out = new PartOutputStream(exploded);
            for (int i = 0; i < parts.length; i++) {
                // Removed so these parts are not written a second time inside the zip.
                out.write((byte[]) entries.remove(parts[i]));
                out.endPart();
            }
            ZipOutputStream zout = new ZipOutputStream(out);
            for (Iterator iter = entries.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry next = (Map.Entry) iter.next();
                byte[] data = (byte[]) next.getValue();
                ZipEntry zipEntry = new ZipEntry((String) next.getKey());
                // ODF readers expect the mimetype entry uncompressed
                if (MIMETYPE.equals(zipEntry.getName())) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // A STORED entry needs its size and CRC before putNextEntry, or
                    // ZipOutputStream throws.
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(data.length);
                    zipEntry.setCrc(crc.getValue());
                }
                zout.putNextEntry(zipEntry);
                zout.write(data);
                zout.closeEntry();
            }
            // finish writes the zip's central directory without closing anything. endPart must
            // follow so those bytes are framed before the end marker.
            zout.finish();
            out.endPart();
            // Flushed but not closed; the caller owns exploded.
            exploded.flush();
        }
        return analysis;
    }

    /**
     * Run one part through the driver with a new handler.
     *
     * @param previous the handler of the part before, whose list styles this one takes up, or null
     */
    private ODFHandler analyzePart(byte[] xml, ODFTemplateAnalysis analysis, ODFHandler previous) throws IOException, TemplateParseException {
        ODFHandlerObfImpl handler = new ODFHandlerObfImpl(analysis, isSubTemplate, throwOnError, plainTextPrefix, plainTextSuffix, trimFieldNames, propertiesProvider);
        if (previous != null) {
            handler.setListStylesOfInterest(previous.getListStylesOfInterest());
            handler.setStylesToPromoteToStylesXml(previous.getStylesToPromoteToStylesXml());
        }
        // Offsets in the analysis count chars of the decoded UTF-8 part, not bytes of the entry.
        new ODFContentAnalyzer(handler).analyze(new InputStreamReader(new ByteArrayInputStream(xml), StandardCharsets.UTF_8));
        return handler;
    }

    /**
     * Writes parts framed for {@link com.lanrarix.util.MultiInputStreamReader}: chunks of an int
     * byte count and the bytes, and a count of 0 at the end of each part.
     */
    private static class PartOutputStream extends OutputStream {
        private final DataOutputStream out;
        /**
         * No frame holds more than 65536 bytes. Example: a 70000-byte part is framed as 65536,
         * then 4464 at endPart, then 0.
         */
        private final byte[] chunk = new byte[65536];
        private int count;

        PartOutputStream(OutputStream out) {
            this.out = new DataOutputStream(out);
        }

        @Override
        public void write(int b) throws IOException {
            if (count == chunk.length) {
                writeChunk();
            }
            chunk[count++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (count == chunk.length) {
                    writeChunk();
                }
                int n = Math.min(len, chunk.length - count);
                System.arraycopy(b, off, chunk, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        void endPart() throws IOException {
            writeChunk();
            // writeInt writes the count as four big-endian bytes.
            out.writeInt(0);
        }

        private void writeChunk() throws IOException {
            // An empty chunk is never written, since a count of 0 would read as the end of the
            // part. An empty part is just the 0.
            if (count > 0) {
                out.writeInt(count);
                out.write(chunk, 0, count);
                count = 0;
            }
        }
    }
}
