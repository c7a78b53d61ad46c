/*
 * Loads the whole part into a char array and walks the analysis's top-level sections with a cursor
 * into it. populateSection copies the gap before each section and then acts on the section's
 * class, writing into an in-memory StringWriter; repeats, conditionals and containers recurse
 * through populateChildren. A chain of Scope objects tracks the data level, the repetition index
 * and whether it is the last; lookups and expressions resolve names against that chain. Generated
 * automatic styles and list-style copies are collected while writing and inserted at recorded
 * offsets only after the whole part is written; then the buffer is encoded as UTF-8. Depending on
 * the fatal flag, errors either throw TaskException or are written into the text.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.RendererRegistry;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.TaskException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import org.devlib.schmidt.imageinfo.ImageInfo;


/**
 * Populates one XML part of an ODF template (content.xml, styles.xml or meta.xml). The part is
 * read whole; its analysis's section tree, with offsets into it, says what to do where: the XML
 * between sections is copied as it is, and each section is acted on as its class says.
 */
public class ContentStreamPopulatorObfImpl {

    private static final Logger logger = LogManager.getLogger(ContentStreamPopulatorObfImpl.class);

    /**
     * The part's stream. populate reads it to its end and leaves it open.
     */
    private final InputStream in;
    private final OutputStream outputStream;
    private final TemplateAnalysis analysis;
    private final DataProvider dataProvider;
    private final RendererRegistry rendererRegistry;
    /**
     * Decides which of the two error flags is set and the "s" or "c" letter in the names of
     * pictures added to the package.
     */
    private final boolean auxiliaryPart;
    private final PopulatedFilesCollection populatedFilesCollection;
    private final String templateMergeCoordinates;
    private final boolean populationErrorsFatal;
    private final TemplateStore templateStore;
    private final ImageSupplier imageSupplier;
    private final ImageScalingDefault imageScalingDefault;
    private final ConversionFormat[] requestedFormats;
    /**
     * Ids already given to written lists, shared with the task. populateList adds to it, and any
     * id already in it gets a numeric suffix.
     */
    private final Set renderedListIds;
    /**
     * How many times each list style has been reset so far, by style name. It numbers the "_DMR"
     * copies.
     */
    private final Map listResetInfo;
    /**
     * The result that populate returns: the variables, the list styles, the pictures to add or
     * remove and the error flag.
     */
    private final ODFPopulationInformation information;

    /**
     * The whole part. Every section offset indexes into it, cast to int.
     */
    private char[] xml;
    /**
     * The populated text. It stays in memory so that generated styles can be inserted at offsets
     * recorded earlier.
     */
    private StringWriter out;
    /** Where the generated automatic styles and common styles go in the output, -1 for nowhere. */
    private int automaticStylesOffset = -1;
    /**
     * Where list-style copies go in the output, recorded at the common styles insertion point; -1
     * for nowhere.
     */
    private int stylesOffset = -1;
    /**
     * Filled by break fields, cell style copies and list resets. It is inserted at
     * automaticStylesOffset once the part is written.
     */
    private final StringBuilder generatedAutomaticStyles = new StringBuilder();
    /** The names of the styles generated, by what they were generated for. */
    private final Map<String, String> generatedStyleNames = new HashMap<String, String>();
    /**
     * How often each frame name has been written so far. From the second time on, the name takes a
     * suffix.
     */
    private final Map<String, Integer> frameNames = new HashMap<String, Integer>();
    /** The template's pictures that an image replaced somewhere. */
    private final Set<String> replacedPictures = new HashSet<String>();
    /** The xml:id each list of the template was last written under. */
    private final Map<String, String> lastListIds = new HashMap<String, String>();
    /**
     * Set by reportError when this populator is for content.xml; stylesErrors is set instead for
     * the other parts.
     */
    private boolean contentErrors;
    private boolean stylesErrors;

    /**
     * @param auxiliaryPart false for content.xml, true for styles.xml and meta.xml
     * @param populationVariables the variables set by the content part, or null to start none
     * @param listStyles the list styles the content part wants, filled by it, or null
     */
    public ContentStreamPopulatorObfImpl(InputStream in, OutputStream out, TemplateAnalysis analysis,
            DataProvider dataProvider, RendererRegistry rendererRegistry, boolean auxiliaryPart,
            PopulatedFilesCollection populatedFilesCollection, TemplateIdentifier templateId,
            String templateMergeCoordinates, boolean populationErrorsFatal, TemplateStore templateStore,
            ImageSupplier imageSupplier, ImageScalingDefault imageScalingDefault, ConversionFormat[] requestedFormats,
            boolean processStringMarkup, Map<String, Object> populationVariables, ListStyles listStyles,
            Set renderedListIds, Map listResetInfo) {
        this.in = in;
        this.outputStream = out;
        this.analysis = analysis;
        this.dataProvider = dataProvider;
        this.rendererRegistry = rendererRegistry;
        this.auxiliaryPart = auxiliaryPart;
        this.populatedFilesCollection = populatedFilesCollection;
        this.templateMergeCoordinates = templateMergeCoordinates;
        this.populationErrorsFatal = populationErrorsFatal;
        this.templateStore = templateStore;
        this.imageSupplier = imageSupplier;
        this.imageScalingDefault = imageScalingDefault;
        this.requestedFormats = requestedFormats;
        this.renderedListIds = renderedListIds;
        this.listResetInfo = listResetInfo;
        // A null map starts an empty one. A map passed in is shared, so the variables the content
        // part sets are seen here, and the variables set here are seen by the caller.
        this.information = new ODFPopulationInformation(
                populationVariables == null ? new HashMap<String, Object>() : populationVariables, listStyles);
    }

    /**
     * Reads the part to its end (the stream is not closed) and writes the populated part.
     *
     * @param context where in the data to start, or null for the top
     */
    public ODFPopulationInformation populate(PopulationContext context) throws IOException, TaskException {
        // Decoded as UTF-8 and buffered whole, because later steps search anywhere in the part
        // (master page styles, list styles) and write text around recorded offsets.
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        char[] chars = new char[8192];
        int count;
        while ((count = reader.read(chars)) != -1) {
            text.append(chars, 0, count);
        }
        xml = new char[text.length()];
        text.getChars(0, xml.length, xml, 0);
        // The buffer starts at the input's length, since the output is mostly the copied template.
        out = new StringWriter(xml.length);

        // The root level holds the top data. It has no name, index 0 and last set to true, so a
        // break field marked not-last writes nothing outside a repeat.
        Scope scope = new Scope(dataProvider, null, null, null, 0, true);
        DataProvider[] dataPath = context == null ? null : context.getDataPath();
        // The data path lists levels innermost first, as populateReference builds it. Wrapping
        // from the end to the start makes dataPath[0] the innermost level, with the root
        // outermost.
        for (int i = dataPath == null ? -1 : dataPath.length - 1; i >= 0; i--) {
            scope = new Scope(dataPath[i], null, null, scope, 0, true);
        }
        // The offset up to which the template has been written or skipped.
        long cursor = 0;
        TemplateSection[] sections = analysis.getSections();
        // With no sections, the whole part is copied unchanged by the copy that follows.
        for (int i = 0; sections != null && i < sections.length; i++) {
            cursor = populateSection(sections[i], cursor, scope);
        }
        // Copies whatever follows the last section up to the end of the part.
        copy(cursor, xml.length);
        // A replaced picture leaves the package only when no quoted reference to its path remains
        // anywhere in the output, so a static frame that still names it keeps it.
        for (String picture : replacedPictures) {
            if (out.getBuffer().indexOf("\"" + picture + "\"") == -1) {
                information.removePicture(picture);
            }
        }
        // the later insertion first, so that the earlier offset still holds
        boolean automaticStylesLast = automaticStylesOffset > stylesOffset;
        // For example, with automatic styles at 3000 and styles at 1000, the automatic styles go
        // in first. With styles at 2000 and automatic styles at 500, the styles go in first.
        // Either way the other offset stays valid. An offset of -1 inserts nothing.
        if (automaticStylesLast) {
            out.getBuffer().insert(automaticStylesOffset, generatedAutomaticStyles);
        }
        if (stylesOffset != -1) {
            out.getBuffer().insert(stylesOffset, listStyleCopies());
        }
        if (!automaticStylesLast && automaticStylesOffset != -1) {
            out.getBuffer().insert(automaticStylesOffset, generatedAutomaticStyles);
        }
        // The writer is flushed but not closed, so the caller's stream stays open.
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        writer.write(out.toString());
        writer.flush();
        return information;
    }

