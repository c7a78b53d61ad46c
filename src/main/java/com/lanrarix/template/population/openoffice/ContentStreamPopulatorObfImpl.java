package com.lanrarix.template.population.openoffice;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.RendererRegistry;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.TaskException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;


/**
 * Populates one XML part of an ODF template (content.xml, styles.xml or meta.xml). The part is
 * read whole; its analysis's section tree, with offsets into it, says what to do where: the XML
 * between sections is copied as it is, and each section is acted on as its class says.
 */
public class ContentStreamPopulatorObfImpl {

    private static final Logger logger = LogManager.getLogger(ContentStreamPopulatorObfImpl.class);

    private final InputStream in;
    private final OutputStream outputStream;
    private final TemplateAnalysis analysis;
    private final DataProvider dataProvider;
    private final RendererRegistry rendererRegistry;
    private final boolean auxiliaryPart;
    private final PopulatedFilesCollection populatedFilesCollection;
    private final TemplateIdentifier templateId;
    private final String templateMergeCoordinates;
    private final boolean populationErrorsFatal;
    private final TemplateStore templateStore;
    private final Object imageSupplier;
    private final ImageScalingDefault imageScalingDefault;
    private final ConversionFormat[] requestedFormats;
    private final boolean processStringMarkup;
    private final Set renderedListIds;
    private final Map listResetInfo;
    private final ODFPopulationInformation information;

