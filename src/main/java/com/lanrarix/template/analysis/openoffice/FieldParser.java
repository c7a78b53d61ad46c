/*
 * Turns the text of one template field into a ParsedField. parse decodes XML entities and smart
 * single quotes, then picks a field type from an ordered chain of prefix and exact-match tests and
 * hands the rest of the text to a helper for that type. Dotted names become NameTerm values
 * through parseName, splitNameTerm and parseNameTerm, which also read quoted literals, numbers,
 * method calls, [..] range specifiers and :stepN directives. Brace-wrapped text goes through
 * parseExpression, and {key=value} suffixes go through parseFieldQualifiers. Each branch that does
 * not throw then passes through validateCompleteField. Static fields are set when the class loads
 * and are not changed afterwards, so calls share no changing state.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.ParsedField.Expression;
import com.lanrarix.template.analysis.ParsedField.FieldQualifiers;
import com.lanrarix.template.analysis.ParsedField.FieldType;
import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.analysis.ParsedField.Range;
import com.lanrarix.template.analysis.ParsedField.RangeSpecifier;
import com.lanrarix.template.analysis.ParsedField.StripParagraphMode;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.StringUtilities.StringToken;
import com.lanrarix.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sourceforge.jeval.com.lanrarix.EvaluationException;
import net.sourceforge.jeval.com.lanrarix.Evaluator;

/**
 * This facility parses field text and produces a ParsedField from the text.
 * The text may be the entire field or just the inner text.
 * 
 */
public class FieldParser
{