    public boolean hasContentErrors() {
        return contentErrors;
    }

    public boolean hasStylesErrors() {
        return stylesErrors;
    }

    /**
     * Populates the sub-sections of a section between two offsets, copying the XML around them.
     *
     * @param to the last offset (inclusive)
     */
    private void populateChildren(TemplateSection section, long from, long to, Scope scope)
            throws IOException, TaskException {
        // The offset up to which this section's content has been written.
        long cursor = from;
        // Whether an earlier branch of the current if/else chain has been written. Each
        // conditional that is not an else resets it, starting a new chain.
        boolean branchTaken = false;
        TemplateSection[] subSections = section.getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            TemplateSection child = subSections[i];
            if (child instanceof SimpleTemplateConditionalSection) {
                ParsedField field = child.getParsedFieldDetails();
                // Else and else-if fields continue the chain before them; any other conditional
                // starts a new one.
                boolean elseBranch = field != null
                        && (field.isConditionalSectionElseStart() || field.isConditionalSectionElseConditionStart());
                if (!elseBranch) {
                    branchTaken = false;
                }
                // A branch is written only when no earlier branch of its chain was. A section
                // without a field or an unconditional else then holds, and any other branch
                // evaluates its field. Example: if a (false), else-if b (true), else: the first is
                // skipped, the second is written and sets branchTaken, and the else is skipped.
                boolean holds = !branchTaken
                        && (field == null || field.isConditionalSectionElseStart() || isTrue(field, scope));
                if (!holds) {
                    // A branch not taken writes the gap before it and skips its whole range,
                    // markup included. max keeps the cursor from moving backwards.
                    copy(cursor, child.getStartIndex());
                    cursor = Math.max(cursor, child.getEndIndex() + 1);
                    continue;
                }
                branchTaken = true;
            }
            cursor = populateSection(child, cursor, scope);
        }
        // to is inclusive, hence the +1.
        copy(cursor, to + 1);
    }

    /**
     * Writes a section, with the XML before it from the cursor.
     *
     * @return the cursor after it: past its end, or where it stands for a section that inserts
     *         at a point
     */
    private long populateSection(TemplateSection section, long cursor, Scope scope) throws IOException, TaskException {
        long start = section.getStartIndex();
        long end = section.getEndIndex();
        // For every kind of section, the template from the cursor up to the section's start is
        // written first.
        copy(cursor, start);
        // The usual result: past the section's end, and never behind the current cursor.
        long next = Math.max(cursor, end + 1);
        // Sections that insert at a point return their start rather than their end, so the
        // template text of their range is still copied by the next copy.
        if (section instanceof TemplateErrorSection) {
            TemplateErrorSection error = (TemplateErrorSection) section;
            reportError(error.getMessage(), error.getSuggestions(), error.isOutsideParagraph());
            return Math.max(cursor, start);
        } else if (section instanceof SimpleTemplatePlainTextSection) {
            out.write(((SimpleTemplatePlainTextSection) section).getText());
            return Math.max(cursor, start);
        } else if (section instanceof TemplateXMLAdjustmentSection) {
            out.write(((TemplateXMLAdjustmentSection) section).getXml());
            return Math.max(cursor, start);
        } else if (section instanceof StyleInsertionSection) {
            // The analysis's static new styles are written at the automatic styles point. The
            // offset is then taken after them, so the styles generated later follow them.
            char[] newStyles = ((ODFTemplateAnalysis) analysis).getStaticNewStyles();
            if (((StyleInsertionSection) section).isAutomaticStylesSection()) {
                out.write(newStyles == null ? new char[0] : newStyles);
                automaticStylesOffset = out.getBuffer().length();
            } else {
                // The common styles point only records where the list-style copies will go.
                stylesOffset = out.getBuffer().length();
            }
            return Math.max(cursor, start);
        } else if (section instanceof SimpleTemplateSkipSection || section instanceof TemplateCoordinationSettingSection
                || (section instanceof SubTemplateDefaultParagraphStyleSection && templateMergeCoordinates != null)) {
            // These sections are dropped, range and all. The default paragraph style section is
            // dropped only in a sub-template, where the coordinates are set.
            return next;
        } else if (section instanceof PopulationTemplateCoordinateInjectionSection) {
            if (templateMergeCoordinates != null) {
                // The coordinates are XML-escaped, since they are inserted into the markup.
                out.write(StringUtilities.escapeParsedXmlChars(templateMergeCoordinates));
            }
            return Math.max(cursor, start);
        } else if (section instanceof MasterPageStyleSubTemplateCorrectionSection
                || section instanceof SingleLineSubTemplateCorrectionSection) {
            // In a sub-template, an empty paragraph takes the merge with the paragraph of its
            // bookmark: before a first paragraph whose style starts a master page (so that it keeps
            // its page), and after a last paragraph that holds text.
            if (templateMergeCoordinates != null && (section instanceof SingleLineSubTemplateCorrectionSection
                    || startsMasterPage(start))) {
                // The master page check applies only to
                // MasterPageStyleSubTemplateCorrectionSection; the single-line kind always writes
                // the paragraph in a sub-template.
                out.write("<text:p/>");
            }
            return Math.max(cursor, start);
        } else if (section instanceof SimpleTemplateReferenceSection) {
            populateReference((SimpleTemplateReferenceSection) section, scope);
        } else if (section instanceof SimpleHtmlInjectSection) {
            // The field's value, with an empty or null value writing nothing. Otherwise the HTML
            // is wrapped in a UTF-8 document in a temporary file and registered under a bookmark
            // written here.
            Object html = valueOf(section.getParsedFieldDetails(), scope);
            if (html != null && !"".equals(html.toString())) {
                File file = FileUtilities.createTempFile("dm_", ".html");
                Files.write(file.toPath(), ("<html><head><meta charset=\"utf-8\"/></head><body>" + html + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                // Named from the collection's size before the add, so each entry gets a new
                // number, e.g. DMInsert1 when one file is already in it.
                String bookmark = "DMInsert" + populatedFilesCollection.size();
                populatedFilesCollection.add(bookmark, file, true, null, new AtomicBoolean(), new AtomicBoolean());
                out.write("<text:bookmark text:name=\"" + bookmark + "\"/>");
            }
        } else if (section instanceof SimpleTemplateRepeatableSection) {
            // The repetitions replace the section's whole range, since the method then returns
            // next.
            populateRepeat(section, ((SimpleTemplateRepeatableSection) section).getSectionName(), cursor, scope);
        } else if (section instanceof SimpleTemplateListItem && section.getParsedFieldDetails() != null
                && section.getParsedFieldDetails().isRepeatingSectionStart()
                && !((SimpleTemplateListItem) section).isSingleIteration()) {
            // A list item that starts a repeating section repeats unless it is marked
            // single-iteration. Other list items fall through to the later cases.
            populateRepeat(section, ((SimpleTemplateListItem) section).getSectionName(), cursor, scope);
        } else if (section instanceof TemplateListSection) {
            populateList((TemplateListSection) section, scope);
        } else if (section instanceof SimpleTemplateTableCell && ((SimpleTemplateTableCell) section).getStyle() != null) {
            // A styled cell writes its template up to the style name, then a possibly copied style
            // name, and carries on after the name.
            SimpleTemplateTableCell cell = (SimpleTemplateTableCell) section;
            copy(start, cell.getStyleNameStartIdx());
            out.write(cellStyleName(cell, scope));
            populateChildren(section, cell.getStyleNameEndIdx() + 1, end, scope);
        } else if (section instanceof SimpleTemplateContainer) {
            // The start and end field markup outside innerStart and innerEnd is dropped; only the
            // content between them is written, once.
            populateChildren(section, Math.max(cursor, innerStart(section)), innerEnd(section), scope);
        } else if (section instanceof SimpleTemplateField) {
            populateField((SimpleTemplateField) section, scope);
        } else if (section instanceof SimpleTemplateImage) {
            populateImage((SimpleTemplateImage) section, Math.max(cursor, start), scope);
        } else if (section instanceof TemplateBreakField) {
            ParsedField field = section.getParsedFieldDetails();
            // A break field marked not-last writes nothing in the last repetition, where
            // scope.last is true.
            if (!field.isBreakFieldNotLast() || !scope.last) {
                // A break that had a paragraph of its own becomes an empty paragraph that breaks
                // after itself; one inside a paragraph ends it, and the text after it goes on in a
                // new paragraph that breaks before itself.
                boolean ownParagraph = start == end && xml[(int) end] == '>';
                // Names such as DM_pageBreakAfter for a page break in its own paragraph, or
                // DM_columnBreakBefore for a column break within text.
                String kind = field.isPageBreak() ? "page" : "column";
                String style = "DM_" + kind + (ownParagraph ? "BreakAfter" : "BreakBefore");
                // Each break style is generated once per part; the map only records that it
                // exists.
                if (!generatedStyleNames.containsKey(style)) {
                    generatedStyleNames.put(style, style);
                    generatedAutomaticStyles.append("<style:style style:name=\"" + style + "\" style:family=\"paragraph\">"
                            + "<style:paragraph-properties fo:break-" + (ownParagraph ? "after" : "before") + "=\"" + kind
                            + "\"/></style:style>");
                }
                out.write(ownParagraph ? "<text:p text:style-name=\"" + style + "\"/>"
                        : "</text:p><text:p text:style-name=\"" + style + "\">");
            }
        } else if (end < start) {
            // a marker that population has nothing to write at
            return Math.max(cursor, start);
        } else {
            // Any other section is written with its sub-sections populated in place.
            populateChildren(section, Math.max(cursor, start), end, scope);
        }
        return next;
    }

    /**
     * @return true when the paragraph whose tag starts at the offset has a style that names a
     *         master page
     */
    private boolean startsMasterPage(long offset) {
        // The pattern needs a text:p or text:h start tag with a style name. The match found from
        // the offset must begin exactly there, or the answer is false.
        Matcher tag = Pattern.compile("<text:[ph] [^>]*text:style-name=\"([^\"]*)\"").matcher(CharBuffer.wrap(xml));
        if (!tag.find((int) offset) || tag.start() != offset) {
            return false;
        }
        // Searches the whole part for that style with a non-empty master page name. The pattern
        // needs style:name to come before style:master-page-name in the tag.
        return Pattern.compile("<style:style [^>]*style:name=\"" + Pattern.quote(tag.group(1))
                + "\"[^>]*style:master-page-name=\"[^\"]+\"").matcher(CharBuffer.wrap(xml)).find();
    }

    /**
     * @return where a container's content starts: after the start field's markup
     */
    private static long innerStart(TemplateSection section) {
        // A preamble end of 0 or less means the section has no start markup, so its start index is
        // used.
        return section.getPreAmbleEndIdx() > 0 ? section.getPreAmbleEndIdx() + 1 : section.getStartIndex();
    }

    /**
     * @return where a container's content ends (inclusive): before the end field's markup
     */
    private static long innerEnd(TemplateSection section) {
        // A postamble start of 0 or less means there is no end markup, so the section's end is
        // used.
        return section.getPostAmbleStartIdx() > 0 ? section.getPostAmbleStartIdx() - 1 : section.getEndIndex();
    }

    private void populateRepeat(TemplateSection section, String sectionName, long cursor, Scope scope)
            throws IOException, TaskException {
        NameTerm[] terms = section.getParsedFieldDetails().getTerms();
        NameTerm last = terms[terms.length - 1];
        // All terms but the last give the data that holds the repeated name. The last term names
        // the values and may carry a range.
        Object data = lookup(terms, terms.length - 1, scope);
        String name = last.getLookupName();
        // With no container, or a name without values, nothing is written and the caller skips the
        // section's whole range.
        int count = data instanceof DataProvider ? ((DataProvider) data).getCount(name) : 0;
        if (count == 0) {
            return;
        }
        SteppableRangeIterator iterator;
        try {
            // The iterator gives the indexes of the range that fit the count. A range that does
            // not fit becomes a population error, and the section writes nothing.
            iterator = last.getRangeIterator(count);
        } catch (RangeIteratorException e) {
            populationError("The range of \"" + sectionName + "\" does not fit its " + count + " items: "
                    + e.getMessage());
            return;
        }
        while (iterator.hasNext()) {
            int index = iterator.next();
            Object item = ((DataProvider) data).getValue(name, index);
            // The last of the range, not necessarily the last value of the data. It drives bottom
            // borders and not-last break fields.
            boolean lastItem = !iterator.hasNext();
            // rangeIndex gives the position within the range, so alternating colours and top
            // borders count from the first repetition written.
            Scope itemScope = new Scope(item, name, (DataProvider) data, scope, iterator.rangeIndex(), lastItem);
            // Each repetition writes the content afresh from the template, with the item's scope.
            populateChildren(section, Math.max(cursor, innerStart(section)), innerEnd(section), itemScope);
        }
    }

    /**
     * Writes a list with an xml:id of its own each time it is written again; a list with a
     * continue directive continues the list written before it, and one with a reset directive
     * restarts its numbering under a copy of its list style.
     */
    private void populateList(TemplateListSection section, Scope scope) throws IOException, TaskException {
        // The list's opening tag, from the section's start to the end of that tag.
        long tagEnd = section.getOpenTagEndIdx();
        String tag = new String(xml, (int) section.getStartIndex(), (int) (tagEnd - section.getStartIndex() + 1));
        String xmlId = section.getXmlId();
        // The id this list was last written under in this part, read before the update below so
        // that a continue directive can name it.
        String previousId = xmlId == null ? null : lastListIds.get(xmlId);
        if (xmlId != null) {
            String id = xmlId;
            // Takes the first free id. For example, for list L1 with L1 and L1_1 already used, the
            // id is L1_2.
            for (int n = 1; renderedListIds.contains(id); n++) {
                id = xmlId + "_" + n;
            }
            renderedListIds.add(id);
            lastListIds.put(xmlId, id);
            tag = withAttribute(tag, "xml:id", id);
        }
        // Without an earlier writing in this part, the list asks to continue the numbering;
        // otherwise it continues the list written just before by its id.
        if (section.isContinueListDirective()) {
            tag = previousId == null ? withAttribute(tag, "text:continue-numbering", "true")
                    : withAttribute(tag, "text:continue-list", previousId);
        } else if (section.isResetListDirective() && section.getTextStyleName() != null) {
            // A reset drops any continuation and numbers the resets per style. For example, the
            // second reset of L5 uses the style name L5_DMR2.
            tag = withoutAttribute(withoutAttribute(tag, "text:continue-list"), "text:continue-numbering");
            String styleName = section.getTextStyleName();
            Integer count = (Integer) listResetInfo.get(styleName);
            count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
            listResetInfo.put(styleName, count);
            String copyName = styleName + "_DMR" + count;
            tag = withAttribute(tag, "text:style-name", copyName);
            // When the list style is in this part, its copy joins the generated automatic styles.
            // Otherwise only the name is recorded in the list styles, and listStyleCopies makes
            // the copy for the part that holds the style.
            String style = listStyle(styleName);
            if (style != null) {
                generatedAutomaticStyles.append(renamedStyle(style, copyName));
            } else if (information.getListStyles() != null) {
                information.getListStyles().addBlank(copyName);
            }
        }
        out.write(tag);
        // The rest of the list is written from just after the opening tag.
        populateChildren(section, tagEnd + 1, section.getEndIndex(), scope);
    }

    /**
     * @return the copies of list styles that the content part's resets asked for, made from the
     *         list styles of this part
     */
    private String listStyleCopies() {
        StringBuilder copies = new StringBuilder();
        // Names that have no "_DMR" suffix, or whose base style is not in this part, add nothing.
        String[] names = information.getListStyles() == null ? new String[0] : information.getListStyles().getStyleNames();
        for (int i = 0; i < names.length; i++) {
            int suffix = names[i].lastIndexOf("_DMR");
            String style = suffix == -1 ? null : listStyle(names[i].substring(0, suffix));
            if (style != null) {
                copies.append(renamedStyle(style, names[i]));
            }
        }
        return copies.toString();
    }

    /**
     * @return the text:list-style element of that name in this part, or null
     */
    private String listStyle(String name) {
        // DOTALL lets the element span lines, and the lazy match stops at the first closing tag.
        // Only the first matching element is used.
        Matcher matcher = Pattern.compile("<text:list-style [^>]*style:name=\"" + Pattern.quote(name)
                + "\"[^>]*>.*?</text:list-style>", Pattern.DOTALL).matcher(CharBuffer.wrap(xml));
        return matcher.find() ? matcher.group() : null;
    }

    private static String renamedStyle(String style, String newName) {
        // Only the opening tag's style:name changes; the element's body is kept as it is.
        int tagEnd = style.indexOf('>');
        return withAttribute(style.substring(0, tagEnd + 1), "style:name", newName) + style.substring(tagEnd + 1);
    }

    /**
     * @return the cell's style name, or the name of a copy of its style with the background
     *         colour of this repetition and the borders of the first and last repetitions
     */
    private String cellStyleName(SimpleTemplateTableCell cell, Scope scope) {
        TableCellStyle style = cell.getStyle();
        // The style name exactly as it is written in the template.
        String name = new String(xml, (int) cell.getStyleNameStartIdx(),
                (int) (cell.getStyleNameEndIdx() - cell.getStyleNameStartIdx() + 1));
        // Alternating colours apply only when the first colour is set. Even repetitions (0, 2,
        // ...) take the second colour and odd ones the first, so repetition 0 takes the second
        // colour.
        String colour = style.getAlternatingBackgroundColour1() == null ? null
                : scope.index % 2 == 0 ? style.getAlternatingBackgroundColour2() : style.getAlternatingBackgroundColour1();
        // The top border is used only on the first repetition and the bottom border only on the
        // last; the others keep the original borders.
        String top = scope.index == 0 ? style.getTopBorder() : style.getOrigTopBorder();
        String bottom = scope.last ? style.getBottomBorder() : style.getOrigBottomBorder();
        boolean bordersVary = !Equivalence.equivalentObjects(top, style.getOrigTopBorder())
                || !Equivalence.equivalentObjects(bottom, style.getOrigBottomBorder());
        // With neither a colour nor a changed border, the template's own style name is used.
        if (colour == null && !bordersVary) {
            return name;
        }
        // Each combination of style, colour and borders gets one copy per part, reused by every
        // cell that needs it.
        String key = name + "|" + colour + "|" + top + "|" + bottom;
        String copyName = generatedStyleNames.get(key);
        if (copyName == null) {
            // Numbered from the map's size, e.g. ce1_DMC3 when it already holds two entries. Break
            // styles share the map, so the numbers may skip.
            copyName = name + "_DMC" + (generatedStyleNames.size() + 1);
            generatedStyleNames.put(key, copyName);
            StringBuilder copy = new StringBuilder();
            List tags = style.getTagTexts();
            for (int i = 0; i < tags.size(); i++) {
                String tag = (String) tags.get(i);
                // The first tag text is the style's opening element, so that is where the copy's
                // name goes.
                if (i == 0) {
                    tag = withAttribute(tag, "style:name", copyName);
                } else if (tag.startsWith("<style:table-cell-properties")) {
                    if (colour != null) {
                        tag = withAttribute(tag, "fo:background-color", colour);
                    }
                    if (bordersVary) {
                        // The fo:border shorthand is removed and all four sides are written
                        // separately; a side with no original border becomes "none".
                        tag = withoutAttribute(tag, "fo:border");
                        String[][] borders = {{"fo:border-left", style.getOriginalLeftBorder()},
                                {"fo:border-right", style.getOriginalRightBorder()}, {"fo:border-top", top},
                                {"fo:border-bottom", bottom}};
                        for (int b = 0; b < borders.length; b++) {
                            tag = withAttribute(tag, borders[b][0], borders[b][1] == null ? "none" : borders[b][1]);
                        }
                    }
                }
                copy.append(tag);
            }
            generatedAutomaticStyles.append(copy);
        }
        return copyName;
    }

    /**
     * @return the tag with the attribute set to the value, added before its end when it has none
     */
    private static String withAttribute(String tag, String attribute, String value) {
        // The value is escaped once here and used on both paths.
        String escaped = StringUtilities.escapeParsedXmlChars(value);
        // The leading whitespace makes the match start at a whole attribute name, not at the end
        // of a longer name.
        Matcher matcher = Pattern.compile("\\s" + Pattern.quote(attribute) + "=\"[^\"]*\"").matcher(tag);
        if (matcher.find()) {
            // Replaces the first occurrence in place, with a single space before the name.
            return tag.substring(0, matcher.start()) + " " + attribute + "=\"" + Matcher.quoteReplacement(escaped) + "\""
                    + tag.substring(matcher.end());
        }
        // Inserts before "/>" for an empty element, or before ">" otherwise; e.g. "<a/>" gets the
        // attribute at length minus 2.
        int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
        return tag.substring(0, end) + " " + attribute + "=\"" + escaped + "\"" + tag.substring(end);
    }

    private static String withoutAttribute(String tag, String attribute) {
        // Removes every occurrence together with the whitespace before it.
        return tag.replaceAll("\\s" + Pattern.quote(attribute) + "=\"[^\"]*\"", "");
    }

    /**
     * Inserts a stored template here: a bookmark is written, and the template is populated with
     * the data of this place into the collection, to be inserted at the bookmark by the converter.
     * A lookup whose data has no name inserts nothing.
     */
    private void populateReference(SimpleTemplateReferenceSection section, Scope scope) throws IOException, TaskException {
        String name = section.getTemplateName();
        // A lookup takes the template's name from the data at this place instead of from the
        // field.
        if (section.isLookup()) {
            Object value = valueOf(section.getParsedFieldDetails(), scope);
            if (value == null || "".equals(value.toString())) {
                return;
            }
            name = value.toString();
        }
        Template template;
        try {
            // A template the store cannot give becomes a population error, and nothing is written.
            template = templateStore.getTemplate(new TemplateIdentifier(name));
        } catch (TemplateStoreException e) {
            populationError("There is no template \"" + name + "\" to insert: " + e.getMessage());
            return;
        }
        String bookmark = "DMInsert" + populatedFilesCollection.size();
        out.write("<text:bookmark text:name=\"" + bookmark + "\"/>");
        List<DataProvider> dataPath = new ArrayList<DataProvider>();
        // Collects the nested data from the innermost level outward. Plain item values and the
        // root are left out, since the loop stops at the level without a parent.
        for (Scope level = scope; level.parent != null; level = level.parent) {
            if (level.data instanceof DataProvider) {
                dataPath.add((DataProvider) level.data);
            }
        }
        // The sub-template gets the same top data, with the collected path as its starting
        // context, so its names resolve as they would here.
        PopulationTask task = new PopulationTask(template, dataProvider, populatedFilesCollection, requestedFormats);
        task.setBookmarkName(bookmark);
        task.setTemplateStore(templateStore);
        task.setRendererRegistry(rendererRegistry);
        task.setImageSupplier(imageSupplier);
        task.setPopulationErrorsFatal(populationErrorsFatal);
        // The coordinates "_DMInsertN" keep the sub-template's style names apart from this
        // document's.
        task.setTemplateMergeCoordinates("_" + bookmark);
        task.setPopulationContext(new PopulationContext(dataPath.toArray(new DataProvider[dataPath.size()])));
        try {
            // Populated at once into the same collection, so its own inserts take later bookmark
            // numbers.
            new ODFExplodedTemplatePopulator().process(task);
        } finally {
            // The template is cleaned up even when population fails.
            template.cleanup();
        }
        // Errors in the inserted document count as errors of this one.
        if (task.isErrorsDetectedInDocument()) {
            information.setErrorsDetected(true);
        }
    }

    private void populateField(SimpleTemplateField section, Scope scope) throws IOException, TaskException {
        ParsedField field = section.getParsedFieldDetails();
        if (field.isSetVariable()) {
            // A set-variable field writes nothing. Its value is visible to later fields and to
            // every part that shares the variable map.
            information.getPopulationVariables().put(field.getVariableName(), valueOf(field, scope));
            return;
        }
        // Fields of any other kind write nothing.
        if (!field.isDataLookup() && !field.isVariableLookup() && !field.isDumpField() && !field.isHyperlink()
                && field.getFieldType() != ParsedField.FieldType.EXPRESSION_FIELD) {
            return;
        }
        Object value = valueOf(field, scope);
        String text;
        ParsedField.FieldQualifiers qualifiers = field.getQualifiers();
        if (qualifiers != null && qualifiers.getRendererName() != null) {
            // A missing registry or a null result from it counts as an unknown renderer and
            // becomes a population error.
            text = rendererRegistry == null ? null
                    : rendererRegistry.render(qualifiers.getRendererName(), qualifiers.getRendererParams(), value);
            if (text == null) {
                populationError("There is no renderer named \"" + qualifiers.getRendererName() + "\" for field \""
                        + field.getOriginalFieldText() + "\"");
                return;
            }
        } else {
            // A missing value and nested data both write empty text.
            text = value == null || value instanceof DataProvider ? "" : value.toString();
        }
        String escaped = StringUtilities.escapeParsedXmlChars(text);
        // Outside form fields, newlines and tabs become ODF line-break and tab elements. This
        // happens after escaping, so the element markup itself stays unescaped.
        if (!section.isFormField()) {
            escaped = escaped.replace("\n", "<text:line-break/>").replace("\t", "<text:tab/>");
        }
        if (field.isHyperlink() && text.length() > 0) {
            // The link target comes from the raw text, escaped on its own, not from the text with
            // line-break elements.
            escaped = "<text:a xlink:type=\"simple\" xlink:href=\"" + StringUtilities.escapeParsedXmlChars(text) + "\">"
                    + escaped + "</text:a>";
        }
        out.write(escaped);
    }

    /**
     * Writes an image frame with the picture that the data gives for its lookup name (or a
     * barcode of the data's value drawn for it): the picture is added to the package under a new
     * name, and the frame takes that name and, when fitting, the picture's proportions. With no
     * picture in the data the frame is written as it is.
     */
    private void populateImage(SimpleTemplateImage image, long from, Scope scope) throws IOException, TaskException {
        List<Object[]> edits = new ArrayList<Object[]>();
        String frameName = image.getFrameName();
        if (frameName != null) {
            Integer written = frameNames.get(frameName);
            // For example, the third frame named Img is written as Img_2; the first keeps its
            // name.
            frameNames.put(frameName, Integer.valueOf(written == null ? 1 : written.intValue() + 1));
            if (written != null) {
                edits.add(new Object[]{Long.valueOf(image.getFrameNameStartIdx()), Long.valueOf(image.getFrameNameEndIdx()),
                        frameName + "_" + written});
            }
        }
        // Static images, and images without a field, keep the template's picture.
        byte[] picture = image.isStaticImage() || image.getParsedFieldDetails() == null ? null : picture(image, scope);
        // A picture replaces the template's picture only when the frame names a path for it.
        if (picture != null && image.getImagePath() != null) {
            ImageInfo info = new ImageInfo();
            info.setInput(new ByteArrayInputStream(picture));
            // check tells whether ImageInfo recognises the format. An unrecognised picture is
            // added without an extension.
            boolean known = info.check();
            // For example, Pictures/DMc3.png for the third picture added by the content part. The
            // letter keeps names from the content and styles parts apart.
            String name = "Pictures/DM" + (auxiliaryPart ? "s" : "c") + (information.getPicturesToAdd().size() + 1)
                    + (known ? "." + info.getFormatName().toLowerCase() : "");
            information.getPicturesToAdd().put(name, new ByteArrayInputStream(picture));
            // The old path is removed from the package at the end of populate, when nothing still
            // references it.
            replacedPictures.add(image.getImagePath());
            edits.add(new Object[]{Long.valueOf(image.getImagePathStartIdx()), Long.valueOf(image.getImagePathEndIdx()), name});
            String scaling = image.getImageScalingDefault();
            // The frame's system-settings default is replaced by the populator's own default when
            // one is given.
            if (ImageScalingDefault.SYSTEM_SETTINGS.getValue().equals(scaling) && imageScalingDefault != null) {
                scaling = imageScalingDefault.getValue();
            }
            if (ImageScalingDefault.FIT.getValue().equals(scaling) && known && image.getBarcodeInfo() == null
                    && image.getWidth() > 0 && image.getHeight() > 0 && info.getWidth() > 0 && info.getHeight() > 0) {
                // The smaller ratio keeps the picture inside the frame. For example, a frame of 10
                // by 5 and a picture of 400 by 100 pixels give ratios 0.025 and 0.05, so the
                // picture is written 10 by 2.5 in the frame's unit.
                float scale = Math.min(image.getWidth() / info.getWidth(), image.getHeight() / info.getHeight());
                // Only the number is replaced; the unit after it stays.
                edits.add(new Object[]{Long.valueOf(image.getWidthStartIdx()), Long.valueOf(image.getWidthEndIdx()),
                        String.valueOf(info.getWidth() * scale)});
                edits.add(new Object[]{Long.valueOf(image.getHeightStartIdx()), Long.valueOf(image.getHeightEndIdx()),
                        String.valueOf(info.getHeight() * scale)});
            }
        }
        // The edits are applied in offset order, so the copy between them only moves forward.
        Collections.sort(edits, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return ((Long) a[0]).compareTo((Long) b[0]);
            }
        });
        long cursor = from;
        for (int i = 0; i < edits.size(); i++) {
            long editStart = ((Long) edits.get(i)[0]).longValue();
            copy(cursor, editStart);
            // The text between each edit's start and end is replaced by the escaped new text.
            out.write(StringUtilities.escapeParsedXmlChars((String) edits.get(i)[2]));
            cursor = ((Long) edits.get(i)[1]).longValue() + 1;
        }
        // The rest of the frame is copied as it is.
        copy(cursor, image.getEndIndex() + 1);
    }

    /**
     * @return the picture for an image: a barcode of the data's value, the data's bytes, or the
     *         picture the image supplier has under the name the data gives; null for none
     */
    private byte[] picture(SimpleTemplateImage image, Scope scope) throws IOException, TaskException {
        NameTerm[] terms = image.getParsedFieldDetails().getTerms();
        // All terms are looked up, unlike a repeat, which stops before the last.
        Object value = terms == null ? null : lookup(terms, terms.length, scope);
        // A missing value or an empty string keeps the frame and its picture as they are.
        if (value == null || "".equals(value)) {
            return null;
        }
        // A barcode takes precedence and is drawn from the value's text, whatever its type.
        if (image.getBarcodeInfo() != null) {
            try {
                // Encoding failures and bad barcode settings become a population error, and the
                // frame keeps its picture.
                return barcode(image, value.toString());
            } catch (WriterException | IllegalArgumentException e) {
                populationError("Barcode \"" + image.getLookupName() + "\" cannot show \"" + value + "\": " + e.getMessage());
                return null;
            }
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        // An InputStream value is read directly; any other value is a name for the image supplier
        // to look up.
        InputStream stream = value instanceof InputStream ? (InputStream) value
                : imageSupplier == null ? null : imageSupplier.getImage(value.toString());
        if (stream == null) {
            populationError("There is no image \"" + value + "\" for \"" + image.getLookupName() + "\"");
            return null;
        }
        try {
            // The stream is read whole and closed even when reading fails.
            return stream.readAllBytes();
        } finally {
            stream.close();
        }
    }

    /**
     * Draws the value as a barcode (PNG) of the image's symbology, filling its frame at the
     * barcode's resolution, turned by its orientation.
     */
    private byte[] barcode(SimpleTemplateImage image, String value) throws WriterException, IOException {
        BarcodeInfo barcode = image.getBarcodeInfo();
        // A DPI of zero or less falls back to 300.
        int dpi = barcode.getDpi() > 0 ? barcode.getDpi() : 300;
        boolean turned = barcode.getOrientation() == 90 || barcode.getOrientation() == 270;
        // The frame's size in pixels at the barcode's DPI, from the number and the unit written
        // after it.
        int width = pixels(image.getWidth(), unitAfter(image.getWidthEndIdx()), dpi);
        int height = pixels(image.getHeight(), unitAfter(image.getHeightEndIdx()), dpi);
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // A zero margin lets the bars fill the frame.
        hints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
        if (barcode.getType() == BarcodeType.QR_CODE && barcode.getErrorCorrection() != null) {
            // The setting is an ErrorCorrectionLevel constant name; an unknown name throws
            // IllegalArgumentException, which picture reports.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(barcode.getErrorCorrection()));
        }
        // For a quarter turn, the encoder gets the swapped size, so that after turning the barcode
        // fills the frame.
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.valueOf(barcode.getType().name()),
                turned ? height : width, turned ? width : height, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // A one-bit picture, with its sides swapped for a quarter turn.
        BufferedImage picture = new BufferedImage(turned ? h : w, turned ? w : h, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = matrix.get(x, y) ? 0x000000 : 0xffffff;
                switch (barcode.getOrientation()) {
                    // 90 turns clockwise: the module at (0,0) lands at the top right. 270 turns
                    // the other way. Any orientation other than 90, 180 or 270 is drawn unturned.
                    case 90: picture.setRGB(h - 1 - y, x, rgb); break;
                    case 180: picture.setRGB(w - 1 - x, h - 1 - y, rgb); break;
                    case 270: picture.setRGB(y, w - 1 - x, rgb); break;
                    default: picture.setRGB(x, y, rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Written as PNG.
        ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }

    /**
     * @return the unit written after a length's number (cm, mm, in, pt ...)
     */
    private String unitAfter(long numberEndIdx) {
        // Reads the letters just after the number; e.g. for "2.5cm" with the number ending at the
        // 5, the result is "cm".
        int i = (int) numberEndIdx + 1;
        StringBuilder unit = new StringBuilder();
        while (i < xml.length && Character.isLetter(xml[i])) {
            unit.append(xml[i++]);
        }
        return unit.toString();
    }

    private static int pixels(float length, String unit, int dpi) {
        // For example, 2.54cm at 300 DPI is one inch, which gives 300 pixels. With no unit or an
        // unknown one, the value counts as one inch whatever the length.
        double inches = "cm".equals(unit) ? length / 2.54 : "mm".equals(unit) ? length / 25.4
                : "pt".equals(unit) ? length / 72 : "in".equals(unit) ? length : 1;
        // At least one pixel.
        return Math.max(1, (int) Math.round(inches * dpi));
    }

    /**
     * @return the value of a field: its variable, its expression or its data lookup
     */
    private Object valueOf(ParsedField field, Scope scope) throws IOException, TaskException {
        // && binds tighter here: either a variable lookup, or a dump field that names a variable.
        if (field.isVariableLookup() || field.isDumpField() && field.getVariableName() != null) {
            return information.getPopulationVariables().get(field.getVariableName());
        }
        if (field.isExpression()) {
            return evaluate(field, scope);
        }
        NameTerm[] terms = field.getTerms();
        // A field without terms has no value.
        return terms == null ? null : lookup(terms, terms.length, scope);
    }

    /**
     * A name holds when its value is present and not false; an expression is evaluated on the
     * data.
     */
    private boolean isTrue(ParsedField field, Scope scope) throws IOException, TaskException {
        return isTrue(valueOf(field, scope));
    }

    /**
     * @return false for nothing, false, "false", "" and the number 0
     */
    private static boolean isTrue(Object value) {
        // Numbers are compared as doubles, so 0.0 is false and NaN is true.
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // "false" is matched ignoring case, so "FALSE" is false too.
        return value != null && !Boolean.FALSE.equals(value) && !"false".equalsIgnoreCase(value.toString())
                && !"".equals(value.toString());
    }

    /**
     * Looks up the first termCount terms: the first in the innermost level of the data that holds
     * it (or the variables, or a literal), each further one in the value before it.
     *
     * @return a plain value, a DataProvider, or null when the data has no such value
     */
    private Object lookup(NameTerm[] terms, int termCount, Scope scope) {
        NameTerm first = terms[0];
        Object current;
        int i = 0;
        // A literal or a variable supplies the first value itself, so the walk starts at the
        // second term.
        if (first.isLiteral()) {
            current = first.getLiteral();
            i = 1;
        } else if (first.isVariable()) {
            current = information.getPopulationVariables().get(first.getLookupName());
            i = 1;
        } else {
            // The innermost level holding the name; when none does, the outermost. The walk then
            // looks the first term up in that level's data.
            Scope holder = scope.find(first);
            current = holder.data;
            // a plain item value stands for the first term itself
            i = holder.name != null && !(holder.data instanceof DataProvider) ? 1 : 0;
        }
        // The walk stops at the first missing value, which is then the result.
        for (; i < termCount && current != null; i++) {
            NameTerm term = terms[i];
            if (term.isMethodName()) {
                // Method terms apply to any kind of value, not only to DataProvider.
                current = invoke(current, term);
            } else if (current instanceof DataProvider) {
                DataProvider data = (DataProvider) current;
                String name = term.getLookupName();
                int count = data.getCount(name);
                // A name followed by a parameterless size() gives its count of values without
                // fetching any, e.g. "orders.size()" gives getCount("orders"); the size term is
                // skipped.
                if (i + 1 < termCount && terms[i + 1].isMethodName() && "size".equals(terms[i + 1].getLookupName())
                        && terms[i + 1].getMethodParams() == null) {
                    current = Integer.valueOf(count);
                    i++;
                    continue;
                }
                // a name with no range that a repeat around the field goes through is its current item
                Scope repeat = term.getRange() == null ? scope.repeating(data, name) : null;
                if (repeat != null) {
                    // Inside a repeat of this very name and container, the name stands for the
                    // repetition's item rather than the first value.
                    current = repeat.data;
                    continue;
                }
                // A name without a range, outside any repeat of it, gives its first value.
                int index = 0;
                if (term.getRange() != null) {
                    try {
                        SteppableRangeIterator iterator = term.getRangeIterator(count);
                        // A range gives its first index. An empty range or a range that does not
                        // fit gives -1, and so no value.
                        index = iterator.hasNext() ? iterator.next() : -1;
                    } catch (RangeIteratorException e) {
                        index = -1;
                    }
                }
                // An index outside 0 to count-1 gives no value.
                current = index < 0 || index >= count ? null : data.getValue(name, index);
            } else {
                // A plain value has no named values below it.
                current = null;
            }
        }
        return current;
    }

    /**
     * Calls a method that the data offers: a public method of the value's class of that name
     * taking its parameters as strings.
     */
    private static Object invoke(Object target, NameTerm term) {
        Method method = findMethod(target, term);
        if (method == null) {
            return null;
        }
        try {
            // The term's parameters are passed as strings. With no parameters, a null array calls
            // the method without arguments.
            return method.invoke(target, (Object[]) term.getMethodParams());
        } catch (Exception e) {
            // Any failure of the call is logged and gives no value instead of stopping population.
            logger.warn("Method \"" + term.getFullTerm() + "\" failed", e);
            return null;
        }
    }

    private static Method findMethod(Object target, NameTerm term) {
        // When several methods fit, the first that getMethods returns is used, and that order is
        // not defined. getMethods includes public inherited methods.
        int paramCount = term.getMethodParams() == null ? 0 : term.getMethodParams().length;
        Method[] methods = target == null ? new Method[0] : target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            boolean allStrings = true;
            for (int t = 0; t < types.length; t++) {
                allStrings &= types[t] == String.class;
            }
            if (methods[i].getName().equals(term.getLookupName()) && types.length == paramCount && allStrings) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Evaluates a field's expression on the data: || and &&, the comparisons of
     * {@link ParsedField.Operator}, + - * / %, ! and unary -, parentheses, quoted strings, numbers
     * and names of data or variables.
     *
     * @return a Boolean, Number or String, or null
     */
    private Object evaluate(ParsedField field, Scope scope) throws IOException, TaskException {
        // The whole string must be read. Text left over after the top-level expression is an
        // error.
        String expression = field.getExpression().getExpressionString();
        try {
            ExpressionReader reader = new ExpressionReader(expression, scope);
            Object value = reader.or();
            if (reader.peek() != null) {
                throw new IllegalArgumentException("unexpected \"" + reader.peek() + "\"");
            }
            return value;
        } catch (RuntimeException e) {
            populationError("Expression \"" + expression + "\" of field \"" + field.getOriginalFieldText()
                    + "\" cannot be evaluated: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads an expression token by token, evaluating as it goes (highest precedence innermost).
     */
    private class ExpressionReader {
        private final String text;
        private final Scope scope;
        /**
         * The index of the next unread character.
         */
        private int position;

        ExpressionReader(String text, Scope scope) {
            this.text = text;
            this.scope = scope;
        }

        Object or() {
            Object value = and();
            // Both sides are always read, since the text must be consumed, and the result is a
            // Boolean.
            while (accept("||")) {
                Object right = and();
                value = Boolean.valueOf(isTrue(value) || isTrue(right));
            }
            return value;
        }

        private Object and() {
            Object value = comparison();
            while (accept("&&")) {
                Object right = comparison();
                value = Boolean.valueOf(isTrue(value) && isTrue(right));
            }
            return value;
        }

        private Object comparison() {
            Object value = sum();
            // Two-character operators come first, so "<=" is not read as "<" followed by "=". Only
            // one comparison is read, so comparisons do not chain.
            String[] operators = {"==", "!=", "<=", ">=", "=", "<", ">"};
            for (int i = 0; i < operators.length; i++) {
                if (accept(operators[i])) {
                    // "==" is evaluated as the "=" operator.
                    String name = "==".equals(operators[i]) ? "=" : operators[i];
                    return ParsedField.Operator.getOperator(name).compute(value, sum());
                }
            }
            return value;
        }

        private Object sum() {
            Object value = product();
            while (true) {
                if (accept("+")) {
                    Object right = product();
                    // Adds when both sides read as numbers, otherwise concatenates, with null as
                    // empty. So 'a' + 1 gives "a1", while '2' + 3 gives 5, because number parses
                    // strings.
                    value = isNumber(value) && isNumber(right) ? arithmetic('+', value, right)
                            : String.valueOf(value == null ? "" : value) + (right == null ? "" : right);
                } else if (accept("-")) {
                    // Subtraction is always numeric; a side that is not a number throws
                    // NumberFormatException.
                    value = arithmetic('-', value, product());
                } else {
                    return value;
                }
            }
        }

        private Object product() {
            Object value = unary();
            while (true) {
                String operator = accept("*") ? "*" : accept("/") ? "/" : accept("%") ? "%" : null;
                if (operator == null) {
                    return value;
                }
                value = arithmetic(operator.charAt(0), value, unary());
            }
        }

        private Object unary() {
            if (accept("!")) {
                return Boolean.valueOf(!isTrue(unary()));
            }
            if (accept("-")) {
                // Negation is computed as 0 minus the operand, so "-x" on a non-number throws.
                return arithmetic('-', Long.valueOf(0), unary());
            }
            return operand();
        }

        private Object operand() {
            skipSpaces();
            // A parenthesised sub-expression starts again at the lowest precedence.
            if (accept("(")) {
                Object value = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing ')'");
                }
                return value;
            }
            // A quoted literal runs to the next quote, with no escapes, so it cannot contain a
            // quote.
            if (position < text.length() && text.charAt(position) == '\'') {
                int end = text.indexOf('\'', position + 1);
                if (end == -1) {
                    throw new IllegalArgumentException("missing quote");
                }
                String value = text.substring(position + 1, end);
                position = end + 1;
                return value;
            }
            // A bare operand runs up to whitespace, an operator character or an unmatched closing
            // bracket. Characters inside brackets or quotes are kept, so "[my-name]" and "a.b('x
            // y')" each stay one operand.
            int start = position;
            int depth = 0;
            boolean quoted = false;
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && (c == '(' || c == '[')) {
                    depth++;
                } else if (!quoted && (c == ')' || c == ']')) {
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                } else if (!quoted && depth == 0 && (Character.isWhitespace(c) || "=!<>&|+-*/%".indexOf(c) != -1)) {
                    break;
                }
                position++;
            }
            String operand = text.substring(start, position);
            if (operand.isEmpty()) {
                throw new IllegalArgumentException("missing operand at " + start);
            }
            try {
                // Text without a dot is read as a Long and text with a dot as a Double, e.g. "3"
                // and "2.5"; anything else, such as "a.b", is treated as a name.
                return operand.indexOf('.') == -1 ? (Object) Long.valueOf(operand) : (Object) Double.valueOf(operand);
            } catch (NumberFormatException e) {
                // a name
            }
            NameTerm[] terms;
            try {
                // A name is parsed as a field name and looked up like a field's terms.
                terms = FieldParser.parse(operand).getTerms();
            } catch (TemplateParseException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            return terms == null ? null : lookup(terms, terms.length, scope);
        }

        String peek() {
            skipSpaces();
            // The unread rest of the text, or null at its end; evaluate uses it to detect leftover
            // input.
            return position < text.length() ? text.substring(position) : null;
        }

        private boolean accept(String token) {
            skipSpaces();
            // A plain prefix match at the current position, after any spaces.
            if (text.startsWith(token, position)) {
                position += token.length();
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }
    }

    private static boolean isNumber(Object value) {
        try {
            number(value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Any other value is parsed from its trimmed text, e.g. " 7 " gives 7. null becomes "null"
        // and throws NumberFormatException, so isNumber treats it as not a number.
        String text = String.valueOf(value).trim();
        return text.indexOf('.') == -1 ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
    }

    private static Object arithmetic(char operator, Object left, Object right) {
        Number a = number(left);
        Number b = number(right);
        // Two Longs stay integer arithmetic, wrapping on overflow, except for division, which
        // always goes through double, so 7 / 2 gives 3.5.
        if (a instanceof Long && b instanceof Long && operator != '/') {
            long x = a.longValue();
            long y = b.longValue();
            return Long.valueOf(operator == '+' ? x + y : operator == '-' ? x - y : operator == '*' ? x * y : x % y);
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        double result = operator == '+' ? x + y : operator == '-' ? x - y : operator == '*' ? x * y
                : operator == '/' ? x / y : x % y;
        // A whole, finite result comes back as a Long, so 6 / 2 gives 3. NaN stays a Double, since
        // it never equals itself.
        return result == Math.rint(result) && !Double.isInfinite(result) ? (Object) Long.valueOf((long) result)
                : (Object) Double.valueOf(result);
    }

    /**
     * A fault found while populating: thrown when population errors are fatal, else written into
     * the document.
     */
    private void populationError(String message) throws IOException, TaskException {
        reportError(message, null, false);
    }

    private void reportError(String message, String[] suggestions, boolean outsideParagraph)
            throws IOException, TaskException {
        // The flags are set before the fatal check, so they hold whether or not the error is
        // thrown.
        information.setErrorsDetected(true);
        if (auxiliaryPart) {
            stylesErrors = true;
        } else {
            contentErrors = true;
        }
        if (populationErrorsFatal) {
            // With fatal errors, population stops here and nothing about the error is written.
            throw new TaskException(new PopulationException(message));
        }
        logger.warn("Template error written into the document: " + message);
        StringBuilder text = new StringBuilder("[Template error: ").append(message);
        for (int i = 0; suggestions != null && i < suggestions.length; i++) {
            // For example, message x with suggestions a and b gives "[Template error: x (a; b)]".
            text.append(i == 0 ? " (" : "; ").append(suggestions[i]).append(i == suggestions.length - 1 ? ")" : "");
        }
        text.append(']');
        String escaped = StringUtilities.escapeParsedXmlChars(text.toString());
        // An error outside a paragraph is wrapped in a paragraph of its own.
        out.write(outsideParagraph ? "<text:p>" + escaped + "</text:p>" : escaped);
    }

    private void copy(long from, long to) throws IOException {
        // A range that is empty or runs backwards writes nothing.
        if (to > from) {
            out.write(xml, (int) from, (int) (to - from));
        }
    }

    /**
     * A level of the data: the data of a repeat's item (or a plain item value), with the repeat's
     * name and the data it repeats from, in the level around it.
     */
    private static class Scope {
        /**
         * The level's data: a DataProvider, or a plain item value of a repeat.
         */
        final Object data;
        final String name;
        /**
         * The data the repeat takes its items from. It is compared by identity when a lookup
         * checks whether a name is being repeated.
         */
        final DataProvider container;
        /**
         * Null only for the root level.
         */
        final Scope parent;
        /** The repetition of the innermost repeat, and whether it is the last. */
        final int index;
        final boolean last;

        Scope(Object data, String name, DataProvider container, Scope parent, int index, boolean last) {
            this.data = data;
            this.name = name;
            this.container = container;
            this.parent = parent;
            this.index = index;
            this.last = last;
        }

        /**
         * @return the innermost level holding the term, or the outermost when none does
         */
        Scope find(NameTerm term) {
            Scope scope = this;
            // The root is never tested: it is returned when reached, whether or not it holds the
            // term.
            while (scope.parent != null && !scope.holds(term)) {
                scope = scope.parent;
            }
            return scope;
        }

        /**
         * @return the innermost level that repeats the name of that container, or null
         */
        Scope repeating(DataProvider of, String repeatName) {
            Scope scope = this;
            // Matches both the container, by identity, and the repeat's name, so a name repeated
            // from different data is not mistaken for this one.
            while (scope != null && (scope.container != of || !repeatName.equals(scope.name))) {
                scope = scope.parent;
            }
            return scope;
        }

        private boolean holds(NameTerm term) {
            // A plain item value holds only its own repeat name.
            if (name != null && !(data instanceof DataProvider)) {
                return name.equals(term.getLookupName());
            }
            if (term.isMethodName()) {
                // A method term is held when the level's data has a matching public method.
                return findMethod(data, term) != null;
            }
            // Nested data holds a name when it has at least one value under it.
            return data instanceof DataProvider && ((DataProvider) data).getCount(term.getLookupName()) > 0;
        }
    }
}
