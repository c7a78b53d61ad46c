/*
 * Walks an ODF document as a stream of tags and text chunks and builds a tree of template sections
 * under a SimpleTemplateRoot, which is then stored on the ODFTemplateAnalysis. The sections cover
 * fields, conditional and repeating sections, tables, lists, images, skip sections, style
 * insertion and errors. The streaming analyser calls tag for each XML tag and contentChunk for
 * each text run, passing a history window of earlier elements (nearest first) and a future window
 * of elements still to come; finish must be called once at the end. xmlContext mirrors the stack
 * of open tags, sectionManager the stack of open sections, pendingStyle the style block being
 * read, and tagCallbacks the actions waiting for a later closing tag. Field text is parsed by
 * FieldParser and routed through handleFieldText and handleField, which use computeSectionRange to
 * decide whether a field fills its whole paragraph. Errors are thrown when throwOnError is set and
 * otherwise become error sections.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.SimpleBookmarkedTemplateSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateEndOfBodySection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableHeaderRows;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNameableSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.TemplateTableRow;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.properties.SimplePropertiesProvider;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import com.lanrarix.util.xml.XMLUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {
    private static final String TEXT_P_OPEN = "<text:p";
    private static final String TEXT_P_CLOSE = "</text:p";
    private static final String TEXT_SPAN_OPEN = "<text:span";
    private static final String TEXT_SPAN_CLOSE = "</text:span";
    private static final String TEXT_H_OPEN = "<text:h";
    private static final String TEXT_H_CLOSE = "</text:h";
    private static final String TEXT_S_OPEN = "<text:s";
    private static final String TEXT_S_CLOSE = "</text:s";
    private static final String SOFT_PAGE_BREAK_OPEN = "<text:soft-page-break";
    private static final String SOFT_PAGE_BREAK_CLOSE = "</text:soft-page-break";
    /** Characters that may follow a tag name. */
    private static final char[] TAG_END_CHARS = new char[] { ' ', '>' };
    private static final String OFFICE_TEXT_OPEN = "<office:text";
    private static final String OFFICE_TEXT_CLOSE = "</office:text";
    /**
     * Prefix that a text-input description inside a bookmark and a form field's text must start
     * with. It defaults to the empty string, so every startsWith check against it passes and
     * substring(fieldPrefix.length()) removes nothing.
     */
    final static String fieldPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.prefix"), "");
    final static String stripParaIfBlankPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.stripParaIfBlank.prefix"), "");
    /**
     * Form control names that start with this prefix (default "fld_") are template fields, and the
     * prefix is cut off to get the name. For example, form:name "fld_agree" gives the name
     * "agree".
     */
    final static String formFieldPrefix = DMProperties.getString("lanrarix.analyzer.formfield.prefix", "fld_");
    /**
     * When false, form:text, form:textarea and form:checkbox tags skip their form branches in tag
     * and fall through to the branches after them.
     */
    private final static boolean formFieldProcess = DMProperties.getBoolean("lanrarix.analyzer.formfield.process", true);
    /**
     * Both keys are read each time an HTML-inject lookup field is handled. Unset, the default
     * false makes such a field inside an open draw:text-box (first key) or draw:custom-shape
     * (second key) a TemplateParseException.
     */
    private static final String TEXTBOX_LOOKUP_ALLOW_KEY = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInTextbox";
    private static final String SHAPE_LOOKUP_ALLOW_KEY = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInShape";
    /**
     * Read per instance. It only takes effect when the handler is not for a sub-template; then
     * every complete text:list-style block is appended to stylesToPromoteToStylesXml.
     */
    private final boolean promoteListStylesToStylesXml = DMProperties.getBoolean("lanrarix.analyzer.list.numbering.promoteListStylesToStylesXml");
    private static final String STRETCH = "stretch";
    private static final String FIT = "fit";
    /**
     * The five image bookmark prefixes are tested by ImageBookmark.of in declaration order, and
     * the first match wins. A name must therefore not also start with a prefix tested earlier; for
     * example, if "img_" were configured as bookmarkPrefix, every "img_" image would get
     * SYSTEM_SETTINGS scaling from the first test.
     */
    private static final String bookmarkPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix"), "bm_");
    private static final String imgBookmarkPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.default"), "img_");
    private static final String stretchBookmarkPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.stretch"), "imgstretch_");
    private static final String fitBookmarkPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.fit"), "imgfit_");
    private static final String defaultImageScaling = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.image.scaling.default"), STRETCH);
    private static final String qrcodeBookmarkPrefix = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.qrcode"), "qrcode_");
    /**
     * Upper bound on the tags gathered into one pendingStyle (default 50). Going past it aborts
     * with a RuntimeException, so an unclosed style:style cannot absorb the rest of the document.
     */
    private static final int styleElementsMax = DMProperties.getInt("lanrarix.analyzer.style.elements.max", 50);
    /**
     * When true, reportError logs every reported exception at warn level before deciding whether
     * to throw it or turn it into an error section.
     */
    private static final boolean logAllErrors = DMProperties.getBoolean("lanrarix.analyzer.error.log.all", false);
    private static final String chunkMaxInMemoryKey = "lanrarix.analyzer.chunk.maxInMemory";
    /**
     * contentChunk rejects any text chunk longer than this many characters (default 4096) with a
     * RuntimeException whose message names the key.
     */
    private static final int chunkMaxInMemory = DMProperties.getInt(chunkMaxInMemoryKey, 4096);
    private static final String historySizeKey = "lanrarix.analyzer.history.size";
    /**
     * Only used in the message raised when the history and future windows are too small for
     * computeSectionRange to locate a field's paragraph.
     */
    private final int historySize = DMProperties.getInt(historySizeKey);
    /**
     * When true, image sections record the span of the frame's draw:name value. Unbookmarked named
     * frames inside a repeatable section or table also become static image sections.
     */
    private final boolean replaceImageNames = DMProperties.getBoolean("lanrarix.analyzer.image.replaceNames");


    /**
     * Opening-tag constants have no closing '>' because the helpers below add the terminator
     * themselves. hasOpenTag needs a space or '>' after the name, so "<text:p" matches "<text:p>"
     * and "<text:p text:style-name=...>" but not "<text:page...".
     */
    private static final String TEXT_DESCRIPTION_ATTR = "text:description";
    private static final String TEXT_INPUT_OPEN = "<text:text-input";
    private static final String TEXT_STYLE_NAME_ATTR = "text:style-name";
    private static final String TEXT_INPUT_CLOSE = "</text:text-input";
    private static final String BACKGROUND_IMAGE_TAG = "<style:background-image/>";
    private static final String STYLE_OPEN = "<style:style";
    private static final String STYLE_CLOSE = "</style:style>";
    private static final String STYLE_NAME_ATTR = "style:name";
    private static final String STYLE_DISPLAY_NAME_ATTR = "style:display-name";
    private static final String DRAW_FRAME_OPEN = "<draw:frame";
    private static final String DRAW_FRAME_CLOSE = "</draw:frame>";
    private static final String CUSTOM_SHAPE_OPEN = "<draw:custom-shape";
    private static final String DRAW_IMAGE_OPEN = "<draw:image";
    private static final String LOEXT_MIME_ATTR = "loext:mime-type";
    private static final String DRAW_MIME_ATTR = "draw:mime-type";
    private static final String BOOKMARK_START_OPEN = "<text:bookmark-start";
    private static final String BOOKMARK_END_OPEN = "<text:bookmark-end";
    private static final String BOOKMARK_OPEN = "<text:bookmark";
    private static final String XLINK_HREF_ATTR = "xlink:href";
    private static final String SVG_WIDTH_ATTR = "svg:width";
    private static final String SVG_HEIGHT_ATTR = "svg:height";
    private static final String TEXT_NAME_ATTR = "text:name";
    private static final String LIST_OPEN = "<text:list";
    private static final String LIST_CLOSE = "</text:list";
    private static final String LIST_STYLE_OPEN = "<text:list-style";
    private static final String LIST_STYLE_CLOSE = "</text:list-style";
    private static final String CONTINUE_NUMBERING_ATTR = "text:continue-numbering";
    private static final String CONTINUE_LIST_ATTR = "text:continue-list";
    private static final String XML_ID_ATTR = "xml:id";
    private static final String LIST_ITEM_OPEN = "<text:list-item";
    private static final String LIST_ITEM_CLOSE = "</text:list-item>";
    private static final String DATABASE_DISPLAY_OPEN = "<text:database-display";
    private static final String DATABASE_DISPLAY_CLOSE = "</text:database-display>";
    private static final String COLUMN_NAME_ATTR = "text:column-name";
    /**
     * Each StringOption pairs the table: tag with its loext: twin; the *Option helpers accept
     * either spelling, so table handling is identical for both.
     */
    private static final StringOption TABLE_ROW_TAGS = new StringOption("<table:table-row", "<loext:table-row");
    private static final StringOption TABLE_ROW_CLOSE_TAGS = new StringOption("</table:table-row>", "</loext:table-row>");
    private static final String KEEP_TOGETHER_ATTR = "fo:keep-together";
    public static final StringOption TABLE_TAGS = new StringOption("<table:table", "<loext:table");
    private static final StringOption TABLE_CLOSE_TAGS = new StringOption("</table:table>", "</loext:table>");
    private static final StringOption TABLE_CELL_TAGS = new StringOption("<table:table-cell", "<loext:table-cell");
    private static final StringOption TABLE_CELL_CLOSE_TAGS = new StringOption("</table:table-cell>", "</loext:table-cell>");
    private static final StringOption TABLE_COLUMN_TAGS = new StringOption("<table:table-column", "<loext:table-column");
    private static final String TABLE_STYLE_NAME_ATTR = "table:style-name";
    private static final StringOption TABLE_HEADER_ROWS_TAGS = new StringOption("<table:table-header-rows", "<loext:table-header-rows");
    private static final StringOption TABLE_HEADER_ROWS_CLOSE_TAGS = new StringOption("</table:table-header-rows", "</loext:table-header-rows");
    private static final String TOC_OPEN = "<text:table-of-content";
    private static final String MANIFEST_CLOSE = "</manifest:manifest";
    private static final String DRAW_NAME_ATTR = "draw:name";
    private static final String AUTO_STYLES_CLOSE = "</office:automatic-styles>";
    private static final String AUTO_STYLES_OPEN = "<office:automatic-styles>";
    private static final String AUTO_STYLES_EMPTY = "<office:automatic-styles/>";
    private static final String STYLES_CLOSE = "</office:styles>";
    private static final String DEFAULT_STYLE_OPEN = "<style:default-style";
    private static final String DEFAULT_STYLE_CLOSE = "</style:default-style>";
    private static final String STYLE_FAMILY_ATTR = "style:family";
    private static final String FORM_TEXT_OPEN = "<form:text";
    private static final String FORM_TEXTAREA_OPEN = "<form:textarea";
    private static final String FORM_CHECKBOX_OPEN = "<form:checkbox";
    private static final String FORM_NAME_ATTR = "form:name";
    private static final String FORM_CURRENT_VALUE_ATTR = "form:current-value";
    private static final String FORM_CURRENT_STATE_ATTR = "form:current-state";
    private static final String FORM_LABEL_ATTR = "form:label";
    private static final String DRAW_TEXT_BOX_OPEN = "<draw:text-box";
    private static final String SVG_TITLE_OPEN = "<svg:title";
    private static final String SVG_TITLE_CLOSE = "</svg:title>";
    private static final String SVG_DESC_OPEN = "<svg:desc";
    private static final String SVG_DESC_CLOSE = "</svg:desc>";
    static final String NUMBER_COLUMNS_REPEATED_ATTR = "table:number-columns-repeated";
    /**
     * Read when a table cell opens: columns spanned defaults to 1 when absent, while rows spanned
     * is only set when present.
     */
    static final String NUMBER_COLUMNS_SPANNED_ATTR = "table:number-columns-spanned";
    static final String NUMBER_ROWS_SPANNED_ATTR = "table:number-rows-spanned";
    /**
     * Appended to a style name when rewriteStyleForMasterPage copies a paragraph style without its
     * master page attribute. Style "P3" becomes "P3" followed by this marker, both in the new
     * style and in the rewritten text:p tag.
     */
    private static final String MASTER_PAGE_MARKER = "DMNMP";
    /**
     * A paragraph style:style whose text contains this attribute is collected as
     * KIND_MASTER_PARAGRAPH instead of KIND_PARAGRAPH.
     */
    private static final String MASTER_PAGE_NAME_ATTR = "style:master-page-name";

    private static final String displayNameUniqueKey = "lanrarix.analyzer.style.displayName.uniqueDuringPopulation";
    /**
     * Each behaviour flag below follows one pattern: a DMProperties default read per instance,
     * which the constructor overrides with the PropertiesProvider's value under the same key.
     */
    private final boolean displayNameUniqueDuringPopulation = DMProperties.getBoolean(displayNameUniqueKey, true);
    /**
     * When true, every tag matched as a style:style opening tag that carries style:display-name
     * gets a PopulationTemplateCoordinateInjectionSection placed just after that attribute's
     * value.
     */
    private final boolean displayNameUniqueFlag;

    private static final String injectLeadParaKey = "lanrarix.analyzer.style.master.injectCompensatingLeadParaInSubTemplate";
    private final boolean injectLeadParaDefault = DMProperties.getBoolean(injectLeadParaKey, true);
    /**
     * When true and this is not a sub-template, a MasterPageStyleSubTemplateCorrectionSection is
     * placed before the first body paragraph, heading, list or table of contents; tables only
     * record the position.
     */
    private final boolean injectLeadParaFlag;

    private static final String injectTrailParaKey = "lanrarix.analyzer.style.master.injectCompensatingTrailParaInSubTemplate";
    private final boolean injectTrailParaDefault = DMProperties.getBoolean(injectTrailParaKey, true);
    /**
     * When true and this is not a sub-template, a SingleLineSubTemplateCorrectionSection is placed
     * before </office:text> if a text element follows the last paragraph or heading start tag in
     * the history window.
     */
    private final boolean injectTrailParaFlag;

    private static final String stripDefaultParaStyleKey = "lanrarix.analyzer.style.sub.stripDefaultParaStyle";
    private final boolean stripDefaultParaStyleDefault = DMProperties.getBoolean(stripDefaultParaStyleKey, true);
    /**
     * When true, a <style:default-style> of family paragraph is wrapped in a
     * SubTemplateDefaultParagraphStyleSection that runs to its closing tag.
     */
    private final boolean stripDefaultParaStyleFlag;



    //===========================================================
    // FIELDS
    //===========================================================

    private final StyleMap paraStyles = new StyleMap();
    /**
     * newStyles holds rewritten style copies, as lists of tag strings keyed by the marked name,
     * and finish publishes them through setStaticNewStyles. paraStyles, just above, holds
     * XMLIndexedTag lists keyed by style name and is filled by endPendingStyle.
     */
    private final StyleMap newStyles = new StyleMap();
    /**
     * The style:style block currently being read, from its opening tag to </style:style>. While it
     * is set, tags that match no earlier branch of tag are appended to it.
     */
    private PendingStyle pendingStyle;
    /**
     * Stack of open sections; the constructor starts the root, and finish ends it and reads it
     * back with getRootSection.
     */
    private final SectionManager sectionManager = new SectionManager();
    /**
     * Shares both style maps so that repair tags built when a container ends are rewritten with
     * the same master page copies as field open sequences.
     */
    private TagLineageTracker lineageTracker = new TagLineageTracker(paraStyles, newStyles);
    /**
     * Callbacks fired when a later tag matches their tagName (and attribute filter). They are
     * processed at the end of every tag call and all discarded when a TemplateParseException is
     * reported there.
     */
    private List tagCallbacks = new ArrayList();
    /**
     * Innermost open tag, with parents as the stack below it. pushContext pushes on opening tags
     * and pops on closing tags; it is null before the first opening tag.
     */
    private XMLContext xmlContext;
    /**
     * These three flags accumulate over every table closed so far, and finish copies them onto the
     * analysis.
     */
    private boolean hasDynamicTableStyling;
    private boolean hasTableFields;
    private boolean hasMergedNonBreakingRows;
    /**
     * Table cell style name to TableCellStyle, created on the first cell style. When the map
     * exists, a cell naming an unregistered style aborts with a RuntimeException.
     */
    private HashMap tableCellStyles;
    /**
     * Start indexes of paragraphs already turned into skip sections by handleFieldText or
     * handleField. A paragraph holding both a section start and an end field is therefore skipped
     * only once.
     */
    private HashMap skipSectionKeys;
    /**
     * Index just after the first paragraph or heading opening tag; 0 until one is seen, then never
     * changed. finish and the barcode and validation checks use it as the fallback error position.
     */
    private long lastParagraphStart;
    /**
     * Set from the first paragraph only: true when it was an empty tag. finish passes it as the
     * outsideParagraph flag of a fallback error section.
     */
    private boolean inParagraph;
    /**
     * Start index of the first body content tag. The zero check in tag makes the lead correction
     * happen at most once.
     */
    private long masterPageCorrectionStart;
    /**
     * When true, finish neither calls validateAnalysis nor reports callbacks that were never
     * fired.
     */
    private boolean skipFinalAnalysisValidation;
    private final ODFTemplateAnalysis analysis;
    private final boolean isSubTemplate;
    private final boolean throwOnError;
    private final boolean trimFieldNames;
    /**
     * The escaped prefix, suffix and lengths hold the XML-escaped forms of the delimiters, which
     * is how they appear in tag and attribute text. All are null or -1 when plain-text fields are
     * disabled.
     */
    private final String escapedPlainPrefix;
    private final String plainTextPrefix;
    private final String escapedPlainSuffix;
    private final String plainTextSuffix;
    private final int escapedPrefixLength;
    private final int escapedSuffixLength;
    private final boolean plainTextEnabled;
    /**
     * Set when a noTableAlternating field appears outside any table. TableAnalyzer.analyze
     * receives it for every table closed afterwards.
     */
    private boolean noTableAlternatingSeen;
    /**
     * Created on the first barcode field. finish hands it to linkBarcodesToImages and reports the
     * first entry still left as a reference to a missing image.
     */
    private List barcodeFields = null;
    /**
     * xml:id of the most recent list that had one. A later list with continue-numbering="true" and
     * no continue-list is linked to it in listTree.
     */
    private String lastListName;
    /**
     * Null when plain-text fields are disabled; every use is guarded by plainTextEnabled or a null
     * check.
     */
    private final PlainTextFieldCollector plainTextCollector;
    /**
     * Skip sections created for plain-text comments in contentChunk. finish merges those that
     * overlap and removes siblings they enclose.
     */
    private final List skipSections = new ArrayList();
    /**
     * Child-to-parent links between lists, built from xml:id with continue-list or
     * continue-numbering, and stored on the analysis in finish.
     */
    private final ListTree listTree = new ListTree();
    /**
     * Accumulated text of whole list-style blocks. A sub-template that has this set inserts it as
     * plain text before </office:styles>.
     */
    private TextBuffer stylesToPromoteToStylesXml;
    /**
     * Names of list styles whose text is captured. It may be supplied through the setter; list
     * reset fields add blank entries to it.
     */
    private ListStyles listStyles;



    //===========================================================
    // CONSTRUCTORS
    //===========================================================

    public ODFHandlerObfImpl(ODFTemplateAnalysis analysis, boolean isSubTemplate, boolean throwOnError, String plainTextPrefix, String plainTextSuffix, boolean trimFieldNames, PropertiesProvider propertiesProvider) throws TemplateParseException {
        // Plain-text delimiters must be both given or both absent, and each at least 2 characters
        // after sanitising; anything else is a TemplateParseException before any state is built.
        // The flags are then resolved and the root section started.
        this.analysis = analysis;
        this.isSubTemplate = isSubTemplate;
        this.throwOnError = throwOnError;
        // Sanitised before measuring. The sanitised forms are stored on the analysis, and the
        // escaped forms are used for matching.
        final String escapedPrefix = StringUtilities.sanitise(plainTextPrefix);
        final String escapedSuffix = StringUtilities.sanitise(plainTextSuffix);
        this.trimFieldNames = trimFieldNames;
        // The three cases that follow: prefix with a valid suffix enables plain text, a suffix
        // alone is an error, and neither leaves the feature off.
        boolean hasPrefix = !StringUtilities.isEmpty(escapedPrefix);
        boolean hasSuffix = !StringUtilities.isEmpty(escapedSuffix);

        if (hasPrefix) {
            if (!hasSuffix) {
                throw new TemplateParseException("A plain text field prefix has been specified but no suffix");
            }

            // Prefix and suffix must each be at least 2 characters long
            if (escapedPrefix.length() < 2) {
                throw new TemplateParseException("You cannot specify a plain text field prefix of less than 2 characters");
            }

            if (escapedSuffix.length() < 2) {
                throw new TemplateParseException("You cannot specify a plain text field suffix of less than 2 characters");
            }

            analysis.setPlainTextFieldPrefix(escapedPrefix);
            analysis.setPlainTextFieldSuffix(escapedSuffix);

            this.plainTextPrefix = escapedPrefix;
            this.plainTextSuffix = escapedSuffix;

            // Matching happens against the escaped forms because field text in the document is
            // XML-escaped. A prefix such as "[[" has nothing to escape and keeps length 2.
            this.escapedPlainPrefix = StringUtilities.escapeParsedXmlChars(escapedPrefix);
            this.escapedPlainSuffix = StringUtilities.escapeParsedXmlChars(escapedSuffix);
            this.escapedPrefixLength = escapedPlainPrefix.length();
            this.escapedSuffixLength = escapedPlainSuffix.length();

            plainTextEnabled = true;
            plainTextCollector = new PlainTextFieldCollector(escapedPlainPrefix, escapedPlainSuffix);
        } else if (hasSuffix) {
            throw new TemplateParseException("A plain text field suffix has been specified but no prefix");
        } else {
            // With plain text off the lengths are -1 and the collector is null. The final fields
            // are still all assigned, as Java requires.
            plainTextEnabled = false;
            this.plainTextPrefix = null;
            this.plainTextSuffix = null;
            this.escapedPlainPrefix = null;
            this.escapedPlainSuffix = null;
            this.escapedPrefixLength = -1;
            this.escapedSuffixLength = -1;
            this.plainTextCollector = null;
        }

        // A null provider is replaced with a SimplePropertiesProvider so the four lookups below
        // need no null check.
        if (propertiesProvider == null) {
            propertiesProvider = new SimplePropertiesProvider();
        }
        displayNameUniqueFlag = propertiesProvider.getBoolean(displayNameUniqueKey, displayNameUniqueDuringPopulation);
        injectLeadParaFlag = propertiesProvider.getBoolean(injectLeadParaKey, injectLeadParaDefault);
        injectTrailParaFlag = propertiesProvider.getBoolean(injectTrailParaKey, injectTrailParaDefault);
        stripDefaultParaStyleFlag = propertiesProvider.getBoolean(stripDefaultParaStyleKey, stripDefaultParaStyleDefault);

        // Add root section
        SimpleTemplateRoot root = new SimpleTemplateRoot();
        // The root is the bottom of the section stack; finish treats any other current section at
        // the end as a section that was never ended.
        sectionManager.startSection(root);
    }


    //===========================================================
    // PUBLIC METHODS
    //===========================================================

    @Override
    public void contentChunk(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) throws IOException,
            TemplateParseException {

        // Size guard before any work: a chunk longer than chunkMaxInMemory fails the whole
        // analysis rather than being split.
        if (text.length() > chunkMaxInMemory) {
            throw new RuntimeException("Chunk bigger ("+text.length()+") than configured max. The property \""+chunkMaxInMemoryKey+"\" controls this and is set to:"+chunkMaxInMemory);
        }

        // Text chunks only matter for plain-text fields; tag fields are found in tag.
        if (plainTextEnabled) {
            // Index of the chunk's first character, used as the fallback error position. For
            // example, endIdx 109 and length 10 give 100.
            long chunkStartIdx = endIdx - text.length() + 1;
            try {
                CollectingPlainTextField ptFieldCollector;
                // The collector consumes the chunk, may complete several fields, and next() drains
                // them one at a time until it returns null.
                plainTextCollector.process(text, endIdx, xmlContext, history, future);
                while ((ptFieldCollector = plainTextCollector.next()) != null) {

                    // A non-comment name is treated as a field only if it starts with a letter,
                    // '$', '{' or '[' and does not end in whitespace. With trimFieldNames off, "
                    // name" is ignored; with it on, the name becomes "name" and is accepted.
                    final String fieldName = trimFieldNames  ? ptFieldCollector.getFieldName().trim() : ptFieldCollector.getFieldName();
                    // Comments become skip sections. The default span runs from the comment start,
                    // or from its first collected skip section, to its end; it widens to the whole
                    // paragraph when the history and future windows show both paragraph bounds.
                    if (ptFieldCollector.isComment()) {
                        final ODFContentAnalyzer.BufferedElementList fieldStartHistoryView = ptFieldCollector.fieldStartHistoryView;
                        long startIdx = ptFieldCollector.startIdx;
                        long endIdxFinal = ptFieldCollector.endIdx;
                        SimpleTemplateSkipSection skipSection = ptFieldCollector.getSkipSections() == null ? null : ptFieldCollector.getSkipSections()[0];
                        if (skipSection != null) {

                            //Mark the index to use for the start
                            startIdx = skipSection.getStartIndex();
                        }
                        // Uses the history captured when the comment started, since the comment
                        // may span several chunks. With matchStartAndEnd false, either </text:p>
                        // or </text:h> ends the paragraph.
                        ODFContentAnalyzer.BufferedElement[] beElements = findParaBounds(fieldStartHistoryView, future, false);
                        ODFContentAnalyzer.BufferedElement startElement = beElements[0];
                        ODFContentAnalyzer.BufferedElement endElement = beElements[1];

                        if (startElement != null && endElement != null) {
                            //Use the bounds of the paragraph when valid
                            startIdx = startElement.getStartIdx();
                            endIdxFinal = endElement.endIdx;
                        }

                        // Only sections that addSkipSection returns are remembered, so finish can
                        // merge overlapping comment skips.
                        skipSection = sectionManager.addSkipSection(startIdx, endIdxFinal);
                        if (skipSection != null) {
                            skipSections.add(skipSection);
                        }

                    } else if (fieldName.length() >= 1 && (
                            Character.isLetter(fieldName.charAt(0)) || '$' == fieldName.charAt(0) || '{' == fieldName.charAt(0) ||  '[' == fieldName.charAt(0)) &&
                            !Character.isWhitespace(fieldName.charAt(fieldName.length() - 1))
                            ) {

                        // These collector skip sections are registered with the manager but not
                        // added to the skipSections list, so finish does not merge them.
                        final SimpleTemplateSkipSection[] skipSections = ptFieldCollector.getSkipSections();

                        //Add skip sections to the manager
                        if (skipSections != null) {

                            for (int i = 0; i < skipSections.length; i++) {
                                final SimpleTemplateSkipSection section = skipSections[i];
                                sectionManager.addSkipSection(section.getStartIndex(), section.getEndIndex());
                            }
                        }

                        // Plain-text fields pass selfClosing and selfClosed as true, so any
                        // section completes at once instead of waiting for a closing tag. The
                        // chunk text feeds the containment check.
                        handleFieldText(true, fieldName, ptFieldCollector.startIdx, ptFieldCollector.endIdx, true, false, history, future, text);
                    }
                }
            } catch (TemplateParseException e) {
                //Reset the current field
                plainTextCollector.clear();
                // The partial field was discarded just above, so the next prefix starts fresh.
                // reportError rethrows, or inserts an error section at the exception's own index,
                // or at the chunk start when that index is 0.
                reportError(e, chunkStartIdx);
            }
        }
    }

    /**
     * Determine word-processing formatting areas
     */
    private void checkWritableAreas(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) {
        // No tag has been opened yet, so no paragraph or span can hold writable text.
        if (xmlContext == null) {
            return;
        }
        // Innermost first, ending at office:text. The current tag is already on the context stack,
        // because pushContext runs before this method.
        String[] lineage = xmlContext.getTagLineage(true, true);

        if (lineage != null && lineage.length > 0) {
            boolean startsParagraph = isParagraphOpen(text);
            boolean endsParagraph = isParagraphClose(text);
            boolean startsSpan = isSpanOpen(text);
            boolean endsSpan = isSpanClose(text);
            boolean inDrawFrame = lineageHasFrame(lineage);
            boolean inCustomShape = lineageHasCustomShape(lineage);

            //Text directly before this tag inside a paragraph or span is writable
            if (history.size() > 0 && !history.get(0).isTag) {
                // The parent check reads xmlContext.parent after this tag's push or pop. A text
                // element just before this tag, inside a paragraph or span, becomes a writable
                // area from its start to one past its end.
                boolean parentIsParagraph = parentTagIs(TEXT_P_OPEN);
                boolean parentIsSpan = parentTagIs(TEXT_SPAN_OPEN);
                if (parentIsParagraph || parentIsSpan) {
                    ODFContentAnalyzer.BufferedElement prevElement = history.get(0);
                    analysis.addWritableArea(prevElement.getStartIdx(), prevElement.endIdx + 1, parentIsSpan, inDrawFrame, inCustomShape, false);
                }
            }

            // After an opening paragraph or span, the gap from just past this tag to the start of
            // the next tag is writable. For example, a tag ending at 50 and a next tag of 11
            // characters ending at 70 give 51 to 60.
            if (startsParagraph || startsSpan) {
                //Find the next tag
                ODFContentAnalyzer.BufferedElement nextElement;
                for (int i = 0; i < future.size(); i++) {
                    nextElement = future.get(i);
                    if (nextElement.isTag) {
                        // Start of the next tag is its endIdx minus its length plus one; only the
                        // first tag in the future window is used.
                        analysis.addWritableArea(endIdx + 1, nextElement.endIdx - nextElement.data.length() + 1, startsSpan, inDrawFrame, inCustomShape, false);
                        break;
                    }
                }
            }

            // Before a closing paragraph or span, the gap from just after the previous tag to the
            // start of this closing tag is writable.
            if (endsParagraph || endsSpan) {
                //Find the previous tag
                ODFContentAnalyzer.BufferedElement prevElement;
                for (int i = 0; i < history.size(); i++) {
                    prevElement = history.get(i);
                    if (prevElement.isTag) {
                        analysis.addWritableArea(prevElement.endIdx + 1, endIdx - text.length() + 1, endsSpan, inDrawFrame, inCustomShape, false);
                        break;
                    }
                }

                // After </text:p>, the gap up to the next tag is also recorded, with the final
                // flag set to true.
                if (endsParagraph) {
                    //Find the tag that comes next
                    ODFContentAnalyzer.BufferedElement nextElement;
                    for (int i = 0; i < future.size(); i++) {
                        nextElement = future.get(i);
                        if (nextElement.isTag) {
                            analysis.addWritableArea(endIdx + 1, nextElement.endIdx - nextElement.data.length() + 1, false, inDrawFrame, inCustomShape, true);
                            break;
                        }
                    }
                }
            }

            // An empty text:p or text:h has no gaps, so zero-length areas are added at its start
            // and just after it to keep a position available.
            boolean isEmptyTag = isEmptyTag(text, TEXT_P_OPEN);
            if (!isEmptyTag) {
                isEmptyTag = isEmptyTag(text, TEXT_H_OPEN);
            }
            if (isEmptyTag) {
                //Empty content still represents a hint to formatting, make sure something will still be marked as writable
                analysis.addWritableArea(endIdx - text.length() + 1, endIdx - text.length() + 1, endsSpan, inDrawFrame, inCustomShape, true);
                analysis.addWritableArea(endIdx + 1, endIdx + 1, endsSpan, inDrawFrame, inCustomShape, true);
            }

            // A tag nested directly in a paragraph or span marks the gap before it (when opening
            // or self-closing) or after it (when closing). The parent lineage decides the frame
            // and shape flags.
            if (lineage.length > 1) {
                String parentTag = lineage[1];
                String[] parentLineage = new String[lineage.length - 1];
                System.arraycopy(lineage, 1, parentLineage, 0, parentLineage.length);
                boolean parentFrame = lineageHasFrame(parentLineage);
                boolean parentCustomShape = lineageHasCustomShape(parentLineage);
                // The parent tag text is wrapped in a TextBuffer so the same open-tag helpers can
                // test it.
                boolean parentParagraph = isParagraphOpen(new TextBuffer(parentTag));
                boolean parentSpan = isSpanOpen(new TextBuffer(parentTag));
                if (parentParagraph || parentSpan) {
                    boolean selfClosing = isSelfClosing(text);
                    if (isOpeningTag(text) || selfClosing) {
                        if (history.size() > 0) {
                            //Find the previous tag
                            ODFContentAnalyzer.BufferedElement prevElement;
                            for (int i = 0; i < history.size(); i++) {
                                prevElement = history.get(i);
                                if (prevElement.isTag) {
                                    analysis.addWritableArea(prevElement.endIdx + 1, endIdx - text.length() + 1, parentSpan, parentFrame, parentCustomShape, false);
                                    break;
                                }
                            }
                        }
                    } else if (isClosingTagStart(text) || selfClosing) {

                        //Find the tag that comes next
                        ODFContentAnalyzer.BufferedElement nextElement;
                        for (int i = 0; i < future.size(); i++) {
                            nextElement = future.get(i);
                            if (nextElement.isTag) {
                                analysis.addWritableArea(endIdx + 1, nextElement.endIdx - nextElement.data.length() + 1, parentSpan, parentFrame, parentCustomShape, false);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Main per-tag handler. It records positions, pushes the context, finds writable areas, and
     * then runs the first matching branch of one long else-if chain. Afterwards it fires any
     * waiting callbacks whose tag this is, so branch order decides which meaning a tag gets.
     */
    @Override
    public void tag(TextBuffer text, long endIdx, final ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) throws IOException, TemplateParseException {

        // Absolute index of the tag's '<'. For example, a 9-character tag ending at 108 starts at
        // 100.
        final long startIdx = endIdx - text.length() + 1;
        try {
            //Ignore any xml processing instructions
            if (text.startsWith("<?"))
                return;

            // Mark the first body content so a master page correction can be applied
            if (injectLeadParaFlag && !isSubTemplate && masterPageCorrectionStart == 0
                    && (hasOpenTag(text, TEXT_P_OPEN) || hasOpenTag(text, TEXT_H_OPEN)
                        || hasOpenTag(text, LIST_OPEN) || hasOpenTagOption(text, TABLE_TAGS)
                        || hasOpenTag(text, TOC_OPEN))) {

                // Tables only record the position and get no correction section. Other first body
                // tags get one, added with an end of startIdx - 1 so it sits just before the tag.
                if (!hasOpenTagOption(text, TABLE_TAGS)) {
                    MasterPageStyleSubTemplateCorrectionSection section = new MasterPageStyleSubTemplateCorrectionSection(startIdx);
                    sectionManager.addSection(section, startIdx - 1, history);
                }

                // Any nonzero value stops the check above for the rest of the document.
                masterPageCorrectionStart = startIdx;
            }

            // lastParagraphStart is set once, from the first paragraph or heading tag, whether it
            // is empty or not.
            if (lastParagraphStart != 0) {
                //Nothing to do here
            } else if (hasOpenTag(text, TEXT_P_OPEN) || hasOpenTag(text, TEXT_H_OPEN)) {
                // hasOpenTag also matches self-closing paragraphs, so this check tells the two
                // forms apart.
                if (isEmptyTag(text, TEXT_P_OPEN) || isEmptyTag(text, TEXT_H_OPEN)) {
                    // An empty paragraph: errors placed here are outside a paragraph
                    lastParagraphStart = endIdx + 1;
                    inParagraph = true;
                } else {
                    lastParagraphStart = endIdx + 1;
                    inParagraph = false;
                }
            }

            // Parsed once and shared by every branch. A ParseException here escapes through the
            // outer catch as a TemplateParseException instead of becoming an error section.
            final XMLIndexedTag indexedTag = XMLIndexedTagParser.parse(text, startIdx);
            // The wrapper section ends only if it is still the current section when
            // </style:default-style> arrives; otherwise the close is ignored here.
            if (stripDefaultParaStyleFlag) {
                //Track the default paragraph style so it can be stripped
                if (hasOpenTag(text, DEFAULT_STYLE_OPEN)) {
                    XMLIndexedAttribute attribute = indexedTag.getAttribute(STYLE_FAMILY_ATTR);
                    if (attribute != null && "paragraph".equals(attribute.getValue())) {
                        SubTemplateDefaultParagraphStyleSection section = new SubTemplateDefaultParagraphStyleSection(indexedTag.getStartIdx());
                        sectionManager.startSection(section);
                    }
                } else if (isClosingTag(text,DEFAULT_STYLE_CLOSE)) {
                    // Guards against ending a different section when no default paragraph style
                    // section was started.
                    if (sectionManager.getCurrentSection() instanceof SubTemplateDefaultParagraphStyleSection) {
                        sectionManager.endSection(SubTemplateDefaultParagraphStyleSection.class, endIdx, history);
                    }
                }
            }

            // Track tag lineages to see if we need to re-write paragraph tags to cope with master page problem
            lineageTracker.observeTag(indexedTag);

            // Push context BEFORE handling new tags
            pushContext(text, startIdx);
            // Inside an open plain-text comment the method returns here, before any branch and
            // before the callback loop, so tags inside comments have no effect at all.
            if (plainTextEnabled) {
                // While inside a comment, tags are not processed
                if (plainTextCollector.inComment()) {
                    return;
                } else if (hasOpenTag(text, TEXT_SPAN_OPEN) || isClosingTag(text, TEXT_SPAN_CLOSE) ||
                        hasOpenTag(text, SOFT_PAGE_BREAK_OPEN) || isClosingTag(text, SOFT_PAGE_BREAK_CLOSE) || isEmptyTag(text, SOFT_PAGE_BREAK_OPEN) ||
                        isEmptyTag(text, BOOKMARK_OPEN) || isEmptyTag(text, BOOKMARK_END_OPEN) || isEmptyTag(text, BOOKMARK_START_OPEN) ) {
                    //Text spans are ok to keep containing fields.
                } else {
                    // Any other tag ends a partly collected plain-text field, so a field cannot
                    // run across paragraphs, frames or other structure.
                    plainTextCollector.clear();
                }
            }

            // Runs after pushContext, so the lineage already includes this tag when it is an
            // opening tag.
            checkWritableAreas(text, endIdx, history, future);

            //Handle database field defs in separate tags
            if (hasOpenTag(text, TEXT_INPUT_OPEN) && parentTagIs(BOOKMARK_START_OPEN)) {
                // A text-input directly inside a bookmark-start is a field only when its
                // description starts with fieldPrefix. The field starts at the bookmark start, and
                // applyBookmark ends it at the matching bookmark-end.
                XMLIndexedAttribute fieldDescAttr = indexedTag.getAttribute(TEXT_DESCRIPTION_ATTR);
                if (fieldDescAttr != null) {
                    String fieldDesc = fieldDescAttr.getValue();
                    ParsedField parsedField = FieldParser.parse(fieldDesc);
                    if (fieldDesc.startsWith(fieldPrefix)) {

                        // The parent context is the bookmark-start confirmed by parentTagIs above.
                        XMLIndexedTag bmStartTag = xmlContext.parent.getIndexedTag();
                        SimpleTemplateField field = new SimpleTemplateField();
                        field.setStartIndex(bmStartTag.getStartIdx());
                        field.setFieldName(fieldDesc.substring(fieldPrefix.length()));
                        field.setParsedFieldDetails(parsedField);
                        // isEnd and trimPrefix are both true, so the field's end index is set when
                        // the bookmark-end with the same text:name arrives.
                        applyBookmark(field, bmStartTag, true, fieldPrefix, true);
                        sectionManager.startSection(field);
                    }
                }
            } else if (isClosingTag(text, DATABASE_DISPLAY_CLOSE) || isClosingTag(text, TEXT_INPUT_CLOSE)) {
                // Ending database display
                if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
                    // A closing field tag ends whichever of these four section types is current.
                    // Any other current section is left open, and a pending callback may still act
                    // on the same tag below.
                    sectionManager.endSection(SimpleTemplateField.class, endIdx, history);
                } else if (sectionManager.getCurrentSection() instanceof SimpleTemplateReferenceSection) {
                    sectionManager.endSection(SimpleTemplateReferenceSection.class, endIdx, history);
                } else if (sectionManager.getCurrentSection() instanceof TemplateBreakField) {
                    sectionManager.endSection(TemplateBreakField.class, endIdx, history);
                } else if (sectionManager.getCurrentSection() instanceof SimpleHtmlInjectSection) {
                    sectionManager.endSection(SimpleHtmlInjectSection.class, endIdx, history);
                }
            } else if (hasOpenTag(text, DATABASE_DISPLAY_OPEN) || hasOpenTag(text, TEXT_INPUT_OPEN)) {
                // Starting database display
                boolean isTextInputField = hasOpenTag(text, TEXT_INPUT_OPEN);

                // The field name comes from text:description for text-input and from
                // text:column-name for database-display. Tags without that attribute are ignored.
                XMLIndexedAttribute fieldNameAttr = indexedTag.getAttribute(isTextInputField ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
                if (fieldNameAttr != null) {
                    // selfClosed comes from "/>", so an empty database-display completes at once,
                    // while an open one waits for its closing tag through a callback.
                    handleFieldText(false, fieldNameAttr.getValue(), indexedTag.getStartIdx(), indexedTag.getEndIdx(), text.endsWith("/>"), isTextInputField, history, future, null);
                }
            } else if (text.equals(BACKGROUND_IMAGE_TAG)) {
            } else if (hasOpenTag(text, DRAW_IMAGE_OPEN)) {
                // An image counts when draw:image is self-closing inside an open frame (the frame
                // is the current context) or is an opening tag whose parent is the frame.
                if (inDrawFrame() || parentTagIs(DRAW_FRAME_OPEN)) {
                    // First choice is a bookmark-start earlier in history that comes before any
                    // bookmark-end. Otherwise a single <text:bookmark/> right after </draw:frame>
                    // is used, in which case the image starts at the frame.
                    ODFContentAnalyzer.BufferedElement bookmarkElement = findImageBookmarkStart(history);
                    boolean bookmarkAfterFrame = false;
                    if (bookmarkElement == null) {
                        bookmarkElement = findFrameImageElement(future);
                        bookmarkAfterFrame = true;
                    }
                    if (bookmarkElement != null) {
                        // Start of the bookmark tag: its endIdx minus its length plus one.
                        long bookmarkStartIdx = bookmarkElement.endIdx - bookmarkElement.data.length() + 1;
                        XMLContext bookmarkContext = new XMLContext(bookmarkElement.data, bookmarkStartIdx);
                        XMLIndexedAttribute bookmarkNameAttr = bookmarkContext.getIndexedTag().getAttribute(TEXT_NAME_ATTR);
                        String bookmarkName = bookmarkNameAttr == null ? null : bookmarkNameAttr.getValue();
                        ImageBookmark imageBookmark = ImageBookmark.of(bookmarkName);
                        // An image section still open with a bookmarked name means the bookmark
                        // covers a second image, which is rejected.
                        if (sectionManager.getCurrentSection() instanceof SimpleTemplateImage && imageBookmark.isBookmarked()) {
                            throw new TemplateParseException("Bookmarked image contains multiple images \""
                                    + bookmarkName + "\"", new String[]{"re-apply the bookmark to a single image."},
                                    indexedTag.getStartIdx(), true);
                        }
                        if (imageBookmark.isBookmarked()) {
                            SimpleTemplateImage image = new SimpleTemplateImage();
                            long imageStartIdx;
                            // With a trailing bookmark the image starts at the frame tag: the
                            // current context when the frame is current, else the parent, which
                            // must be a frame.
                            if (bookmarkAfterFrame) {
                                if (inDrawFrame()) {
                                    imageStartIdx = xmlContext.tagStartIdx;
                                } else {
                                    if (!parentTagIs(DRAW_FRAME_OPEN)) {
                                        throw new TemplateParseException("Cannot find expected containing frame for image named \""
                                                + bookmarkName + "\"",
                                                new String[]{"Make sure your section starts and finishes are only in the same list item"},
                                                indexedTag.getStartIdx(), true);
                                    }
                                    imageStartIdx = xmlContext.parent.tagStartIdx;
                                }
                            } else {
                                // With a leading bookmark the image starts at the bookmark-start
                                // tag, so the section also covers the bookmark.
                                imageStartIdx = bookmarkContext.getIndexedTag().getStartIdx();
                            }
                            image.setStartIndex(imageStartIdx);
                            image.setImageTagStartIdx(indexedTag.getStartIdx());
                            image.setImageTagEndIdx(indexedTag.getEndIdx());
                            image.setImageScalingDefault(imageBookmark.scaling().getValue());
                            // trimPrefix is !bookmarkAfterFrame: only bookmark-start/bookmark-end
                            // pairs get an end callback, since the single bookmark after the frame
                            // has no end tag.
                            applyBookmark(image, bookmarkContext.getIndexedTag(), true, imageBookmark.prefix(), !bookmarkAfterFrame);
                            // Lookup name is the bookmark name minus its prefix; with default
                            // prefixes "img_logo" gives "logo".
                            String lookupName = bookmarkNameAttr.getValue().substring(imageBookmark.prefix().length());
                            image.setLookupName(lookupName);
                            image.setParsedFieldDetails(FieldParser.parse(lookupName));
                            XMLIndexedAttribute hrefAttr = indexedTag.getAttribute(XLINK_HREF_ATTR);
                            if (hrefAttr != null) {
                                image.setImagePath(hrefAttr.getValue());
                                image.setImagePathStartIdx(hrefAttr.getValueStartIdx());
                                image.setImagePathEndIdx(hrefAttr.getValueEndIdx());
                            }
                            // Size and name are read from the frame: the current context when
                            // draw:image is self-closing inside it, otherwise the parent.
                            XMLIndexedTag frameTag = inDrawFrame() ? xmlContext.getIndexedTag() : xmlContext.getParent().getIndexedTag();
                            if (replaceImageNames) {
                                XMLIndexedAttribute frameNameAttr = frameTag.getAttribute(DRAW_NAME_ATTR);
                                if (frameNameAttr != null) {
                                    image.setFrameName(frameNameAttr.getValue());
                                    image.setFrameNameStartIdx(frameNameAttr.getValueStartIdx());
                                    image.setFrameNameEndIdx(frameNameAttr.getValueEndIdx());
                                }
                            }
                            XMLIndexedAttribute widthAttr = frameTag.getAttribute(SVG_WIDTH_ATTR);
                            if (widthAttr != null) {
                                String value = widthAttr.getValue();
                                // Units are removed before parsing, and the end index is pulled
                                // back by the unit length. For "4.80cm" the width is 4.8 and the
                                // span covers "4.80" only.
                                String number = stripTrailingLetters(value);
                                image.setWidth(Float.parseFloat(number));
                                image.setWidthStartIdx(widthAttr.getValueStartIdx());
                                image.setWidthEndIdx(widthAttr.getValueEndIdx() - (value.length() - number.length()));
                            }
                            XMLIndexedAttribute heightAttr = frameTag.getAttribute(SVG_HEIGHT_ATTR);
                            if (heightAttr != null) {
                                String value = heightAttr.getValue();
                                String number = stripTrailingLetters(value);
                                image.setHeight(Float.parseFloat(number));
                                image.setHeightStartIdx(heightAttr.getValueStartIdx());
                                image.setHeightEndIdx(heightAttr.getValueEndIdx() - (value.length() - number.length()));
                            }
                            // The image section ends at the end of the next </draw:frame>, which
                            // is the closing tag of this frame.
                            addPendingTag(DRAW_FRAME_CLOSE, null, null, new TagCallback() {
                                @Override
                                public TagCallback onTag(XMLIndexedTag frameCloseTag) throws TemplateParseException {
                                    sectionManager.endSection(SimpleTemplateImage.class, frameCloseTag.getEndIdx(), history);
                                    return null;
                                }
                            });
                            // A qrcode-prefixed name attaches QR barcode details to the image; a
                            // failure to build them becomes a TemplateParseException at the image
                            // tag.
                            if (imageBookmark.prefix() != null && imageBookmark.prefix().equals(qrcodeBookmarkPrefix)) {
                                try {
                                    image.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE));
                                } catch (BarcodeException e) {
                                    throw new TemplateParseException("Unable to create a QR barcode for \""
                                            + bookmarkName + "\"", null, indexedTag.getStartIdx(), true);
                                }
                            }
                            sectionManager.startSection(image);
                        }
                    } else if (xmlContext != null && xmlContext.getIndexedTag().getAttribute(DRAW_NAME_ATTR) != null) {
                        // Without a bookmark the frame's draw:name decides: a name with an image
                        // prefix is a field image, and an unprefixed name may become a static
                        // image.
                        XMLIndexedAttribute frameNameAttr = xmlContext.getIndexedTag().getAttribute(DRAW_NAME_ATTR);
                        String frameName = frameNameAttr == null ? null : frameNameAttr.getValue();
                        ImageBookmark imageBookmark = ImageBookmark.of(frameName);
                        boolean inTable = findEnclosingSection(SimpleTemplateTable.class) != null;
                        // Static images are created only when name replacement is on, the name has
                        // no image prefix, and the frame lies inside a repeatable section or
                        // table.
                        boolean staticImage = replaceImageNames && !imageBookmark.isBookmarked() && (inRepeatableSection() || inTable);
                        if (imageBookmark.isBookmarked() || staticImage) {
                            // A prefixed frame whose next element is another draw:image holds two
                            // images. The suggestion mentions SVG when either image's mime type,
                            // loext:mime-type first and then draw:mime-type, starts with
                            // "image/svg".
                            if (imageBookmark.isBookmarked() && future.get(0).isTag && hasOpenTag(future.get(0).data, DRAW_IMAGE_OPEN)) {
                                XMLIndexedTag nextImageTag = XMLIndexedTagParser.parse(future.get(0).data, future.get(0).getStartIdx());
                                XMLIndexedAttribute mimeAttr = indexedTag.getAttribute(LOEXT_MIME_ATTR);
                                if (mimeAttr == null) {
                                    mimeAttr = indexedTag.getAttribute(DRAW_MIME_ATTR);
                                }
                                boolean isSvg = mimeAttr != null && mimeAttr.getValue().startsWith("image/svg");
                                XMLIndexedAttribute nextMimeAttr = nextImageTag.getAttribute(LOEXT_MIME_ATTR);
                                if (nextMimeAttr == null) {
                                    nextMimeAttr = nextImageTag.getAttribute(DRAW_MIME_ATTR);
                                }
                                boolean nextIsSvg = nextMimeAttr != null && nextMimeAttr.getValue().startsWith("image/svg");
                                String[] suggestions;
                                if (!nextIsSvg && !isSvg) {
                                    suggestions = new String[]{"re-insert a single image as the placeholder."};
                                } else {
                                    suggestions = new String[]{"don't use an SVG image as placeholder",
                                            "re-insert a single image as the placeholder."};
                                }
                                // The error is placed at the enclosing paragraph's start when it
                                // is found; otherwise at the image tag, marked as outside a
                                // paragraph.
                                ODFContentAnalyzer.BufferedElement paraStart = findParaBounds(history, future, false)[0];
                                throw new TemplateParseException("Image frame contains multiple images \""
                                        + frameName + "\"", suggestions,
                                        paraStart == null ? indexedTag.getStartIdx() : paraStart.getStartIdx(),
                                        paraStart == null);
                            }
                            SimpleTemplateImage image = new SimpleTemplateImage();
                            image.setStartIndex(xmlContext.getIndexedTag().getStartIdx());
                            image.setImageTagStartIdx(indexedTag.getStartIdx());
                            image.setImageTagEndIdx(indexedTag.getEndIdx());
                            // For a prefixed name the prefix is removed before unbracketing; a
                            // static image keeps the whole frame name.
                            String lookupName = FieldParserCommon.unbracket(imageBookmark.isBookmarked() ? frameName.substring(imageBookmark.prefix().length()) : frameName);
                            image.setLookupName(lookupName);
                            if (imageBookmark.isBookmarked()) {
                                image.setImageScalingDefault(imageBookmark.scaling().getValue());
                                image.setParsedFieldDetails(FieldParser.parse(lookupName));
                            } else if (staticImage) {
                                // Static images get no parsed field details, unlike prefixed ones.
                                image.setStaticImage(true);
                            }
                            XMLIndexedAttribute hrefAttr = indexedTag.getAttribute(XLINK_HREF_ATTR);
                            if (hrefAttr != null) {
                                image.setImagePath(hrefAttr.getValue());
                                image.setImagePathStartIdx(hrefAttr.getValueStartIdx());
                                image.setImagePathEndIdx(hrefAttr.getValueEndIdx());
                            }
                            XMLIndexedTag frameTag = xmlContext.getIndexedTag();
                            if (replaceImageNames) {
                                XMLIndexedAttribute nameAttr = frameTag.getAttribute(DRAW_NAME_ATTR);
                                if (nameAttr != null) {
                                    image.setFrameName(nameAttr.getValue());
                                    image.setFrameNameStartIdx(nameAttr.getValueStartIdx());
                                    image.setFrameNameEndIdx(nameAttr.getValueEndIdx());
                                }
                            }
                            XMLIndexedAttribute widthAttr = frameTag.getAttribute(SVG_WIDTH_ATTR);
                            if (widthAttr != null) {
                                String value = widthAttr.getValue();
                                String number = stripTrailingLetters(value);
                                image.setWidth(Float.parseFloat(number));
                                image.setWidthStartIdx(widthAttr.getValueStartIdx());
                                image.setWidthEndIdx(widthAttr.getValueEndIdx() - (value.length() - number.length()));
                            }
                            XMLIndexedAttribute heightAttr = frameTag.getAttribute(SVG_HEIGHT_ATTR);
                            if (heightAttr != null) {
                                String value = heightAttr.getValue();
                                String number = stripTrailingLetters(value);
                                image.setHeight(Float.parseFloat(number));
                                image.setHeightStartIdx(heightAttr.getValueStartIdx());
                                image.setHeightEndIdx(heightAttr.getValueEndIdx() - (value.length() - number.length()));
                            }
                            addPendingTag(DRAW_FRAME_CLOSE, null, null, new TagCallback() {
                                @Override
                                public TagCallback onTag(XMLIndexedTag frameCloseTag) throws TemplateParseException {
                                    sectionManager.endSection(SimpleTemplateImage.class, frameCloseTag.getEndIdx(), history);
                                    return null;
                                }
                            });
                            if (imageBookmark.prefix() != null && imageBookmark.prefix().equals(qrcodeBookmarkPrefix)) {
                                try {
                                    image.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE));
                                } catch (BarcodeException e) {
                                    throw new TemplateParseException("Unable to create a QR barcode for \""
                                            + frameName + "\"", null, indexedTag.getStartIdx(), true);
                                }
                            }
                            sectionManager.startSection(image);
                        }
                    }
                }
            } else if (hasOpenTag(text, STYLE_OPEN)) {

                //Capture styles of interest
                final boolean isTableCellStyle = text.indexOf("style:family=\"table-cell\"") != -1;
                // Family detection is a plain substring search of the tag text, so it depends on
                // the exact quoting style:family="...".
                final boolean isTableRowStyle = text.indexOf("style:family=\"table-row\"") != -1;
                final boolean isParaStyle = text.indexOf("style:family=\"paragraph\"") != -1;
                final boolean isMasterParaStyle = isParaStyle && text.indexOf(MASTER_PAGE_NAME_ATTR) != -1;
                // kind stays -1 for other families, which are not collected. A table-cell style is
                // tested first, and a master page paragraph style before a plain paragraph style.
                int kind = -1;

                if (isTableCellStyle) {
                    kind = PendingStyle.KIND_CELL;
                } else if (isMasterParaStyle) {
                    kind = PendingStyle.KIND_MASTER_PARAGRAPH;
                } else if (isParaStyle) {
                    kind = PendingStyle.KIND_PARAGRAPH;
                } else if (isTableRowStyle) {
                    kind = PendingStyle.KIND_ROW;
                }
                if (kind != -1) {
                    // A self-closing style:style is complete at once, so it is handed to
                    // endPendingStyle immediately.
                    pendingStyle = new PendingStyle(indexedTag, kind);
                    if (isEmptyTag(text, STYLE_OPEN))
                        endPendingStyle();
                }

                //Add a marker for the display name when applicable
                if (displayNameUniqueFlag && indexedTag.getAttribute(STYLE_DISPLAY_NAME_ATTR) != null) {
                    // Search for the coordinate starts one past the display-name value, and the
                    // section is added as already complete.
                    long coordinateSearchStart = indexedTag.getAttribute(STYLE_DISPLAY_NAME_ATTR).getValueEndIdx() + 1;
                    PopulationTemplateCoordinateInjectionSection section;
                    section = new PopulationTemplateCoordinateInjectionSection(coordinateSearchStart);
                    sectionManager.addSection(section,section.getEndIndex(),history);
                }
            } else if (isClosingTag(text, STYLE_CLOSE) && pendingStyle != null) {
                // The closing tag becomes part of the block before it is routed. A closing tag
                // with no pending style falls through to the later branches.
                pendingStyle.addTag(indexedTag);
                endPendingStyle();
            } else if (isClosingTag(text, MANIFEST_CLOSE)) {
                // The picture insertion point is the start of </manifest:manifest>.
                ODFManifestAnalysis manifestAnalysis = new ODFManifestAnalysis();
                //Store the analyzer insertion point
                manifestAnalysis.setPictureInsertionPoint(startIdx);
                analysis.setManifestAnalysis(manifestAnalysis);
            } else if (hasOpenTag(text, TOC_OPEN)) {
                // Only records that a table of contents exists; its content is analysed like any
                // other content.
                analysis.setHasTOC(true);
            } else if (isParagraphOpen(text)) {
                // Optional check, read per paragraph. A paragraph opening in a cell that spans
                // rows inside a non-breaking row gets an error section just after the text:p tag.
                // Like every error section it sets the analysis error flag.
                if (DMProperties.getBoolean("lanrarix.analyzer.error.nonBreakableRowSpanningRowsFatal", false)
                        && sectionManager.getCurrentSection() instanceof SimpleTemplateTableCell
                        && ((SimpleTemplateTableCell) sectionManager.getCurrentSection()).spansMultipleRowsAndInNonBreakingRow()) {
                    addErrorSection("Warning:This row is non-breaking and spans multiple rows.  This can fail processing.",
                            new String[]{"Allow this row to break","Stop this row spanning other rows."},
                            indexedTag.getEndIdx() + 1, false);
                }
            } else if (formFieldProcess && (hasOpenTag(text, FORM_TEXT_OPEN) || hasOpenTag(text, FORM_TEXTAREA_OPEN))) {
                /* Form text field handling here */
                final XMLIndexedAttribute formNameAttr = indexedTag.getAttribute(FORM_NAME_ATTR);
                // fieldText comes from form:name minus formFieldPrefix, and is then replaced by
                // form:current-value when present. Only text wrapped in the escaped plain-text
                // delimiters becomes a field.
                String fieldText = null;
                if (formNameAttr.getValue().trim().startsWith(formFieldPrefix)) {
                    fieldText = formNameAttr.getValue().trim().substring(formFieldPrefix.length());
                }

                final XMLIndexedAttribute formValueAttr = indexedTag.getAttribute(FORM_CURRENT_VALUE_ATTR);
                if (formValueAttr != null) {
                    fieldText = formValueAttr.getValue();
                }

                if (fieldText != null) {

                    if (fieldText != null) {
                        fieldText = fieldText.trim();

                        //Check that something has been injected in the input text field that indicates it is a dm template field
                        if (plainTextEnabled && fieldText.startsWith(escapedPlainPrefix) && fieldText.endsWith(escapedPlainSuffix)) {

                            // The escaped prefix and suffix are cut off. For example, with prefix
                            // "<<" escaped to "&lt;&lt;" (8 characters), the first 8 characters
                            // are removed.
                            fieldText = fieldText.substring(escapedPrefixLength);
                            fieldText = fieldText.substring(0, fieldText.length() - escapedSuffixLength);

                            // Parsed from the text inside the delimiters. The field is created
                            // only when that text also starts with fieldPrefix.
                            ParsedField formParsedField = FieldParser.parse(fieldText);

                            if (fieldText.startsWith(fieldPrefix)) {
                                SimpleTemplateField field = new SimpleTemplateField();

                                // The field covers the attribute its text came from, form:name when there
                                // is no current value.
                                final XMLIndexedAttribute fieldAttr = formValueAttr != null ? formValueAttr : formNameAttr;
                                field.setStartIndex(fieldAttr.getValueStartIdx());
                                field.setEndIndex(fieldAttr.getValueEndIdx());
                                field.setFieldName(fieldText.substring(fieldPrefix.length()));
                                field.setParsedFieldDetails(formParsedField);
                                field.setFormField(true);
                                // Form fields are added as complete sections ending at the
                                // attribute value end; no callback is needed.
                                sectionManager.addSection(field, field.getEndIndex(), history);
                            }
                        }
                    }
                }

            } else if (formFieldProcess && hasOpenTag(text, FORM_CHECKBOX_OPEN)) {
                //List of form fields to add, sorted by start index before adding
                final List checkboxFields = new ArrayList();
                // A checkbox can produce up to three sections: a field from its label, a skip over
                // form:current-state, and a conditional section that adds a checked state.
                final XMLIndexedAttribute labelAttr = indexedTag.getAttribute(FORM_LABEL_ATTR);
                if (labelAttr != null) {
                    String label = labelAttr.getValue();

                    if (label != null) {
                        label = label.trim();

                        //Check that something has been injected in the input text field that indicates it is a dm template field
                        if (plainTextEnabled && label.startsWith(escapedPlainPrefix) && label.endsWith(escapedPlainSuffix)) {

                            // Escaped delimiters are removed by length, as for text form fields.
                            label = label.substring(escapedPrefixLength);
                            label = label.substring(0, label.length() - escapedSuffixLength);

                            ParsedField labelParsedField = FieldParser.parse(label);

                            if (label.startsWith(fieldPrefix)) {
                                SimpleTemplateField labelField = new SimpleTemplateField();

                                labelField.setStartIndex(labelAttr.getValueStartIdx());
                                labelField.setEndIndex(labelAttr.getValueEndIdx());
                                labelField.setFieldName(label.substring(fieldPrefix.length()));
                                labelField.setParsedFieldDetails(labelParsedField);
                                labelField.setFormField(true);

                                checkboxFields.add(labelField);
                            }

                        }
                    }
                }

                // The conditional part depends only on form:name having formFieldPrefix; the label
                // field above does not.
                final XMLIndexedAttribute formNameAttr = indexedTag.getAttribute(FORM_NAME_ATTR);


                String fieldText = null;
                if (formNameAttr.getValue().trim().startsWith(formFieldPrefix)) {
                    fieldText = formNameAttr.getValue().trim().substring(formFieldPrefix.length());

                    //Need to mark up the current state tag so its not picked up by skip section processing
                    final XMLIndexedAttribute attrCheckboxState = indexedTag.getAttribute(FORM_CURRENT_STATE_ATTR);
                    // The existing current-state attribute is skipped, from its key start to one
                    // past its value end, so the document's own checked state is not copied.
                    if (attrCheckboxState != null) {
                        SimpleTemplateSkipSection skipSection = new SimpleTemplateSkipSection();
                        skipSection.setStartIndex(attrCheckboxState.getKeyStartIdx());
                        skipSection.setEndIndex(attrCheckboxState.getValueEndIdx() + 1);
                        checkboxFields.add(skipSection);
                    }

                    // The conditional section has zero width at the start of the form:name key.
                    // Its parsed field is the conditional start prefix plus the name, for example
                    // the prefix followed by "agree".
                    SimpleTemplateConditionalSection csTemplate = new SimpleTemplateConditionalSection();
                    csTemplate.setStartIndex(formNameAttr.getKeyStartIdx());	//Points at f
                    csTemplate.setEndIndex(csTemplate.getStartIndex());
                    csTemplate.setSkipPreAndPostAmble(false);
                    csTemplate.setSectionName(fieldText);
                    // Depth is the number of open ancestors of the current tag, from
                    // XMLContext.getDepth.
                    csTemplate.setDepth(xmlContext.getDepth());
                    ParsedField csParsedField = FieldParser.parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX + fieldText);
                    csTemplate.setParsedFieldDetails(csParsedField);

                    //Add the sub section that adds the checkbox to the template
                    String insertion = " form:current-state=\"checked\" ";
                    // The inserted text carries surrounding spaces so it stays separated from
                    // neighbouring attributes when placed at the form:name key.
                    SimpleTemplatePlainTextSection checkedStateSection = new SimpleTemplatePlainTextSection(insertion, false);
                    checkedStateSection.setStartIndex(csTemplate.getStartIndex());
                    checkedStateSection.setEndIndex(csTemplate.getStartIndex());
                    csTemplate.addSection(checkedStateSection);
                    checkboxFields.add(csTemplate);
                }

                //Now add the fields to the section manager
                Collections.sort(checkboxFields, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        SimpleTemplateSection f1 = (SimpleTemplateSection) o1;
                        SimpleTemplateSection f2 = (SimpleTemplateSection) o2;
                        // Sections are added in start order because the label attribute may come
                        // after form:name or form:current-state in the tag.
                        return f1.getStartIndex() < f2.getStartIndex() ? -1 : f1.getStartIndex() > f2.getStartIndex() ? 1 : 0;
                    }
                });

                for (int i = 0; i < checkboxFields.size(); i++) {
                    SimpleTemplateSection checkboxField = (SimpleTemplateSection) checkboxFields.get(i);
                    sectionManager.addSection(checkboxField, checkboxField.getEndIndex(), history);
                }
            } else if (isClosingTag(text, OFFICE_TEXT_CLOSE)) {
                // hasTextBeforeParagraph scans the history nearest first and is true when a text
                // element comes before any paragraph or heading start.
                if (injectTrailParaFlag && !isSubTemplate && hasTextBeforeParagraph(history)) {
                    //Add a subtemplate correction section to fix trailing para issues
                    SingleLineSubTemplateCorrectionSection section = new SingleLineSubTemplateCorrectionSection(startIdx);
                    sectionManager.addSection(section, startIdx - 1, history);
                }

                // Both sections end at startIdx - 1, so they sit just before </office:text>.
                SimpleTemplateEndOfBodySection section = new SimpleTemplateEndOfBodySection(startIdx);
                sectionManager.addSection(section, startIdx - 1, history);
            } else if (hasOpenTag(text, LIST_OPEN)) {
                // Read for every list tag. When disabled, lists create no TemplateListSection and
                // their closing tags are ignored.
                if (DMProperties.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled", true)) {
                    XMLIndexedAttribute _xmlId = indexedTag.getAttribute(XML_ID_ATTR);
                    XMLIndexedAttribute _continueList = indexedTag.getAttribute(CONTINUE_LIST_ATTR);
                    XMLIndexedAttribute _continueNum = indexedTag.getAttribute(CONTINUE_NUMBERING_ATTR);
                    XMLIndexedAttribute _styleName = indexedTag.getAttribute(TEXT_STYLE_NAME_ATTR);

                    String xmlId = _xmlId == null ? null : _xmlId.getValue();
                    String continueList = _continueList == null ? null : _continueList.getValue();
                    // Only the exact value "true" counts; a missing attribute means false.
                    boolean continueNum = _continueNum == null ? false : "true".equals(_continueNum.getValue());
                    String styleName = _styleName == null ? null : _styleName.getValue();
                    // A list without xml:id is never linked. An explicit continue-list wins over
                    // continue-numbering, which links to the last list seen.
                    if (xmlId != null) {
                        if (continueList != null) {
                            listTree.addChild(xmlId, continueList);
                        } else if (continueNum && lastListName != null) {
                            listTree.addChild(xmlId, lastListName);
                        }
                    }

                    //Check number of parent lists this list is in
                    int numLevels = 0;
                    // The lineage includes this list, so a top-level list gets 1 and a list inside
                    // one other list gets 2.
                    String[] lineage = xmlContext.getTagLineage(true, true);
                    for (int i = 0; i < lineage.length; i++) {
                        if (tagStartsWith(lineage[i], LIST_OPEN)) {
                            numLevels++;
                        }
                    }

                    TemplateListSection section = new TemplateListSection(xmlId, continueList, lastListName, continueNum, styleName, endIdx, numLevels);
                    section.setStartIndex(startIdx);
                    sectionManager.startSection(section);

                    // Updated after the section is built, so the section receives the previous
                    // list's name rather than its own.
                    if (xmlId != null) {
                        lastListName = xmlId;
                    }
                }

            } else if (isClosingTag(text, LIST_CLOSE)) {

                if (DMProperties.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled", true)) {
                    // A failure to end the list is rethrown only when no earlier error exists;
                    // otherwise it is logged, as the likely result of that earlier error.
                    try {
                        sectionManager.endSection(TemplateListSection.class, endIdx, history);
                    } catch (TemplateParseException e) {
                        if (!sectionManager.hasErrors()) {
                            throw e;
                        }

                        log.debug("suppressing template error message [" + e.getMessage() + "]");
                    }
                }
            } else if (text.startsWith(LIST_ITEM_OPEN)) {
                // Every list item opens a section; whether it repeats is decided when it closes.
                SimpleTemplateListItem item = new SimpleTemplateListItem();
                item.setStartIndex(indexedTag.getStartIdx());
                sectionManager.startSection(item);
            } else if (isClosingTag(text, LIST_ITEM_CLOSE)) {
                // A closing list item while another section is current means a section opened
                // inside the item was not ended. Conditional sections and other parsed sections
                // raise errors; sections without parsed details are passed over silently.
                if (!(sectionManager.getCurrentSection() instanceof SimpleTemplateListItem)) {
                    if (sectionManager.getCurrentSection() != null && sectionManager.getCurrentSection().getParsedFieldDetails() != null) {
                        String fieldText = sectionManager.getCurrentSection().getParsedFieldDetails().getOriginalFieldText();
                        if (sectionManager.getCurrentSection() instanceof SimpleTemplateConditionalSection) {
                            throw new TemplateParseException("\""+fieldText+"\" condition is not matched", new String[]{
                                "Make sure your section starts and finishes are only in the same list item"
                            }, indexedTag.getStartIdx(), true);
                        } else {
                            throw new TemplateParseException("\""+fieldText+"\" is not matched", new String[]{"Check your tags"}, indexedTag.getStartIdx(), true);
                        }
                    }
                } else {
                    SimpleTemplateListItem listItemSection = ((SimpleTemplateListItem) sectionManager.getCurrentSection());
                    // applyListItemRepeat runs first and may rename the item and its first field.
                    // When it finds no repeat and the item is populable, the item is removed and
                    // its children are re-added to the enclosing section.
                    TemplateSection[] children = listItemSection.getSubSections();

                    /*Pull out sub sections of a non-repeating list item so they belong to the parent*/
                    if (!applyListItemRepeat(listItemSection, children) && sectionManager.getCurrentSection().isPopulable()) {
                        // The item is ended, detached from its parent, and each child is added
                        // back with its own end index.
                        TemplateSection removedItem = sectionManager.endSection(null, endIdx, history);
                        sectionManager.getCurrentSection().removeSection((SimpleTemplateSection) removedItem);
                        for (int i = 0; i < removedItem.getSubSections().length; i++) {
                            sectionManager.addSection((SimpleTemplateSection) removedItem.getSubSections()[i],removedItem.getSubSections()[i].getEndIndex(),history);
                        }
                    } else {
                        sectionManager.endSection(null, endIdx, history);
                    }
                }
            } else if (hasOpenTag(text, LIST_STYLE_OPEN)) {
                // Promotion applies only to main templates. Sub-templates capture only styles
                // already named in listStyles.
                boolean promoteToStylesXml = (!isSubTemplate && promoteListStylesToStylesXml);
                XMLIndexedAttribute nameAttr = indexedTag.getAttribute(STYLE_NAME_ATTR);
                String styleName = nameAttr == null ? "" : nameAttr.getValue();

                //Capture this style if they have previously identified that we should
                boolean storeListStyle = promoteToStylesXml || (listStyles != null && listStyles.containsKey(styleName));

                // Holds the opening tag's text followed by every future element up to and
                // including </text:list-style>.
                List listStyleTexts = new ArrayList();
                listStyleTexts.add(text.toString());

                //List styles comprise multiple tags which need to be handled in one go so read to the end
                boolean foundEnd = false;
                // A list style spans several tags, so the rest is read ahead from the future
                // window. A window that ends before the closing tag aborts the analysis.
                for (Iterator iter = future.iterator(); iter.hasNext(); ) {
                    ODFContentAnalyzer.BufferedElement element = (ODFContentAnalyzer.BufferedElement) iter.next();
                    listStyleTexts.add(element.data.toString());
                    if (element.isTag && isClosingTag(element.data, LIST_STYLE_CLOSE)) {
                        foundEnd = true;
                        break;
                    }
                }

                if (!foundEnd) {
                    throw new RuntimeException("Unable to read complete list style [" + styleName + "], future window too small");
                }

                if (storeListStyle) {
                    // Promoted blocks are appended to one shared buffer, created on first use with
                    // capacity 100.
                    if (promoteToStylesXml) {
                        if (stylesToPromoteToStylesXml == null) {
                            stylesToPromoteToStylesXml = new TextBuffer(100);
                        }
                        for (Iterator iter = listStyleTexts.iterator(); iter.hasNext(); ) {
                            String tagText = (String) iter.next();
                            stylesToPromoteToStylesXml.append(tagText);
                        }
                    }

                    if (storeListStyle) {
                        /* Build up a list style string: the text before the style name value is the start,
                         * the text after it joined with the following tags is the remainder */
                        int styleNameStart = (int) (indexedTag.getAttribute(STYLE_NAME_ATTR).getValueStartIdx() - indexedTag.getStartIdx());
                        // The tag is split around the style name value, with offsets relative to
                        // the tag start. For <text:list-style style:name="L1">, start is the text
                        // up to and including the opening quote, and the remainder begins with the
                        // closing quote followed by the later tags.
                        int styleNameEnd = (int) (indexedTag.getAttribute(STYLE_NAME_ATTR).getValueEndIdx() - indexedTag.getStartIdx());
                        String start = text.substring(0, styleNameStart);
                        String rightHalfOfListStyle = text.substring(styleNameEnd + 1);

                        StringBuffer sb = new StringBuffer();
                        sb.append(rightHalfOfListStyle);
                        for (int i = 1; i < listStyleTexts.size(); i++) {
                            sb.append(listStyleTexts.get(i));
                        }
                        String remainingListStyle = sb.toString();

                        if (listStyles == null) {
                            listStyles = new ListStyles();
                        }
                        // Stored under the style name with start and remainder kept apart, so the
                        // name between them can be replaced.
                        listStyles.add(styleName, start, remainingListStyle);
                    }
                }

            /* Handle table rows within tables, pushing fields down into each row
             */
            } else if (hasOpenTagOption(text, TABLE_ROW_TAGS)) {

                // Row sections start at the row tag. A keep-together value of "always" in the
                // row's style sets a flag, since row styles are kept in paraStyles.
                SimpleTemplateTableRow tableRowSection = new SimpleTemplateTableRow();
                tableRowSection.setStartIndex(indexedTag.getStartIdx());

                // Check the row style for fo:keep-together="always"
                XMLIndexedAttribute row_tableStyleName = indexedTag.getAttribute(TABLE_STYLE_NAME_ATTR);
                if (row_tableStyleName != null) {

                    // Only row styles collected earlier can be found; a style defined later in the
                    // document is not seen here.
                    List knownStylesBlock = paraStyles.get(row_tableStyleName.getValue());
                    if (knownStylesBlock != null) {

                        Iterator knownTagIterator = knownStylesBlock.iterator();

                        while (knownTagIterator.hasNext()) {

                            XMLIndexedTag knownTagXML = (XMLIndexedTag) knownTagIterator.next();

                            if (knownTagXML.getAttribute(KEEP_TOGETHER_ATTR) != null) {

                                if ("always".equals(knownTagXML.getAttribute(KEEP_TOGETHER_ATTR).getValue())) {
                                    tableRowSection.setKeepRowTogetherStyleSet(true);
                                    break;
                                }
                            }
                        }

                    }

                }

                sectionManager.startSection(tableRowSection);
            } else if (isClosingTagOption(text, TABLE_ROW_CLOSE_TAGS)) {
                // The closing tag end is the row's end index.
                sectionManager.endSection(SimpleTemplateTableRow.class, endIdx, true, history);
            } else if (hasOpenTagOption(text, TABLE_HEADER_ROWS_TAGS)) {
                SimpleTemplateTableHeaderRows section = new SimpleTemplateTableHeaderRows();
                section.setStartIndex(indexedTag.getStartIdx());
                sectionManager.startSection(section);
            } else if (isClosingTagOption(text, TABLE_HEADER_ROWS_CLOSE_TAGS)) {
                sectionManager.endSection(SimpleTemplateTableHeaderRows.class, endIdx, true, history);
            } else if (isEmptyTagOption(text, TABLE_COLUMN_TAGS)) {
                // Only self-closing column tags are recorded, each as a complete section covering
                // its own tag.
                TemplateTableColumn column = new TemplateTableColumn(indexedTag);
                column.setStartIndex(indexedTag.getStartIdx());
                column.setEndIndex(indexedTag.getEndIdx());
                sectionManager.addSection(column, endIdx, true, history);
            } else if (hasOpenTagOption(text, TABLE_TAGS)) {
                SimpleTemplateTable tableSection = new SimpleTemplateTable();
                // The table section starts just after its opening tag, unlike rows and cells,
                // which start at their tag.
                tableSection.setStartIndex(endIdx+1);
                sectionManager.startSection(tableSection);
            } else if (isClosingTagOption(text, TABLE_CLOSE_TAGS)) {
                // Tables are analysed at their closing tag, when all rows and cells are known. The
                // results are folded into the document-wide flags.
                SimpleTemplateTable tableSection = (SimpleTemplateTable) sectionManager.endSection(SimpleTemplateTable.class, endIdx, history);

                // Analyse when we get the end tag, otherwise the cells have not been discovered
                if (tableSection != null) {
                    TableAnalyzer.analyze(tableSection, tableCellStyles, noTableAlternatingSeen);
                    if (tableSection.hasFields()) {
                        hasTableFields = true;
                    }
                    if (tableSection.hasDynamicStyling()) {
                        hasDynamicTableStyling = true;
                    }
                    if (tableSection.hasMergedNonBreakingRows()) {
                        hasMergedNonBreakingRows = true;
                    }
                }
            } else if (hasOpenTagOption(text, TABLE_CELL_TAGS)) {
                // The cell is linked to its context through relatedSection before it is started.
                final SimpleTemplateTableCell tableCell = new SimpleTemplateTableCell();
                tableCell.setStartIndex(indexedTag.getStartIdx());

                //Make sure the table cell is registered with the context for the table analyser to use
                xmlContext.relatedSection = tableCell;
                // A cell style is attached only when the map exists. A name not in the map aborts
                // the analysis; the span of the style name value is recorded for later rewriting.
                sectionManager.startSection(tableCell);

                //Hookup the table cell style
                XMLIndexedAttribute tableCellStyleAttr = indexedTag.getAttribute(TABLE_STYLE_NAME_ATTR);
                if (tableCellStyleAttr != null && tableCellStyles != null) {
                    TableCellStyle tableCellStyle = (TableCellStyle) tableCellStyles.get(tableCellStyleAttr.getValue());

                    if (tableCellStyle != null) {
                        tableCell.setStyle(tableCellStyle);
                    } else {
                        throw new RuntimeException("Table Cell style not found \"" + tableCellStyleAttr + "\"");
                    }

                    tableCell.setStyleNameStartIdx(tableCellStyleAttr.getValueStartIdx());
                    tableCell.setStyleNameEndIdx(tableCellStyleAttr.getValueEndIdx());
                }

                //Find the number of columns spanned, defaulting to 1
                final XMLIndexedAttribute attrColumnsSpanned = indexedTag.getAttribute(NUMBER_COLUMNS_SPANNED_ATTR);
                // A missing or valueless column span means 1; a rows-spanned value is only set
                // when given, and Integer.parseInt fails on non-numeric text.
                if (attrColumnsSpanned != null) {
                    final String value = attrColumnsSpanned.getValue();
                    if (value != null) {
                        tableCell.setColumnsSpanned(Integer.parseInt(value));
                    } else {
                        tableCell.setColumnsSpanned(1);
                    }
                } else {
                    tableCell.setColumnsSpanned(1);
                }

                //Find the number of rows spanned
                final XMLIndexedAttribute attrRowsSpanned = indexedTag.getAttribute(NUMBER_ROWS_SPANNED_ATTR);
                if (attrRowsSpanned != null) {
                    final String value = attrRowsSpanned.getValue();
                    if (value != null) {
                        tableCell.setRowsSpanned(Integer.parseInt(value));
                    }
                }

                //Finish off tag if self-closing
                if (isSelfClosing(text)) {
                    sectionManager.endSection(SimpleTemplateTableCell.class, indexedTag.getEndIdx(), history);
                }
            } else if (isClosingTagOption(text, TABLE_CELL_CLOSE_TAGS)) {
                sectionManager.endSection(SimpleTemplateTableCell.class, endIdx, true, history);
            } else if (text.startsWith(STYLES_CLOSE)) {
                // Promoted list styles are inserted just before </office:styles> in sub-templates
                // only.
                if (isSubTemplate && stylesToPromoteToStylesXml != null) {
                    SimpleTemplatePlainTextSection section = new SimpleTemplatePlainTextSection(stylesToPromoteToStylesXml.toString(), true);
                    section.setStartIndex(startIdx);
                    sectionManager.addSection(section, startIdx - 1, history);
                }

                // A zero-length insertion point at the start of </office:styles> (end = start -
                // 1), started and ended at once. The same is done for </office:automatic-styles>
                // below with the automatic flag set.
                StyleInsertionSection section = new StyleInsertionSection();
                // Start of the closing tag: endIdx minus its length plus one, for example 200 - 17
                // + 1 = 184.
                long sectionStart = endIdx - STYLES_CLOSE.length() + 1;
                section.setStartIndex(sectionStart);
                section.setEndIndex(section.getStartIndex() - 1);
                section.setAutomaticStylesSection(false);
                sectionManager.startSection(section);
                sectionManager.endSection(StyleInsertionSection.class, section.getEndIndex(), true, history);
            } else if (text.startsWith(AUTO_STYLES_CLOSE)) {
                StyleInsertionSection section = new StyleInsertionSection();
                long sectionStart = endIdx - AUTO_STYLES_CLOSE.length() + 1;
                section.setStartIndex(sectionStart);
                section.setEndIndex(sectionStart - 1);
                section.setAutomaticStylesSection(true);
                sectionManager.startSection(section);
                sectionManager.endSection(StyleInsertionSection.class, section.getEndIndex(), true, history);
            } else if (text.startsWith(AUTO_STYLES_EMPTY)) {
                // comment out the expanded empty tag
                SimpleTemplateSkipSection skipPrefix = new SimpleTemplateSkipSection();
                // An empty <office:automatic-styles/> is expanded: the empty tag is skipped, then
                // an open tag, a style insertion point and a close tag are added at its end in
                // that order.
                skipPrefix.setStartIndex(startIdx);
                long skipSectionEnd = indexedTag.getEndIdx();
                sectionManager.addSection(skipPrefix, skipSectionEnd, true, history);

                // insert explicit open tag
                SimpleTemplatePlainTextSection validOpenTag = new SimpleTemplatePlainTextSection(AUTO_STYLES_OPEN, true);
                // All three inserted sections share the same index, and they are added in the
                // order they should appear.
                validOpenTag.setStartIndex(skipSectionEnd);
                sectionManager.addSection(validOpenTag, skipSectionEnd, history);

                // insert style insertion
                StyleInsertionSection section = new StyleInsertionSection();
                section.setStartIndex(skipSectionEnd);
                section.setAutomaticStylesSection(true);
                sectionManager.addSection(section, skipSectionEnd, history);

                // insert explicit close tag
                SimpleTemplatePlainTextSection validCloseTag = new SimpleTemplatePlainTextSection(AUTO_STYLES_CLOSE, true);
                validCloseTag.setStartIndex(skipSectionEnd);
                sectionManager.addSection(validCloseTag, skipSectionEnd, history);
            } else if (pendingStyle != null) {
                // Tags that match no earlier branch while a style is pending are part of that
                // style's block.
                pendingStyle.addTag(indexedTag);
                if (pendingStyle.getTags().size() > styleElementsMax) {
                    throw new RuntimeException("Runaway style.  Aborting analysis.");
                }
            }

            // Notify callbacks waiting for this tag
            if (tagCallbacks.size() != 0) {
                // Follow-up callbacks are gathered in a separate list and added after the loop, so
                // the list is not changed while it is being iterated. Every callback in this class
                // returns null.
                List newCallbacks = null;
                Iterator iterator = tagCallbacks.iterator();
                while (iterator.hasNext()) {
                    TagCallback callback = (TagCallback) iterator.next();
                    TagCallback followUp = null;
                    // isClosingTag removes a trailing '>' and accepts the exact name or the name
                    // followed by a space. "<text:bookmark-end" therefore matches
                    // <text:bookmark-end text:name="x"/>, and "</text:p>" matches only </text:p>.
                    if (isClosingTag(text, callback.tagName)) {
                        try {
                            // With an attribute filter the callback fires only when the tag
                            // carries that attribute with an equal value. This pairs a
                            // bookmark-end with its own bookmark-start's name, and non-matching
                            // callbacks stay waiting.
                            if (callback.attrName != null) {
                                XMLIndexedAttribute attribute = indexedTag.getAttribute(callback.attrName);
                                if (attribute != null && Equivalence.equivalentObjects(callback.attrValue, attribute.getValue())) {
                                    followUp = callback.onTag(indexedTag);
                                    iterator.remove();
                                }
                            } else {
                                // Without a filter the tag is parsed again from its text and the
                                // callback is removed after it runs.
                                followUp = callback.onTag(XMLIndexedTagParser.parse(text, startIdx));
                                iterator.remove();
                            }
                        } catch (XMLIndexedTagParser.ParseException e) {
                            throw new RuntimeException(e);
                        }
                        if (followUp != null) {
                            if (newCallbacks == null) {
                                newCallbacks = new ArrayList();
                            }
                            newCallbacks.add(followUp);
                        }
                    }
                }
                if (newCallbacks != null) {
                    tagCallbacks.addAll(newCallbacks);
                }
            }
        } catch (XMLIndexedTagParser.ParseException e) {
            throw new TemplateParseException(e);
        } catch (TemplateParseException e){
            // A template error drops every pending callback, not only those of the failing
            // construct. The error is then rethrown or turned into an error section at the tag
            // start.
            tagCallbacks.clear();
            reportError(e, startIdx);
        }

    }

    /**
     * Remove any trailing units i.e. turn '4.80cm' into '4.80'
     */
    private static String stripTrailingLetters(String dimension) {
        // Example: "4.80cm" steps back over 'm' and 'c', stops at '0', and returns "4.80". A value
        // with no trailing letters is returned unchanged, and the loop never examines index 0.
        if (dimension == null || "".equals(dimension)){
            return dimension;
        }
        int i = dimension.length()-1;
        while (i > 0 && Character.isLetter(dimension.charAt(i))){
            i--;
        }
        return dimension.substring(0, i+1);
    }

    /**
     * Turns one field's text into sections. Else fields first close the previous branch through
     * handleField; then the parsed kind picks one branch: container start, end, template
     * reference, lookup, break, set-variable, noTableAlternating, barcode, HTML inject, list
     * continue or reset, coordinator, or plain field. selfClosing and selfClosed decide whether
     * completion waits for a closing field tag.
     */
    private void handleFieldText(boolean selfClosing, String fieldText, long startIdx, long endIdx, boolean selfClosed, final boolean isTextInputField, final ODFContentAnalyzer.BufferedElementList history, final ODFContentAnalyzer.BufferedElementList future, TextBuffer text) throws TemplateParseException {

        // The parse is told whether the current section is a list item.
        final ParsedField parsedField = FieldParser.parse(fieldText, sectionManager.getCurrentSection() instanceof SimpleTemplateListItem);

        // An else start also ends the previous part of the conditional section
        if (parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart())
        {
            // An else field ends the open branch first, so the new conditional section below
            // becomes its sibling rather than its child.
            handleField(parsedField, selfClosing, fieldText, startIdx, endIdx, selfClosed, isTextInputField, history, future, text);
        }

        // Repeating and conditional starts, including else forms, open a container section that
        // stays current until a matching end field.
        if (parsedField.isRepeatingSectionStart() || parsedField.isConditionalSectionStart() || parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart()) {
            SimpleTemplateContainer containerSection;

            if (parsedField.isRepeatingSectionStart()) {
                containerSection = new SimpleTemplateRepeatableSection();
                // A step size of -1 from the parser becomes 1.
                int stepSize = parsedField.getLastTerm().getStepSize();
                ((SimpleTemplateRepeatableSection) containerSection).setStepSize(stepSize == -1 ? 1 : stepSize);
                ((SimpleTemplateRepeatableSection) containerSection).setStepDown(parsedField.getLastTerm().getStepDown());
            } else {
                containerSection = new SimpleTemplateConditionalSection();
            }

            // The section name is the field text without its prefix, and handleField later
            // compares end fields against it.
            String fieldName = parsedField.getOriginalFieldTextSansPrefix();
            containerSection.setStartIndex(startIdx);
            containerSection.setSkipPreAndPostAmble(true);
            ((TemplateNameableSection) containerSection).setSectionName(fieldName);
            containerSection.setDepth(xmlContext.getDepth());
            containerSection.setParsedFieldDetails(parsedField);

            // A non-null range means the field fills its paragraph. The container then starts just
            // after the paragraph, the paragraph becomes a skip section, and lineage tracking uses
            // the paragraph's context.
            final SectionRange sectionRange = computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);
            XMLContext relatedContext = xmlContext;
            if (sectionRange != null) {
                containerSection.setStartIndex(sectionRange.endIdx + 1);
                relatedContext = sectionRange.context;

                //Prevent re-starting skip-section
                if (skipSectionKeys == null || !skipSectionKeys.containsKey(new Long(sectionRange.startIdx))) {
                    // Add the missing paragraph tag as skip
                    sectionManager.addSkipSection(sectionRange.startIdx, sectionRange.endIdx);

                    //Store the start index so we don't add it again
                    if (skipSectionKeys == null) {
                        skipSectionKeys = new HashMap();
                    }
                    // Stores the paragraph start so a second field, such as a matching end in the
                    // same paragraph, does not add a second skip section.
                    skipSectionKeys.put(new Long(sectionRange.startIdx), "");
                }
            }

            sectionManager.startSection(containerSection);
            // The lineage is captured now, before later tags change xmlContext.
            final String[] containerLineage = relatedContext.getTagLineage(selfClosing);
            final boolean includeOpening = selfClosing;

            // The callback sets the preamble end and starts lineage tracking. It runs at once for
            // self-closed fields, or at the field's closing tag, where the preamble ends at that
            // tag.
            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {

                    //Track pre amble
                    long trackerStartIdx = 0;
                    String[] lineage = containerLineage;
                    // Without a paragraph range the preamble ends at the field itself and tracking
                    // starts at 0. With a range, tracking starts at the paragraph end, and the
                    // lineage starts from the paragraph's parent when the field is its own
                    // element.
                    if (sectionRange == null) {
                        if (indexedTag == null) {
                            //preamble won't include the field tag
                            containerSection.setPreAmbleEndIdx(endIdx);
                        } else {
                            containerSection.setPreAmbleEndIdx(indexedTag.getEndIdx());
                        }
                    } else {
                        trackerStartIdx = sectionRange.endIdx;

                        //Mark the lineage back to the beginning of the paragraph
                        if (includeOpening) {
                            lineage = sectionRange.context.parent.getTagLineage(includeOpening);
                        }
                    }
                    lineageTracker.track(containerSection, lineage, trackerStartIdx);
                    return null;

                }
            };

            // Self-closed fields run the callback immediately with a null tag; the branch above
            // then uses endIdx.
            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }

        // Check if field is end of section
        } else if (parsedField.isSectionEnd()) {
            handleField(parsedField, selfClosing, fieldText, startIdx, endIdx, selfClosed, isTextInputField, history, future, text);

        // Check if a template reference
        } else if (parsedField.isTemplateRef()) {
            final String subTemplateName = parsedField.getOriginalFieldTextSansPrefix();
            final SimpleTemplateReferenceSection subTemplateRefSection = new SimpleTemplateReferenceSection(subTemplateName, false);
            subTemplateRefSection.setParsedFieldDetails(parsedField);
            subTemplateRefSection.setStartIndex(startIdx);
            // A reference counts as in a list when the current tag's parent or grandparent is a
            // list item.
            final boolean inList = parentTagIs(LIST_ITEM_OPEN) || grandparentTagIs(LIST_ITEM_OPEN);
            subTemplateRefSection.setInList(inList);
            // A self-closed reference is added as complete; otherwise it is started and later
            // ended by the closing field tag branch in tag.
            if (selfClosed) {
                sectionManager.addSection(subTemplateRefSection, endIdx, history);
            } else {
                sectionManager.startSection(subTemplateRefSection);
            }
        } else if (parsedField.isTemplateLookupRef()) {
            final SimpleTemplateReferenceSection subTemplateRefSection = new SimpleTemplateReferenceSection(parsedField.getOriginalFieldTextSansPrefix(), true);
            subTemplateRefSection.setParsedFieldDetails(parsedField);
            subTemplateRefSection.setStartIndex(startIdx);
            final boolean inList = parentTagIs(LIST_ITEM_OPEN) || grandparentTagIs(LIST_ITEM_OPEN);
            subTemplateRefSection.setInList(inList);
            if (selfClosed) {
                sectionManager.addSection(subTemplateRefSection, endIdx, history);
            } else {
                sectionManager.startSection(subTemplateRefSection);
            }

        } else if (parsedField.isBreakField()) {

            // When the break field fills its paragraph, the paragraph is skipped and the break
            // sits at the paragraph end as a zero-width section.
            final SectionRange range = computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);
            long end = endIdx;
            final TemplateBreakField breakField = new TemplateBreakField(parsedField.isBreakFieldNotLast());
            breakField.setParsedFieldDetails(parsedField);
            breakField.setStartIndex(startIdx);

            if (range != null) {
                sectionManager.addSkipSection(range.startIdx, range.endIdx);
                breakField.setStartIndex(range.endIdx);
                end = range.endIdx;
            }
            breakField.setEndIndex(end);

            final long finalEnd = end;

            if (selfClosed) {
                sectionManager.addSection(breakField, end, history);
            } else {
                sectionManager.startSection(breakField);
            }

            // Without a paragraph range the end moves to the closing field tag, if there is one.
            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {

                    long breakEnd = finalEnd;
                    if (range == null && indexedTag != null) {
                        breakEnd = indexedTag.getEndIdx();
                    }
                    breakField.setEndIndex(breakEnd);
                    return null;
                }
            };

            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }

        } else if (parsedField.isSetVariable()) {

            // A paragraph whose style has a master page or a page-break-before never becomes a
            // skip section for a set-variable field, so its style stays in the output.
            final SectionRange range = currentParaHasMasterPage(selfClosing) || currentParaHasPageBreak(selfClosing) ? null : computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);
            long end = endIdx;
            final SimpleTemplateField field = new SimpleTemplateField();
            field.setParsedFieldDetails(parsedField);
            field.setStartIndex(startIdx);

            if (range != null) {
                sectionManager.addSkipSection(range.startIdx, range.endIdx);
                field.setStartIndex(range.endIdx);
                end = range.endIdx;
            }
            field.setEndIndex(end);

            final long finalEnd = end;

            if (selfClosed) {
                sectionManager.addSection(field, end, history);
            } else {
                sectionManager.startSection(field);
            }

            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {

                    long setVarEnd = finalEnd;
                    if (range == null && indexedTag != null) {
                        setVarEnd = indexedTag.getEndIdx();
                    }
                    field.setEndIndex(setVarEnd);
                    return null;
                }
            };

            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }

        } else if (parsedField.isNoTableAlternating()) {

            // Only a field outside any table sets the document-wide flag; inside a table it acts
            // through its own section.
            if (getEnclosingTable() == null) {
                noTableAlternatingSeen = true;
            }

            // The field covers its paragraph when it fills it, otherwise just the field.
            final SectionRange noRange = computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);
            long start = startIdx, end = endIdx;

            if (noRange != null) {
                start = noRange.startIdx;
                end = noRange.endIdx;
            }
            final long finalEnd = end;

            final TemplateNoTableRowAlternateField field = new TemplateNoTableRowAlternateField();
            field.setParsedFieldDetails(parsedField);
            field.setStartIndex(start);

            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {

                    long noEnd = finalEnd;
                    if (noRange == null && indexedTag != null) {
                        noEnd = indexedTag.getEndIdx();
                    }
                    field.setEndIndex(noEnd);
                    // The field is added as a child of the skip section returned for its span,
                    // which is finished when the callback runs.
                    sectionManager.addSkipSection(field.getStartIndex(), field.getEndIndex()).addSection(field);
                    return null;
                }
            };

            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }

        } else if (parsedField.isBarcode()) {

            // Each barcode field is remembered so finish can link it to an image or report it
            // missing.
            if (barcodeFields == null) {
                barcodeFields = new ArrayList();
            }

            barcodeFields.add(parsedField);
            final SectionRange range = computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);
            long start = startIdx, end = endIdx;

            if (range != null) {
                start = range.startIdx;
                end = range.endIdx;
            }

            final long finalEnd = end;

            // The barcode field's text is skipped, with the field's details kept on the skip
            // section.
            final SimpleTemplateSkipSection barcodeSkipSection = new SimpleTemplateSkipSection();
            barcodeSkipSection.setParsedFieldDetails(parsedField);
            barcodeSkipSection.setStartIndex(start);
            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {
                    long finalEndCb = finalEnd;
                    if (range == null && indexedTag != null) {
                        finalEndCb = indexedTag.getEndIdx();
                    }
                    barcodeSkipSection.setEndIndex(finalEndCb);
                    sectionManager.addSkipSection(barcodeSkipSection.getStartIndex(), barcodeSkipSection.getEndIndex()).addSection(barcodeSkipSection);
                    return null;
                }
            };

            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }

        } else if (parsedField.isHtmlInjectLookupRef()) {

            //determine if we are inside a text box
            String[] lineage = xmlContext.getTagLineage(true, true);
            // Lineage includes the current tag and stops at office:text, so only text boxes and
            // shapes around the field count.
            if (!DMProperties.getBoolean(TEXTBOX_LOOKUP_ALLOW_KEY, false) && lineageHasTextBox(lineage)) {
                throw new TemplateParseException("HTML content cannot be inserted into a text box.", new String[]{"Inject non-html content or remove the text box."});
            } else if (!DMProperties.getBoolean(SHAPE_LOOKUP_ALLOW_KEY, false) && lineageHasCustomShape(lineage)) {
                throw new TemplateParseException("HTML content cannot be inserted into a shape.", new String[]{"Inject non-html content or remove the shape."});
            }

            // The section is keyed by the lookup name of the last term of the field.
            final SimpleHtmlInjectSection htmlInjectLookupRef = new SimpleHtmlInjectSection(parsedField.getLastTerm().getLookupName());
            htmlInjectLookupRef.setParsedFieldDetails(parsedField);
            htmlInjectLookupRef.setStartIndex(startIdx);
            if (selfClosed) {
                sectionManager.addSection(htmlInjectLookupRef, endIdx, history);
            } else {
                sectionManager.startSection(htmlInjectLookupRef);
            }

        } else if (parsedField.isListContinue()) {

            // Marks every enclosing list, innermost to outermost, and skips the field's own text.
            TemplateListSection[] currListSections = enclosingListSections();
            for (int i = 0; i < currListSections.length; i++) {
                currListSections[i].setContinueListDirective(true);
            }
            sectionManager.addSkipSection(startIdx, endIdx);

        } else if (parsedField.isListReset()) {

            TemplateListSection[] currListSections = enclosingListSections();

            // A reset needs exactly one enclosing list. No list is a RuntimeException, while
            // nested lists produce a parse error.
            if (currListSections.length == 0) {
                throw new RuntimeException("Field \"" + parsedField.getOriginalFieldText() + "\" must be used in a numbered list");
            } else if (currListSections.length > 1) {
                throw new TemplateParseException("List can only be reset at the top-most level.", new String[]{
                        "Move the reset tag to the top of the list"
                });
            }

            // With exactly one element this is index 0, the only enclosing list.
            currListSections[currListSections.length - 1].setResetListDirective(true);

            // mark the list style as blank
            String listName = currListSections[currListSections.length - 1].getTextStyleName();
            if (listStyles == null){
                listStyles = new ListStyles();
            }
            // The list's style is recorded as blank, and the field's text is skipped.
            listStyles.addBlank(listName);
            sectionManager.addSkipSection(startIdx, endIdx);
        } else if (parsedField.isCoordinator()) {
            String params = parsedField.getOriginalFieldTextSansPrefix().trim();
            // An empty parameter marks the whole template as a coordinator. Known parameters add a
            // setting section covering the field, and anything else is an error.
            if (params.isEmpty()){
                analysis.setCoordinatorTemplate(true);
            } else if ("padToEvenPage".equals(params)) {
                TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
                section.setParsedFieldDetails(parsedField);
                section.setStartIndex(startIdx);
                section.setPadToEvenPage(true);
                sectionManager.addSection(section,endIdx,history);
            } else if ("padToOddPage".equals(params)) {
                TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
                section.setParsedFieldDetails(parsedField);
                section.setStartIndex(startIdx);
                section.setPadToOddPage(true);
                sectionManager.addSection(section,endIdx,history);
            } else if ( "newFile".equals(params) || params.startsWith("newFile:")) {
                // "newFile" matches alone or with any text after "newFile:".
                TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
                section.setParsedFieldDetails(parsedField);
                section.setStartIndex(startIdx);
                section.setNewFile(true);
                sectionManager.addSection(section,endIdx,history);
            } else {
                throw new TemplateParseException("Invalid parameter for coordinator field \""+params+"\"", new String[]{
                "try \"padToEvenPage\" or \"newFile\""
                });
            }
        } else if (!parsedField.isOfNoInterest()) {
            final SimpleTemplateField field = new SimpleTemplateField();
            field.setStartIndex(startIdx);
            field.setParsedFieldDetails(parsedField);

            // Table row fields are only valid inside a table
            if (!inTableCell() && (parsedField.isRepeatingTableRowStart() || parsedField.isRepeatingOrConditionalTableRowEnd() || parsedField.isConditionalTableRowStart())) {

                // Suggests the general form of the same field: the repeating start, conditional
                // start or section end prefix followed by the field text without its table prefix.
                String DM_TABLE_FIELD_PREFIX = parsedField.isRepeatingTableRowStart() ? FieldParser.DM_REPEATING_SECTION_START_PREFIX : parsedField.isConditionalTableRowStart() ?  FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX : FieldParser.DM_SECTION_END_PREFIX;
                String suggestion = DM_TABLE_FIELD_PREFIX + parsedField.getOriginalFieldTextSansPrefix();
                throw new TemplateParseException("This table-specific field is not inside a table" , new String[] {
                            "Did you mean \"" + suggestion + "\"?"
                        });

            }

            // Builds the tag text needed to leave and re-enter the enclosing paragraph from the
            // field's position. For lineage [span, p, ...], the close sequence is the span's close
            // then the paragraph's close, and the open sequence is the paragraph tag then the span
            // tag.
            String[] lineage = xmlContext.getTagLineage(selfClosing);
            if (lineage != null) {
                // Find the first paragraph in the lineage
                int paraPosition = 0;
                boolean foundParagraph = false;
                // The first paragraph or heading found innermost first is the closest one, and the
                // sequences stop there.
                while (!foundParagraph && paraPosition < lineage.length) {
                    if (lineage[paraPosition].startsWith(TEXT_P_OPEN) || lineage[paraPosition].startsWith(TEXT_H_OPEN)) {
                        foundParagraph = true;
                    } else {
                        paraPosition++;
                    }
                }

                if (foundParagraph) {
                    // Construct the paragraph closing tag sequence
                    StringBuffer closingTag = new StringBuffer();
                    for (int i = 0; i <= paraPosition; i++) {
                        closingTag.append(XMLUtilities.getCloseTagFromTag(lineage[i]));
                    }
                    field.setCloseParaHeadingSequence(closingTag.toString());

                    StringBuffer openingSequence = new StringBuffer();
                    for (int i = paraPosition; i >= 0; i--) {
                        if (tagStartsWith(lineage[i], TEXT_P_OPEN)) {
                            // Paragraph tags in the open sequence use the master-page-free style
                            // copy when their style has a master page.
                            String rewrittenTag = rewriteStyleForMasterPage(lineage[i], paraStyles, newStyles);
                            if (rewrittenTag != null) {
                                openingSequence.append(rewrittenTag);
                            } else {
                                openingSequence.append(lineage[i]);
                            }
                        } else {
                            openingSequence.append(lineage[i]);
                        }
                    }

                    field.setOpenParaHeadingSequence(openingSequence.toString());
                }
            }

            // Anything from the first '{' on is dropped from the stored field name, for example
            // "total{format}" becomes "total".
            String fName = parsedField.getOriginalFieldText();
            if (fName.indexOf('{') != -1) {
                fName = fName.substring(0, fName.indexOf('{'));
            }
            field.setFieldName(fName);
            field.setEndIndex(endIdx);
            // Checked before the field is added, so it is true for the first field placed in a row
            // that holds no field yet.
            if (isInFieldlessTableRow(sectionManager.getCurrentSection())) {
                field.setFirstFieldInTableRow(true);
            }

            if (parsedField.getStripParagraphMode().stripPossible()) {
                // Need to generate a conditional section here to cope with possible paragraph stripping
                String longText = "cs_{" + fName + "!=null}";
                // Builds a synthetic conditional around the whole paragraph: "cs_{x!=null}", or
                // "cs_{x!=null && x != ''}" in STRIP_IF_BLANK mode for a field named x.
                if (ParsedField.StripParagraphMode.STRIP_IF_BLANK.equals(parsedField.getStripParagraphMode())) {
                    longText = "cs_{" + fName + "!=null && " + fName + " != ''}";
                }

                // matchStartAndEnd is true, so a text:p start pairs with </text:p> and a heading
                // with </text:h>. The result is used without a null check.
                ODFContentAnalyzer.BufferedElement[] elements = findParaBounds(history, future, true);
                ODFContentAnalyzer.BufferedElement startElement = elements[0];
                ODFContentAnalyzer.BufferedElement endElement = elements[1];

                // The conditional runs from the paragraph tag start to the end of its closing tag.
                long start = startElement.endIdx - startElement.data.length() + 1;
                final long sqEnd = endElement.endIdx;

                final SimpleTemplateConditionalSection  csTemplate = new SimpleTemplateConditionalSection();
                csTemplate.setArtificial(true);
                ParsedField csParsedField = FieldParser.parse(longText);
                csTemplate.setStartIndex(start);
                csTemplate.setEndIndex(sqEnd);
                csTemplate.setSkipPreAndPostAmble(false);
                csTemplate.setSectionName(fieldText);
                csTemplate.setDepth(xmlContext.getDepth());
                csTemplate.setParsedFieldDetails(csParsedField);
                // The field is placed inside the conditional by position, since the conditional is
                // started after the field already exists.
                csTemplate.addSectionPositioned(field);
                sectionManager.startSection(csTemplate, true, true);

                //Need to end section when we close the paragraph
                TagCallback stripParaCloseCallback = new TagCallback() {

                    @Override
                    public TagCallback onTag(XMLIndexedTag indexedTag) {
                        try {
                            sectionManager.endSection(SimpleTemplateConditionalSection.class, sqEnd, history);
                        } catch (TemplateParseException e) {
                            log.warn("Unable to end section for pseudo-cs", e);
                        }
                        return null;
                    }
                };
                // The conditional ends at the paragraph's own closing tag text. A failure to end
                // it is logged as a warning instead of raised.
                addPendingTag(endElement.data.toString(), null, null, stripParaCloseCallback);

                // For a field with a closing tag, the field's end moves to that tag when it
                // arrives.
                if (!selfClosed) {
                    TagCallback closeCallback = new TagCallback() {

                        @Override
                        public TagCallback onTag(XMLIndexedTag indexedTag) {
                            field.setEndIndex(indexedTag.getEndIdx());
                            return null;
                        }
                    };
                    addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, closeCallback);
                }

            } else {
                //Nest fields but not inside a field
                if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
                    // Fields cannot nest; the error points at the outer field's start.
                    long previousStart = sectionManager.getCurrentSection().getStartIndex();
                    throw new TemplateParseException("Field \"" + field.getFieldName() + "\" cannot be inside another field (" +
                            "\"" + ((SimpleTemplateField) sectionManager.getCurrentSection()).getFieldName() + "\")", new String[] {
                                "Check template fields"
                            }, previousStart);
                }

                // A self-closed field is added complete, otherwise it stays current until its
                // closing tag.
                if (selfClosed) {
                    sectionManager.addSection(field, endIdx, history);
                } else {
                    sectionManager.startSection(field);
                }
            }
        }
    }

    /**
     * Ends the current repeating or conditional section for an end or else field, after checking
     * that a named end matches the section's name. It skips the paragraph when the field fills it,
     * sets the end and postamble, and on completion asks lineageTracker for repair sections.
     */
    private void handleField(final ParsedField parsedField, boolean selfClosing, String fieldText, final long startIdx, final long endIdx, boolean selfClosed, boolean isTextInputField, final ODFContentAnalyzer.BufferedElementList history, final ODFContentAnalyzer.BufferedElementList future, TextBuffer text) throws TemplateParseException {
        final SimpleTemplateSection currentSection = sectionManager.getCurrentSection();
        final boolean isRepeatingSection = currentSection instanceof SimpleTemplateRepeatableSection;
        final boolean isConditionalSection = currentSection instanceof SimpleTemplateConditionalSection;
        String sectionName = parsedField.getOriginalFieldTextSansPrefix();
        // The name check is skipped for unnamed ends and for else forms, which end the previous
        // branch whatever its name.
        if ((!"".equals(sectionName)) && !(parsedField.isConditionalSectionElseConditionStart()) && !parsedField.isConditionalSectionElseStart()) {
            //Need to adjust current section to the correct end section
            SimpleTemplateSection section = currentSection;
            // When the current section is conditional, earlier siblings are walked back to the
            // conditional start that began the chain, so an else branch is checked against its
            // original name.
            if (currentSection.isConditional()) {
                while (section != null && (!section.isConditional() ||
                        !section.getParsedFieldDetails().isConditionalSectionStart())) {
                    section = SectionManager.getPreviousSiblingSection(section);
                }
            }

            //Check the section ends are matching only if we found a section and it was named
            if (section instanceof TemplateNamedSection) {
                // Only a named section that was found is compared; if the walk finds nothing, no
                // name check happens.
                String name = ((TemplateNamedSection) section).getSectionName();
                if (!name.equals(sectionName)) {
                    // A mismatch while a list item is current usually means the start lies in a
                    // different list item, hence the separate message.
                    if (currentSection instanceof SimpleTemplateListItem) {
                        throw new TemplateParseException("Can't find start for end of section " + "\"" + sectionName + "\"", new String[] {
                                "Make sure your start tag is not inside a list or bullet item"
                                });
                    } else {
                        throw new TemplateParseException("Mismatched sections.  Expecting section end for section " + "\"" + name + "\"" + " but end is for section " + "\"" + sectionName + "\"");
                    }
                }
            }
        }

        if (isRepeatingSection || isConditionalSection) {
            boolean found = true;

            // A non-null range means the end field fills its paragraph, so the section ends at the
            // paragraph end and the paragraph is skipped once.
            final SectionRange sectionRange = computeSectionRange(parsedField, xmlContext, history, future, text, escapedPlainPrefix, escapedPlainSuffix, plainTextEnabled, selfClosing, historySize);

            long finalEndIdx = endIdx;
            XMLContext relatedContext = xmlContext;
            if (sectionRange != null) {
                currentSection.setEndIndex(sectionRange.endIdx);
                relatedContext = sectionRange.context;
                finalEndIdx = sectionRange.endIdx;

                //Prevent re-starting skip-section
                if (skipSectionKeys == null || !skipSectionKeys.containsKey(new Long(sectionRange.startIdx))) {
                    // Add the missing paragraph tag as skip
                    sectionManager.addSkipSection(sectionRange.startIdx, sectionRange.endIdx);

                    //Store the start index so we don't add it again
                    if (skipSectionKeys == null) {
                        skipSectionKeys = new HashMap();
                    }
                    skipSectionKeys.put(new Long(sectionRange.startIdx), "");
                }
            }

            // The actual class of the current section is passed, so a repeating or conditional
            // section ends as itself.
            sectionManager.endSection(currentSection.getClass(), finalEndIdx, found, history);

            // The postamble begins at the end field only when the field shares its paragraph with
            // other content.
            if (sectionRange == null) {
                currentSection.setPostAmbleStartIdx(startIdx);
            }
            final String[] containerLineage = relatedContext.getTagLineage(selfClosing);
            final boolean includeOriginal = selfClosing;

            TagCallback callback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) throws TemplateParseException {

                    // Without a paragraph range the end becomes the field's end, or its closing
                    // tag's end. With a range and a self-contained field, the lineage starts from
                    // the paragraph's parent.
                    String[] lineage = containerLineage;
                    if (sectionRange == null) {
                        if (indexedTag == null) {
                            currentSection.setEndIndex(endIdx);
                        } else {
                            currentSection.setEndIndex(indexedTag.getEndIdx());
                        }
                    } else if (includeOriginal) {
                        //Mark the lineage back to the beginning of the paragraph
                        lineage = sectionRange.context.parent.getTagLineage(includeOriginal);
                    }

                    // Ending tracking compares the start and end lineages; repair sections come
                    // back only when they differ.
                    try {
                        /* Track the section and identify what if any repair parts need to be injected*/
                        TemplateXMLAdjustmentSection[] repairSections = lineageTracker.endTracking(currentSection, lineage);

                        /* The first adjustment section goes at the end of the container, the second after it in the parent */
                        if (repairSections != null) {

                            // The first repair goes inside the container at its end, or at the
                            // postamble start, and the second goes in the parent at the
                            // container's end.
                            final long injectTestIdx = sectionRange != null ? currentSection.getEndIndex() : currentSection.getPostAmbleStartIdx();
                            repairSections[0].setStartIndex(injectTestIdx);
                            repairSections[0].setEndIndex(injectTestIdx);

                            //Add the section into the conditional section here
                            currentSection.addSection(repairSections[0]);

                            //The second one needs to be associated with parent (trailing edge point at container)
                            repairSections[1].setStartIndex(currentSection.getEndIndex());
                            repairSections[1].setEndIndex(currentSection.getEndIndex());
                            currentSection.getParentSection().addSection(repairSections[1]);
                        }
                    } catch (TemplateParseException parseException) {
                        // Any tracking failure is reported as a missing start placed at the end
                        // field, inside the paragraph.
                        throw new TemplateParseException("Can't find start for \"" + parsedField.getOriginalFieldText() + "\"", new String[] {
                            "Make sure your sections match",
                            "Make sure your section starts and finishes are only in the same list item"
                        }, startIdx, false);
                    }

                    return null;
                }
            };

            if (selfClosed) {
                callback.onTag(null);
            } else {
                addPendingTag(isTextInputField ? TEXT_INPUT_CLOSE : DATABASE_DISPLAY_CLOSE, null, null, callback);
            }
        } else if (isTextInputField && (future.get(0).isTag || (!future.get(0).isTag && "".equals(future.get(0).data.toString().trim())))) {
            // A text-input end field followed by a tag or by blank text gets an extra hint. This
            // reads the first future element without a size check.
            throw new TemplateParseException("Unmatched ending tag \"" + parsedField.getOriginalFieldText() + "\"", new String[] { "Make sure there is not a hidden field at this location" });
        } else {
            throw new TemplateParseException("Unmatched ending tag \"" + parsedField.getOriginalFieldText() + "\"");
        }
    }

    /**
     * Routes a completed style block. A cell style becomes a TableCellStyle built from the tag
     * texts, and master page paragraph and row styles go to paraStyles. A plain paragraph style is
     * kept only when one of its tags has fo:break-before="page".
     */
    private void endPendingStyle() {
        if (pendingStyle == null)
            return;
        if (pendingStyle.isCell()) {
            registerTableCellStyle(pendingStyle.getTagTexts());
        } else if (pendingStyle.isMasterParagraph() || pendingStyle.isRow()) {
            paraStyles.put(pendingStyle.styleName(), pendingStyle.getTags());
        } else if (pendingStyle.isParagraph()) {
            boolean paraHasBreak = false;
            List tags = pendingStyle.getTags();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    XMLIndexedTag tag = (XMLIndexedTag) tags.get(i);
                    paraHasBreak = hasPageBreakBefore(tag);
                    if (paraHasBreak) {
                        break;
                    }
                }
            }
            if (paraHasBreak) {
                paraStyles.put(pendingStyle.styleName(), pendingStyle.getTags());
            }
        }
        // Cleared so later tags are no longer appended to this block.
        pendingStyle = null;
    }

    /**
     * Uses an exact class match, so only SimpleTemplateRepeatableSection itself counts.
     */
    private boolean inRepeatableSection() {
        return findEnclosingSection(SimpleTemplateRepeatableSection.class) != null;
    }

    /**
     * Report an error, either by throwing it or by injecting an error section close to where it happened
     * so that analysis can carry on and find other errors.
     *
     * @param e         - the parse exception
     * @param errorIdx A fallback error index to be used is there is no index carried by the parse exception
     */
    private void reportError(TemplateParseException e, long errorIdx) throws TemplateParseException {

        if (logAllErrors) {
            log.warn("Errors exist in this template", e);
        }

        if (throwOnError) {
            throw e;
        }

        // An insertion index of 0 on the exception means none, and the caller's fallback index is
        // used instead.
        long safeErrorIdx = e.getErrorInsertionIndex();
        if (safeErrorIdx == 0) {
            safeErrorIdx = errorIdx;
        }

        //Add an error section that can be associated with this exception
        addErrorSection(e.getMessage(), e.getSuggestions(), safeErrorIdx, e.isOutsideParagraph());
    }

    private void addErrorSection(String message, String[] suggestions, long startIndex, boolean outsideParagraph) {
        // Error sections have zero length (end = start - 1). Adding one also sets the analysis
        // error flag.
        TemplateErrorSection section = new TemplateErrorSection(message, "analysis", suggestions, startIndex, startIndex - 1, outsideParagraph);

        sectionManager.addErrorSection(section);
        analysis.setTemplateErrors(true);
    }

    /**
     * Walks up to the nearest TemplateTableRow and returns true only when nothing under it is a
     * TemplateField yet; outside a row it is false.
     */
    private static boolean isInFieldlessTableRow(SimpleTemplateSection section) {
        boolean result = false;

        //Walk up parent tree and look for row
        SimpleTemplateSection row = section;
        while (row != null && !(row instanceof TemplateTableRow)) {
            row = row.getParentSection();
        }

        if (row != null) {
            result = !containsField(row);
        }
        return result;
    }

    /**
     * Depth-first search that stops at the first TemplateField; null or empty subtrees give false.
     */
    private static boolean containsField(TemplateSection section) {
        if (section == null) {
            return false;
        } else if (section instanceof TemplateField) {
            return true;
        } else {
            TemplateSection[] subSections = section.getSubSections();
            for (int i = 0; subSections != null && i < subSections.length; i++) {
                if (containsField(subSections[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stores the bookmark name without its prefix. When trimPrefix is set, it also records the
     * bookmark-start span and waits for the bookmark-end with the same text:name; if isEnd, that
     * tag's end is the section end.
     */
    private void applyBookmark(final SimpleBookmarkedTemplateSection bookmarkedTemplateSection, XMLIndexedTag indexedTag, final boolean isEnd, String prefix, final boolean trimPrefix) {
        XMLIndexedAttribute textName = indexedTag.getAttribute(TEXT_NAME_ATTR);
        bookmarkedTemplateSection.setBookmarkName(textName.getValue().substring(prefix.length()));
        if (trimPrefix) {
            bookmarkedTemplateSection.setBookmarkStartStartIdx(indexedTag.getStartIdx());
            bookmarkedTemplateSection.setBookmarkStartEndIdx(indexedTag.getEndIdx());

            /* Record the bookmark end position */
            TagCallback bookmarkCallback = new TagCallback() {
                @Override
                public TagCallback onTag(XMLIndexedTag indexedTag) {
                    bookmarkedTemplateSection.setBookmarkEndStartIdx(indexedTag.getStartIdx());
                    bookmarkedTemplateSection.setBookmarkEndEndIdx(indexedTag.getEndIdx());

                    if (isEnd) {
                        bookmarkedTemplateSection.setEndIndex(indexedTag.getEndIdx());
                    }
                    return null;
                }
            };
            // The attribute filter pairs the callback with this bookmark's own name, so other
            // bookmark-end tags do not trigger it.
            addPendingTag(BOOKMARK_END_OPEN, textName.getName(), textName.getValue(), bookmarkCallback);
        }
    }

    /**
     * Stores the match criteria on the callback itself; tag checks them for every later tag.
     */
    private void addPendingTag(String tag, String attrName, String attrValue, TagCallback callback) {

        callback.tagName = tag;
        callback.attrName = attrName;
        callback.attrValue = attrValue;

        tagCallbacks.add(callback);
    }

    /**
     * A deferred action fired by tag when a matching tag arrives. A non-null return is registered
     * as a follow-up callback.
     */
    private static abstract class TagCallback {
        String tagName;
        String attrName;
        String attrValue;

        public abstract TagCallback onTag(XMLIndexedTag indexedTag) throws TemplateParseException;
    }

    /**
     * End of document. Reports an unclosed comment, merges overlapping comment skips, and reports
     * an unended section. It then closes the root, publishes results, reduces the tree to errors
     * if any exist, and validates. When throwOnError is false, errors found here become error
     * sections.
     */
    @Override
    public void finish(long endIdx, ODFContentAnalyzer.BufferedElementList future) throws TemplateParseException {

        // Handle unclosed plain text comments
        if (plainTextCollector != null && plainTextCollector.inComment()) {

            // The suggestion tells the author to add the comment type's suffix followed by the
            // plain-text suffix.
            final String plainTextSuffix = plainTextCollector.getPartialField().getCommentType().getSuffix();
            final String insertedFieldEnd = plainTextSuffix + this.plainTextSuffix;

            String message = "Unclosed comment";
            long suggestedStartIdx = plainTextCollector.getPartialField().startIdx;
            final ODFContentAnalyzer.BufferedElementList fieldStartHistoryView = plainTextCollector.getPartialField().fieldStartHistoryView;

            // The error moves to just after the nearest paragraph or heading start before the
            // comment, when one is in the saved history.
            if (fieldStartHistoryView != null) {
                //Recover to best position we can by looking back to the start of the paragraph to insert the error section
                for (int i = 0; i < fieldStartHistoryView.size(); i++) {
                    ODFContentAnalyzer.BufferedElement prevElement = fieldStartHistoryView.get(i);
                    if (hasOpenTag(prevElement.data, TEXT_P_OPEN) || hasOpenTag(prevElement.data, TEXT_H_OPEN)) {
                        suggestedStartIdx = prevElement.endIdx + 1;
                        break;
                    }
                }
            }

            addErrorSection(message, new String[]{"Close the comment with \"" + insertedFieldEnd + "\""}, suggestedStartIdx, false);
        }

        // Fix overlapping skip sections
        if (!skipSections.isEmpty()) {
            // Overlaps are found between neighbours in insertion order, where the previous end is
            // beyond the next start. For [10,50] then [40,80], the first becomes [10,80] and the
            // second is removed; for [10,50] then [20,30], the first keeps 50.
            SimpleTemplateSkipSection prev = null;

            int idx = 0;
            List<SimpleTemplateSkipSection> firsts = new ArrayList<SimpleTemplateSkipSection>();
            List<SimpleTemplateSkipSection> seconds = new ArrayList<SimpleTemplateSkipSection>();
            for (Iterator iter = skipSections.iterator(); iter.hasNext(); ) {
                SimpleTemplateSkipSection current = (SimpleTemplateSkipSection) iter.next();
                if (idx > 0) {
                    if (prev.getEndIndex() > current.getStartIndex()) {
                        firsts.add(prev);
                        seconds.add(current);
                    }
                }
                prev = current;
                idx ++;
            }

            if (firsts.size() > 0) {
                // Pairs are processed from the last to the first; each second section is removed
                // from the list and from its parent.
                for (int i = firsts.size(); i-- > 0; ) {
                    SimpleTemplateSkipSection first = firsts.get(i);
                    SimpleTemplateSkipSection second = seconds.get(i);

                    // Re-write the end for the first, unless the second lies inside it
                    first.setEndIndex(Math.max(first.getEndIndex(), second.getEndIndex()));

                    //Remove second
                    removeFirstMatch(skipSections, second);
                    if (second.getParentSection() != null) {
                        second.getParentSection().removeSection(second);
                    }
                }
            }

            // Remove sections enclosed by skip sections
            for (Iterator iter = skipSections.iterator(); iter.hasNext(); ) {

                SimpleTemplateSkipSection sk = (SimpleTemplateSkipSection) iter.next();

                // Any sibling whose span the skip section encloses is removed from their shared
                // parent.
                TemplateSection[] subSections = sk.getParentSection() != null ? sk.getParentSection().getSubSections() : null;
                List encapsulatedSections = new ArrayList();

                for (int i = 0; subSections != null && i < subSections.length; i++) {
                    if (subSections[i] != sk && sk.encapsulates(subSections[i])) {
                        encapsulatedSections.add(subSections[i]);
                    }
                }

                for (Iterator iterator = encapsulatedSections.iterator(); iterator.hasNext(); ) {
                    SimpleTemplateSection deadSection = (SimpleTemplateSection) iterator.next();
                    sk.getParentSection().removeSection(deadSection);
                }
            }
        }

        // Unended sections are only reported when no earlier error exists, because earlier errors
        // often leave sections open.
        if (!analysis.hasTemplateErrors()) {
            // Check that all template tags were closed
            TemplateSection currentSection = sectionManager.getCurrentSection();
            if (!(currentSection instanceof SimpleTemplateRoot)) {
                String className = currentSection.getClass().getName();
                String name = "<not named>";
                if (currentSection.getParsedFieldDetails() != null) {
                    name = currentSection.getParsedFieldDetails().getOriginalFieldText();
                } else if (sectionManager.getCurrentSection() instanceof TemplateNamedSection) {
                    name = ((TemplateNamedSection) sectionManager.getCurrentSection()).getSectionName();
                }
                String warning = "Section not ended. Name: " + name;
                log.warn(warning + " class=" + className);

                if (throwOnError) {
                    throw new TemplateParseException(warning);
                } else {
                    // The error goes at the open section's start, or at the first paragraph start
                    // when that start is 0.
                    long safeErrorIdx = lastParagraphStart;
                    boolean outsideParagraph = this.inParagraph;

                    if (currentSection.getStartIndex() != 0) {
                        safeErrorIdx = currentSection.getStartIndex();
                        outsideParagraph = false;
                    }
                    //Add an error section that can be associated with this exception
                    addErrorSection(warning, new String[]{"Make sure section \"" + name + "\" is ended."}, safeErrorIdx, outsideParagraph);
                }
            }
        }
        // Ends whatever is current with the final index.
        sectionManager.endSection(null, endIdx, future);

        // Any table that has fields counts as dynamic styling too.
        analysis.setHasDynamicTableStyling(hasTableFields || hasDynamicTableStyling);
        analysis.setHasTableWithMergedNonBreakingRows(hasMergedNonBreakingRows);


        SimpleTemplateRoot root = (SimpleTemplateRoot) sectionManager.getRootSection();
        analysis.setSections(new TemplateSection[]{root});

        analysis.setLength(endIdx);
        root.setEndIndex(endIdx);
        // toChars returns null when no style was rewritten.
        analysis.setStaticNewStyles(this.newStyles.toChars());

        analysis.getWritableSafeAreas().finish();

        // The existing comment implies that entries linked to images are removed from
        // barcodeFields; only the first remaining one is reported.
        if (barcodeFields != null) {
            analysis.linkBarcodesToImages(barcodeFields);

            //Barcode fields still unsatisfied here reference an image bookmark that does not exist
            if (!barcodeFields.isEmpty()) {
                ParsedField missing = (ParsedField) barcodeFields.get(0);
                String message = new StringBuilder().append("The barcode field ").append('"')
                        .append(missing.getOriginalFieldText()).append("\"")
                        .append(" references an image which doesn't exist. Name=")
                        .append('"').append(missing.getLastTerm().getLookupName()).append("\"").toString();

                if (throwOnError) {
                    throw new TemplateParseException(message);
                }

                reportError(new TemplateParseException(message), lastParagraphStart);
            }
        }

        //On errors, keep only the error and style insertion sections under the root
        if (analysis.hasTemplateErrors()) {
            // Only error and style insertion sections directly under the root are kept, sorted by
            // start index; if none exist, a TemplateParseException is thrown.
            List sectionList = new ArrayList();
            TemplateSection[] subSections = root.getSubSections();
            for (int i = 0; i < subSections.length; i++) {
                if (subSections[i] instanceof TemplateErrorSection) {
                    sectionList.add(subSections[i]);
                } else if (subSections[i] instanceof StyleInsertionSection) {
                    sectionList.add(subSections[i]);
                }
            }

            if (sectionList.size() == 0) {
                throw new TemplateParseException("Errors detected but none added");
            }

            //Sort the error sections as this is the order we want to display them in
            Collections.sort(sectionList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    long o1Idx = 0;
                    long o2Idx = 0;
                    if (o1 instanceof TemplateSection) {
                        o1Idx = ((TemplateSection) o1).getStartIndex();
                    }
                    if (o2 instanceof TemplateSection) {
                        o2Idx = ((TemplateSection) o2).getStartIndex();
                    }
                    return o1Idx < o2Idx ? -1 : o1Idx > o2Idx ? 1 : 0;
                }
            });

            //Update analysis sections
            TemplateSection[] errorAndStyleInsertionSections = new TemplateSection[sectionList.size()];
            sectionList.toArray(errorAndStyleInsertionSections);
            root.setSubSections(errorAndStyleInsertionSections);
        }

        analysis.setListTree(listTree);


        // A failed structure check is rethrown or reported at lastParagraphStart; then only the
        // first unfired callback is reported.
        if (!skipFinalAnalysisValidation) {
            try {
                validateAnalysis(analysis);
            } catch (RuntimeException e) {
                if (throwOnError) {
                    throw new TemplateParseException(e.getMessage());
                } else {
                    reportError(new TemplateParseException(e.getMessage()), lastParagraphStart);
                }
            }

            if (!tagCallbacks.isEmpty()) {
                if (throwOnError) {
                    throw new TemplateParseException("The following tag was not completed:\"" + ((TagCallback) tagCallbacks.get(0)).tagName + "\" value=\"" + ((TagCallback) tagCallbacks.get(0)).attrValue + "\"");
                } else {
                    reportError(new TemplateParseException("The following tag was not completed:\"" + ((TagCallback) tagCallbacks.get(0)).tagName + "\" value=\"" + ((TagCallback) tagCallbacks.get(0)).attrValue + "\""), lastParagraphStart);
                }
            }
        }
    }

    @Override
    public void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation) {
        this.skipFinalAnalysisValidation = skipFinalAnalysisValidation;
    }

    /**
     * Decides whether a list item repeats from the first field found in it, searching nested
     * containers depth-first. For terms t0.t1.t2 with t1 multi-valued, the item becomes the
     * repeating section "t0.t1" (with the repeating start prefix) and the field is renamed "t2". A
     * multi-valued last term only marks a single iteration.
     */
    private boolean applyListItemRepeat(SimpleTemplateListItem listSection, TemplateSection[] templateSections) throws TemplateParseException {
        boolean applied = false;
        if (templateSections == null) {
            return false;
        }
        for (int i = 0; i < templateSections.length; i++) {
            if (templateSections[i] instanceof SimpleTemplateField) {
                SimpleTemplateField section = (SimpleTemplateField) templateSections[i];
                final ParsedField parsedField = section.getParsedFieldDetails();


                /* A section name override means the list item has already been prepared */
                String override = section.getSectionNameOverride();
                // A section name override means the item was already prepared; it is reused and no
                // repeat is reported.
                if (override != null) {
                    listSection.setSectionName(override);
                    listSection.setParsedFieldDetails(FieldParser.parse(override));
                    return false;
                }

                ParsedField.NameTerm[] nameTerms = parsedField.getTerms();
                int listIndex = -1;
                for (int z = 0; nameTerms != null && z < nameTerms.length; z++) {
                    // The first term with a multi-valued range marks where the list part of the
                    // name ends.
                    if (nameTerms[z].getRange() != null && nameTerms[z].getRange().isMultiValued()) {

                        //Found index of array expression
                        listIndex = z;
                        break;
                    }
                }

                if (listIndex != -1) {
                    if (listIndex == nameTerms.length - 1) {
                        listSection.setSingleIteration(true);
                    } else {

                        /*Split terms into those up to and including the list, and those after it; these become the list name and the item name respectively*/
                        ParsedField.NameTerm[] listNameTerms = new ParsedField.NameTerm[listIndex + 1];
                        // The leading terms name the repeating list and the trailing terms name
                        // the item field.
                        ParsedField.NameTerm[] listItemNameTerms = new ParsedField.NameTerm[nameTerms.length - listNameTerms.length];

                        System.arraycopy(nameTerms, 0, listNameTerms, 0, listNameTerms.length);
                        System.arraycopy(nameTerms, listNameTerms.length, listItemNameTerms, 0, listItemNameTerms.length);
                        StringBuffer buf = new StringBuffer();
                        for (int b = 0; b < listNameTerms.length; b++) {
                            if (b == 0) {
                                buf.append(FieldParser.DM_REPEATING_SECTION_START_PREFIX);
                            } else if (b > 0) {
                                buf.append('.');
                            }
                            buf.append(listNameTerms[b].getFullTerm());
                        }
                        listSection.setSectionName(buf.toString());
                        listSection.setParsedFieldDetails(FieldParser.parse(listSection.getSectionName()));

                        buf.setLength(0);
                        for (int b = 0; b < listItemNameTerms.length; b++) {
                            if (b > 0) {
                                buf.append('.');
                            }
                            buf.append(listItemNameTerms[b].getFullTerm());
                        }
                        String listFieldName = section.getFieldName();
                        section.setFieldName(buf.toString());
                        section.setParsedFieldDetails(FieldParser.parse(section.getFieldName()));
                        // A strip-paragraph condition around the field tests the item's value too.
                        SimpleTemplateSection condition = section.getParentSection();
                        // A strip-paragraph conditional around the field has the old name replaced
                        // by the new one in its condition text.
                        if (condition instanceof SimpleTemplateConditionalSection) {
                            condition.setParsedFieldDetails(FieldParser.parse(condition.getParsedFieldDetails()
                                    .getOriginalFieldText().replace(listFieldName, section.getFieldName())));
                        }
                        applied = true;
                    }
                }

                // Only the first field found directly in the item is considered; later fields are
                // ignored.
                break;
            } else if (templateSections[i].isContainer()) {
                // A repeat applied from a field in a nested container applies to the item.
                if (applyListItemRepeat(listSection, templateSections[i].getSubSections())) {
                    // A repeat found inside a nested container applies to the whole item.
                    return true;
                }
            }
        }
        return applied;
    }

    /**
     * True only when the innermost open tag is draw:frame.
     */
    private boolean inDrawFrame() {
        return contextTagIs(DRAW_FRAME_OPEN);
    }

    private boolean contextTagIs(String tag) {
        return contextHasTag(xmlContext, tag);
    }

    private static boolean contextHasTag(XMLContext context, String tag) {
        return context != null && tagStartsWith(context.tag, tag);
    }

    /**
     * Accepts either the table: or loext: spelling of the tag.
     */
    private static boolean contextHasOption(XMLContext context, StringOption tagOption) {
        return contextHasTag(context, tagOption.odfTag) || contextHasTag(context, tagOption.loextTag);
    }

    /**
     * Scans nearest first; text found before any paragraph or heading start, open or empty, means
     * content follows the last paragraph start.
     */
    private static boolean hasTextBeforeParagraph(ODFContentAnalyzer.BufferedElementList history) {
        boolean paraBefore = false;
        if (history != null) {
            for (Iterator iter = history.iterator(); iter.hasNext(); ) {

                ODFContentAnalyzer.BufferedElement next = (ODFContentAnalyzer.BufferedElement) iter.next();
                if (!next.isTag) {
                    paraBefore = true;
                    break;
                } else {
                    if (next.isTag && (hasOpenTag(next.data, TEXT_P_OPEN) || isEmptyTag(next.data, TEXT_P_OPEN) || hasOpenTag(next.data, TEXT_H_OPEN) || isEmptyTag(next.data, TEXT_H_OPEN))) {
                        break;
                    }
                }
            }
        }
        return paraBefore;
    }

    /**
     * Walks outward through every open ancestor, so a field in a paragraph inside a cell counts as
     * in a cell.
     */
    private boolean inTableCell() {
        XMLContext context = xmlContext;
        boolean inCell = false;
        while (context != null) {
            if (contextHasOption(context, TABLE_CELL_TAGS)) {
                inCell = true;
                break;
            }
            context = context.parent;
        }
        return inCell;
    }

    /**
     * Only opening draw:frame tags count; self-closing ones are not in a lineage anyway.
     */
    private boolean lineageHasFrame(String[] tags) {
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (isFrameOpen(tags[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean lineageHasCustomShape(String[] tags) {
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (isCustomShapeOpen(tags[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Opening draw:text-box tags anywhere in the lineage mark the field as inside a text box.
     */
    private boolean lineageHasTextBox(String[] tags) {
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (tagStartsWith(tags[i], DRAW_TEXT_BOX_OPEN) && isOpeningTagText(tags[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if the parent of the current context is the given tag
     */
    private boolean parentTagIs(String tag) {
        // Parent means the tag enclosing the current innermost tag after this tag's push or pop.
        return xmlContext != null && xmlContext.parent != null && tagStartsWith(xmlContext.parent.tag, tag);
    }

    /**
     * Convenience method to see if our grandparent is a recognised type
     */
    protected boolean grandparentTagIs(String tag) {
        return xmlContext != null && xmlContext.parent != null && xmlContext.parent.parent != null && tagStartsWith(xmlContext.parent.parent.tag, tag);
    }

    /**
     * Scans the given window nearest first. A bookmark-start found before any bookmark-end is
     * returned; a bookmark-end found first means the image lies after a closed bookmark, so null.
     */
    private static ODFContentAnalyzer.BufferedElement findImageBookmarkStart(ODFContentAnalyzer.BufferedElementList future) {
        ODFContentAnalyzer.BufferedElement bookmarkStart = null;
        if (future != null) {
            for (Iterator iter = future.iterator(); iter.hasNext(); ) {
                ODFContentAnalyzer.BufferedElement bElement = (ODFContentAnalyzer.BufferedElement) iter.next();
                if (bElement.isTag) {
                    if (hasOpenTag(bElement.data, BOOKMARK_START_OPEN)) {
                        bookmarkStart = bElement;
                        break;
                    } else if (hasOpenTag(bElement.data, BOOKMARK_END_OPEN)) {
                        break;
                    }
                }
            }
        }
        return bookmarkStart;
    }

    /**
     * Skips svg title and desc tags and stops at any other tag. It returns the empty
     * <text:bookmark/> that directly follows </draw:frame>; the last element is never examined as
     * a frame close.
     */
    private static ODFContentAnalyzer.BufferedElement findFrameImageElement(ODFContentAnalyzer.BufferedElementList future) {
        ODFContentAnalyzer.BufferedElement frameTag = null;
        if (future != null) {
            for (int i = 0; i < future.size() - 1; i++) {
                ODFContentAnalyzer.BufferedElement next = future.get(i);
                if (isClosingTag(next.data, DRAW_FRAME_CLOSE) && isEmptyTag(future.get(i + 1).data, BOOKMARK_OPEN)) {
                    frameTag = future.get(i + 1);
                    break;
                } else if (hasOpenTag(next.data, SVG_TITLE_OPEN)) {
                    //skip svg title and description tags
                } else if (isClosingTag(next.data, SVG_TITLE_CLOSE)) {
                } else if (hasOpenTag(next.data, SVG_DESC_OPEN)) {
                } else if (isClosingTag(next.data, SVG_DESC_CLOSE)) {
                } else if (next.isTag) {
                    // Non-tag elements are passed over; only an unexpected tag ends the search.
                    break;
                }
            }
        }
        return frameTag;
    }

    private static String styleNameOf(String tagText) {
        return XMLUtilities.getAttributeValue(tagText, STYLE_NAME_ATTR);
    }

    /**
     * Self-closing tags neither push nor pop, and a closing tag pops whatever is on top without
     * checking its name.
     */
    private void pushContext(TextBuffer tagText, long tagStartIdx) {
        if (isOpeningTag(tagText)) {
            xmlContext = new XMLContext(tagText, tagStartIdx, xmlContext);
        } else if (isClosingTagStart(tagText) && xmlContext != null) {
            xmlContext = xmlContext.parent;
        }
    }

    private static boolean isOpeningTag(TextBuffer tag) {
        return isOpeningTagText(tag.toString());
    }

    /**
     * < foo >              - true
     * < foo size="3" >     - true
     * The less-than and greater-than symbols MUST be presented in this case
     * < foo />             - false
     */
    private static boolean isOpeningTagText(String tagText) {
        // Closing tags and empty tags are not opening tags; anything else, including text without
        // '<', counts as opening.
        if (tagText.startsWith("</"))
            return false;

        if (tagText.endsWith("/>"))
            return false;

        return true;
    }


    /**
     * @return true if the tag starts with the name given followed by a space or '>'.
     */
    private static boolean hasOpenTag(TextBuffer tag, String tagNameNoSlash) {
        // startsWithTerminated needs the name followed by a space or '>', so "<text:s" does not
        // match "<text:span".
        return tag != null && tag.startsWithTerminated(tagNameNoSlash, TAG_END_CHARS);
    }

    private static boolean hasOpenTagOption(TextBuffer tag, StringOption tagNameNoSlash) {
        return hasOpenTag(tag, tagNameNoSlash.odfTag) || hasOpenTag(tag, tagNameNoSlash.loextTag);
    }

    private static boolean tagStartsWith(String tag, String tagNameNoSlash) {
        return StringUtilities.startsWith(tag, tagNameNoSlash, TAG_END_CHARS);
    }

    /**
     * @return true if the tag equals the name given followed by '>', or starts with
     * the name followed by a space and ends with '>'
     */
    private static boolean isClosingTag(TextBuffer tag, String tagNameNoSlash) {
        // A trailing '>' is removed, so callers may pass "</text:p>" or "</text:p". A closing tag
        // with a space before '>' also matches.
        if (tagNameNoSlash.endsWith(">")) {
            tagNameNoSlash = tagNameNoSlash.substring(0, tagNameNoSlash.length() - 1);
        }
        return tag != null && (tag.toString().equals(tagNameNoSlash + ">") || (tag.startsWith(tagNameNoSlash + " ") && tag.endsWith(">")));
    }

    private static boolean isClosingTagOption(TextBuffer tag, StringOption tagNameNoSlash) {
        return isClosingTag(tag, tagNameNoSlash.odfTag) || isClosingTag(tag, tagNameNoSlash.loextTag);
    }

    static boolean isParagraphClose(TextBuffer tag) {
        return isClosingTag(tag, TEXT_P_CLOSE);
    }

    static boolean isParagraphOpen(TextBuffer tag) {
        // Requires both the name and an opening form, so <text:p/> is not a paragraph open.
        return hasOpenTag(tag, TEXT_P_OPEN) && isOpeningTag(tag);
    }

    static boolean isSpanOpen(TextBuffer tag) {
        return hasOpenTag(tag, TEXT_SPAN_OPEN) && isOpeningTag(tag);
    }

    static boolean isSpanClose(TextBuffer tag) {
        return isClosingTag(tag, TEXT_SPAN_CLOSE);
    }

    static boolean isFrameOpen(String tag) {
        return tagStartsWith(tag, DRAW_FRAME_OPEN) && isOpeningTagText(tag);
    }

    static boolean isCustomShapeOpen(String tag) {
        return tagStartsWith(tag, CUSTOM_SHAPE_OPEN) && isOpeningTagText(tag);
    }


    /**
     * Matches "<name .../>" or exactly "<name/>".
     */
    private static boolean isEmptyTag(TextBuffer tag, String tagNameNoSlash) {
        return tag != null && ((tag.startsWith(tagNameNoSlash + " ") && tag.endsWith("/>")) || (tag.toString().equals(tagNameNoSlash + "/>")));
    }

    private static boolean isEmptyTagOption(TextBuffer tag, StringOption tagNameNoSlash) {
        return isEmptyTag(tag, tagNameNoSlash.odfTag) || isEmptyTag(tag, tagNameNoSlash.loextTag);
    }

    private static boolean isSelfClosing(TextBuffer tag) {
        return tag != null && tag.startsWith("<") && !tag.startsWith("</") && tag.endsWith("/>");
    }

    private static boolean isClosingTagStart(TextBuffer tag) {
        if (tag.startsWith("</"))
            return true;
        return false;
    }

    /**
     * Given analysis, does sanity check.  This is just to detect invalid section creation processing.
     *
     * @param analysis analysis to check
     */
    private void validateAnalysis(TemplateAnalysis analysis) throws RuntimeException {
        // Zero length or no sections is a RuntimeException, which finish turns into a reported
        // error.
        if (analysis.getLength() < 1) {
            throw new RuntimeException("Analysis has no length");
        }
        if (analysis.getSections() == null) {
            throw new RuntimeException("Template has no sections");
        }
        validateSections(analysis.getSections(), null, 0, analysis.getLength());
    }

    /**
     * Checks that each section starts within its parent and that siblings come after the previous
     * sibling's start and end, recursing into children with each section's own bounds. It allows
     * specific exceptions for adjustment, else, style insertion, correction and end-of-body
     * sections.
     */
    private void validateSections(TemplateSection[] sections, TemplateSection parent, long parentStart, long parentEnd) throws RuntimeException {
        long prevStart = 0;
        long prevEnd = 0;
        TemplateSection prev = null;

        // Read once per call, so it is read again at every level of recursion.
        boolean bookmarkOverlapIgnore = DMProperties.getBoolean("lanrarix.analysis.bookmark.overlap.ignore", false);

        for (int i = 0; i < sections.length; i++) {
            //Set-variable sections are not checked
            if (sections[i].getParsedFieldDetails() == null || !sections[i].getParsedFieldDetails().isSetVariable()) {

                // Exceptions: an adjustment section up to one past the parent end, or a
                // conditional or repeating section that matches its conditional or repeating
                // parent's bounds or is empty at the parent's end.
                if (sections[i].getStartIndex() < parentStart || sections[i].getStartIndex() > parentEnd) {

                    String name = sections[i] instanceof TemplateNamedSection ? //
                            ((TemplateNamedSection) sections[i]).getSectionName() : //
                            sections[i].getClass().getName();

                    /* Allowed exceptions: adjustment sections just past the parent end, and conditional or repeating
                     * sections that coincide with a conditional or repeating parent */
                    boolean specialCS = ((sections[i] instanceof TemplateXMLAdjustmentSection && sections[i].getStartIndex() <= parentEnd + 1) //
                        || (((sections[i] instanceof SimpleTemplateConditionalSection || sections[i] instanceof SimpleTemplateRepeatableSection) && (parent instanceof SimpleTemplateConditionalSection || parent instanceof SimpleTemplateRepeatableSection) && sections[i].getStartIndex() == parentStart && sections[i].getEndIndex() == parentEnd)) //
                        || (((sections[i] instanceof SimpleTemplateConditionalSection || sections[i] instanceof SimpleTemplateRepeatableSection)&& (parent instanceof SimpleTemplateConditionalSection || parent instanceof SimpleTemplateRepeatableSection) && sections[i].getStartIndex() == sections[i].getEndIndex() + 1 && sections[i].getEndIndex()  == parentEnd)) //
                    );

                    // Image sections get a message that points at the bookmark.
                    if (!specialCS ) {
                        if (sections[i] instanceof SimpleTemplateImage) {
                            SimpleTemplateImage imageSection = (SimpleTemplateImage) sections[i];
                            throw new RuntimeException("Image bookmark issue for image named:" + imageSection.getLookupName() + ".  You may need to re-apply the bookmark to make sure it just captures the image.");
                        }

                        String namePart = sections[i] instanceof SimpleBookmarkedTemplateSection ? //
                                " name=[" + ((SimpleBookmarkedTemplateSection) sections[i]).getBookmarkName() + "] " : ""; //

                        throw new RuntimeException("Section start is outside parent:" + namePart + name);
                    }
                }

                // End bounds are only checked for adjustment sections, which may end one past the
                // parent end.
                if (sections[i] instanceof TemplateXMLAdjustmentSection && (sections[i].getEndIndex() < parentStart || sections[i].getEndIndex() > parentEnd)) {
                    String name = sections[i] instanceof TemplateNamedSection ? //
                            ((TemplateNamedSection) sections[i]).getSectionName() : //
                            sections[i].getClass().getName();

                    // Adjustment sections may end just past the parent end
                    boolean specialAdjustment = ((sections[i] instanceof TemplateXMLAdjustmentSection && sections[i].getEndIndex() <= parentEnd + 1));

                    if (!specialAdjustment) {
                        throw new RuntimeException("Section end is outside parent:" + name);
                    }
                }

                if (sections[i].getSubSections() != null) {
                    validateSections(sections[i].getSubSections(), sections[i], sections[i].getStartIndex(), sections[i].getEndIndex());
                }

                // Sibling order uses the last checked sibling; set-variable sections never become
                // prev.
                if (i > 0) {
                    if (sections[i].getStartIndex() < prevStart || sections[i].getStartIndex() < prevEnd) {
                        String name = sections[i] instanceof TemplateNamedSection ? //
                                ((TemplateNamedSection) sections[i]).getSectionName() : //
                                sections[i].getClass().getName();

                        if (sections[i] instanceof SimpleTemplateImage && ((SimpleTemplateImage) sections[i]).getBookmarkStartEndIdx() > 0) {
                            if (!bookmarkOverlapIgnore) {
                                throw new RuntimeException("Image bookmark overlaps other content. Bookmark [" + ((SimpleTemplateImage) sections[i]).getLookupName() + "] needs to be fixed.");
                            }
                        }

                        // An else section may start at the previous branch's postamble start, or
                        // when that is 0, if its preamble ends where the previous branch ends.
                        boolean conditionalSectionElseEdgeConditionSensitivity = ((sections[i] instanceof SimpleTemplateConditionalSection && (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() || sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart())) && (sections[i].getStartIndex() == prev.getPostAmbleStartIdx() || prev.getPostAmbleStartIdx() == 0L) && sections[i].getPreAmbleEndIdx() == prevEnd);

                        /* An empty else section may start at the start of a preceding skip section */
                        boolean elseConditionalSectionSpecialStart = (sections[i] instanceof SimpleTemplateConditionalSection && (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() || sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart()) && sections[i].getLength() <= 0 && sections[i].getStartIndex() == prevStart && prev instanceof SimpleTemplateSkipSection);
                        if (!(conditionalSectionElseEdgeConditionSensitivity || elseConditionalSectionSpecialStart || (bookmarkOverlapIgnore && sections[i] instanceof SimpleTemplateImage && ((SimpleTemplateImage) sections[i]).getBookmarkStartEndIdx() > 0))) {
                            throw new RuntimeException("Section start is before previous section end:" + name);
                        }
                    }

                    if (sections[i].getEndIndex() < prevStart || sections[i].getEndIndex() < prevEnd) {
                        String name = sections[i] instanceof TemplateNamedSection ? //
                                ((TemplateNamedSection) sections[i]).getSectionName() : //
                                sections[i].getClass().getName();
                        // End order is waived for consecutive error sections, nested conditionals
                        // with equal bounds, empty else sections at a preceding skip start, style
                        // insertions with equal bounds, correction sections and end-of-body
                        // sections.
                        boolean consecutiveErrorSections = (i > 0 && sections[i] instanceof TemplateErrorSection && sections[i - 1] instanceof TemplateErrorSection);

                        /* nested conditional sections with the same bounds are allowed */
                        boolean conditionalSectionEdgeSensitivity = (sections[i] instanceof SimpleTemplateConditionalSection
                                                                  && prev instanceof SimpleTemplateConditionalSection
                                                                  && sections[i].getStartIndex() == prevStart
                                                                  && sections[i].getEndIndex() == prevEnd);

                        /* An empty else section may start at the start of a preceding skip section */
                        boolean elseConditionalSectionSpecialStart = (sections[i] instanceof SimpleTemplateConditionalSection && (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() || sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart()) && sections[i].getLength() <= 0 && sections[i].getStartIndex() == prevStart && prev instanceof SimpleTemplateSkipSection );

                        boolean styleInsertionOverlap = (sections[i] instanceof StyleInsertionSection && sections[i].getStartIndex() == prevStart && sections[i].getEndIndex() == prevEnd);
                        boolean singleLineSubTemplateFix = sections[i] instanceof SingleLineSubTemplateCorrectionSection;
                        boolean bodyEndOverlap = sections[i] instanceof SimpleTemplateEndOfBodySection;

                        if (!(consecutiveErrorSections || conditionalSectionEdgeSensitivity || elseConditionalSectionSpecialStart || styleInsertionOverlap || singleLineSubTemplateFix || bodyEndOverlap)) {
                            throw new RuntimeException("Section end is before previous section end:" + name);
                        }
                    }
                }

                // Recorded only for checked sections, so the next comparison uses this one.
                prevStart = sections[i].getStartIndex();
                prevEnd = sections[i].getEndIndex();
                prev = sections[i];
            }
        }
    }

    //===========================================================
    // INNER CLASSES
    //===========================================================

    /**
     * <p>Context holds xml tags with a reference to the related section
     * so that we can associate sections with a list
     */
    static class XMLContext {

        /**
         * Raw tag text and start index of one open tag. The parent link forms the open-tag stack.
         */
        final String tag;
        final long tagStartIdx;
        XMLContext parent;
        /**
         * Parsed lazily by getIndexedTag and cached.
         */
        XMLIndexedTag indexedTag;
        /**
         * Set for table cells so the table analyser can find the cell through the context.
         */
        TemplateSection relatedSection;
        boolean hasNonSectionField;
        boolean hasSectionField;

        public XMLContext(TextBuffer tagText, long tagStartIdx) {
            this(tagText, tagStartIdx, null);
        }

        public XMLContext(TextBuffer tagText, long tagStartIdx, XMLContext parent) {

            this.parent = parent;
            this.tag = tagText.toString();
            this.tagStartIdx = tagStartIdx;
        }

        /**
         * Parses the stored text on first use with its original start index, so attribute indexes
         * stay absolute.
         */
        public XMLIndexedTag getIndexedTag() throws XMLIndexedTagParser.ParseException {
            if (indexedTag == null) {
                TextBuffer buff = new TextBuffer(tag.length());
                buff.append(tag);
                indexedTag = XMLIndexedTagParser.parse(buff, tagStartIdx);
            }
            return indexedTag;
        }

        public XMLContext getParent() {
            return parent;
        }


        /**
         * Tags from this one up through its parents to the office:text tag
         */
        public String[] getTagLineage(boolean includeCurrent) {
            return getTagLineage(true, includeCurrent);
        }

        /**
         * Tags from this one up through its parents, optionally stopping at the office:text tag
         *
         * @param includeCurrent include current item or start at the parent
         */
        public String[] getTagLineage(boolean endAtOfficeText, boolean includeCurrent) {
            // Innermost first. When endAtOfficeText is set, it stops after the first office:text,
            // and if the current tag is office:text, no parents are added. For a span in a
            // paragraph in office:text the result is [span, p, office:text]; null when empty.
            String[] result = null;
            XMLContext context = this;
            List xmlContexts = new ArrayList();
            if (includeCurrent)
                xmlContexts.add(context.tag);
            if (!endAtOfficeText || !tagStartsWith(context.tag, OFFICE_TEXT_OPEN)) {
                while ( (context = context.parent) != null) {
                    xmlContexts.add(context.tag);
                    if (endAtOfficeText && tagStartsWith(context.tag, OFFICE_TEXT_OPEN))
                        break;
                }
            }
            if (xmlContexts.size() > 0) {
                result = new String[xmlContexts.size()];
                xmlContexts.toArray(result);
            }
            return result;
        }


        /**
         * Number of ancestors, so the outermost context has depth 0.
         */
        public int getDepth() {
            int depth = 0;
            XMLContext context = this;
            while ( (context = context.parent) != null) {
                depth++;
            }
            return depth
                    ;
        }

        public void debug() {
            log.debug("XML Context:" + debug(new StringBuffer()).toString());
        }

        /**
         * Outermost first, with tags joined by dots.
         */
        private StringBuffer debug(StringBuffer sb) {
            if (tag != null) {
                if (parent != null) {
                    parent.debug(sb);
                    sb.append(".");
                }
                sb.append(tag);
            }
            return sb;
        }
    }

    /**
     * Style name to tag list. toChars joins each entry's tags by toString in HashMap iteration
     * order, and returns null when empty.
     */
    private static class StyleMap {

        private HashMap entries = new HashMap();

        public void put(String name, List tagsX) {
            entries.put(name, tagsX);
        }

        public List get(String name) {
            return (List) entries.get(name);
        }

        public char[] toChars() {
            if (entries.size() == 0)
                return null;

            StringBuffer buf = new StringBuffer();
            for (Iterator iter = entries.values().iterator(); iter.hasNext(); ) {
                List tagsX = (List) iter.next();
                for (Iterator iterator = tagsX.iterator(); iterator.hasNext(); ) {
                    buf.append(iterator.next().toString());
                }
            }
            char[] chars = new char[buf.length()];
            buf.getChars(0, buf.length(), chars, 0);
            return chars;
        }
    }

    /**
     * Table cell styles are kept as TableCellStyle objects rather than as raw tags.
     */
    private void registerTableCellStyle(List tagsX) {
        // Only blocks with more than one tag are registered, named from the first tag's
        // style:name; a self-closing cell style is ignored.
        if (tableCellStyles == null) {
            tableCellStyles = new HashMap();
        }

        if (tagsX.size() > 1) {
            String name = styleNameOf((String) tagsX.get(0));
            if (name != null) {
                tableCellStyles.put(name, new TableCellStyle(tagsX));
            }
        }
    }

    /**
     * If the current paragraph has the master page attribute then this is true
     */
    private boolean currentParaHasMasterPage(boolean includeCurrent) {
        // Looks up the outermost paragraph's style in paraStyles and checks its first tag for a
        // master page name. Styles not collected there count as false.
        boolean result = false;
        String paraTag = currentParaTag(includeCurrent);
        if (paraTag != null) {
            String styleName = XMLUtilities.getAttributeValue(paraTag, TEXT_STYLE_NAME_ATTR);
            if (styleName != null) {
                List tagsX = paraStyles.get(styleName);
                if (tagsX != null) {
                    result = ((XMLIndexedTag) tagsX.get(0)).getAttribute(MASTER_PAGE_NAME_ATTR) != null;
                }
            }
        }
        return result;
    }

    /**
     * If the current paragraph has a page break then this is true
     */
    private boolean currentParaHasPageBreak(boolean includeCurrent) {
        // True when any tag of the outermost paragraph's stored style has fo:break-before="page".
        boolean result = false;
        String paraTag = currentParaTag(includeCurrent);
        if (paraTag != null) {
            String styleName = XMLUtilities.getAttributeValue(paraTag, TEXT_STYLE_NAME_ATTR);
            if (styleName != null) {
                List tagsX = paraStyles.get(styleName);
                if (tagsX != null) {
                    for (Iterator iter = tagsX.iterator(); iter.hasNext(); ) {
                        XMLIndexedTag next = (XMLIndexedTag) iter.next();
                        if (hasPageBreakBefore(next)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean hasPageBreakBefore(XMLIndexedTag next) {
        return next != null && next.getAttribute("fo:break-before") != null &&
                "page".equals(next.getAttribute("fo:break-before").getValue());
    }

    /**
     * Return the outermost p or h tag in the current lineage
     */
    private String currentParaTag(boolean includeCurrent) {
        // Keeps the last match in an innermost-first lineage, so the result is the outermost
        // paragraph or heading, or null.
        String paraTag = null;
        String[] lineage = xmlContext.getTagLineage(includeCurrent);
        if (lineage != null) {
            for (int i = 0; i < lineage.length; i++) {
                if (lineage[i].startsWith(TEXT_P_OPEN) || lineage[i].startsWith(TEXT_H_OPEN)) {
                    paraTag = lineage[i];
                }
            }
        }
        return paraTag;
    }


    /**
     * Get the table that contains the current element.  The returned table is
     * null if we aren't in a table.
     */
    private TemplateTable getEnclosingTable() {
        // Returns the nearest TemplateTable ancestor of the current section, or null.
        SimpleTemplateSection section = sectionManager.getCurrentSection();
        while (section != null) {
            if (section instanceof TemplateTable) {
                break;
            }
            section = section.getParentSection();
        }
        return (TemplateTable) section;
    }

    /**
     * Return the enclosing list sections, from the innermost list to the outermost list.
     */
    private TemplateListSection[] enclosingListSections() {
        // Collects innermost first and stops before the root.
        List listSections = new ArrayList();

        SimpleTemplateSection section = sectionManager.getCurrentSection();
        while (section != null) {
            if (section instanceof TemplateListSection) {
                listSections.add(section);
            }
            section = section.getParentSection();
            if (section instanceof SimpleTemplateRoot) {
                break;
            }
        }

        TemplateListSection[] result = new TemplateListSection[listSections.size()];
        listSections.toArray(result);
        return result;
    }

    /**
     * Find the bounds of the paragraph containing the history/future defined point
     */
    private ODFContentAnalyzer.BufferedElement[] findParaBounds(ODFContentAnalyzer.BufferedElementList history,
                                                               ODFContentAnalyzer.BufferedElementList future,
                                                               boolean matchStartAndEnd) {
        // Takes the nearest paragraph or heading start from history and the first closing tag from
        // future. With matchStartAndEnd, </text:p> only closes text:p and </text:h> only a
        // heading. Either slot may be null.
        ODFContentAnalyzer.BufferedElement startElement = null, endElement = null;
        boolean isP = false;
        for (int i = 0; i < history.size(); i++) {
            ODFContentAnalyzer.BufferedElement prevElement = history.get(i);
            if (prevElement.isTag) {
                if (hasOpenTag(prevElement.data, TEXT_P_OPEN)) {
                    isP = true;
                    startElement = prevElement;
                    break;
                } else if (hasOpenTag(prevElement.data, TEXT_H_OPEN)) {
                    isP = false;
                    startElement = prevElement;
                    break;
                }
            }
        }

        for (int i = 0; i < future.size(); i++) {
            ODFContentAnalyzer.BufferedElement elm = future.get(i);
            if (elm.isTag) {
                if ((isP || !matchStartAndEnd) && isClosingTag(elm.data, TEXT_P_CLOSE)) {
                    endElement = elm;
                    break;
                } else if ((!isP || !matchStartAndEnd) && isClosingTag(elm.data, TEXT_H_CLOSE)) {
                    endElement = elm;
                    break;
                }
            }
        }
        return new ODFContentAnalyzer.BufferedElement[]{startElement, endElement};
    }

    /**
     * Look for a specific section type up the tree
     */
    private TemplateSection findEnclosingSection(Class searchClass) {
        // Only an exact class match counts; subclasses of searchClass are not found.
        if (!TemplateSection.class.isAssignableFrom(searchClass)) {
            throw new IllegalStateException("Program Error: Can only search for TemplateSection types");
        }

        SimpleTemplateSection section = sectionManager.getCurrentSection();
        while (section != null) {
            if (section.getClass().equals(searchClass)) {
                break;
            }
            section = section.getParentSection();
        }
        return section;
    }

    /**
     * This takes a current paragraph open tag and returns a tag that can be inserted into a sub-template
     * that honours the page-break continuance
     * return null if we don't need to know any tags here.
     */
    private static String rewriteStyleForMasterPage(String currentParaTag, StyleMap source, StyleMap destination) {
        // If the paragraph's stored style has a master page name, it makes a copy of the style
        // once, without that attribute and with marked names. It then returns the paragraph tag
        // renamed to the copy; for <text:p text:style-name="P3"> the marker is inserted after
        // "P3". It returns null otherwise.
        String result = null;
        String styleName = XMLUtilities.getAttributeValue(currentParaTag, TEXT_STYLE_NAME_ATTR);
        if (styleName != null) {
            List tagsX = source.get(styleName);
            if (tagsX != null) {
                XMLIndexedAttribute masterPageAttribute =
                        ((XMLIndexedTag) tagsX.get(0)).getAttribute(MASTER_PAGE_NAME_ATTR);
                if (masterPageAttribute != null) {
                    String newStyle = styleName + MASTER_PAGE_MARKER;
                    // The copy is built only the first time a style is seen, so repeated rewrites
                    // share one new style.
                    if (destination.get(newStyle) == null) {
                        //Write out new style
                        List newCopy = new ArrayList(tagsX.size());
                        for (Iterator iter = tagsX.iterator(); iter.hasNext(); ) {
                            XMLIndexedTag next = (XMLIndexedTag) iter.next();
                            String tagText = next.getTagWithoutAttribute(masterPageAttribute.getName());
                            String keyText = "style:name=\"";
                            int nameIdx = tagText.indexOf("style:name=");
                            if (nameIdx != -1) {
                                // The marker goes just before the quote that closes the style:name
                                // value.
                                int nameEndIdx = tagText.indexOf('\"', nameIdx + keyText.length());
                                tagText = tagText.substring(0, nameEndIdx) + MASTER_PAGE_MARKER + tagText.substring(nameEndIdx);
                            }
                            newCopy.add(tagText);
                        }
                        destination.put(newStyle, newCopy);
                    }

                    //Rewrite style for para as a copy of this style that has no master page reference
                    String paraKeyText = "text:style-name=\"";
                    String paraTag = currentParaTag;
                    // The same insertion on the paragraph's text:style-name value.
                    int nameEndIdx = paraTag.indexOf('\"', paraTag.indexOf("text:style-name=\"") + paraKeyText.length());
                    result = paraTag.substring(0, nameEndIdx) + MASTER_PAGE_MARKER + paraTag.substring(nameEndIdx);
                }
            }
        }
        return result;
    }

    /**
     * Keeps a stack of lineages, one per open container. observeTag feeds only the top tracker,
     * with tags after its start index. endTracking pops that tracker and builds repair tags when
     * the start and end lineages differ.
     */
    private static class TagLineageTracker {
        private final ArrayList trackers = new ArrayList();
        private final StyleMap paraStyles;
        private final StyleMap newStyles;
        /**
         * Tags at or before this index are not observed.
         */
        private long lastEndIdx = -1L;

        public TagLineageTracker(StyleMap paraStyles, StyleMap newStyles) {
            this.paraStyles = paraStyles;
            this.newStyles = newStyles;
        }

        /**
         * The lineage is reversed so that it is stored outermost first.
         */
        public void track(SimpleTemplateSection section, String[] startLineage, long trackerStartIdx) {
            trackers.add(new TrackedLineage(section, StringUtilities.reverse(startLineage)));
            this.lastEndIdx = trackerStartIdx;
        }

        public void observeTag(XMLIndexedTag xmlTag) {
            if (!trackers.isEmpty() && xmlTag.getStartIdx() > lastEndIdx) {
                TrackedLineage tl = (TrackedLineage) trackers.get(trackers.size()-1);
                tl.observeTag(xmlTag);
            }
        }

        /**
         * The section being ended must own the top tracker, and both lineages must share their
         * outermost tag.
         */
        public TemplateXMLAdjustmentSection[] endTracking(SimpleTemplateSection section, String[] endLineage) throws TemplateParseException {
            if (trackers.size() == 0) {
                throw new TemplateParseException("HELP");
            }
            TrackedLineage trackedLineage = (TrackedLineage) trackers.remove(trackers.size() - 1);
            if (trackedLineage == null || trackedLineage.section != section) {
                throw new TemplateParseException("Error: Attempt to end a section which is not tracked");
            }

            String[] endTagLineage = StringUtilities.reverse(endLineage);
            String[] startTagLineage = trackedLineage.lineage;
            if (startTagLineage == null || startTagLineage.length == 0) {
                throw new IllegalStateException("Error: start tag lineage is empty");
            } else if (endTagLineage == null || endTagLineage.length == 0) {
                throw new IllegalStateException("Error: end tag lineage is empty");
            } else if (!startTagLineage[0].equals(endTagLineage[0])) {
                throw new IllegalStateException("Error: start tag and end tag have no common ancestor");
            }

            // For start [office:text, p1, span] and end [office:text, p2], the first difference is
            // at 1. top becomes [close p2, p1, span] and bottom [close span, close p1, p2].
            int commonLength = Math.min(startTagLineage.length, endTagLineage.length);
            int mismatchAt = -1;

            for (int i = 0; i < commonLength; i++) {
                if (!startTagLineage[i].equals(endTagLineage[i])) {
                    mismatchAt = i;
                    break;
                }
            }

            // Equal lineages need no repair; if one is a prefix of the other, the difference
            // starts where the shorter one ends.
            if (mismatchAt == -1) {
                if (startTagLineage.length == endTagLineage.length) {
                    return null; //Don't need to do anything - no repair needed
                } else {
                    // Artificially set mismatch position
                    mismatchAt = Math.min(startTagLineage.length, endTagLineage.length);
                }
            }

            // Work out differences
            List start = new ArrayList();

            for (int i = mismatchAt; i < startTagLineage.length; i++) {
                start.add(startTagLineage[i]);
            }

            List end = new ArrayList();

            for (int i = mismatchAt; i < endTagLineage.length; i++) {
                end.add(endTagLineage[i]);
            }

            //First tagLineage adjustment
            ArrayList top = new ArrayList();
            // top closes the end lineage then reopens the start lineage; bottom closes the start
            // lineage then reopens the end lineage.
            ArrayList bottom = new ArrayList();
            Iterator iterator = end.iterator();
            while (iterator.hasNext()) {
                String str = (String) iterator.next();
                top.add(0, XMLUtilities.getCloseTagFromTag(str));
                bottom.add(str);
            }

            iterator = start.iterator();
            while (iterator.hasNext()) {
                String str = (String) iterator.next();
                top.add(str);
                bottom.add(0, XMLUtilities.getCloseTagFromTag(str));
            }

            // Rewrite paragraph tags
            rewriteParagraphTags(top);
            // Paragraph tags in both sequences get master-page-free style copies.
            rewriteParagraphTags(bottom);

            TemplateXMLAdjustmentSection topAdjustment = new TemplateXMLAdjustmentSection(StringUtilities.listToString(top));
            TemplateXMLAdjustmentSection bottomAdjustment = new TemplateXMLAdjustmentSection(StringUtilities.listToString(bottom));
            return new TemplateXMLAdjustmentSection[] {topAdjustment, bottomAdjustment};
        }

        private void rewriteParagraphTags(ArrayList tags) {
            for (int i = 0; i < tags.size(); i++) {
                String tag = (String) tags.get(i);
                if (tagStartsWith(tag, TEXT_P_OPEN)) {
                    String rewritten = rewriteStyleForMasterPage(tag, paraStyles, newStyles);
                    if (rewritten != null) {
                        tags.set(i, rewritten);
                    }
                }
            }
        }
        /**
         * One container's start lineage, outermost first, plus a stack of tags that have not yet
         * been matched.
         */
        private static class TrackedLineage {
            TemplateSection section;
            String[] lineage;
            ArrayList orphans;

            public TrackedLineage(TemplateSection section, String[] lineage) {
                this.section = section;
                this.lineage = lineage;
            }

            public void observeTag(final XMLIndexedTag xmlTag) {
                if (orphans == null) {
                    orphans = new ArrayList();
                }

                // ignore opening / closing pairs
                if(!XMLUtilities.isOpenAndCloseTag(xmlTag.getTagText())){
                    // A tag that closes the top unmatched tag pops it; any other tag is pushed.
                    // Tags whose text opens and closes in one are ignored.
                    if (orphans.isEmpty()) {
                        orphans.add(xmlTag);
                    } else if (xmlTag.isCloseTagFor((XMLIndexedTag) orphans.get(orphans.size() - 1))) {
                        orphans.remove(orphans.size()-1);
                    } else {
                        orphans.add(xmlTag);
                    }
                   }
            }

            @Override
            public String toString() {
                StringBuffer buff = new StringBuffer();
                buff.append("Tracked Details\n");
                buff.append("Start Tag Lineage: ");
                for (int i = 0; i < lineage.length; i++) {
                    buff.append(lineage[i]);
                    if (i < lineage.length-1) {
                        buff.append(", ");
                    }
                }

                buff.append("\n");
                buff.append("Tracked [orphaned] tags:");
                if (orphans == null) {
                    buff.append("<null>");
                } else if (orphans.isEmpty()) {
                    buff.append("<empty>");
                } else {
                    for (Iterator iter = orphans.iterator(); iter.hasNext(); ) {
                        XMLIndexedTag next = (XMLIndexedTag) iter.next();
                        buff.append(next.getTagText());
                        if (iter.hasNext()) {
                            buff.append(", ");
                        }
                    }
                }
                return buff.toString();
            }
        }
    }

    /**
     * A style:style block being collected, with the kind decided from its family. KIND_OTHER is
     * never assigned in tag.
     */
    private static class PendingStyle {
        public static final int KIND_CELL = 1;
        public static final int KIND_MASTER_PARAGRAPH = 2;
        public static final int KIND_PARAGRAPH = 3;
        public static final int KIND_OTHER = 4;
        public static final int KIND_ROW = 5;

        private ArrayList tags = new ArrayList();
        private int kind;

        public PendingStyle(XMLIndexedTag tag, int kind) {
            tags.add(tag);
            this.kind = kind;
        }

        public void addTag(XMLIndexedTag tag) {
            tags.add(tag);
        }

        /**
         * Returns the first style:name found in the block, normally the opening tag's.
         */
        public String styleName() {
            for (Iterator iter = tags.iterator(); iter.hasNext(); ) {
                final XMLIndexedTag tagx = (XMLIndexedTag) iter.next();
                XMLIndexedAttribute a = tagx.getAttribute(STYLE_NAME_ATTR);
                if (a != null)
                    return a.getValue();
            }
            throw new IllegalStateException("Cannot file style name");
        }

        /**
         * Tag texts, used to build TableCellStyle and to read the name in registerTableCellStyle.
         */
        public ArrayList getTagTexts() {

            ArrayList texts = new ArrayList(tags.size());
            for (Iterator iter = tags.iterator(); iter.hasNext(); ) {
                XMLIndexedTag next = (XMLIndexedTag) iter.next();
                texts.add(next.getTagText());
            }
            return texts;
        }

        public ArrayList getTags() {
            return tags;
        }

        public boolean isCell() {
            return kind == KIND_CELL;
        }

        public boolean isRow() {
            return kind == KIND_ROW;
        }

        public boolean isMasterParagraph() {
            return kind == KIND_MASTER_PARAGRAPH;
        }

        public boolean isParagraph() {
            return kind == KIND_PARAGRAPH;
        }

        public boolean isOther() {
            return kind == KIND_OTHER;
        }
    }

    /**
     * Decides whether a field stands alone in its paragraph. If so, it returns the paragraph's
     * context and range, from the start of the paragraph tag to the end of its closing tag;
     * otherwise it returns null. A window too small to show either verdict aborts with a
     * RuntimeException.
     */
    private static SectionRange computeSectionRange(ParsedField parsedField, XMLContext xmlContext, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future, TextBuffer text, //
              String plainTextPrefix, String plainTextSuffix, boolean plainTextEnabled, boolean selfClosing, int historySize) {

        SectionRange sectionRange = null;

        // Copies of the windows with field content and whitespace-only text removed
        ODFContentAnalyzer.BufferedElementList historyCopy = cloneAndTrim(history, false, true);
        // Text inside other fields and blank text are dropped first. The future copy also drops
        // the field's own content when the field is not self-closing.
        ODFContentAnalyzer.BufferedElementList futureCopy = cloneAndTrim(future, !selfClosing, false);

        // Scan history and future windows to try to find paragraph boundaries
        WindowScan historyScan = scanWindow(historyCopy, parsedField, true);
        // boundaryFound means the scan met other content before the paragraph edge; the start and
        // end indexes are the paragraph edges when found.
        WindowScan futureScan = scanWindow(futureCopy, parsedField, false);

        boolean windowAccepted = historyScan.boundaryFound || futureScan.boundaryFound;
        // Both edges must be found for a range; when neither verdict is available, the window is
        // too small.
        boolean windowFound = historyScan.startIdx != -1 && futureScan.endIdx != -1;

        if (!windowAccepted && !windowFound) {
            String error = "xml window not big enough to work out containment structure for some tags in this template.  To process this template you must increase \""+historySizeKey+"\" from its currrent value of "+historySize;
            log.error(error);
            throw new RuntimeException(error);
        }

        // Check whether the paragraph holds other content
        if (!windowAccepted) {
            // A containment result of true means the paragraph has other text, so no range is
            // returned.
            try {
                windowAccepted |= ContainmentCheck.check(parsedField, text, historyCopy, futureCopy, plainTextPrefix, plainTextSuffix, plainTextEnabled).isContained();
            } catch (TemplateParseException e) {
                throw new RuntimeException(e);
            }
        }

        if (!windowAccepted) {
            // Not contained so find the containing paragraph.
            XMLContext foundContext = xmlContext;
            // Walks outward to the nearest paragraph or heading context; if none exists, no range
            // is returned.
            while (!tagStartsWith(foundContext.tag, TEXT_P_OPEN) && !tagStartsWith(foundContext.tag, TEXT_H_OPEN)) {
                foundContext = foundContext.parent;
                if (foundContext == null) {
                    break;
                }
            }
            if (foundContext != null) {
                sectionRange = new SectionRange(foundContext,historyScan.startIdx,futureScan.endIdx);
            }
        }
        return sectionRange;
    }

    private static class SectionRange {
        final XMLContext context;
        final long startIdx;
        final long endIdx;

        public SectionRange(XMLContext context, long startIdx, long endIdx) {
            this.context = context;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }
    }

    private static class WindowScan {
        final boolean boundaryFound;
        final long startIdx;
        final long endIdx;

        public WindowScan(boolean boundaryFound, long startIdx, long endIdx) {
            this.boundaryFound = boundaryFound;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }
    }

    /**
     * Walks one window from the field outward. Paragraph edges give indexes: a start in history,
     * an end in future. Meeting the wrong edge, or a tag not allowed for this field kind, sets
     * boundaryFound. Allowed tags are spans, spaces, bookmarks, soft page breaks and other
     * structural fields.
     */
    private static WindowScan scanWindow(ODFContentAnalyzer.BufferedElementList elements, ParsedField parsedField, boolean isHistory) {
        boolean boundaryFound = false;
        long startIdx = -1, endIdx = -1;

        for (int i = 0, n = elements.size(); i < n && !boundaryFound; i++) {
             ODFContentAnalyzer.BufferedElement element = elements.get(i);

            if (element.isTag) {
                if (hasOpenTag(element.data, TEXT_P_OPEN) || hasOpenTag(element.data, TEXT_H_OPEN)) {
                    // In history a paragraph start is this paragraph's edge; in future it means
                    // this paragraph already ended without a close, which counts as a boundary.
                    if (isHistory) {
                        startIdx = element.endIdx - element.data.length() + 1;
                        break;
                    } else {
                        boundaryFound = true;
                        break;
                    }
                } else if (isClosingTag(element.data, TEXT_P_CLOSE) || isClosingTag(element.data, TEXT_H_CLOSE)) {
                    if (!isHistory) {
                        endIdx = element.endIdx;
                        break;
                    } else {
                        boundaryFound = true;
                        break;
                    }
                } else if (parsedField.isConditionalSectionStart() || parsedField.isConditionalSectionElseConditionStart() || parsedField.isConditionalSectionElseStart() || parsedField.isRepeatingSectionStart()) {
                    // For section starts: other structural fields, spans, spaces, soft page breaks
                    // and bookmarks may share the paragraph.
                    if (isConditionalFieldTag (element.data)
                            || isRepeatingFieldTag(element.data)
                            || hasOpenTag(element.data, TEXT_SPAN_OPEN)
                            || isClosingTag(element.data, TEXT_SPAN_CLOSE)
                            || hasOpenTag(element.data, TEXT_S_OPEN)
                            || isClosingTag(element.data, TEXT_S_CLOSE)
                            || isEmptyTag(element.data, TEXT_S_OPEN)
                            || isSectionEndField(element.data)
                            || isSetVariableTag(element.data)
                            || isBarcodeTag(element.data)
                            || isQRCodeTag(element.data)
                            || isEmptyTag(element.data, SOFT_PAGE_BREAK_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_START_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_END_OPEN)
                    ){
                        //do nothing
                    } else {
                        boundaryFound = true;
                        break;
                    }

                } else if (parsedField.isSectionEnd()) {
                    // Section ends accept the same neighbours as starts.
                    if (isSectionEndField(element.data)
                            || hasOpenTag(element.data, TEXT_SPAN_OPEN)
                            || isClosingTag(element.data, TEXT_SPAN_CLOSE)
                            || hasOpenTag(element.data, TEXT_S_OPEN)
                            || isClosingTag(element.data, TEXT_S_CLOSE)
                            || isEmptyTag(element.data, TEXT_S_OPEN)
                            || isSetVariableTag(element.data)
                            || isBarcodeTag(element.data)
                            || isQRCodeTag(element.data)
                            || isConditionalFieldTag(element.data)
                            || isRepeatingFieldTag(element.data)
                            || isEmptyTag(element.data, SOFT_PAGE_BREAK_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_START_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_END_OPEN)
                    ) {
                        //do nothing
                    } else {
                        boundaryFound = true;
                        break;
                    }

                } else if (parsedField.isSetVariable() || parsedField.isNoTableAlternating() || parsedField.isBarcode() || parsedField.isBreakField()) {
                    // Set-variable, noTableAlternating, barcode and break fields accept spans,
                    // spaces, bookmarks, soft page breaks and structural section fields, but not
                    // other set-variable or barcode fields.
                    if (isEmptyTag(element.data, SOFT_PAGE_BREAK_OPEN)
                            || hasOpenTag(element.data, TEXT_SPAN_OPEN)
                            || isClosingTag(element.data, TEXT_SPAN_CLOSE)
                            || hasOpenTag(element.data, TEXT_S_OPEN)
                            || isClosingTag(element.data, TEXT_S_CLOSE)
                            || isEmptyTag(element.data, TEXT_S_OPEN)
                            || isSectionEndField(element.data)
                            || isRepeatingFieldTag(element.data)
                            || isConditionalFieldTag(element.data)
                            || isEmptyTag(element.data, BOOKMARK_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_START_OPEN)
                            || isEmptyTag(element.data, BOOKMARK_END_OPEN)
                    ) {
                        //do nothing
                    } else {
                        boundaryFound = true;
                        break;
                    }
                }
            }
        }
        return new WindowScan(boundaryFound, startIdx, endIdx);
    }

    private static class ContainmentCheck {
        private final boolean contained;

        private ContainmentCheck(boolean contained) {
            this.contained = contained;
        }

        public static ContainmentCheck check(ParsedField parsedField, TextBuffer text, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future, String plainTextPrefix, String plainTextSuffix, boolean plainTextEnabled) throws TemplateParseException {

            // Joins the paragraph's text from its start through the field to its close and checks
            // it for content that would keep the paragraph.
            boolean found = false;
            StringBuffer contents = new StringBuffer();
            int historySize = history.size();
            int historyStartIdx = -1;

            //Gather text before this field back to the start of the paragraph
            for (int i = 0; i < historySize; i++) {
                // History is nearest first, so text is inserted at the front to keep document
                // order.
                final ODFContentAnalyzer.BufferedElement bufferedElement = history.get(i);
                if (hasOpenTag(bufferedElement.data, TEXT_P_OPEN) || hasOpenTag(bufferedElement.data, TEXT_H_OPEN)) {
                    historyStartIdx = i;
                    break;
                } else if (!bufferedElement.isTag) {
                    contents.insert(0, bufferedElement.data.toString());	//Need to add insertions to head as we are working backwards
                }
            }

            if (text != null)
                contents.append(text.toString());

            //Now gather text after this field to the end of the paragraph
            int futureSize = future.size();
            int futureEndIdx = -1;
            for (int i = 0; i < futureSize; i++) {
                final ODFContentAnalyzer.BufferedElement bufferedElement = future.get(i);

                if (isClosingTag(bufferedElement.data, TEXT_P_CLOSE) || isClosingTag(bufferedElement.data, TEXT_H_CLOSE)) {
                    futureEndIdx = i;

                    break;
                }
                if (!bufferedElement.isTag)
                    contents.append(bufferedElement.data.toString());
            }

            // Both paragraph edges must be inside the windows, or the check cannot decide.
            if (historyStartIdx == -1 || futureEndIdx == -1) {
                throw new TemplateParseException("Incomplete history/future window:"+historyStartIdx+","+futureEndIdx);
            }

            String contentString = contents.toString();

            if (plainTextEnabled) {
                if (contentString.length() > 0) {

                    // A fresh collector parses the joined text. Its positions are not used; only
                    // whether plain content was found and which field names appear.
                    PlainTextFieldCollector plainTextFieldCollector = new PlainTextFieldCollector(plainTextPrefix, plainTextSuffix);
                    plainTextFieldCollector.process(new TextBuffer(contentString), 1000, null, history, future);
                    found = plainTextFieldCollector.plainContentFound();

                    if (!found) {
                        // With only fields present, content is found when any field is not
                        // structural for this field's kind.
                        if (parsedField.isConditionalSectionStart() || parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart() || parsedField.isRepeatingSectionStart() || parsedField.isSetVariable()) {

                            //Contained only if all found fields are structural field types
                            CollectingPlainTextField ptFieldCollector;
                            while ( (ptFieldCollector = plainTextFieldCollector.next()) != null) {

                                String fieldName = ptFieldCollector.getFieldName();
                                if (!isConditionalFieldName(fieldName) && !isRepeatingFieldName(fieldName) && !isSectionEndName(fieldName) && !isSetVariableName(fieldName) && !isBarcodeName(fieldName) && !isQRCodeName(fieldName)) {
                                    found = true;
                                    break;
                                }
                            }
                        } else if (parsedField.isSectionEnd()) {

                            CollectingPlainTextField ptFieldCollector;
                            while ( (ptFieldCollector = plainTextFieldCollector.next()) != null) {

                                String fieldName = ptFieldCollector.getFieldName();

                                if (!isSectionEndName(fieldName) && !isSetVariableName(fieldName) && !isBarcodeName(fieldName) && !isQRCodeName(fieldName) && !isRepeatingFieldName(fieldName) && !isConditionalFieldName(fieldName)) {
                                    found = true;
                                    break;
                                }
                            }
                        } else {

                            CollectingPlainTextField ptFieldCollector;
                            while ( (ptFieldCollector = plainTextFieldCollector.next()) != null) {

                                // For other fields, only set-variable, barcode, QR code, break and
                                // noTableRowAlternate fields may share the paragraph.
                                if (!isSetVariableName(ptFieldCollector.getFieldName()) && !isBarcodeName(ptFieldCollector.getFieldName()) && !isQRCodeName(ptFieldCollector.getFieldName()) && !isBreakFieldName(ptFieldCollector.getFieldName()) && !isNoTableRowAlternateName(ptFieldCollector.getFieldName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without plain-text fields, any remaining text means the paragraph has content.
                found = contentString.length() > 0;
            }
            return new ContainmentCheck(found);
        }

        public boolean isContained() {
            return contained;
        }
    }

    /**
     * These tag tests read the field name from text:description for text-input and from
     * text:column-name for database-display, then apply the matching name test.
     */
    private static boolean isConditionalFieldTag(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isConditionalFieldName(fName);
        }
        return false;
    }

    /**
     * The conditional start, else-if start and else start prefixes all count as conditional.
     */
    private static boolean isConditionalFieldName(String fName) {
        return fName != null && (fName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX) || fName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX) || fName.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSE_START_PREFIX));
    }

    private static boolean isRepeatingFieldTag(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isRepeatingFieldName(fName);
        }
        return false;
    }

    private static boolean isRepeatingFieldName(String fName) {
        return fName != null && (fName.startsWith(FieldParser.DM_REPEATING_SECTION_START_PREFIX));
    }

    private static boolean isSectionEndField(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isSectionEndName(fName);
        }
        return false;
    }

    /**
     * Break fields are recognised by exact name only.
     */
    private static boolean isBreakFieldName(String fName) {
        return "columnBreak".equals(fName) || "columnBreakNotLast".equals(fName) ||
                "pageBreak".equals(fName) || "pageBreakNotLast".equals(fName);
    }

    private static boolean isSetVariableName(String fName) {
        return FieldParser.isSetVariableField(fName);
    }

    private static boolean isSetVariableTag(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isSetVariableName(fName);
        }
        return false;
    }

    private static boolean isBarcodeName(String fName) {
        return FieldParser.isBarcodeField(fName);
    }

    private static boolean isQRCodeName(String fName) {
        return FieldParser.isQRCodeField(fName);
    }

    private static boolean isBarcodeTag(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isBarcodeName(fName);
        }
        return false;
    }

    private static boolean isQRCodeTag(TextBuffer tag) {
        if (tag != null && isDatabaseField(tag)) {
            boolean isTextInput =  hasOpenTag(tag, TEXT_INPUT_OPEN);
            String fName = XMLUtilities.getAttributeValue(tag.toString(), isTextInput ? TEXT_DESCRIPTION_ATTR : COLUMN_NAME_ATTR);
            return isQRCodeName(fName);
        }
        return false;
    }

    private static boolean isNoTableRowAlternateName(String fName) {
        return "noTableRowAlternate".equals(fName);
    }

    private static boolean isSectionEndName(String fName) {
        return fName != null && fName.startsWith(FieldParser.DM_SECTION_END_PREFIX);
    }


    /**
     * Only database-display and text-input tags can carry field names.
     */
    private static boolean isDatabaseField(TextBuffer tag) {
        return
                hasOpenTag(tag, DATABASE_DISPLAY_OPEN) || hasOpenTag(tag, TEXT_INPUT_OPEN);
    }

    @Override
    public TextBuffer getStylesToPromoteToStylesXml() {
        return stylesToPromoteToStylesXml;
    }

    @Override
    public void setStylesToPromoteToStylesXml(TextBuffer stylesToPromoteToStylesXml) {
        this.stylesToPromoteToStylesXml = stylesToPromoteToStylesXml;
    }

    @Override
    public ListStyles getListStylesOfInterest() {
        return listStyles;
    }

    @Override
    public void setListStylesOfInterest(ListStyles listStyles) {
        this.listStyles = listStyles;
    }

    /**
     * Copies the window and removes blank text and closing field tags; opening field tags stay.
     * Text inside fields is removed too, based on scan direction: filterAtStart drops the field's
     * own content at the start of a future window, and removeUpToParagraph handles history read
     * nearest first, where a closing tag is met before its opening tag.
     */
    private static ODFContentAnalyzer.BufferedElementList cloneAndTrim(ODFContentAnalyzer.BufferedElementList original, boolean filterAtStart, boolean removeUpToParagraph) {
        ODFContentAnalyzer.BufferedElementList copy = new ODFContentAnalyzer.BufferedElementList(original);
        boolean textCountedInField = filterAtStart;

        for (Iterator iterator = copy.iterator(); iterator.hasNext(); ) {
            ODFContentAnalyzer.BufferedElement next = (ODFContentAnalyzer.BufferedElement) iterator.next();

            if (next.isTag) {

                if (isClosingTag(next.data, DATABASE_DISPLAY_CLOSE) || isClosingTag(next.data, TEXT_INPUT_CLOSE)) {
                    // Leaving a field that is not self-closing
                    textCountedInField = removeUpToParagraph;
                    // The closing field tag is removed from the copy, so scanWindow never sees it.
                    iterator.remove();

                } else if (hasOpenTag(next.data, DATABASE_DISPLAY_OPEN) || hasOpenTag(next.data, TEXT_INPUT_OPEN)) {
                    // Starting a field that is not self closing
                    textCountedInField = !removeUpToParagraph;
                }
                continue;
            }

            //Only content
            boolean removed = false;
            // Text inside a field does not count as paragraph content.
            if (textCountedInField) {

                iterator.remove();
                removed = true;

            }

            if (!removed) {
                //Drop whitespace-only text
                boolean hasContent = false;
                for (int i = 0, n = next.data.length(); i < n; i++) {

                    if (!Character.isWhitespace(next.data.charAt(i))) {
                        hasContent = true;
                        break;
                    }
                }

                // Whitespace-only text does not count as content either.
                if (!hasContent) {
                    iterator.remove();
                }
            }
        }
        return copy;
    }

    /**
     * For a null item it removes the first null. For any other item it searches from the end, so
     * the last equal element is the one removed.
     */
    private boolean removeFirstMatch(List list, Object item) {

        if (item == null) {

            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o == null) {
                    list.remove(i);
                    return true;
                }
            }

        } else {

            for (int i = list.size(); i-- > 0; ) {
                Object o = list.get(i);
                if (item.equals(o)) {
                    list.remove(i);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Result of testing a frame or bookmark name against the image prefixes: whether it matched,
     * which prefix, and which scaling default that prefix implies.
     */
    private static class ImageBookmark {

        private final boolean bookmarked;
        private final String prefix;
        private final ImageScalingDefault scaling;

        private ImageBookmark(boolean bookmarked, String prefix, ImageScalingDefault scaling) {
            this.bookmarked = bookmarked;
            this.prefix = prefix;
            this.scaling = scaling;
        }

        public boolean isBookmarked() {
            return bookmarked;
        }

        public String prefix() {
            return prefix;
        }

        public ImageScalingDefault scaling() {
            return scaling;
        }

        /**
         * Tests the prefixes in order and returns the first match. With the defaults,
         * "imgfit_photo" misses "bm_", "img_" and "imgstretch_", then matches "imgfit_" with FIT
         * scaling; null or unmatched names are not bookmarked.
         */
        public static ImageBookmark of(String name) {
            if (name == null) {
                return new ImageBookmark(false, null, null);
            }
            if (name.startsWith(bookmarkPrefix)) {
                return new ImageBookmark(true, bookmarkPrefix, ImageScalingDefault.SYSTEM_SETTINGS);
            }
            if (name.startsWith(imgBookmarkPrefix)) {
                return new ImageBookmark(true, imgBookmarkPrefix, ImageScalingDefault.SYSTEM_SETTINGS);
            }
            if (name.startsWith(stretchBookmarkPrefix)) {
                return new ImageBookmark(true, stretchBookmarkPrefix, ImageScalingDefault.STRETCH);
            }
            if (name.startsWith(fitBookmarkPrefix)) {
                return new ImageBookmark(true, fitBookmarkPrefix, ImageScalingDefault.FIT);
            }
            if (name.startsWith(qrcodeBookmarkPrefix)) {
                return new ImageBookmark(true, qrcodeBookmarkPrefix, ImageScalingDefault.STRETCH);
            }
            return new ImageBookmark(false, null, null);
        }
    }

    /**
     * A tag name in its table: and loext: spellings, used by the *Option matching helpers.
     */
    public static class StringOption {
        private final String odfTag;
        private final String loextTag;

        public StringOption(String odfTag, String loextTag) {
            this.odfTag = odfTag;
            this.loextTag = loextTag;
        }

        /**
         * equals always throws, so any comparison must name a text through equalsEither.
         */
        @Override
        public boolean equals(Object obj) {
            throw new IllegalStateException("Use equalsEither() instead");
        }

        public boolean equalsEither(String text) {
            return odfTag.equals(text) || loextTag.equals(text);
        }
    }

}
