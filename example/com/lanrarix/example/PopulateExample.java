package com.lanrarix.example;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalyzer;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.openoffice.ODFExplodedTemplatePopulator;
import com.lanrarix.template.store.CachingTemplateStore;
import com.lanrarix.template.store.CompressingTemplateStore;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.properties.PropertiesProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills an ODT template with data from a small XML file and converts it to PDF, as a library
 * caller would: the template is analysed, kept in a compressing, caching store over an in-memory
 * one, populated and converted through the converter pool.
 * <p>
 * Arguments: {@code templateFile dataFile outputPdf}, by default {@code example/template.odt
 * example/data.xml target/example.pdf}.
 */
public class PopulateExample {

    public static void main(String[] args) {
        int status = 0;
        try {
            // Each missing argument falls back to its default, so the example runs with no
            // arguments from the project folder.
            run(new File(args.length > 0 ? args[0] : "example/template.odt"),
                    new File(args.length > 1 ? args[1] : "example/data.xml"),
                    new File(args.length > 2 ? args[2] : "target/example.pdf"));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and turns into exit status 1.
            status = 1;
        }
        // UNO bridge threads keep the JVM alive
        System.exit(status);
    }

    static void run(File templateFile, File dataFile, File outputPdf) throws Exception {
        // Templates are stored compressed, cached and finally kept in memory by
        // MemoryTemplateStore.
        TemplateStore store = new CompressingTemplateStore(
                new CachingTemplateStore(new MemoryTemplateStore(), -1, -1));
        // the other templates beside it are stored too, so that it can insert them by file name
        File[] templates = templateFile.getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.endsWith(".odt"));
        // Every .odt beside the template, the template itself included, is stored under its bare
        // file name, so two files of the same name cannot both be kept.
        for (File file : templates) {
            ByteArrayOutputStream exploded = new ByteArrayOutputStream();
            // The analyser writes the exploded template into the buffer and returns its analysis,
            // which is stored alongside it.
            ODFTemplateAnalysis analysis = new ODFTemplateAnalyzer(false, false, "<<", ">>", true, null)
                    .analyze(file, exploded);
            // The exploded bytes are passed as the stored body; no original stream or thumbnail is
            // kept.
            store.storeTemplate(new TemplateIdentifier(file.getName()), null, null,
                    new ByteArrayInputStream(exploded.toByteArray()), analysis, null, false, false, null, null, true, null);
        }
        // A template file whose name does not end in .odt was never stored above, so it is not
        // found here.
        Template template = store.getTemplate(new TemplateIdentifier(templateFile.getName()));

        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
                .getDocumentElement();
        PopulatedFilesCollection files = new PopulatedFilesCollection();
        // The populator adds its output files to the collection, which the conversion then reads.
        PopulationTask task = new PopulationTask(template, new XmlData(data), files,
                new ConversionFormat[]{ConversionFormat.FORMAT_PDF});
        task.setTemplateStore(store);
        // an image field's data names a picture file beside the data file; a name with no file gives none
        task.setImageSupplier(name -> {
            File picture = new File(dataFile.getAbsoluteFile().getParentFile(), name);
            return picture.isFile() ? new FileInputStream(picture) : null;
        });
        BasicDocument document = null;
        try {
            new ODFExplodedTemplatePopulator().process(task);
            // The template is no longer needed once populated, so it is released before the slower
            // conversion.
            template.cleanup();

            // The pool must be initialised before a converter is taken from it; one converter is
            // enough for a single conversion.
            ConverterPool.initialise(1);
            DocumentFormatConverter converter = ConverterPool.getConverter();
            try {
                // The first populated file is the main document and the others are inserted into
                // it.
                document = converter.convert(files, new ConversionInstruction(ConversionFormat.FORMAT_PDF));
                // Files.copy fails when the target folder is missing, so it is created first.
                outputPdf.getAbsoluteFile().getParentFile().mkdirs();
                // The PDF is copied out because the document's own file is removed by the cleanup
                // below.
                Files.copy(document.getFile(ConversionFormat.FORMAT_PDF).toPath(), outputPdf.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // The converter goes back to the pool before the pool is released.
                ConverterPool.returnConverter(converter, false);
            }
        } finally {
            ConverterPool.release();
            // The document is still null here when population or conversion failed.
            BasicDocument.cleanup(document, false);
            PopulatedFilesCollection.cleanup(files);
        }
        System.out.println(outputPdf);
    }