    // step size limits for repeating sections
    private static final int REPEATING_STEP_SIZE_MIN = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.min",
            1);
    /**
     * Upper bound for N in a :stepN directive, read from configuration with a default of 200000.
     * Together with the minimum above (default 1), it forms the inclusive range that parseNameTerm
     * checks, and that range is quoted as "min-max" in its error hints.
     */
    private static final int REPEATING_STEP_SIZE_MAX = DMProperties.getInt("lanrarix.analyzer.repeating.stepSize.max",
            200000);

    /* ------- field text prefixes -------- */
    public static final String DM_REPEATING_SECTION_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.section.repeating.start.prefix");
    /**
     * These prefixes come from configuration, so their strings are not fixed in this class. parse
     * tests them with startsWith in a fixed order and the first match wins. If one configured
     * prefix begins another, the one tested first claims every field that starts with it.
     */
    public static final String DM_CONDITIONAL_SECTION_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.section.conditional.start.prefix");
    public static final String DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.section.conditional.elsecs.start.prefix");
    public static final String DM_CONDITIONAL_SECTION_ELSE_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.section.conditional.else.start.prefix");
    public static final String DM_SECTION_END_PREFIX = DMProperties
            .getString("lanrarix.analyzer.section.end.prefix");
    public static final String DM_REPEATING_ROW_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.row.repeating.start.prefix");
    public static final String DM_CONDITIONAL_ROW_START_PREFIX = DMProperties
            .getString("lanrarix.analyzer.row.conditional.start.prefix");
    public static final String DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX = DMProperties
            .getString("lanrarix.analyzer.row.repeatingOrConditional.end.prefix");
    public static final String DM_CONDITIONAL_COLUMN_PREFIX = DMProperties
            .getString("lanrarix.analyzer.column.conditional.prefix");
    public static final String DM_HYPERLINK_FIELD_PREFIX = DMProperties
            .getString("lanrarix.analyzer.field.hyperlink.prefix");
    public static final String DM_HYPERLINK_FIELD_PREFIX_LEGACY = DMProperties
            .getString("lanrarix.analyzer.field.hyperlink.prefix.legacy");
    public static final String DM_TEMPLATE_REF_PREFIX = DMProperties
            .getString("lanrarix.analyzer.field.templateRef.prefix");
    public static final String DM_TEMPLATE_REFLOOKUP_PREFIX = DMProperties
            .getString("lanrarix.analyzer.field.templateRefLookup.prefix");
    /**
     * Break and row-alternation markers are compared with equals, not startsWith, so the field
     * must be the word alone. For example, "pageBreakNotLast" never matches DM_PAGE_BREAK, even
     * though it begins with it.
     */
    public static final String DM_PAGE_BREAK = "pageBreak";
    public static final String DM_PAGE_BREAK_NOT_LAST = "pageBreakNotLast";
    public static final String DM_COLUMN_BREAK = "columnBreak";
    public static final String DM_COLUMN_BREAK_NOT_LAST = "columnBreakNotLast";
    public static final String NO_TABLE_ROW_ALTERNATE = "noTableRowAlternate";
    public static final String DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX = DMProperties
            .getString("lanrarix.analyzer.field.templateHtmlInjectLookup.prefix");
    public static final String DM_BARCODE_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.barcode.prefix");
    /**
     * Matched with startsWith. parseCoordinatorField then requires the text after it to be empty
     * or one of the three options below, and newFile may also carry a trailing colon and a value.
     */
    public static final String DM_COORDINATOR_FIELD = "coordinator:";
    public static final String DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE = "padToEvenPage";
    public static final String DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE = "padToOddPage";
    public static final String DM_COORDINATOR_PARAM_NEW_FILE = "newFile";
    public static final String DM_QRCODE_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.qrcode.prefix");
    public static final String DM_DUMP_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.dump.prefix");
    public static final String DM_DUMP_VERSIONS_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.dumpVersions.prefix");

    /**
     * Marks a step directive inside a name term. parseNameTerm finds the first occurrence and
     * treats everything from there to the end of the term as the directive, for example
     * ":step3down".
     */
    private static final String REPEATING_STEP_PREFIX = ":step";
    private static final String REPEATING_DOWN_SUFFIX = "down";
    /**
     * The only qualifier keys parseFieldQualifiers accepts; any other key inside {..} throws an
     * unknown-qualifier error.
     */
    private static final String SECTION_QUALIFIER = "section";
    private static final String RENDERER_QUALIFIER = "renderer";
    private static final String ID_QUALIFIER = "id";
    /**
     * Only its length is used, to chop the prefix off variable names in parseNameTerm. Other tests
     * spell out "var_" directly, so the two must change together.
     */
    private static final String VARIABLE_PREFIX = "var_";
    /**
     * The list markers are compared with equals in parse, so the field text must match the
     * configured word exactly.
     */
    private static final String LIST_CONTINUE_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.listContinue");
    private static final String LIST_RESET_FIELD = DMProperties
            .getString("lanrarix.analyzer.field.listReset");

    /**
     * The Unicode left and right single quotation marks. parse turns both into ASCII apostrophes
     * before any other work, and isSingleQuote still accepts them for text that reaches the
     * helpers another way.
     */
    public static final char CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE = '\u2018';
    public static final char CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE = '\u2019';
    public static final char CHAR_DODGY_WORD_DOUBLE_OPEN_QUOTE = '\u201c';
    public static final char CHAR_DODGY_WORD_DOUBLE_CLOSE_QUOTE = '\u201d';
    /**
     * En dash and em dash. When hyphens are allowed in names, parseNameTerm rewrites both to '-'
     * in the stored term text.
     */
    public static final char CHAR_DODGY_WORD_LONG_HYPHEN = '\u2013';
    public static final char CHAR_OTHER_DODGY_WORD_LONG_HYPHEN = '\u2014';

    /**
     * Separator between a barcode's name, type and settings, taken from BarcodeInfoFactory so the
     * parser and the factory split on the same text.
     */
    private static final String BARCODE_SEPARATOR = BarcodeInfoFactory.BARCODE_SETTING_SEPARATOR;

    /**
     * Same as parse(text, false): a data lookup field whose terms hold any multi-valued range is
     * rejected.
     */
    public static ParsedField parse(String fieldText) throws TemplateParseException
    {
        // default is NOT to allow multi-valued range fields
        return parse(fieldText, false);
    }

    /**
     * This is the entry point for the field parser
     */
    public static ParsedField parse(String fieldText, boolean allowMultipleRangesForDataLookup)
            throws TemplateParseException
    {
        // our parsing assumes plain text - decode XML chars and normalise smart single quotes
        String workingText = XMLUtilities.decode(fieldText).replace(CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE,
                '\'').replace(
                CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE, '\'');

        // Every branch below either assigns pf, including the OF_NO_INTEREST fallback, or throws,
        // so validateCompleteField never receives null.
        ParsedField pf = null;
        // look at the prefix now
        if (StringUtilities.isEmpty(workingText))
        {
            // Empty text becomes a field of no interest, and validateCompleteField returns from it
            // at once.
            pf = new ParsedField(FieldType.OF_NO_INTEREST, workingText);
        }
        else
        {
            // A leading '{' means the whole field is an expression. This test runs before every
            // prefix test, so a brace-led field is never read as a prefixed field.
            char firstChar = workingText.charAt(0);
            if (firstChar == '{')
            {
                pf = parseExpressionField(workingText);
            }
            else if (workingText.startsWith(DM_REPEATING_SECTION_START_PREFIX))
            {
                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(DM_REPEATING_SECTION_START_PREFIX.length());
                // The field keeps both the full text and the name without its prefix; later checks
                // and messages use one or the other.
                pf = new ParsedField(FieldType.REPEATING_SECTION_START, workingText,
                        workingTextSansPrefix);
                // Repeating section starts call parseName directly rather than parseNameOrExpr. So
                // a {..} expression is not accepted, an empty name throws "Invalid empty field",
                // and a :stepN directive is allowed on the last term only.
                pf.setTerms(parseName(workingTextSansPrefix, false, true));
            }
            else if (workingText.startsWith(DM_CONDITIONAL_SECTION_START_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_CONDITIONAL_SECTION_START_PREFIX.length());
                pf = new ParsedField(FieldType.CONDITIONAL_SECTION_START, workingText,
                        workingTextSansPrefix);
                // Conditional starts accept either a dotted name or a {..} expression. A blank
                // remainder sets neither, and validateCompleteField then rejects the field as not
                // complete, because this type is not among its exemptions.
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
            }
            else if (workingText.startsWith(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX.length());
                pf = new ParsedField(FieldType.CONDITIONAL_SECTION_ELSECS_START, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
            }
            else if (workingText.startsWith(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_CONDITIONAL_SECTION_ELSE_START_PREFIX.length());
                pf = new ParsedField(FieldType.CONDITIONAL_SECTION_ELSE_START, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);

            }
            else if (workingText.startsWith(DM_SECTION_END_PREFIX))
            {
                String workingTextSansPrefix = workingText.substring(
                        DM_SECTION_END_PREFIX.length());
                pf = new ParsedField(FieldType.SECTION_END, workingText, workingTextSansPrefix);
                // The final true lets the last term carry a :stepN directive, as for repeating
                // section and row starts; the false keeps literals out of the name.
                parseNameOrExpr(workingTextSansPrefix, pf, false, true);
            }
            else if (workingText.startsWith(DM_REPEATING_ROW_START_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_REPEATING_ROW_START_PREFIX.length());
                pf = new ParsedField(FieldType.REPEATING_TABLE_ROW_START, workingText,
                        workingTextSansPrefix);
                // Repeating row starts follow the repeating-section rule: a plain dotted name
                // only, with :stepN allowed on its last term.
                pf.setTerms(parseName(workingTextSansPrefix, false, true));
            }
            else if (workingText.startsWith(DM_CONDITIONAL_ROW_START_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_CONDITIONAL_ROW_START_PREFIX.length());
                pf = new ParsedField(FieldType.CONDITIONAL_TABLE_ROW_START, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
            }
            else if (workingText.startsWith(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX.length());
                pf = new ParsedField(FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
            }
            else if (workingText.startsWith(DM_CONDITIONAL_COLUMN_PREFIX))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_CONDITIONAL_COLUMN_PREFIX.length());
                pf = new ParsedField(FieldType.CONDITIONAL_COLUMN, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
            }
            else if (isSetVariableField(workingText))
            {
                // Tested before the plain "$" lookup branch below, since a set-variable field also
                // starts with "$". isSetVariableField requires an '=' that does not sit inside a
                // qualifier brace.
                pf = parseSetVariableField(workingText);
                // Runs on the parsed result. It checks that the variable name uses only letters,
                // digits and '_', and rejects multi-valued ranges on the right-hand side.
                validateSetVariableField(pf, workingText);
            }
            else if (workingText.startsWith("$") || workingText.startsWith("var_"))
            {
                // A "$" or "var_" field without an assignment reads a variable. "var_x=y" also
                // lands here, because isSetVariableField only accepts a leading "$". Its scan then
                // stops on '=' at offset 5 of 7, and parseNameTerm throws an invalid-character
                // error.
                pf = parseLookupField(workingText, FieldType.GET_VARIABLE,
                        StripParagraphMode.STRIP_NEVER);

                // single value only
                validateLookupField(pf, workingText, allowMultipleRangesForDataLookup);
            }
            else if (workingText.startsWith(DM_HYPERLINK_FIELD_PREFIX)
                    || workingText.startsWith(DM_HYPERLINK_FIELD_PREFIX_LEGACY))
            {
                // Uses whichever hyperlink prefix matched, testing the current one first, so
                // exactly that prefix's length is removed before the name is parsed.
                String hyperlinkPrefix = workingText.startsWith(DM_HYPERLINK_FIELD_PREFIX) ? DM_HYPERLINK_FIELD_PREFIX
                        : DM_HYPERLINK_FIELD_PREFIX_LEGACY;

                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(hyperlinkPrefix.length());
                pf = new ParsedField(FieldType.HYPERLINK, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
                // Unlike the variable branch, the error text given here is the name without its
                // prefix.
                validateLookupField(pf, workingTextSansPrefix, allowMultipleRangesForDataLookup);
            }
            else if (workingText.startsWith(DM_TEMPLATE_REF_PREFIX))
            {
                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(DM_TEMPLATE_REF_PREFIX.length());
                // No terms are parsed for template references. So validateLookupField below finds
                // null terms and does nothing, and the raw name is left for validateCompleteField
                // to check.
                pf = new ParsedField(FieldType.TEMPLATE_REF, workingText,
                        workingTextSansPrefix);
                validateLookupField(pf, workingTextSansPrefix, allowMultipleRangesForDataLookup);
            }
            else if (workingText.startsWith(DM_TEMPLATE_REFLOOKUP_PREFIX))
            {
                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(DM_TEMPLATE_REFLOOKUP_PREFIX.length());
                // Unlike a plain template reference, the lookup form parses its name or expression
                // and so is subject to the single-value range rule.
                pf = new ParsedField(FieldType.TEMPLATE_LOOKUP_REF, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
                validateLookupField(pf, workingTextSansPrefix, allowMultipleRangesForDataLookup);
            }
            else if (workingText.equals(DM_PAGE_BREAK))
            {
                pf = new ParsedField(FieldType.BREAK_PAGE, workingText);
            }
            else if (workingText.equals(DM_PAGE_BREAK_NOT_LAST))
            {
                pf = new ParsedField(FieldType.BREAK_PAGE_NOT_LAST, workingText);
            }
            else if (workingText.equals(DM_COLUMN_BREAK))
            {
                pf = new ParsedField(FieldType.BREAK_COLUMN, workingText);
            }
            else if (workingText.equals(DM_COLUMN_BREAK_NOT_LAST))
            {
                pf = new ParsedField(FieldType.BREAK_COLUMN_NOT_LAST, workingText);
            }
            else if (workingText.equals(NO_TABLE_ROW_ALTERNATE))
            {
                pf = new ParsedField(FieldType.NO_TABLE_ROW_ALTERNATE, workingText);
            }
            else if (workingText.startsWith(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX))
            {
                // content injection (ie HTML injection)
                // remove the prefix
                String workingTextSansPrefix = workingText
                        .substring(DM_TEMPLATE_HTML_INJECT_LOOKUP_PREFIX.length());
                // HTML injection fields parse a name or expression and follow the same
                // single-value rule as other lookups.
                pf = new ParsedField(FieldType.HTML_INJECT_LOOKUP_REF, workingText,
                        workingTextSansPrefix);
                parseNameOrExpr(workingTextSansPrefix, pf, false, false);
                validateLookupField(pf, workingTextSansPrefix, allowMultipleRangesForDataLookup);
            }
            else if (workingText.startsWith(DM_BARCODE_FIELD))
            {
                // The remainder is split at the first ':' into a name and a settings text. The
                // name is parsed as a field name or expression. With no separator, the whole
                // remainder is the name and the settings are empty, which parseBarcodeField
                // rejects.
                String workingTextSansBarcodePrefix = workingText
                        .substring(DM_BARCODE_FIELD.length());

                // the name ends at the first colon
                String barcodeName = workingTextSansBarcodePrefix;
                if (barcodeName.indexOf(BARCODE_SEPARATOR) != -1)
                {
                    barcodeName = barcodeName
                            .substring(0, barcodeName.indexOf(':'));
                }
                // Whatever follows the name; it still begins with the separator when one was
                // found, which the next step removes.
                String barcodeStuff = workingTextSansBarcodePrefix
                        .substring(barcodeName.length());

                // knock off beginning colon if needed
                if (barcodeStuff.startsWith(BARCODE_SEPARATOR))
                {
                    barcodeStuff = barcodeStuff.substring(BARCODE_SEPARATOR.length());
                }
                // The field's sans-prefix text is set to the settings, not the name, because
                // parseBarcodeField reads its input from getOriginalFieldTextSansPrefix.
                pf = new ParsedField(FieldType.BARCODE_FIELD, workingText,
                        barcodeStuff);
                parseNameOrExpr(barcodeName, pf, false, false);
                // Runs after the name is parsed, so a bad name fails before the barcode settings
                // are examined.
                parseBarcodeField(pf);
            }
            else if (workingText.startsWith(DM_QRCODE_FIELD))
            {
                // QR code fields use the same name and settings split as barcodes. Here, though,
                // empty settings are allowed and the name itself must not be empty.
                String workingTextSansQRCodePrefix = workingText
                        .substring(DM_QRCODE_FIELD.length());

                // the name ends at the first colon
                String qrCodeName = workingTextSansQRCodePrefix;
                if (qrCodeName.indexOf(BARCODE_SEPARATOR) != -1)
                {
                    qrCodeName = qrCodeName
                            .substring(0, qrCodeName.indexOf(':'));
                }
                String qrCodeStuff = workingTextSansQRCodePrefix
                        .substring(qrCodeName.length());

                // knock off beginning colon if needed
                if (qrCodeStuff.startsWith(BARCODE_SEPARATOR))
                {
                    qrCodeStuff = qrCodeStuff.substring(BARCODE_SEPARATOR.length());
                }
                // QR codes share the BARCODE_FIELD type; parseQRcodeField fixes the barcode type
                // to QR_CODE when it builds the settings.
                pf = new ParsedField(FieldType.BARCODE_FIELD, workingText,
                        qrCodeStuff);
                // A blank name is skipped silently by parseNameOrExpr, so the emptiness check is
                // left to parseQRcodeField, which receives the untrimmed name.
                parseNameOrExpr(qrCodeName, pf, false, false);

                parseQRcodeField(pf, qrCodeName);
            }
            else if (workingText.startsWith(DM_DUMP_FIELD))
            {
                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(DM_DUMP_FIELD.length());
                // The dump field's name is parsed without its prefix as an ordinary lookup, so it
                // may carry {..} qualifiers and must hold single-value ranges unless multiple
                // ranges were requested.
                pf = parseLookupField(workingTextSansPrefix, FieldType.DUMP_FIELD,
                        StripParagraphMode.STRIP_NEVER);
                validateLookupField(pf, workingTextSansPrefix,
                        allowMultipleRangesForDataLookup);
            }
            else if (workingText.startsWith(DM_DUMP_VERSIONS_FIELD))
            {
                // remove the prefix for passing on as field name
                String workingTextSansPrefix = workingText
                        .substring(DM_DUMP_VERSIONS_FIELD.length());
                // The text after the dump-versions prefix is stored as-is; no name or expression
                // is parsed from it.
                pf = new ParsedField(FieldType.DUMP_VERSIONS_FIELD, workingText,
                        workingTextSansPrefix);
            }
            else if (workingText.startsWith(ODFHandlerObfImpl.stripParaIfBlankPrefix))
            {
                // remove the prefix for passing on as field name
                workingText = workingText
                        .substring(ODFHandlerObfImpl.stripParaIfBlankPrefix.length());
                // workingText was reassigned to the text without the strip-if-blank prefix. So the
                // lookup, the check below and the final validateCompleteField all see and report
                // the shortened text. The field is marked STRIP_IF_BLANK instead of STRIP_NEVER.
                pf = parseLookupField(workingText, FieldType.GET_DATA,
                        StripParagraphMode.STRIP_IF_BLANK);
                validateLookupField(pf, workingText, allowMultipleRangesForDataLookup);
            }
            else if (workingText.equals(LIST_CONTINUE_FIELD))
            {
                pf = new ParsedField(FieldType.LIST_CONTINUE, workingText);
            }
            else if (workingText.equals(LIST_RESET_FIELD))
            {
                pf = new ParsedField(FieldType.LIST_RESET, workingText);
            }
            else if (workingText.startsWith(DM_COORDINATOR_FIELD))
            {
                String workingTextSansPrefix = workingText
                        .substring(DM_COORDINATOR_FIELD.length());
                pf = new ParsedField(FieldType.COORDINATOR_FIELD, workingText,
                        workingTextSansPrefix);
                // Only the option text after the prefix is checked; coordinator fields carry no
                // name or expression.
                parseCoordinatorField(pf);
            }
            else if (workingText.startsWith(ODFHandlerObfImpl.fieldPrefix))
            {
                // This catch-all data lookup passes the text with its prefix still on, unlike the
                // strip-if-blank branch above, which removes its prefix first.
                pf = parseLookupField(workingText, FieldType.GET_DATA,
                        StripParagraphMode.STRIP_NEVER);
                // single value only
                validateLookupField(pf, workingText, allowMultipleRangesForDataLookup);
            }
            else
            {
                // Text that matches no known prefix or keyword is ignored rather than rejected.
                pf = new ParsedField(FieldType.OF_NO_INTEREST, workingText);
            }
        }
        // Runs for every branch, including OF_NO_INTEREST, which it returns from at once.
        validateCompleteField(pf, workingText, allowMultipleRangesForDataLookup);
        return pf;
    }

    /**
     * A field sets a variable when it starts with "$" and has an '=' before any '{'. For "$x=a.b",
     * equals is 2 and there is no brace, so the result is true. For "$x{id=1}", the brace at 2
     * comes before equals at 5, so the '=' belongs to a qualifier and the result is false.
     */
    public static boolean isSetVariableField(String fullFieldText)
    {
        int equalsIndex = fullFieldText.indexOf('=');
        int openBraceIndex = fullFieldText.indexOf('{');

        boolean containsSetVariable = equalsIndex != -1
                && (openBraceIndex == -1 || openBraceIndex > equalsIndex);
        return fullFieldText.startsWith("$") && containsSetVariable;
    }

    public static boolean isBarcodeField(String fullFieldText)
    {
        // Uses the same startsWith test as parse, so a caller can tell a barcode field apart
        // before parsing it.
        return fullFieldText.startsWith(DM_BARCODE_FIELD);
    }

    public static boolean isQRCodeField(String fullFieldText)
    {
        return fullFieldText.startsWith(DM_QRCODE_FIELD);
    }

    /**
     * Builds a lookup ParsedField of the given type from a name with optional trailing {key=value}
     * qualifiers. The name is unbracketed when bracketing is enabled, cut at the first '{' and
     * split into terms. The ParsedField still records the text as passed in, before unbracketing.
     * For "$total{id=t1}", the name "$total" gives a variable term and the qualifiers hold id t1.
     */
    private static ParsedField parseLookupField(String fieldText,
            FieldType type,
            StripParagraphMode stripParagraphMode)
            throws TemplateParseException
    {
        String workingText = fieldText;

        // possibly unbracket the text of the field
        if (FieldParserCommon.isFieldNameBracketingEnabled()
                && fieldText.startsWith("["))
        {
            workingText = FieldParserCommon.unbracket(fieldText);
        }

        // remove qualifiers
        String fieldNameText = workingText;
        // Everything from the first '{' onwards is treated as the qualifier block, and
        // parseFieldQualifiers requires it to end with '}'.
        int openBraceIndex = workingText.indexOf('{');
        // Stays null when there is no brace, and setQualifiers then records that the field has no
        // qualifiers.
        FieldQualifiers qualifiers = null;
        if (openBraceIndex != -1)
        {
            fieldNameText = workingText.substring(0, openBraceIndex);
            qualifiers = parseFieldQualifiers(workingText.substring(openBraceIndex),
                    workingText);
        }

        // checks for $ for variable replacement
        boolean isVariableLookup = fieldNameText.startsWith("$")
                || fieldNameText.startsWith("var_");

        ParsedField pf = new ParsedField(type, fieldText);

        pf.setQualifiers(qualifiers);
        pf.setTerms(parseName(fieldNameText, false, false));
        pf.setStripParagraphMode(stripParagraphMode);

        // The variable name comes from the first term only; for "$row.total" it is the lookup name
        // of the "$row" term.
        if (isVariableLookup)
        {
            pf.setVariableName(pf.getTerms()[0].getLookupName());
        }
        return pf;
    }

    /**
     * Fills pf with either an expression or name terms from text that has lost its prefix, and
     * returns the same pf. Text starting with '{' must end with '}', and what lies between goes to
     * parseExpression. Anything else goes to parseName with the given literal and step-keyword
     * permissions. Blank text leaves pf untouched, so whether that is an error is decided later by
     * validateCompleteField.
     */
    private static ParsedField parseNameOrExpr(String workingText, ParsedField pf,
            boolean allowLiterals, boolean allowRepeatingSectionKeyword) throws TemplateParseException
    {
        // assumes that the prefix has been knocked off
        workingText = workingText.trim();
        if (!"".equals(workingText))
        {
            if (workingText.charAt(0) == '{')
            {
                // check for consistent braces
                if (workingText.charAt(workingText.length() - 1) != '}')
                {
                    // For example, "{a+b" starts an expression but does not close it.
                    throw new TemplateParseException("Field \"" + workingText
                            + "\" is missing the '}' character to complete the expression.",
                            new String[]{"Make sure your field has no spaces."});
                }
                // knock off the surrounding braces
                pf.setExpression(parseExpression(workingText.substring(1,
                        workingText.length() - 1), workingText));
            }
            else
            {
                pf.setTerms(parseName(workingText, allowLiterals,
                        allowRepeatingSectionKeyword));
            }
        }
        return pf;
    }

    /**
     * Splits "$name=rhs" at the first '=' into the variable name and a right-hand side. The name
     * is the trimmed text between "$" and '='. The right-hand side is parsed as a name or
     * expression with literals allowed. For example, "$ total = price" gives the variable "total"
     * and a term for "price", and "$n=5" gives a numeric literal term.
     */
    private static ParsedField parseSetVariableField(String fieldText) throws TemplateParseException
    {
        // qualified field text will look like "$var = fieldname" or perhaps
        // "$var={expression}"

        String workingText = fieldText.trim();
        // parse only calls this after isSetVariableField found an '=', and trimming cannot remove
        // it, so equalsIndex is never -1 here.
        int equalsIndex = workingText.indexOf('=');
        ParsedField pf = new ParsedField(FieldType.SET_VARIABLE, workingText);
        // Index 1 skips the leading "$", which parse checked before calling; the name's characters
        // are checked later by validateSetVariableField.
        pf.setVariableName(workingText.substring(1, equalsIndex).trim());

        // if = is the last char, we don't have the right format
        if (equalsIndex == workingText.length() - 1)
        {
            throw new TemplateParseException("Field \"" + workingText
                    + "\" must have a name or expression immediately following the = symbol.",
                    new String[]{"Make sure your field has no spaces."});
        }
        else
        {
            // now let's look at the right half - either a name or an expression
            String rightHalf = workingText.substring(equalsIndex + 1).trim();
            // Literals are allowed on the right-hand side only, so quoted text, numbers, true,
            // false and null become literal terms here but would be rejected in an ordinary field
            // name.
            parseNameOrExpr(rightHalf, pf, true, false);
        }
        return pf;
    }

    /**
     * Handles a field that is wholly an expression. The trimmed text must end with '}', and the
     * text between the outer braces is parsed. For example, "{price*qty}" gives the expression
     * "price*qty", with terms for whichever operands parse as names.
     */
    private static ParsedField parseExpressionField(String originalFieldText)
            throws TemplateParseException
    {
        String workingText = originalFieldText.trim();
        if (workingText.charAt(workingText.length() - 1) != '}')
        {
            throw new TemplateParseException("Field \"" + workingText
                    + "\" is missing the closing } character.");
        }

        // knock off the surrounding braces
        Expression expression = parseExpression(workingText.substring(1,
                workingText.length() - 1), workingText);
        ParsedField pf = new ParsedField(FieldType.EXPRESSION_FIELD, workingText);
        pf.setExpression(expression);
        return pf;
    }

    /**
     * Turns a dotted field name into one NameTerm per part. The name is trimmed, unbracketed when
     * bracketing is on, and rejected if it is empty or starts or ends with '.'. splitNameTerm then
     * cuts it. For example, "order.items:step2" with the step keyword allowed gives "order" and
     * "items", the second with step size 2.
     */
    private static NameTerm[] parseName(String fieldName, boolean allowLiterals,
            boolean allowRepeatingSectionKeyword) throws TemplateParseException
    {
        if (fieldName == null || "".equals(fieldName.trim()))
        {
            throw new TemplateParseException("Invalid empty field", new String[]{"Make sure your field has no spaces."});
        }
        String workingFieldName = fieldName.trim();

        // possibly unbracket the name

        if (FieldParserCommon.isFieldNameBracketingEnabled())
        {
            if (workingFieldName.startsWith("["))
            {
                workingFieldName = FieldParserCommon.unbracket(workingFieldName);
            }
        }
        if (workingFieldName.charAt(0) == '.' || workingFieldName.charAt(workingFieldName.length() - 1) == '.')
        {
            throw new TemplateParseException("Field \"" + workingFieldName
                    + "\" cannot start or end with a . (period)", new String[]{"Make sure your field has no spaces."});
        }

        // split on the . - there are two forms we wish to tokenize - a) normal
        // span terms - eg Mr Smith and
        // quoted terms eg "Mr Smith"

        List nameTermStrings = splitNameTerm(workingFieldName);

        // process each term
        ArrayList terms = new ArrayList();
        // After next(), hasNext() is false only for the last part, which is how step permission is
        // limited to the final term.
        for (Iterator iterator = nameTermStrings.iterator(); iterator.hasNext();)
        {
            String nameTerm = (String) iterator.next();
            // "nameTerm" will be "Mr Smith" or "$day" or "9" etc
            terms.add(parseNameTerm(nameTerm, workingFieldName, allowLiterals,
                    allowRepeatingSectionKeyword && !iterator.hasNext()));
        }
        NameTerm[] nameTermArray = new NameTerm[terms.size()];
        terms.toArray(nameTermArray);
        return nameTermArray;
    }

    /**
     * Splits a name at dots, then rejoins a dot that sits inside a number. A name wholly wrapped
     * in single quotes (ASCII or smart) is returned as one part, unsplit. For example,
     * "rate.0.25.x" tokenizes to "rate", "0", "25", "x". Because "0" parses as a Long, "25" is
     * joined to it, giving "rate", "0.25", "x".
     */
    private static List splitNameTerm(String fieldName)
    {
        ArrayList result = new ArrayList();

        // is the whole name a quoted literal?
        if (fieldName.length() >= 2 && isSingleQuote(fieldName.charAt(0))
                && isSingleQuote(fieldName.charAt(fieldName.length() - 1)))
        {
            // we are literal - do not tokenize
            result.add(fieldName);
            return result;
        }

        StringToken[] splitted = StringUtilities.tokenizeQuoteAware(fieldName, ".");
        boolean lastWasLong = false;
        for (int i = 0; i < splitted.length; i++)
        {
            String nameTerm = splitted[i].text;
            if (!lastWasLong)
            {
                // start a new term
                result.add(nameTerm);
            }
            else
            {
                // the previous part was a long value - join this part onto it
                result.set(result.size() - 1, result.get(result.size() - 1) + "." + nameTerm);
            }
            // Only a part that parses as a Long joins the next, and a joined part joins no more,
            // so "1.2.3" gives ["1.2", "3"].
            lastWasLong = !lastWasLong && isLong(nameTerm);
        }
        return result;
    }

    /**
     * True when the whole text parses as a Long, so "12" and "-3" qualify while "1.5", an empty
     * string and " 4" do not, since no whitespace is trimmed.
     */
    private static boolean isLong(String text)
    {
        try
        {
            // hangs on to give some arbitrary meaning to variable
            Long myLong = new Long(text);

            // if the conversion throws, we will be short circuited to the catch
            // below
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Parses one dotted part into a NameTerm. It first classifies the start as a variable, quoted
     * literal, number or plain name. It then scans the name characters to find where the name
     * ends, and reads what follows: a method call "(..)", a range "[..]" or a ":stepN" directive.
     * The stored term drops "$", "var_" or the quotes, and literal values are set for quoted text,
     * null, true, false and numbers.
     */
    private static NameTerm parseNameTerm(String nameTermText,
            String fullFieldText,
            boolean allowLiterals,
            boolean allowRepeatingSectionKeyword) throws TemplateParseException
    {
        int len = nameTermText.length();
        if (len < 1)
        {
            throw new TemplateParseException("Field contains an empty term (two '.' characters).",
                    new String[]{"Make sure your field has no spaces."});
        }
        // A lone "$" would leave an empty variable name once the prefix is chopped.
        if (len == 1 && nameTermText.charAt(0) == '$')
        {
            throw new TemplateParseException(
                    "Field term cannot contain only \"$\"",
                    new String[]{"Make sure your field has no spaces."});
        }
        // Only the first ":step" counts. The loop that reads trailing method calls and ranges
        // stops at this index, so the directive is never read as part of the name.
        int stepIndex = nameTermText.indexOf(REPEATING_STEP_PREFIX);
        String stepText = null;
        if (stepIndex != -1)
        {
            // stepText runs to the end of the term, so anything after the number, apart from a
            // trailing "down", makes the step size fail to parse later.
            stepText = nameTermText.substring(stepIndex).trim();
        }
        // Both variable spellings count. A "var_" term also starts with a letter, so it passes the
        // start-character tests in either mode.
        boolean isVar = nameTermText.charAt(0) == '$'
                || (nameTermText.startsWith("var_"));
        boolean isLiteral = isSingleQuote(nameTermText.charAt(0));
        // The whole term must parse as a number, so "3" and "1e7" are numeric while "3[0]" is not.
        Number numericValueTemp = getNumericValue(nameTermText);
        boolean isNumeric = numericValueTemp != null;
        final boolean startsWithCharacter = Character.isLetter(nameTermText.charAt(0));
        // With literals allowed, a term may start with a letter, "$" or a quote, or be a complete
        // number. Without them, only a letter or "$" is accepted, so "5" or "'x'" in an ordinary
        // field name throws here.
        if (allowLiterals)
        {
            if (!isVar && !startsWithCharacter && !isNumeric && !isLiteral)
            {
                throw new TemplateParseException("Field term \"" + nameTermText
                        + "\" must start with a letter or digit, $ or ' (quote)",
                        new String[]{"Make sure your field has no spaces."});
            }
        }
        else
        {
            if (!isVar && !startsWithCharacter)
            {
                throw new TemplateParseException("Field term \"" + nameTermText
                        + "\" must start with an Alphabetic letter or $",
                        new String[]{"Make sure your field has no spaces."});
            }
        }

        // allow chars that are alphabetics, numbers or underscores
        // and the hyphen if hyphens are allowed in field names
        int termEndOffset;
        // Starts at offset 1 because the first character was classified above. termEndOffset ends
        // on the first character that is not part of the name, or at len.
        for (termEndOffset = 1; termEndOffset < len; termEndOffset++)
        {
            char aChar = nameTermText.charAt(termEndOffset);
            // A literal ends on its closing quote (ASCII or right smart quote), so termEndOffset
            // becomes that quote's index; for "'Mr Smith'" the scan stops at 9.
            if (isLiteral)
            {
                // any char is allowed till a single quote
                if (aChar == '\'' || aChar == CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE)
                {
                    break;
                }
            }
            else if (isNumeric)
            {
                // check for the extra numeric characters in the numeric ranges
                // Eg: 1e-7 or -3.4 or 1e7
                if (!Character.isDigit(aChar) && 
                        aChar != '.' && 
                        !FieldParserCommon.isHyphen(aChar) &&
                        aChar != 'e' &&
                        aChar != 'E')
                {
                    // The whole term already parsed as a number, so this stop only happens for
                    // forms the Long and Double constructors accept beyond these characters, such
                    // as a trailing 'f' or 'd'. The term is rejected just below.
                    break;
                }
            }
            else
            {
                // check for full alpha range, unless hyphen 
                if (FieldParserCommon.isHyphen(aChar) && 
                        termEndOffset != len - 1)
                {
                    // throw exception if hyphens are not enabled
                    if (!FieldParserCommon.isFieldNameBracketingHyphenAllowed())
                    {
                        // A hyphen inside a plain name needs hyphens enabled. A hyphen in the last
                        // position is not handled here but ends the scan, so "name-" later fails
                        // as ending with an invalid character.
                        throw new TemplateParseException("Field term \"" + nameTermText
                                + "\" cannot contain a hyphen.",
                                new String[]{"Remove the hyphen from the name.",
                                    "Enable hyphens in field names"});
                    }
                }
                else if (!Character.isLetterOrDigit(aChar) && aChar != '_')
                {
                    // Any other non-name character, such as '(', '[' or ':', ends the name, so the
                    // loop below can read what follows it.
                    break;
                }
            }
        }

        // when hyphens are allowed, replace long hyphens with plain ones before storing
        if (FieldParserCommon.isFieldNameBracketingHyphenAllowed())
        {
            // Runs after the scan, so it changes only the stored term text, not where the name
            // ends; an en dash or em dash between two words becomes '-'.
            nameTermText = nameTermText.
                replace(CHAR_DODGY_WORD_LONG_HYPHEN, '-').replace(CHAR_OTHER_DODGY_WORD_LONG_HYPHEN, '-');
        }
                

        // we are now sitting on the end of the chars
        NameTerm term = new NameTerm(nameTermText);
        // termName is the name without its markers. "'Mr Smith'" gives Mr Smith (offsets 1 to 9),
        // "$day" gives day, "var_count" gives count (offsets 4 to 9), and "items[0]" gives items.
        String termName = null;
        // chop the $ or var_ prefix off variable names
        if (isLiteral)
        {
            // chop the single quotes
            termName = nameTermText.substring(1, termEndOffset);
        }
        else if (isVar)
        {
            if (nameTermText.startsWith("$"))
            {
                termName = nameTermText.substring(1, termEndOffset);
            }
            else
            {
                termName = nameTermText.substring(VARIABLE_PREFIX.length(), termEndOffset);
            }
        }
        else
        {
            termName = nameTermText.substring(0, termEndOffset);
        }
        term.setTerm(termName);
        term.setVariable(isVar);
        if (isLiteral)
        {
            term.setLiteral(true, termName);
        }
        else if ("null".equals(nameTermText))
        {
            // null, true and false are matched against the whole term text, so they become
            // literals only when nothing follows them; "nullx" stays a plain name.
            term.setLiteral(true, null);
        }
        else if (nameTermText.equals(Boolean.TRUE.toString())
                || nameTermText.equals(Boolean.FALSE.toString()))
        {
            term.setLiteral(true, new Boolean(nameTermText));
        }
        else if (isNumeric)
        {
            term.setLiteral(true, numericValueTemp);
        }

        // Reaching len without meeting a closing quote means the literal was never closed, as in
        // "'abc".
        if (isLiteral && termEndOffset == len)
        {
            throw new TemplateParseException("Field term " + "\""
                    + nameTermText + "\" is missing a quote(').",
                    new String[]{"Make sure your field has no spaces."});
        }

        // A term that parsed as a number but whose scan stopped early has extra characters. For
        // example, "2.5f" parses as a Double, yet the scan stops at 'f', offset 3 of 4.
        if (isNumeric && termEndOffset < len)
        {
            throw new TemplateParseException("Field term " + "\""
                    + nameTermText
                    + "\" starts as numeric but has trailing non-numeric characters.",
                    new String[]{"Make sure your field has no spaces."});
        }

        // let's move the term offset past the first single quote
        if (isLiteral)
        {
            // Steps past the closing quote, so the loop below starts on the character after the
            // literal.
            termEndOffset++;
        }

        // just run out as either a failure, or we are at the next part
        // let's handle these 1 char at a time
        // and those characters at the end of the string that are spurious are
        // not OK
        while (termEndOffset < len
                && (stepIndex == -1 || termEndOffset < stepIndex))
        {
            char aChar = nameTermText.charAt(termEndOffset);
            // The last character can never begin a valid trailing part, because a method call or a
            // range needs at least two characters, so it is rejected at once. "name(" therefore
            // reports an invalid final '(' rather than a missing ')'.
            if (termEndOffset == len - 1) // last char and we cannot process
            {
                throw new TemplateParseException("Field term \""
                        + nameTermText
                        + "\" terminates with an invalid character: '"
                        + aChar
                        + "'",
                        new String[]{"Make sure your field has no spaces."});
            }
            else if (aChar == '(') // got a method name
            {
                // Parameters run to the first ')' after the '('. For "fmt('a')", '(' is at 3 and
                // ')' at 7, so "'a'" goes to tokenizeParams and scanning resumes at 8.
                int paramEndIndex = nameTermText.indexOf(')', termEndOffset);
                if (paramEndIndex == -1) // no end!
                {
                    String trimmedTermName = nameTermText.trim();
                    // The hint shows the term cut at the '(', for example "fmt" for "fmt('a'".
                    String trimmedTermNameButCut = trimmedTermName.substring(0, termEndOffset);
                    throw new TemplateParseException("Field term "
                            + "\"" + nameTermText + "\" is missing closing bracket: ')'.",
                            new String[]{"Make sure your field has no spaces.", 
                        "Check \"" + trimmedTermNameButCut + "\" is correct"});
                }

                // handle method name
                term.setMethodName(true);
                // Empty parentheses "()" mark a method call but set no parameters.
                if (termEndOffset + 1 < paramEndIndex) // parms are optional
                {
                    String paramText = nameTermText.substring(termEndOffset
                            + 1, paramEndIndex);
                    // parse em out to be done
                    term.setMethodParams(tokenizeParams(paramText, fullFieldText));
                }
                // over and out to process the next char if any
                termEndOffset = paramEndIndex + 1;
            }
            else if (aChar == '[')
            {
                // range field
                if (stepIndex == -1)
                {
                    // Without a step directive, the range runs to the end of the term; with one,
                    // it stops at ":step", so "items[0]:step2" passes "[0]". The loop then breaks,
                    // and parseRangeSpec requires that text to end with ']', so nothing but a step
                    // may follow a range.
                    RangeSpecifier rangeSpec = parseRangeSpec(nameTermText.substring(termEndOffset),
                            fullFieldText);
                    term.setRange(rangeSpec);
                }
                else
                {
                    RangeSpecifier rangeSpec = parseRangeSpec(nameTermText.substring(termEndOffset, stepIndex),
                            fullFieldText);
                    term.setRange(rangeSpec);
                }
                // over and out to process the next char if any
                break;
            }
            else
            {
                // For example, "name!x" stops at '!', which begins neither a method call nor a
                // range.
                throw new TemplateParseException("Field term \""
                        + nameTermText
                        + "\" has an invalid character following the name: '"
                        + aChar
                        + "'",
                        new String[]{"Make sure your field has no spaces."});
            }
        }
        if (stepIndex != -1 && !allowRepeatingSectionKeyword)
        {
            if (termEndOffset != stepIndex)
            {
                throw new TemplateParseException("Field term \""
                        + nameTermText
                        + "\" is not allowed to have a step directive.",
                        new String[]{"Remove the :stepN part of the field"});
            }
        }
        else if (allowRepeatingSectionKeyword && stepIndex != -1)
        {
            // now look at stepping
            // format is :stepN or :stepNdown
            if (REPEATING_STEP_PREFIX.equals(stepText))
            {
                // A bare ":step" or ":stepdown" has no number to parse.
                throw new TemplateParseException("Field term \"" + nameTermText + "\" step directive is missing the value.",
                        new String[]{"Add the step size number eg :step2 or :step4"});
            }
            else if ((REPEATING_STEP_PREFIX + REPEATING_DOWN_SUFFIX).equals(stepText))
            {
                throw new TemplateParseException("Field term \"" + nameTermText + "\" step directive is missing the value.",
                        new String[]{"Add the step size number eg :step2down or :step4down"});
            }
            // ":step3down" leaves "3down"; the suffix sets stepDown and leaves "3", giving step
            // size 3 with stepDown true.
            String stepSizeText = stepText.substring(REPEATING_STEP_PREFIX.length());
            boolean stepDown = false;
            if (stepSizeText.endsWith(REPEATING_DOWN_SUFFIX))
            {

                // remember for later
                stepDown = true;

                // chop off the down suffix for later processing
                stepSizeText = stepSizeText.substring(0, stepSizeText.length() - REPEATING_DOWN_SUFFIX.length());
            }
            try
            {
                // Checked against the configured inclusive bounds; with the defaults, ":step0" and
                // ":step200001" are rejected.
                int stepSize = Integer.parseInt(stepSizeText);
                if (stepSize < REPEATING_STEP_SIZE_MIN || stepSize > REPEATING_STEP_SIZE_MAX)
                {
                    String minMax = REPEATING_STEP_SIZE_MIN + "-" + REPEATING_STEP_SIZE_MAX;

                    // doh - number out of range
                    throw new TemplateParseException("Field term \""
                            + nameTermText
                            + "\" step directive number is invalid:\"",
                            new String[]{"Set the step size to a valid number in the range " + minMax
                        + ". eg " + REPEATING_STEP_PREFIX + "2 or " + REPEATING_STEP_PREFIX + "4"});
                }
                term.setStepSize(stepSize);
                term.setStepDown(stepDown);
            }
            catch (NumberFormatException e)
            {
                // Non-numeric sizes land here with the same hint as out-of-range ones, such as the
                // "3x" left by ":step3x", or a value too large for an int.
                String minMax = REPEATING_STEP_SIZE_MIN + "-" + REPEATING_STEP_SIZE_MAX;

                // not a number
                throw new TemplateParseException("Field term \""
                        + nameTermText
                        + "\" step directive number is invalid:\"",
                        new String[]{"Set the step size to a valid number in the range " + minMax
                    + ". eg " + REPEATING_STEP_PREFIX + "2 or " + REPEATING_STEP_PREFIX + "4"});
            }
        }
        return term;
    }

    /**
     * Returns the number the whole text denotes, or null. Long is tried first so integers keep an
     * integral type. "7" gives Long 7, "7.0" and "1e7" give Double, and blank text gives null.
     */
    private static Number getNumericValue(String text)
    {
        if (text == null || text.trim().equals(""))
        {
            return null;
        }

        try
        {
            // hangs on to give some arbitrary meaning to variable
            Long myLong = new Long(text);

            // if the conversion throws, we will be short circuited to the catch
            // below
            return myLong;
        }
        catch (NumberFormatException e)
        {
        }

        try
        {
            // hangs on to give some arbitrary meaning to variable
            Double myDouble = new Double(text);

            // if the conversion throws, we will be short circuited to the catch
            // below
            return myDouble;
        }
        catch (NumberFormatException e)
        {
        }

        return null;
    }

    /**
     * Format must be of the form "{key1=value1, key2=value2,...}"
     * 
     * @return the field qualifiers. Null if none specified.
     */
    private static FieldQualifiers parseFieldQualifiers(String qualifierText,
            String fullPath)
            throws TemplateParseException
    {
        // For example, "{section=main,id=total}" sets section "main" and id "total". The braces
        // are required. tokenizeQualifiers splits the inside at commas outside parentheses, so a
        // renderer's parameter list may contain commas.
        String workingText = qualifierText.trim();
        FieldQualifiers qualifiers = new FieldQualifiers();
        if (!workingText.startsWith("{") || !workingText.endsWith("}"))
        {
            throw new TemplateParseException("Field \"" + fullPath
                    + "\" has a qualifier "
                    + "that is not well formed.",
                    new String[]{"Make sure your field has no spaces.",
                        "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
        }
        else
        {
            // tokenize the key-value pairs
            String[] tokens = tokenizeQualifiers(workingText.substring(1,
                    workingText.length() - 1), fullPath);
            boolean hasQualifiers = false;
            if (tokens == null)
            {
                throw new TemplateParseException("Field \"" + fullPath
                        + "\" has a qualifier "
                        + "that is not well formed.",
                        new String[]{"Make sure your field has no spaces. ",
                            "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
            }
            else
            {
                for (int i = 0; i < tokens.length; i++)
                {
                    String token = tokens[i];
                    if ((token == null) || (token.indexOf('=') == -1))
                    {
                        throw new TemplateParseException("Field \"" + fullPath
                                + "\" has a qualifier "
                                + "that is not well formed.",
                                new String[]{"Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                    }

                    // Each token is split on '=' by StringTokenizer, which drops empty pieces. So
                    // "id==x" reads as key "id" and value "x", while "=x" leaves a single piece
                    // and fails the pair check below.
                    StringTokenizer st = new StringTokenizer(token, "=");
                    if (st.countTokens() == 0)
                    {
                        throw new TemplateParseException("Field \"" + fullPath
                                + "\" has a qualifier "
                                + "that is not well formed.",
                                new String[]{"Make sure your field has no spaces. ",
                                    "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                    }
                    // Pieces are taken two at a time, so "a=b=c" reads a and b, then the lone c
                    // fails the count check.
                    while (st.hasMoreTokens())
                    {
                        if (st.countTokens() < 2)
                        {
                            throw new TemplateParseException("Field \"" + fullPath
                                    + "\" has a qualifier "
                                    + "that is not well formed.",
                                    new String[]{"Make sure your field has no spaces. ",
                                        "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                        }
                        String qualifierKey = st.nextToken();
                        String qualifierValue = st.nextToken();
                        if ((qualifierKey == null) || (qualifierValue == null))
                        {
                            throw new TemplateParseException("Field \"" + fullPath
                                    + "\" has a qualifier "
                                    + "that is not well formed.",
                                    new String[]{"Make sure your field has no spaces. ",
                                        "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                        }
                        qualifierKey = qualifierKey.trim();
                        qualifierValue = qualifierValue.trim();
                        // Whitespace-only pieces are not dropped by StringTokenizer, so "id= "
                        // gives the value " ", which trims to empty and fails here.
                        if ("".equals(qualifierKey) || "".equals(qualifierValue))
                        {
                            throw new TemplateParseException("Field \"" + fullPath
                                    + "\" has a qualifier "
                                    + "that is not well formed.",
                                    new String[]{"Make sure your field has no spaces. ",
                                        "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                        }
                        if (SECTION_QUALIFIER.equals(qualifierKey))
                        {
                            hasQualifiers = true;
                            qualifiers.setSection(qualifierValue);
                        }
                        else if (RENDERER_QUALIFIER.equals(qualifierKey))
                        {
                            hasQualifiers = true;
                            // A renderer value is read as a method signature;
                            // "renderer=fmt('x_y')" gives the name "fmt" and the parameter "x y".
                            MethodSignature methodSignature = MethodSignature.parse(
                                    qualifierValue, fullPath, true);
                            qualifiers.setRenderer(methodSignature.name, methodSignature.params);
                        }
                        else if (ID_QUALIFIER.equals(qualifierKey))
                        {
                            hasQualifiers = true;
                            qualifiers.setId(qualifierValue);
                        }
                        else
                        {
                            // Unknown keys are rejected, not ignored, so a misspelt qualifier
                            // fails the whole field.
                            throw new TemplateParseException("Field \"" + fullPath
                                    + "\" has an unknown "
                                    + "qualifier \"" + qualifierKey + "\".",
                                    new String[]{"Make sure your field has no spaces. ",
                                        "Make sure the qualifier format is \"{key=value[,key=value[,...]]}\""});
                        }
                    }
                }
                // only return qualifier if there are any!
                if (!hasQualifiers)
                {
                    qualifiers = null;
                }
            }
        }
        return qualifiers;
    }

    /**
     * Parses a bracketed range list into a RangeSpecifier holding the inner text and one Range per
     * comma-separated token. Tokens are tried in this order: any token containing '-' is a from-to
     * pair, "*" is everything, then tokens starting with L or F, and otherwise a single integer.
     * Because the '-' test comes first, "L2-5" and "F1-L1" are read as pairs through
     * parseRangeElement.
     */
    static RangeSpecifier parseRangeSpec(String rangeSpecText,
            String nameTextForExceptions) throws TemplateParseException
    {
        // form is [0,3,8] or [0-3] or [0,3-5,7-40] or [L2-5] or [F]

        String workingRangeSpecText = rangeSpecText.trim();
        if (!workingRangeSpecText.startsWith("[")
                || !workingRangeSpecText.endsWith("]"))
        {
            throw new TemplateParseException(
                    "Field \"" + nameTextForExceptions + "\" has a range "
                    + "specifier that is not well formed.",
                    new String[]{"Make sure your field has no spaces. ",
                        "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
        }

        // looks like were gonna build a range! Yay!
        String stringThatIsRanges = workingRangeSpecText.substring(1, workingRangeSpecText.length() - 1);
        // Blank brackets such as "[ ]" are rejected. "[,]" is not blank but yields no tokens, so
        // the Range array stays null.
        if (stringThatIsRanges.trim().length() == 0)
        {
            throw new TemplateParseException(
                    "Field \"" + nameTextForExceptions + "\" has a blank range "
                    + "specifier.",
                    new String[]{"Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
        }
        ArrayList parsedRanges = new ArrayList();
        StringTokenizer st = new StringTokenizer(stringThatIsRanges, ",");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            if (token.indexOf('-') != -1)
            {
                // split must yield exactly two parts. "1-2-3" gives three and "1-" gives one, so
                // both fail. "-3" gives an empty first part, which fails integer parsing below.
                String[] split = token.split("-");
                if (split.length != 2)
                {
                    throw new TemplateParseException(
                            "Field \"" + nameTextForExceptions + "\" has a range "
                            + "specifier that is not well formed.",
                            new String[]{"Make sure your field has no spaces. ",
                                "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
                }
                String num1 = split[0].trim();
                String num2 = split[1].trim();
                try
                {
                    // For "F2-L1", the left F2 gives 2 and the right L1 gives -2, both open, so
                    // the Range is (2, -2) with the flag true. For "0-3", neither bound is open
                    // and the flag is false.
                    RangeBound rangeBound1 = parseRangeElement(num1, RangeElementKind.LHS);
                    RangeBound rangeBound2 = parseRangeElement(num2, RangeElementKind.RHS);
                    boolean isEffectivelyMultipleValues = rangeBound1.open || rangeBound2.open;
                    Range range = new Range(rangeBound1.value,
                            rangeBound2.value,
                            isEffectivelyMultipleValues);
                    parsedRanges.add(range);
                }
                catch (NumberFormatException e)
                {
                    throw new TemplateParseException("Field \"" + nameTextForExceptions + "\" has a range "
                            + "specifier that is not well formed: \"" + token + "\" which must be two positive integers.",
                            new String[]{"Make sure your field has no spaces. ",
                                "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
                }
            }
            else if ("*".equals(token))
            {
                // "*" runs from 0 to -1 with the flag set, the same encoding parseRangeElement
                // uses for an open end.
                parsedRanges.add(new Range(0, -1, true));
            }
            else if (token.startsWith("L"))
            {
                // last N (this is a multi-valued range!)
                try
                {
                    // In the FULL role, "L3" gives -3 and "L" alone gives -1, so the Range runs
                    // from that negative start to -1. "L0" gives 0, which is rejected next.
                    RangeBound rangeBound = parseRangeElement(token, RangeElementKind.FULL);
                    if (rangeBound.value == 0)
                    {
                        throw new TemplateParseException(
                                "Field \"" + nameTextForExceptions + "\" has a range "
                                + "specifier that is not well formed: \"" + token + "\" since \"L0\" (zero) is not valid.",
                                new String[]{"Make sure your field has no spaces. ",
                                    "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
                    }
                    parsedRanges.add(new Range(rangeBound.value, -1, true));
                }
                catch (NumberFormatException e)
                {
                    throw new TemplateParseException(
                            "Field \"" + nameTextForExceptions + "\" has a range "
                            + "specifier that is not well formed: \"" + token + "\" since \"L0\" (zero) is not valid.");
                }
            }
            else if (token.startsWith("F"))
            {
                // first N (this is a multi-valued range!)
                try
                {
                    // In the FULL role, "F3" gives 2 and "F" alone gives 0, so "F3" becomes the
                    // Range (0, 2).
                    RangeBound rangeBound = parseRangeElement(token, RangeElementKind.FULL);

                    // F0 is caught by its text, because parseRangeElement would turn it into -1
                    // rather than fail.
                    if ("F0".equals(token))
                    {
                        throw new TemplateParseException(
                                "Field \"" + nameTextForExceptions + "\" has a range "
                                + "specifier that is not well formed: \"" + token + "\" since \"F0\" (zero) is not valid.",
                                new String[]{"Make sure your field has no spaces. ",
                                    "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
                    }
                    parsedRanges.add(new Range(0, rangeBound.value, true));
                }
                catch (NumberFormatException e)
                {
                    throw new TemplateParseException(
                            "Field \"" + nameTextForExceptions + "\" has a range "
                            + "specifier that is not well formed: \"" + token + "\" since \"L0\" (zero) is not valid.");
                }
            }
            else
            {
                // should be just a number!
                int value;
                try
                {
                    // A plain integer is a single-element range with equal bounds and the flag
                    // off; for example, "4" gives (4, 4).
                    value = Integer.parseInt(token.trim());
                }
                catch (NumberFormatException e)
                {
                    throw new TemplateParseException("Field \"" + nameTextForExceptions + "\" has a range "
                            + "specifier that is not well formed: \"" + token + "\" "
                            + "which must start with \"F\", \"L\" or be a postive integer.  ",
                            new String[]{"Make sure your field has no spaces. ",
                                "Make sure the range format is of the form \"[0,1,2,...]\", \"[0-3,4-5,...]\", \"[F2] \""});
                }
                parsedRanges.add(new Range(value, value, false));
            }
        }

        Range[] ranges = null;
        if (!parsedRanges.isEmpty())
        {
            ranges = new Range[parsedRanges.size()];
            parsedRanges.toArray(ranges);
        }
        return new RangeSpecifier(stringThatIsRanges, ranges);
    }

    /**
     * Builds an Expression from brace-free text and adds as terms every operand that parseName
     * accepts; numbers and quoted text become literal terms. The text is decoded again and
     * rejected if blank, then parsed by the evaluator. Operands that parseName rejects are skipped
     * rather than reported. Evaluator syntax errors become a TemplateParseException that quotes
     * the text.
     */
    private static Expression parseExpression(String expressionText, String fullPath)
            throws TemplateParseException
    {
        Evaluator evaluator = null;
        String workingText = XMLUtilities.decode(expressionText);
        if (workingText == null || "".equals(workingText.trim()))
        {
            throw new TemplateParseException(
                    "Field \"" + fullPath + "\" has an empty expression");
        }
        Expression expression = new Expression(workingText);
        try
        {
            // A fresh evaluator is built on each call, so no parse state carries over between
            // fields.
            evaluator = LanrarixExpression.constructParsingEvaluator();
            evaluator.parse(workingText);
            Evaluator.LanrarixOperand[] operands = evaluator.getOperands();
            for (int i = 0; i < operands.length; i++)
            {
                try
                {
                    // allow literals so that we disregard them
                    NameTerm[] terms = parseName(operands[i].getValue(), true, false);
                    expression.addTerms(terms);
                }
                catch (Exception ex)
                {
                    // operands that are not valid names are skipped
                }
            }
            return expression;
        }
        catch (EvaluationException e)
        {
            throw new TemplateParseException("Expression error for ["
                    + workingText + "]:" + e.getMessage());
        }
    }

    /**
     * A fixed set of three roles a range element can play: left of a '-', right of a '-', or a
     * whole token such as "L3". equals is not overridden, so comparisons are by identity and only
     * the three constants are meaningful.
     */
    private static class RangeElementKind
    {
        /**
         * Declared before the constants, so the set already exists when their constructors run
         * during class initialisation.
         */
        private static final Set REGISTERED_NAMES = new HashSet();
        public static final RangeElementKind LHS = new RangeElementKind("lhs");
        public static final RangeElementKind RHS = new RangeElementKind("rhs");
        public static final RangeElementKind FULL = new RangeElementKind("full");

        private final String label;

        private RangeElementKind(String label)
        {
            // A second instance with an existing label fails, so each role has exactly one
            // instance.
            if (REGISTERED_NAMES.contains(label))
            {
                throw new IllegalStateException(label + " is already registered");
            }
            this.label = label;
            REGISTERED_NAMES.add(this.label);
        }
    }

    /**
     * The result of reading one range element: the encoded index, where L forms give negative
     * values, and whether F or L was used. parseRangeSpec turns that open flag into the Range's
     * third argument.
     */
    private static class RangeBound
    {
        int value;
        boolean open;

        public RangeBound(int value, boolean open)
        {
            this.value = value;
            this.open = open;
        }
    }

    /**
     * @param expectedRole
     *            the role of this element in a full range in case a special
     *            meaning such as F is intended to be used. eg.
     *            <code>RangeElementKind.LHS</code>
     * @throws NumberFormatException
     *             if the element is not a valid number
     */
    private static RangeBound parseRangeElement(String fullRangeElement,
            RangeElementKind expectedRole) throws NumberFormatException
    {
        // Encodings by role: "F" gives 0; "F3" gives 3 on the left and 2 otherwise; "L" gives -1;
        // "L3" gives -4 on the right and -3 otherwise. A plain "5" gives 5 and is the only closed
        // bound. Non-numeric text after F or L, or a plain non-number, throws
        // NumberFormatException, which the caller converts.
        fullRangeElement = fullRangeElement.trim();
        if (fullRangeElement.startsWith("F"))
        {
            // special first element
            String rest = fullRangeElement.substring(1);
            if (rest.length() == 0)
            {
                return new RangeBound(0, true);
            }
            else
            {
                int result = Integer.parseInt(rest);
                if (RangeElementKind.LHS.equals(expectedRole))
                {
                    return new RangeBound(result, true);
                }
                else
                {
                    return new RangeBound(result - 1, true);
                }
            }
        }
        else if (fullRangeElement.startsWith("L"))
        {
            // special last element
            String rest = fullRangeElement.substring(1);
            if (rest.length() == 0)
            {
                if (RangeElementKind.RHS.equals(expectedRole))
                {
                    return new RangeBound(-1, true); // open at end
                }
                else
                {
                    return new RangeBound(-1, true); // open at end
                }
            }
            int result = Integer.parseInt(rest);
            if (RangeElementKind.RHS.equals(expectedRole))
            {
                return new RangeBound(-result - 1, true);
            }
            else
            {
                return new RangeBound(-result, true);
            }
        }
        else
        {
            int value = Integer.parseInt(fullRangeElement);
            return new RangeBound(value, false);
        }
    }

    /**
     * Some final field checks
     */
    private static void validateCompleteField(ParsedField field,
            String fieldText,
            boolean allowMultipleRangesForDataLookup)
            throws TemplateParseException
    {
        // Fields of no interest, including the empty text case from parse, are exempt from every
        // check.
        if (field.isOfNoInterest())
        {
            return;
        }

        // terms is null when the field holds an expression, a raw name or nothing. In the last
        // case the field is rejected as not complete unless its type is a marker that needs no
        // name, such as a section end, break, list or coordinator field; a conditional start with
        // nothing after its prefix fails this way.
        NameTerm[] terms = field.getTerms();
        if (field.isTemplateRef())
        {
            // check for whitespace in names
            // we are looking at the simple case (i.e. no '[' or '{' yet)
            String fieldNameSimple = field.getOriginalFieldTextSansPrefix();
            // Only the raw text after the prefix is checked, since parse gives template references
            // no terms.
            validatePathForm(fieldNameSimple, fieldText);
        }
        else if (terms != null)
        {
            // single value only
            int multiValuedCount = getMultiValuedRangeCount(terms);
            // At most one term may carry a multi-valued range, whatever the flags. Even a single
            // one is allowed only when the field type permits multiple ranges or the caller asked
            // for them.
            if (multiValuedCount > 1)
            {
                throw new TemplateParseException("Field \"" + fieldText
                        + "\" has more than one range inside \"[ ]\" covering multiple values. Only one "
                        + "range can be more than a single value.");
            }
            else if (multiValuedCount > 0
                    && !field.allowsMultiRanges()
                    && !allowMultipleRangesForDataLookup)
            {
                throw new TemplateParseException("Field \"" + fieldText
                        + "\" has a range inside \"[ ]\" covering multiple values. This type of "
                        + "field can only have single-value range fields such as \"[0]\" and \"[F]\".");
            }
        }
        else if (field.getExpression() == null
                && !field.isSectionEnd()
                && !field.isRepeatingOrConditionalTableRowEnd()
                && !field.isBreakField()
                && !field.isNoTableAlternating()
                && !field.isConditionalSectionElseStart()
                && !field.isListContinue()
                && !field.isListReset()
                && !field.isCoordinator()
                && !field.isDumpVersionsField()
                )
        {
            // No name, not a section end, not a table row end
            throw new TemplateParseException("Field \"" + fieldText + "\" is not complete.",
                    new String[]{"Make sure your field does not contain spaces"});
        }
    }

    private static void validatePathForm(String namePath, String fullPath)
            throws TemplateParseException
    {
        // Blank names count as incomplete. Beyond that, only a leading or trailing space or tab is
        // rejected; inner spaces are not checked.
        if (namePath == null || "".equals(namePath.trim()))
        {
            throw new TemplateParseException("Field \"" + fullPath + "\" is not complete.",
                    new String[]{"Make sure your field does not contain spaces"});
        }

        if (namePath.startsWith(" ")
                || namePath.endsWith(" ")
                || namePath.startsWith("\t")
                || namePath.endsWith("\t"))
        {
            throw new TemplateParseException("Field \"" + fullPath
                    + "\" contains leading or trailing whitespace.",
                    new String[]{"Remove the leading and trailing spaces from the field reference"});
        }
    }

    private static void validateLookupField(ParsedField field,
            String fieldText,
            boolean allowMultipleRangesForDataLookup)
            throws TemplateParseException
    {
        // Applies only when multiple ranges were not requested. Unlike validateCompleteField, it
        // ignores whether the field type allows multiple ranges, so a single multi-valued range
        // fails here. Null terms, as for expressions and template references, pass.
        if (!allowMultipleRangesForDataLookup)
        {
            // single value only
            NameTerm[] terms = field.getTerms();
            if (terms != null && getMultiValuedRangeCount(terms) > 0)
            {
                throw new TemplateParseException("Field \"" + fieldText
                        + "\" is a data lookup field and has a range inside \"[ ]\" covering multiple values."
                        + "  A data lookup field can only be a single value.");
            }
        }
    }

    /**
     * Get a count of the multi-valued ranges found in these terms.
     */
    private static int getMultiValuedRangeCount(NameTerm[] terms)
    {
        // single value only
        int multiValuedCount = 0;
        // Counts terms whose range reports itself as multi-valued; terms without a range add
        // nothing.
        for (int i = 0; i < terms.length; i++)
        {
            NameTerm nameTerm = terms[i];
            if (nameTerm.getRange() != null)
            {
                multiValuedCount += nameTerm.getRange().isMultiValued() ? 1 : 0;
            }
        }
        return multiValuedCount;
    }

    private static void validateSetVariableField(ParsedField field, String fieldText)
            throws TemplateParseException
    {
        // The variable name may hold only letters, digits and '_', so "$my-var=x" fails on the
        // '-'. When the field is an expression, the range check that follows is skipped.
        String name = field.getVariableName();
        for (int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_')
            {
                throw new TemplateParseException("Field \"" + fieldText
                        + "\" is a set-variable field and can only have a simple name using alpha-numerics "
                        + "and the '_' character");
            }
        }
        int multiValuedCount = 0;
        if (!field.isExpression())
        {
            multiValuedCount = getMultiValuedRangeCount(field.getTerms());
        }
        if (multiValuedCount > 0)
        {
            throw new TemplateParseException("Field \"" + fieldText
                    + "\" is a set-variable field and has a range inside \"[ ]\" covering multiple values."
                    + "  A set-variable field can only be a single value.");
        }
    }

    /**
     * Splits the qualifier body at commas outside parentheses, after decoding XML entities.
     * Parentheses must alternate open and close with no nesting. For example,
     * "renderer=fmt('a','b'),id=x" gives "renderer=fmt('a','b')" and "id=x". Tokens before a comma
     * are trimmed but the last is not, a trailing comma adds no empty token, and no tokens at all
     * gives null.
     */
    private static String[] tokenizeQualifiers(String text, String fullPath)
            throws TemplateParseException
    {
        ArrayList params = new ArrayList();
        int count = 0;
        boolean openParenFlag = false;
        int fromIndex = 0;
        text = XMLUtilities.decode(text);
        while (count < text.length())
        {
            char ch = text.charAt(count);
            if (ch == '(')
            {
                if (openParenFlag)
                {
                    throw new TemplateParseException("Field \"" + fullPath + "\" is not valid - "
                            + "an open bracket '(' was found inside brackets.",
                            new String[]{"Make sure brackets are not nested."});
                }
                openParenFlag = true;
            }
            else if (ch == ')')
            {
                if (!openParenFlag)
                {
                    throw new TemplateParseException("Field \"" + fullPath + "\" is not valid - "
                            + "a close bracket ')' was found with no open bracket.",
                            new String[]{"Make sure brackets are correct."});
                }
                openParenFlag = false;
            }
            else if (ch == ',' && !openParenFlag)
            {
                String param = text.substring(fromIndex, count).trim();
                params.add(param);
                fromIndex = count + 1;
            }
            count++;
        }
        if (fromIndex < text.length())
        {
            params.add(text.substring(fromIndex, text.length()));
        }

        // null rather than an empty array when there are no tokens
        String[] returnParams = null;
        if (!params.isEmpty())
        {
            returnParams = new String[params.size()];
            params.toArray(returnParams);
        }
        return returnParams;
    }

    /**
     * Collects the text inside each pair of single quotes (ASCII or smart) as one parameter, with
     * underscores turned into spaces; commas and other characters outside quotes are dropped. For
     * example, "'a_b','c'" gives "a b" and "c", while "x,'y'" gives only "y". An unclosed quote
     * throws, and no quoted parameter at all gives null.
     */
    private static String[] tokenizeParams(String rawParamText, String fullPath)
            throws TemplateParseException
    {
        ArrayList params = new ArrayList();
        boolean hasLiteral = false;
        StringBuffer buff = new StringBuffer();
        if (rawParamText != null)
        {
            String paramText = XMLUtilities.decode(rawParamText);
            for (int i = 0; i < paramText.length(); i++)
            {
                char ch = paramText.charAt(i);
                if (isSingleQuote(ch))
                {
                    if (!hasLiteral)
                    {
                        hasLiteral = true;
                    }
                    else
                    {
                        replaceUnderscores(buff);
                        String param = buff.toString();
                        params.add(param);
                        buff.setLength(0);
                        hasLiteral = false;
                    }
                }
                else if (ch == ',')
                {
                    continue;
                }
                else
                {
                    if (hasLiteral)
                    {
                        buff.append(ch);
                    }
                }
            }
        }
        if (hasLiteral)
        {
            throw new TemplateParseException("Field \""
                    + fullPath
                    + "\""
                    + " is not of an acceptable format.  There is an unclosed literal.",
                    new String[]{"Check all the quote (') characters are matched.",
                        "Make sure your field contains no spaces."});
        }

        // null rather than an empty array when there are no params
        String[] returnParams = null;
        if (!params.isEmpty())
        {
            returnParams = new String[params.size()];
            params.toArray(returnParams);
        }
        return returnParams;
    }

    /**
     * Returns true if its a normal or smart quote
     */
    private static boolean isSingleQuote(char c)
    {
        // Treats the ASCII apostrophe and both smart single quotes alike, so in tokenizeParams and
        // MethodSignature a parameter opened with one quote kind may close with another.
        return (c == '\'' || c == CHAR_DODGY_WORD_SINGLE_OPEN_QUOTE || c == CHAR_DODGY_WORD_SINGLE_CLOSE_QUOTE);
    }

    /**
     * A name and parameters parsed from a renderer qualifier value; params stays null for "name"
     * and "name()".
     */
    private static class MethodSignature
    {
        private String name;
        private String[] params = null;

        private MethodSignature(String name)
        {
            this(name, null);
        }

        private MethodSignature(String name, String[] params)
        {
            this.name = name;
            this.params = params;
        }

        // name()
        // name(..,..,..)
        public static MethodSignature parse(String methodSignature, String fullPathName, boolean isRendererName)
                throws TemplateParseException
        {
            // Accepts "name", "name()" or "name('p1','p2')", locating only the first '(' and the
            // first ')'. After the name, quoted text is kept, spaces outside quotes are skipped,
            // commas end a parameter, the first unquoted ')' ends parsing and any other unquoted
            // character throws. The last buffer is always added, so "fmt('a',)" gives "a" and an
            // empty string.
            if (methodSignature == null || "".equals(methodSignature.trim()))
            {
                throw new TemplateParseException("Field \""
                        + fullPathName
                        + "\""
                        + " is missing the name of the item to lookup",
                        new String[]{"Make sure your field contains no spaces."});
            }
            String workingText = methodSignature.trim();

            // find the start and end brackets if any
            int openBraceIndex = workingText.indexOf('(');
            int closeBraceIndex = workingText.indexOf(')');
            if (openBraceIndex == -1)
            {
                // "name"
                return new MethodSignature(workingText);
            }
            else if (closeBraceIndex == openBraceIndex + 1)
            {
                // "name()"
                return new MethodSignature(workingText.substring(0, openBraceIndex));
            }
            else if (closeBraceIndex == -1)
            {
                throw new TemplateParseException("Field \""
                        + fullPathName
                        + "\""
                        + " is missing the close bracket.",
                        new String[]{"Make sure your field contains no spaces."});
            }

            String methodName = workingText.substring(0, openBraceIndex);
            if (methodName == null || "".equals(methodName.trim()))
            {
                throw new TemplateParseException("Field \""
                        + fullPathName
                        + "\""
                        + " is not of an acceptable format.  The "
                        + (isRendererName ? "renderer" : "method")
                        + " signature must be of the "
                        + "form \"name\", \"name()\" or \"name('param1','param2'...)\".",
                        new String[]{"Make sure your field contains no spaces."});
            }
            // "name('param1', 'param2')
            String paramText = workingText.substring(openBraceIndex + 1);

            ArrayList params = new ArrayList();

            boolean hasLiteral = false;
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < paramText.length(); i++)
            {
                char ch = paramText.charAt(i);
                // Quotes toggle literal mode and are not kept. Inside a literal, every other
                // character, including ',' and ')', is kept.
                if (isSingleQuote(ch))
                {
                    // chuck out the quote
                    hasLiteral = !hasLiteral;
                }
                else if (hasLiteral)
                {
                    buff.append(ch);
                }
                else if (ch == ' ')
                {
                    continue;
                }
                else if (ch == ',')
                {
                    replaceUnderscores(buff);
                    String param = buff.toString();
                    params.add(param);
                    buff.setLength(0);
                }
                else if (ch == ')')
                {
                    break;
                }
                else
                {
                    String methodOrRenderer = isRendererName ? "renderer" : "method";
                    throw new TemplateParseException("Field \""
                            + fullPathName
                            + "\""
                            + " is not of an acceptable format.  Each parameter to a "
                            + methodOrRenderer
                            + " must be in single quotes (').",
                            new String[]{"Check all the quote (') characters are matched.",
                                "Make sure your field contains no spaces."});
                }
            }
            if (hasLiteral)
            {
                throw new TemplateParseException("Field \""
                        + fullPathName
                        + "\""
                        + " is not of an acceptable format.  There is an unclosed literal.",
                        new String[]{"Check all the quote (') characters are matched.",
                            "Make sure your field contains no spaces."});
            }
            // Underscores are converted per parameter, so an escaped "\_" survives as '_' while a
            // plain '_' becomes a space.
            replaceUnderscores(buff);
            params.add(buff.toString());
            String[] returnParams = new String[params.size()];
            params.toArray(returnParams);

            return new MethodSignature(methodName, returnParams);
        }
    }

    // flip underscores into spaces (an escaped "\_" becomes a plain underscore)
    private static void replaceUnderscores(StringBuffer buff)
    {
        for (int i = 0; i < buff.length(); i++)
        {
            char ch = buff.charAt(i);
            if (ch == '_')
            {
                // For "a\_b", at index 2 the backslash and underscore are replaced by one '_',
                // giving "a_b". The i-- makes up for the shorter buffer, so the following 'b' is
                // still visited and the new '_' is not turned into a space.
                if (i > 0 && (buff.charAt(i - 1) == '\\'))
                {
                    buff.replace(i - 1, i + 1, "_");
                    i--;
                }
                else
                {
                    // An unescaped underscore becomes a space, so "a_b" becomes "a b".
                    buff.setCharAt(i, ' ');
                }
            }
        }
    }

    private static void parseBarcodeField(ParsedField field) throws TemplateParseException
    {
        // Reads the settings text that parse stored as the field's sans-prefix text, requires it
        // to be non-blank, and hands it to BarcodeInfoFactory.generate. A BarcodeException's
        // message and suggestions carry over unchanged into the TemplateParseException.
        String workingText = field.getOriginalFieldTextSansPrefix();
        if ("".equals(workingText.trim()))
        {
            throw new TemplateParseException("Barcode field format is " +
                    DM_BARCODE_FIELD + "imageRef" + BARCODE_SEPARATOR + "type" + BARCODE_SEPARATOR +
                    "key=value...",
                    new String[]
                    {"eg. " + DM_BARCODE_FIELD + "barcodeImg1" + BARCODE_SEPARATOR + "code39",
                        "eg. " + DM_BARCODE_FIELD + "barcodeImg1" + BARCODE_SEPARATOR + "code128" +
                        BARCODE_SEPARATOR + "dpi=600" + BARCODE_SEPARATOR + "orientation=90"});
        }

        try
        {
            field.setBarcodeInfo(BarcodeInfoFactory.generate(workingText));

        }
        catch (BarcodeException e)
        {
            throw new TemplateParseException(e.getMessage(), e.getSuggestions());
        }
    }

    private static void parseQRcodeField(ParsedField field, String qrCodeName)
            throws TemplateParseException
    {
        // A blank name is caught here because parseNameOrExpr skips blank text silently. Unlike
        // barcodes, empty settings are allowed, and the barcode type is fixed to QR_CODE.
        if ("".equals(qrCodeName))
        {
            throw new TemplateParseException("QRcode field format is " +
                    DM_QRCODE_FIELD + "imageRef" + BARCODE_SEPARATOR +
                    "key=value...",
                    new String[]{"eg. " + DM_QRCODE_FIELD + "myQrCode1",
                            "eg. " + DM_QRCODE_FIELD + "myQrCode1" 
                                    + BARCODE_SEPARATOR + "dpi=300;ec=H"});
        }

        String workingText = field.getOriginalFieldTextSansPrefix();

        try
        {
            field.setBarcodeInfo(BarcodeInfoFactory.generate(BarcodeType.QR_CODE, 
                    workingText));

        }
        catch (BarcodeException e)
        {
            throw new TemplateParseException(e.getMessage(), e.getSuggestions());
        }
    }

    private static void parseCoordinatorField(ParsedField field) throws TemplateParseException
    {
        // The trimmed option must be empty, padToEvenPage, padToOddPage or newFile, or start with
        // "newFile:". So "coordinator:newFile:part2" passes, while "coordinator:newfile" fails
        // because the match is case-sensitive.
        String workingText = field.getOriginalFieldTextSansPrefix().trim();
        if ("".equals(workingText) ||
                DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE.equals(workingText) ||
                DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE.equals(workingText) ||
                DM_COORDINATOR_PARAM_NEW_FILE.equals(workingText) ||
                workingText.startsWith(DM_COORDINATOR_PARAM_NEW_FILE + ":"))
        {
            return;
        }
        else
        {
            throw new TemplateParseException("Coordinator field format is " +
                    DM_COORDINATOR_FIELD + " or " +
                    DM_COORDINATOR_FIELD + "<option>",
                    new String[]
                    {"eg. " + DM_COORDINATOR_FIELD,
                        "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_PAD_TO_EVEN_PAGE,
                        "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_PAD_TO_ODD_PAGE,
                        "eg. " + DM_COORDINATOR_FIELD + DM_COORDINATOR_PARAM_NEW_FILE});
        }
    }
}