    private char[] xml;
    private Writer out;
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
            Object imageSupplier, ImageScalingDefault imageScalingDefault, ConversionFormat[] requestedFormats,
            boolean processStringMarkup, Map<String, Object> populationVariables, ListStyles listStyles,
            Set renderedListIds, Map listResetInfo) {
        this.in = in;
        this.outputStream = out;
        this.analysis = analysis;
        this.dataProvider = dataProvider;
        this.rendererRegistry = rendererRegistry;
        this.auxiliaryPart = auxiliaryPart;
        this.populatedFilesCollection = populatedFilesCollection;
        this.templateId = templateId;
        this.templateMergeCoordinates = templateMergeCoordinates;
        this.populationErrorsFatal = populationErrorsFatal;
        this.templateStore = templateStore;
        this.imageSupplier = imageSupplier;
        this.imageScalingDefault = imageScalingDefault;
        this.requestedFormats = requestedFormats;
        this.processStringMarkup = processStringMarkup;
        this.renderedListIds = renderedListIds;
        this.listResetInfo = listResetInfo;
        this.information = new ODFPopulationInformation(
                populationVariables == null ? new HashMap<String, Object>() : populationVariables, listStyles);
    }

    /**
     * Reads the part to its end (the stream is not closed) and writes the populated part.
     *
     * @param context where in the data to start, or null for the top
     */
    public ODFPopulationInformation populate(PopulationContext context) throws IOException, TaskException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        char[] chars = new char[8192];
        int count;
        while ((count = reader.read(chars)) != -1) {
            text.append(chars, 0, count);
        }
        xml = new char[text.length()];
        text.getChars(0, xml.length, xml, 0);
        out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

        Scope scope = new Scope(dataProvider, null, null);
        DataProvider[] dataPath = context == null ? null : context.getDataPath();
        for (int i = dataPath == null ? -1 : dataPath.length - 1; i >= 0; i--) {
            scope = new Scope(dataPath[i], null, scope);
        }
        long cursor = 0;
        TemplateSection[] sections = analysis.getSections();
        for (int i = 0; sections != null && i < sections.length; i++) {
            cursor = populateSection(sections[i], cursor, scope);
        }
        copy(cursor, xml.length);
        out.flush();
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
        long cursor = from;
        boolean branchTaken = false;
        TemplateSection[] subSections = section.getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            TemplateSection child = subSections[i];
            if (child instanceof SimpleTemplateConditionalSection) {
                ParsedField field = child.getParsedFieldDetails();
                boolean elseBranch = field != null
                        && (field.isConditionalSectionElseStart() || field.isConditionalSectionElseConditionStart());
                if (!elseBranch) {
                    branchTaken = false;
                }
                boolean holds = !branchTaken
                        && (field == null || field.isConditionalSectionElseStart() || isTrue(field, scope));
                if (!holds) {
                    copy(cursor, child.getStartIndex());
                    cursor = Math.max(cursor, child.getEndIndex() + 1);
                    continue;
                }
                branchTaken = true;
            }
            cursor = populateSection(child, cursor, scope);
        }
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
        copy(cursor, start);
        long next = Math.max(cursor, end + 1);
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
            char[] newStyles = ((ODFTemplateAnalysis) analysis).getStaticNewStyles();
            if (((StyleInsertionSection) section).isAutomaticStylesSection() && newStyles != null) {
                out.write(newStyles);
            }
            return Math.max(cursor, start);
        } else if (section instanceof SimpleTemplateSkipSection || section instanceof TemplateCoordinationSettingSection) {
            return next;
        } else if (section instanceof SimpleTemplateRepeatableSection) {
            populateRepeat((SimpleTemplateRepeatableSection) section, scope);
        } else if (section instanceof SimpleTemplateContainer) {
            populateChildren(section, innerStart(section), innerEnd(section), scope);
        } else if (section instanceof SimpleTemplateField) {
            populateField((SimpleTemplateField) section, scope);
        } else if (end < start) {
            // a marker that population has nothing to write at
            return Math.max(cursor, start);
        } else {
            populateChildren(section, Math.max(cursor, start), end, scope);
        }
        return next;
    }

    /**
     * @return where a container's content starts: after the start field's markup
     */
    private static long innerStart(TemplateSection section) {
        return section.getPreAmbleEndIdx() > 0 ? section.getPreAmbleEndIdx() + 1 : section.getStartIndex();
    }

    /**
     * @return where a container's content ends (inclusive): before the end field's markup
     */
    private static long innerEnd(TemplateSection section) {
        return section.getPostAmbleStartIdx() > 0 ? section.getPostAmbleStartIdx() - 1 : section.getEndIndex();
    }

    private void populateRepeat(SimpleTemplateRepeatableSection section, Scope scope) throws IOException, TaskException {
        NameTerm[] terms = section.getParsedFieldDetails().getTerms();
        NameTerm last = terms[terms.length - 1];
        Object holder = terms.length == 1 ? scope.find(last) : lookup(terms, terms.length - 1, scope);
        String name = last.getLookupName();
        Object data = holder instanceof Scope ? ((Scope) holder).data : holder;
        int count = data instanceof DataProvider ? ((DataProvider) data).getCount(name) : 0;
        if (count == 0) {
            return;
        }
        SteppableRangeIterator iterator;
        try {
            iterator = last.getRangeIterator(count);
        } catch (RangeIteratorException e) {
            populationError("The range of \"" + section.getSectionName() + "\" does not fit its " + count + " items: "
                    + e.getMessage());
            return;
        }
        while (iterator.hasNext()) {
            int index = iterator.next();
            Object item = ((DataProvider) data).getValue(name, index);
            Scope itemScope = item instanceof DataProvider ? new Scope(item, null, scope) : new Scope(item, name, scope);
            populateChildren(section, innerStart(section), innerEnd(section), itemScope);
        }
    }

    private void populateField(SimpleTemplateField section, Scope scope) throws IOException, TaskException {
        ParsedField field = section.getParsedFieldDetails();
        if (field.isSetVariable()) {
            information.getPopulationVariables().put(field.getVariableName(), valueOf(field, scope));
            return;
        }
        if (!field.isDataLookup() && !field.isVariableLookup() && !field.isDumpField() && !field.isHyperlink()
                && field.getFieldType() != ParsedField.FieldType.EXPRESSION_FIELD) {
            return;
        }
        Object value = valueOf(field, scope);
        String text;
        ParsedField.FieldQualifiers qualifiers = field.getQualifiers();
        if (qualifiers != null && qualifiers.getRendererName() != null) {
            text = rendererRegistry == null ? null
                    : rendererRegistry.render(qualifiers.getRendererName(), qualifiers.getRendererParams(), value);
            if (text == null) {
                populationError("There is no renderer named \"" + qualifiers.getRendererName() + "\" for field \""
                        + field.getOriginalFieldText() + "\"");
                return;
            }
        } else {
            text = value == null || value instanceof DataProvider ? "" : format(value);
        }
        String escaped = StringUtilities.escapeParsedXmlChars(text);
        if (!section.isFormField()) {
            escaped = escaped.replace("\n", "<text:line-break/>").replace("\t", "<text:tab/>");
        }
        out.write(escaped);
    }

    /**
     * @return the value of a field: its variable, its expression or its data lookup
     */
    private Object valueOf(ParsedField field, Scope scope) throws IOException, TaskException {
        if (field.isVariableLookup() || field.isDumpField()) {
            return information.getPopulationVariables().get(field.getVariableName());
        }
        if (field.isExpression()) {
            return evaluate(field, scope);
        }
        NameTerm[] terms = field.getTerms();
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
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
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
        if (first.isLiteral()) {
            current = first.getLiteral();
            i = 1;
        } else if (first.isVariable()) {
            current = information.getPopulationVariables().get(first.getLookupName());
            i = 1;
        } else {
            Scope holder = scope.find(first);
            if (holder.name != null) {
                current = holder.data;
                i = 1;
            } else {
                current = holder.data;
            }
        }
        for (; i < termCount && current != null; i++) {
            NameTerm term = terms[i];
            if (term.isMethodName()) {
                current = invoke(current, term);
            } else if (current instanceof DataProvider) {
                DataProvider data = (DataProvider) current;
                String name = term.getLookupName();
                int count = data.getCount(name);
                if (i + 1 < termCount && terms[i + 1].isMethodName() && "size".equals(terms[i + 1].getLookupName())
                        && terms[i + 1].getMethodParams() == null) {
                    current = Integer.valueOf(count);
                    i++;
                    continue;
                }
                int index = 0;
                if (term.getRange() != null) {
                    try {
                        SteppableRangeIterator iterator = term.getRangeIterator(count);
                        index = iterator.hasNext() ? iterator.next() : -1;
                    } catch (RangeIteratorException e) {
                        index = -1;
                    }
                }
                current = index < 0 || index >= count ? null : data.getValue(name, index);
            } else {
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
            return method.invoke(target, (Object[]) term.getMethodParams());
        } catch (Exception e) {
            logger.warn("Method \"" + term.getFullTerm() + "\" failed", e);
            return null;
        }
    }

    private static Method findMethod(Object target, NameTerm term) {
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
        private int position;

        ExpressionReader(String text, Scope scope) {
            this.text = text;
            this.scope = scope;
        }

        Object or() {
            Object value = and();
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
            String[] operators = {"==", "!=", "<=", ">=", "=", "<", ">"};
            for (int i = 0; i < operators.length; i++) {
                if (accept(operators[i])) {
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
                    value = isNumber(value) && isNumber(right) ? arithmetic('+', value, right)
                            : String.valueOf(value == null ? "" : value) + (right == null ? "" : right);
                } else if (accept("-")) {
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
                return arithmetic('-', Long.valueOf(0), unary());
            }
            return operand();
        }

        private Object operand() {
            skipSpaces();
            if (accept("(")) {
                Object value = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing ')'");
                }
                return value;
            }
            if (position < text.length() && text.charAt(position) == '\'') {
                int end = text.indexOf('\'', position + 1);
                if (end == -1) {
                    throw new IllegalArgumentException("missing quote");
                }
                String value = text.substring(position + 1, end);
                position = end + 1;
                return value;
            }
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
                return operand.indexOf('.') == -1 ? (Object) Long.valueOf(operand) : (Object) Double.valueOf(operand);
            } catch (NumberFormatException e) {
                // a name
            }
            NameTerm[] terms;
            try {
                terms = FieldParser.parse(operand).getTerms();
            } catch (TemplateParseException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            return terms == null ? null : lookup(terms, terms.length, scope);
        }

        String peek() {
            skipSpaces();
            return position < text.length() ? text.substring(position) : null;
        }

        private boolean accept(String token) {
            skipSpaces();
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
        String text = String.valueOf(value).trim();
        return text.indexOf('.') == -1 ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
    }

    private static Object arithmetic(char operator, Object left, Object right) {
        Number a = number(left);
        Number b = number(right);
        if (a instanceof Long && b instanceof Long && operator != '/') {
            long x = a.longValue();
            long y = b.longValue();
            return Long.valueOf(operator == '+' ? x + y : operator == '-' ? x - y : operator == '*' ? x * y : x % y);
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        double result = operator == '+' ? x + y : operator == '-' ? x - y : operator == '*' ? x * y
                : operator == '/' ? x / y : x % y;
        return result == Math.rint(result) && !Double.isInfinite(result) ? (Object) Long.valueOf((long) result)
                : (Object) Double.valueOf(result);
    }

    private static String format(Object value) {
        return value.toString();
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
        information.setErrorsDetected(true);
        if (auxiliaryPart) {
            stylesErrors = true;
        } else {
            contentErrors = true;
        }
        if (populationErrorsFatal) {
            throw new TaskException(new PopulationException(message));
        }
        logger.warn("Template error written into the document: " + message);
        StringBuilder text = new StringBuilder("[Template error: ").append(message);
        for (int i = 0; suggestions != null && i < suggestions.length; i++) {
            text.append(i == 0 ? " (" : "; ").append(suggestions[i]).append(i == suggestions.length - 1 ? ")" : "");
        }
        text.append(']');
        String escaped = StringUtilities.escapeParsedXmlChars(text.toString());
        out.write(outsideParagraph ? "<text:p>" + escaped + "</text:p>" : escaped);
    }

    private void copy(long from, long to) throws IOException {
        if (to > from) {
            out.write(xml, (int) from, (int) (to - from));
        }
    }

    /**
     * A level of the data: the data of a repeat's item (or a plain item value under the repeat's
     * name), in the level around it.
     */
    private static class Scope {
        final Object data;
        final String name;
        final Scope parent;

        Scope(Object data, String name, Scope parent) {
            this.data = data;
            this.name = name;
            this.parent = parent;
        }

        /**
         * @return the innermost level holding the term, or the outermost when none does
         */
        Scope find(NameTerm term) {
            Scope scope = this;
            while (scope.parent != null && !scope.holds(term)) {
                scope = scope.parent;
            }
            return scope;
        }

        private boolean holds(NameTerm term) {
            if (name != null) {
                return name.equals(term.getLookupName());
            }
            if (term.isMethodName()) {
                return findMethod(data, term) != null;
            }
            return data instanceof DataProvider && ((DataProvider) data).getCount(term.getLookupName()) > 0;
        }
    }
}