    /**
     * Serves the data file's elements by name and index. A child with no child elements gives its
     * text, any other gives a nested provider. For <order><item>a</item><item>b</item></order>,
     * getCount("item") is 2 and getValue("item", 1) is "b".
     */
    private static class XmlData implements DataProvider {
        private final Element element;

        XmlData(Element element) {
            this.element = element;
        }

        public Object getValue(String name, int index) {
            List<Element> matches = children(element, name);
            // A missing name has no matches, so every index for it gives null.
            if (index < 0 || index >= matches.size()) {
                return null;
            }
            Element match = matches.get(index);
            // When an element has both text and child elements, only the nested provider is
            // returned and its own text is lost.
            return children(match, null).isEmpty() ? match.getTextContent() : new XmlData(match);
        }

        public int getCount(String name) {
            // 0 when no child has the name.
            return children(element, name).size();
        }

        /** The child elements with the name, or all of them when it is null. */
        private static List<Element> children(Element parent, String name) {
            List<Element> result = new ArrayList<>();
            // Only direct children are visited, in document order; text, comments and attributes
            // are skipped.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // The parser is not namespace aware, so a prefixed element has to be asked for
                // with its prefix, as in "ns:item".
                if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                    result.add((Element) node);
                }
            }
            return result;
        }
    }

    /**
     * Holds templates in a map for the life of the process. Contexts are ignored: findByContext
     * finds nothing, and deleteTemplates removes every template.
     */
    private static class MemoryTemplateStore implements TemplateStore {
        private final Map<TemplateIdentifier, Template> templates = new HashMap<>();

        public TemplateDetails storeTemplate(TemplateIdentifier id, InputStream origStream, Long origLength,
                InputStream proServeStream, TemplateAnalysis analysis, InputStream thumbStream,
                boolean isTextBased, boolean keepOriginal, String group, String name, boolean overwriteOK,
                PropertiesProvider properties) throws IOException {
            // Only the exploded stream is read and kept; the original, thumbnail, group, name and
            // overwrite flag are ignored, and an existing id is always replaced.
            byte[] body = proServeStream.readAllBytes();
            TemplateDetails details = new TemplateDetails(body.length, System.currentTimeMillis());
            templates.put(id, new StoredTemplate(id, body, analysis, details));
            return details;
        }

        /**
         * A missing id throws instead of returning null.
         */
        public Template getTemplate(TemplateIdentifier id) throws TemplateNotFoundException {
            Template template = templates.get(id);
            if (template == null) {
                throw new TemplateNotFoundException("No template " + id);
            }
            return template;
        }

        public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id) throws TemplateNotFoundException {
            return getTemplate(id).getAnalysis();
        }

        /**
         * Originals are never kept, so there is none to return.
         */
        public InputStream getOriginalTemplate(TemplateIdentifier id) {
            return null;
        }

        public long getTemplateStoredTime(TemplateIdentifier id) throws TemplateNotFoundException {
            return getTemplate(id).getDetails().getLastModified();
        }

        public TemplateDetails[] findByContext(TemplateContext ctx, boolean aboveOnly) {
            return new TemplateDetails[0];
        }

        public void deleteTemplate(TemplateIdentifier id) {
            templates.remove(id);
        }

        public void deleteTemplates(TemplateContext ctx, boolean aboveOnly) {
            // Every template goes, whatever the context.
            templates.clear();
        }

        public void deleteAll() {
            templates.clear();
        }
    }

    /**
     * A template held as bytes in memory. It refuses to be serialised.
     */
    private static class StoredTemplate implements Template {
        private final TemplateIdentifier id;
        private final byte[] body;
        private final TemplateAnalysis analysis;
        private final TemplateDetails details;

        StoredTemplate(TemplateIdentifier id, byte[] body, TemplateAnalysis analysis, TemplateDetails details) {
            this.id = id;
            this.body = body;
            this.analysis = analysis;
            this.details = details;
        }

        public InputStream getInputStream() {
            // Each call gives a new stream from the start, so readers do not disturb each other.
            return new ByteArrayInputStream(body);
        }

        public long getLength() {
            return body.length;
        }

        public TemplateAnalysis getAnalysis() {
            return analysis;
        }

        public TemplateDetails getDetails() {
            return details;
        }

        public TemplateIdentifier getId() {
            return id;
        }

        /**
         * Nothing is held outside the byte array, so there is nothing to release.
         */
        public void cleanup() {
        }

        public void readExternal(ObjectInput in) throws NotSerializableException {
            throw new NotSerializableException(getClass().getName());
        }

        public void writeExternal(ObjectOutput out) throws NotSerializableException {
            throw new NotSerializableException(getClass().getName());
        }
    }
}
