/*
 * Holds everything parsed from one template field, plus the helper types used to act on it. A
 * ParsedField has a fixed FieldType and the field's raw text. Its other parts are optional and set
 * after construction: a chain of NameTerms, an Expression, renderer qualifiers, a variable name,
 * barcode details and a paragraph-strip mode. A NameTerm may carry a RangeSpecifier, and
 * getRangeIterator turns it into an iterator over data indexes for a collection of a given count,
 * mapping negative indexes from the end and chaining several ranges. Operator supplies the one-
 * and two-argument comparisons used by expressions. Each range iterator needs next() before
 * rangeIndex() or dataIndex() is read.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 * Stores the information for each field in a template.
 *
 */
public class ParsedField implements Serializable
{
    /**
     * Used by the FieldType and Operator constructors, which log a duplicate name just before they
     * throw.
     */
    private static final Logger logger = LogManager.getLogger(ParsedField.class);

    private final FieldType fieldType;
    private final String originalFieldText;
    /**
     * Equals originalFieldText when the field is built with the two-argument constructor.
     */
    private final String originalFieldTextSansPrefix;
    private NameTerm[] terms;
    private Expression expression;
    private FieldQualifiers qualifiers;

    /**
     * Can be read and written only for get-variable, set-variable, dump and dump-versions fields;
     * see getVariableName and setVariableName.
     */
    private String variableName;

    private BarcodeInfo barcodeInfo;

    private StripParagraphMode stripParagraphMode;

	{
        // Runs before either constructor body, so every field starts as STRIP_NEVER until
        // setStripParagraphMode changes it.
        stripParagraphMode = StripParagraphMode.STRIP_NEVER;
    }

    public ParsedField(FieldType fieldType, String originalFieldText) {
		this(fieldType, originalFieldText, originalFieldText);
	}

	public ParsedField(FieldType fieldType, String originalFieldText, String originalFieldTextSansPrefix) {
		this.fieldType = fieldType;
		this.originalFieldText = originalFieldText;
		this.originalFieldTextSansPrefix = originalFieldTextSansPrefix;
	}

    /**
     * Equality rests on the raw text alone, so two fields with the same originalFieldText are
     * equal even if their types, terms or qualifiers differ. hashCode hashes the same text, using
     * 0 for null, so the two stay consistent for hash keys.
     */
    public boolean equals(Object rhs) {
        if (rhs instanceof ParsedField) {
            return Equivalence.equivalentObjects(this.originalFieldText, ((ParsedField)rhs).originalFieldText);
        }
        return false;
    }

    public int hashCode() {
        return originalFieldText == null ? 0 : originalFieldText.hashCode();
    }

	public String getOriginalFieldText() { return originalFieldText; }
    public String getOriginalFieldTextSansPrefix() { return originalFieldTextSansPrefix; }

    /**
     * For the four variable-bearing types this returns the stored name, which stays null until
     * setVariableName is called. Every other type yields null.
     */
    public String getVariableName() {
        String toReturn = null;
        if (isVariableLookup() || isSetVariable() || isDumpField() || isDumpVersionsField()) {
            toReturn = variableName;
        }
        return toReturn;
    }

    /**
     * Throws IllegalArgumentException unless the field is one of the same four types, so a data
     * lookup, for example, can never hold a name.
     */
    public void setVariableName(String variableName) throws IllegalArgumentException {
        if (isVariableLookup() || isSetVariable() || isDumpField() || isDumpVersionsField()) {
            this.variableName = variableName;
        } else {
            throw new IllegalArgumentException("Attempt to set variable name on non-variable field");
        }
    }

    public NameTerm[] getTerms() { return terms; }

    /**
     * Returns null when no terms are set. An empty array would make the index -1 and throw
     * ArrayIndexOutOfBoundsException, so terms must hold at least one entry when set.
     */
    public NameTerm getLastTerm() {return terms == null ? null : terms[terms.length-1]; }

    public void setTerms(NameTerm[] terms) { this.terms = terms; }

    public Expression getExpression() { return expression; }

    public void setExpression(Expression expression) { this.expression = expression; }

    /**
     * True once setExpression has stored a non-null Expression. Terms and expression are separate
     * fields, and both may be set.
     */
    public boolean isExpression() { return expression != null; }

    public FieldType getFieldType() { return fieldType; }

    /**
     * Delegates to the type. Only the four types built with multi-range level 1 return true:
     * repeating section start, section end, repeating table row start and row end.
     */
    public boolean allowsMultiRanges() {
        return fieldType.allowsMultiRanges();
    }

    public FieldQualifiers getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(FieldQualifiers qualifiers) {
        this.qualifiers = qualifiers;
    }

    public boolean isRepeatingSectionStart() {
        return FieldType.REPEATING_SECTION_START.equals(fieldType);
    }

    public boolean isSectionEnd() {
        return FieldType.SECTION_END.equals(fieldType);
    }

    public boolean isConditionalSectionStart() {
        return FieldType.CONDITIONAL_SECTION_START.equals(fieldType);
    }

    public boolean isConditionalSectionElseConditionStart() {
        return FieldType.CONDITIONAL_SECTION_ELSECS_START.equals(fieldType);
    }

    public boolean isConditionalSectionElseStart() {
        return FieldType.CONDITIONAL_SECTION_ELSE_START.equals(fieldType);
    }

    public boolean isRepeatingTableRowStart() {
        return FieldType.REPEATING_TABLE_ROW_START.equals(fieldType);
    }

    public boolean isRepeatingOrConditionalTableRowEnd() {
        return FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END.equals(fieldType);
    }
    public boolean isConditionalTableRowStart() {
        return FieldType.CONDITIONAL_TABLE_ROW_START.equals(fieldType);
    }
    public boolean isConditionalColumn() {
        return FieldType.CONDITIONAL_COLUMN.equals(fieldType);
    }

    public boolean isSetVariable() {
        return FieldType.SET_VARIABLE.equals(fieldType);
    }

    public boolean isDataLookup() {
        return FieldType.GET_DATA.equals(fieldType);
    }

    /**
     * Checks only the strip mode, not the field type, so it is true for any field whose mode was
     * set to STRIP_IF_BLANK.
     */
    public boolean isDataLookupStripParaIfBlank() {
        return StripParagraphMode.STRIP_IF_BLANK.equals(this.stripParagraphMode);
    }

    public boolean isVariableLookup() {
        return FieldType.GET_VARIABLE.equals(fieldType);
    }

    public boolean isHyperlink() {
        return FieldType.HYPERLINK.equals(fieldType);
    }

    public boolean isTemplateRef() { return FieldType.TEMPLATE_REF.equals(fieldType); }

    public boolean isTemplateLookupRef() {
        return FieldType.TEMPLATE_LOOKUP_REF.equals(fieldType);
    }

    /**
     * True for a page or column break, whether plain or the not-last variant.
     */
    public boolean isBreakField() {
        return this.isPageBreak() || this.isColumnBreak();
    }

    public boolean isPageBreak() {
        return FieldType.BREAK_PAGE.equals(fieldType) || FieldType.BREAK_PAGE_NOT_LAST.equals(fieldType);
    }

    public boolean isColumnBreak() {
        return FieldType.BREAK_COLUMN.equals(fieldType) || FieldType.BREAK_COLUMN_NOT_LAST.equals(fieldType);
    }

    /**
     * True only for the two not-last variants, of either the page or the column kind.
     */
    public boolean isBreakFieldNotLast() {
        return FieldType.BREAK_PAGE_NOT_LAST.equals(fieldType) || FieldType.BREAK_COLUMN_NOT_LAST.equals(fieldType);
    }

    public boolean isOfNoInterest() {
        return FieldType.OF_NO_INTEREST.equals(fieldType);
    }

    public boolean isNoTableAlternating() { return FieldType.NO_TABLE_ROW_ALTERNATE.equals(fieldType); }

    public boolean isHtmlInjectLookupRef() { return FieldType.HTML_INJECT_LOOKUP_REF.equals(fieldType); }

    public boolean isBarcode() { return FieldType.BARCODE_FIELD.equals(fieldType);}

    public boolean isListContinue() { return FieldType.LIST_CONTINUE.equals(fieldType);}

    public boolean isListReset() { return FieldType.LIST_RESET.equals(fieldType);}

    public boolean isCoordinator() { return FieldType.COORDINATOR_FIELD.equals(fieldType);}

    public boolean isDumpField() { return FieldType.DUMP_FIELD.equals(fieldType);}

    public boolean isDumpVersionsField() { return FieldType.DUMP_VERSIONS_FIELD.equals(fieldType);}

    public BarcodeInfo getBarcodeInfo() {
        return barcodeInfo;
    }

    public void setBarcodeInfo(BarcodeInfo barcodeInfo) {
        this.barcodeInfo = barcodeInfo;
    }

    public StripParagraphMode getStripParagraphMode() {
        return stripParagraphMode;
    }

    public void setStripParagraphMode(StripParagraphMode stripParagraphMode) {
        this.stripParagraphMode = stripParagraphMode;
    }

    /**
	 * Stores the types of field that can be parsed
	 *
	 */
	public static class FieldType implements Serializable {
		/**
		 * Maps each type name to its constant. It is declared before the constants so it exists
		 * when their constructors run, and it serves only to reject a second constant with the
		 * same name.
		 */
		private static HashMap registry = new HashMap();
		/**
		 * The second argument is the multi-range level. Only rsTag, esTag, rrTag and erTag use 1,
		 * and allowsMultiRanges treats any level above 0 as allowing multiple ranges.
		 */
		public static FieldType REPEATING_SECTION_START = new FieldType("rsTag", 1);
		public static FieldType CONDITIONAL_SECTION_START = new FieldType("csTag",
				0);
        public static FieldType CONDITIONAL_SECTION_ELSECS_START = new FieldType("csEcsTag",
                0);
        public static FieldType CONDITIONAL_SECTION_ELSE_START = new FieldType("csETag",
                0);
		public static FieldType SECTION_END = new FieldType("esTag", 1);
		public static FieldType REPEATING_TABLE_ROW_START = new FieldType("rrTag", 1);
		public static FieldType CONDITIONAL_TABLE_ROW_START = new FieldType("crTag", 0);
        public static FieldType REPEATING_OR_CONDITIONAL_TABLE_ROW_END = new FieldType("erTag", 1);
		public static FieldType CONDITIONAL_COLUMN = new FieldType("ccTag", 0);
		public static FieldType SET_VARIABLE = new FieldType("setVar", 0);
		public static FieldType GET_VARIABLE = new FieldType("getVar", 0);
        public static FieldType GET_DATA = new FieldType("dataLookup", 0);
        public static FieldType HYPERLINK = new FieldType("hyperlink", 0);
        public static FieldType TEMPLATE_REF = new FieldType("templateRef", 0);
		public static FieldType TEMPLATE_LOOKUP_REF = new FieldType("templateLookupRef", 0);
		public static FieldType BREAK_PAGE = new FieldType("pageBreak", 0);
        public static FieldType BREAK_PAGE_NOT_LAST = new FieldType("pageBreakNotLast", 0);
        public static FieldType BREAK_COLUMN = new FieldType("columnBreak", 0);
        public static FieldType BREAK_COLUMN_NOT_LAST = new FieldType("columnBreakNotLast", 0);
        public static FieldType OF_NO_INTEREST = new FieldType("uninteresting", 0);
        public static FieldType NO_TABLE_ROW_ALTERNATE = new FieldType("noTableRowAlternate", 0);
        public static FieldType HTML_INJECT_LOOKUP_REF = new FieldType("HtmlInjectLookupRef", 0);
		public static FieldType EXPRESSION_FIELD = new FieldType("ExpressionField", 0);
        public static FieldType BARCODE_FIELD = new FieldType("barcode", 0);
        public static FieldType LIST_CONTINUE = new FieldType("listContinue", 0);
        public static FieldType LIST_RESET = new FieldType("listReset", 0);
        public static FieldType COORDINATOR_FIELD = new FieldType("coordinator", 0);
        public static FieldType DUMP_FIELD = new FieldType("dump", 0);
        public static FieldType DUMP_VERSIONS_FIELD = new FieldType("dumpVersions", 0);

		private final String name;
        private final int multiRangeLevel;
		/**
		 * A duplicate name throws IllegalStateException while the class initialises, which the JVM
		 * reports as ExceptionInInitializerError, so each constant's name must be unique.
		 */
		private FieldType(String name, int multiRangeLevel) {
			this.name = name;
            this.multiRangeLevel = multiRangeLevel;
			if (registry.containsKey(name)) {
				String message = FieldType.class.getName() + " enum member already exists:" + name;
				logger.error(message);
				throw new IllegalStateException(message);
			}
			registry.put(name, this);
		}

        public boolean allowsMultiRanges() {
            return multiRangeLevel > 0;
        }

        /**
         * Compares by name and level rather than by identity, so a copy made by Java
         * deserialization, which is a new object, still equals its constant. hashCode uses the
         * name alone, so equal objects still share a hash.
         */
        public boolean equals(Object rhs) {
            if (this == rhs) {
                return true;
            }
            if (!(rhs instanceof FieldType)) {
                return false;
            }

            return (Equivalence.equivalentObjects(name,((FieldType)rhs).name) &&
                    this.multiRangeLevel == ((FieldType)rhs).multiRangeLevel);
        }

        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }


        public String getName() {
			return this.name;
		}
	}

	/**
	 * Optional extras parsed from a field: a renderer name with its parameters, an id and a
	 * section override. All of them start null.
	 */
	public static class FieldQualifiers implements Serializable {
		private String rendererName;
		private String[] rendererParams;
        private String id;

        private String sectionOverride;

        public FieldQualifiers() {
            super();
        }

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public String getRendererName() {
			return this.rendererName;
		}

		public String[] getRendererParams() {
			return this.rendererParams;
		}

		/**
		 * Replaces the name and the parameters together, so a later call with null parameters
		 * clears any earlier ones.
		 */
		public void setRenderer(String renderName, String[] renderParams) {
			this.rendererName = renderName;
			this.rendererParams = renderParams;
		}

        public String getSectionOverride() {
            return sectionOverride;
        }

        public void setSection(String sectionOverride) {
            this.sectionOverride = sectionOverride;
        }
	}

	/**
	 * One segment of a field's lookup path. fullTerm is fixed at construction, and setters fill in
	 * the lookup name, method flag and parameters, variable flag, literal, range and step settings
	 * afterwards.
	 */
	public static class NameTerm implements Serializable {
		private final String fullTerm;
		private String lookupName;
		private boolean methodName;
		private String[] methodParams;
        private boolean variable;
        private RangeSpecifier range;
        private boolean literal;
        private Object literalValue;
        /**
         * -1 means no stepping. getRangeIterator tests for exactly this value to choose between
         * the stepping and non-stepping wrappers.
         */
        private int stepSize = -1;
        private boolean stepDown;

		public NameTerm(String fullTerm) {
			this.fullTerm = fullTerm;
		}

        /**
         * Copies every field of rhs. The methodParams array is cloned, so replacing an entry in
         * one term leaves the other alone, but the range and literalValue objects are shared by
         * reference.
         */
        public NameTerm(NameTerm rhs) {
            this.fullTerm = rhs.fullTerm;
            this.lookupName = rhs.lookupName;
            this.methodName = rhs.methodName;
            this.methodParams = rhs.methodParams == null ? null : rhs.methodParams.clone
                ();
            this.variable = rhs.variable;
            this.range = rhs.range;
        	this.literal = rhs.literal;
        	this.literalValue = rhs.literalValue;
            this.stepSize = rhs.stepSize;
            this.stepDown = rhs.stepDown;
        }

		public boolean isMethodName() {
			return methodName;
		}

		public void setMethodName(boolean isMethodName) {
			methodName = isMethodName;
		}

		public String[] getMethodParams() {
			return methodParams;
		}

		public void setMethodParams(String[] params) {
			methodParams = params;
		}

		public boolean isLiteral() {
			return literal;
		}

		public Object getLiteral() {
			return literalValue;
		}

		/**
		 * Sets the flag and the value together. The value is kept as given even when isLiteral is
		 * false.
		 */
		public void setLiteral(boolean isLiteral, Object value) {
			literal = isLiteral;
			literalValue = value;
		}

        public RangeSpecifier getRange() {
            return range;
        }

        public void setRange(RangeSpecifier range) {
            this.range = range;
        }

		public String getLookupName() {
			return lookupName;
		}

		/**
		 * Stores the name used for lookup and leaves fullTerm unchanged.
		 */
		public void setTerm(String term) {
			lookupName = term;
		}

		public String getFullTerm() {
			return fullTerm;
		}

        /**
         * Builds an iterator over indexes into a collection of count items. With no range it walks
         * 0 to count - 1; a count of 0 gives an end of -1, below start 0, so it throws
         * RangeIteratorException. With a range, each Range is mapped against count. The result is
         * wrapped in StepNRangeIterator with the step size and direction when a step size other
         * than -1 was set, and in NonSteppingRangeIterator otherwise.
         */
        public SteppableRangeIterator getRangeIterator( int count ) throws
                RangeIteratorException
        {
            RangeIterator it;
            if (range == null) {
                it = new SimpleStartToEndRangeIterator(0, count - 1);
            } else {
                it = new MultiRangeRangeIterator(count, range.getRanges());
            }
            return getStepSize() != -1 ? new StepNRangeIterator(it, getStepSize(),
                getStepDown()) : new NonSteppingRangeIterator(it);
        }

        public boolean isVariable() {
            return variable;
        }

        public void setVariable(boolean variable) {
            this.variable = variable;
        }

        public void setStepSize(int stepSize) {
            this.stepSize = stepSize;
        }

        public void setStepDown(boolean stepDown) {
            this.stepDown = stepDown;
        }

        public int getStepSize() {
            return stepSize;
        }

        public boolean getStepDown() {
            return stepDown;
        }
    }

    /**
     * Pairs the range text with its parsed Range array. The array must be non-null, because
     * isMultiValued reads its length directly.
     */
    public static class RangeSpecifier implements Serializable {
        private String rangeString;
        private Range[] ranges;

        public RangeSpecifier( String rangeString, Range[] ranges ) {
            this.rangeString = rangeString;
            this.ranges = ranges;
        }

        public String getRangeString() {
            return rangeString;
        }

        public Range[] getRanges() {
            return ranges;
        }

        /**
         * True when there is more than one Range or any single Range spans more than one index.
         * For example, [Range(2,2)] is single-valued, while [Range(2,2), Range(5,5)] and
         * [Range(0,3)] are multi-valued. The loop stops at the first multi-valued Range.
         */
        public boolean isMultiValued() {
            boolean isMulti = ranges.length > 1;
            for (int i = 0 ; !isMulti && i < ranges.length ; i++ ) {
                if (ranges[i].isMultiValued()) {
                    isMulti = true;
                }
            }
            return isMulti;
        }
    }

    /**
     * A negative index means a position counted from the end, and only MappedRangeIterator
     * resolves it against a count. With bestEffort set, that mapping clamps a start below 0 and a
     * non-negative end past the last item instead of failing.
     */
    public static class Range implements Serializable {
        private final int startIdx;
        private final int endIdx;
        private final boolean bestEffort;

        public Range( int startIdx, int endIdx, boolean bestEffort ) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.bestEffort = bestEffort;
        }

        public int getStartIdx() {
            return startIdx;
        }

        public int getEndIdx() {
            return endIdx;
        }

        public boolean isBestEffort() {
            return bestEffort;
        }

        /**
         * Compares raw indexes without a count. So Range(3,1) and Range(-1,0) both count as
         * multi-valued, while Range(-1,-1) does not.
         */
        public boolean isMultiValued() {
            return Math.abs(endIdx - startIdx) > 0;
        }
    }

    /**
     * Iterates over an explicit array of data indexes in array order. rangeIndex is the position
     * in the array and dataIndex is the value stored there.
     */
    public static class SpecificIndexesRangeIterator implements RangeIterator
    {
        private final int[] indexes;
        private int position = -1;

        public SpecificIndexesRangeIterator( int[] indexes ) throws
                RangeIteratorException
        {
            this.indexes = indexes;
            // Rejecting empty input guarantees that the first next() always has an element.
            if ( indexes == null || indexes.length == 0 ) {
                throw new RangeIteratorException("Can't iterate over null or " +
                    "empty array");
            }
        }

        public boolean hasNext() {
            // Before the first next() this is always true, which holds because the constructor
            // refuses empty arrays. For {4, 7}, next() returns 4 with rangeIndex 0, then 7 with
            // rangeIndex 1, and then hasNext() is false.
            return position == -1 || position != -1 && position < indexes.length - 1;
        }

        public int next() throws NoSuchElementException
        {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            }
            if (position == -1) {
                position = 0;
            } else {
                position++;
            }
            return dataIndex();
        }

        public int rangeIndex() throws NoSuchElementException
        {
            if (position == -1) {
                throw new NoSuchElementException("Iteration has not been started");
            }
            return position;
        }

        public int dataIndex() throws NoSuchElementException
        {
            if (position == -1) {
                throw new NoSuchElementException("Iteration has not been started");
            }
            return indexes[position];
        }

        public int size()
        {
            return indexes.length;
        }
    }

    /**
     * Tracks the position within the iteration and the matching data index, which always move by
     * one together.
     */
    private static class IterationCursor {
        private int rangeIndex;
        private int dataIndex;

        public IterationCursor( int rangeIndex, int dataIndex )
        {
            this.rangeIndex = rangeIndex;
            this.dataIndex = dataIndex;
        }

        public void advance()
        {
            rangeIndex++;
            dataIndex++;
        }
    }

    /**
     * Walks the inclusive span start..end one index at a time. cursor stays null until the first
     * next() places it at range index 0 and data index start. For start 2 and end 4 it yields 2,
     * 3, 4 with range indexes 0, 1, 2, and size() is 3.
     */
    public static class SimpleStartToEndRangeIterator implements RangeIterator
    {
        private final int start;
        private final int end;
        private IterationCursor cursor;

        public SimpleStartToEndRangeIterator( int start, int end ) throws
                RangeIteratorException
        {
            this.start = start;
            this.end = end;
            cursor = null;
            // The span must be non-empty and non-negative, so size() is at least 1 and the first
            // next() always succeeds.
            if (end < start) {
                throw new RangeIteratorException("Can't iterate backwards");
            }
            if (start < 0) {
                throw new RangeIteratorException("Can't start from earlier than zero");
            }
        }

        public boolean hasNext() {
            // Tests the data index against the inclusive end, so the last value returned is end
            // itself.
            return cursor == null || cursor.dataIndex < end;
        }

        public int next() throws NoSuchElementException
        {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            }
            if (cursor == null) {
                cursor = new IterationCursor(0, start);
            } else {
                cursor.advance();
            }
            return cursor.dataIndex;
        }

        public int rangeIndex() throws NoSuchElementException
        {
            if (cursor == null) {
                throw new NoSuchElementException("Iteration has not been started");
            }
            return cursor.rangeIndex;
        }

        public int dataIndex() throws NoSuchElementException
        {
            if (cursor == null) {
                throw new NoSuchElementException("Iteration has not been started");
            }
            return cursor.dataIndex;
        }

        public int size()
        {
            return end - start + 1;
        }
    }

    /**
     * Resolves a Range against a collection of count items before passing the span to the parent.
     * A negative index counts from the end, so with count 5, Range(-2, -1) becomes 3..4. The
     * parent constructor still throws if the result starts below 0 or ends before it starts.
     */
    public static class MappedRangeIterator extends SimpleStartToEndRangeIterator
    {
        public MappedRangeIterator( int count, Range range ) throws RangeIteratorException
        {
            super(getStart(count, range), getEnd(count, range));
        }

        /**
         * With bestEffort, a start that maps below 0 is raised to 0: count 5 and start -7 give -2,
         * then 0. Without bestEffort, -2 passes through and the parent rejects it.
         */
        private static int getStart( int count, Range range )
        {
            int start;
            if (range.getStartIdx() < 0) {
                start = count + range.getStartIdx();
            } else {
                start = range.getStartIdx();
            }
            if (range.bestEffort && start < 0) {
                start = 0;
            }
            return start;
        }

        /**
         * A negative end is always mapped from the end and never clamped. A non-negative end is
         * capped at count - 1 only under bestEffort: Range(0, 10, true) with count 5 ends at 4,
         * while without bestEffort the end stays 10, past the last item.
         */
        private static int getEnd( int count, Range range )
        {
            if (range.getEndIdx() < 0) {
                return count + range.getEndIdx();
            } else if (range.bestEffort) {
                return Math.min(range.getEndIdx(), count - 1);
            } else {
                return range.getEndIdx();
            }
        }
    }

    /**
     * Chains one MappedRangeIterator per Range and walks them in order, while position counts
     * every value returned across all of them. For count 5 and ranges 0..1 and 3..3 it yields 0,
     * 1, 3 with range indexes 0, 1, 2. Overlapping ranges repeat indexes, and size() counts those
     * repeats.
     */
    public static class MultiRangeRangeIterator implements RangeIterator
    {
        private final MappedRangeIterator[] iterators;
        private int currentIterator = -1;
        private int position = -1;

        public MultiRangeRangeIterator( int count, Range[] ranges ) throws
                RangeIteratorException
        {
            if (ranges == null || ranges.length == 0) {
                throw new RangeIteratorException("Can't create a range over a null or empty Range array");
            } else {
                iterators = new MappedRangeIterator[ranges.length];
                for (int i = 0 ; i < ranges.length ; i++) {
                    // Each mapping is checked here, so a single bad Range makes construction fail
                    // rather than iteration.
                    iterators[i] = new MappedRangeIterator(count, ranges[i]);
                }
            }
        }

        public boolean hasNext() {
            // True while the current sub-iterator has more, or while a later one remains. Every
            // sub-iterator holds at least one index, so a later one always supplies a value.
            return currentIterator != -1 && iterators[currentIterator].hasNext() ||
                currentIterator < iterators.length - 1;
        }

        public int next() throws NoSuchElementException
        {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            }
            if (currentIterator == -1) {
                currentIterator = 0;
                position = 0;
            } else {
                position++;
            }
            // When the current sub-iterator is spent, the next one is started. The hasNext check
            // above means this switch always finds a later iterator.
            if (iterators[currentIterator].hasNext()) { // in this iterator
                return iterators[currentIterator].next();
            } else { // move on
                if (currentIterator < iterators.length - 1) {
                    currentIterator++;
                    return iterators[currentIterator].next();
                } else {
                    throw new NoSuchElementException("Attempt to read past end of iteration");
                }
            }
        }

        /**
         * Returns -1 before the first next().
         */
        public int rangeIndex() throws NoSuchElementException
        {
            return position;
        }

        public int dataIndex() throws NoSuchElementException
        {
            return iterators[currentIterator].dataIndex();
        }

        public int size()
        {
            int size = 0;
            for (int i = 0 ; i < iterators.length ; i++ ) {
                size += iterators[i].size();
            }
            return size;
        }
    }

    /**
     * Holds the raw expression text and the term chains parsed from it, in the order they were
     * added.
     */
    public static class Expression implements Serializable {
		private String expressionString;
		private NameTerm[][] terms;

		public String getExpressionString() {
			return expressionString;
		}

		public Expression(String string) {
			expressionString = string;
		}

		/**
		 * The first call creates a one-element array, and each later call copies into an array one
		 * longer. After three calls getTerms() holds three chains in call order; terms stays null
		 * until the first call.
		 */
		public void addTerms(NameTerm[] ts) {
			if (terms == null) {
				terms = new NameTerm[][] {ts};
			} else {
				NameTerm[][] newTs = new NameTerm[terms.length + 1][];
				System.arraycopy(terms, 0, newTs, 0, terms.length);
				newTs[newTs.length - 1] = ts;
				terms = newTs;
			}
		}

		public NameTerm[][] getTerms() {
			return terms;
		}
	}

	/**
	 * A fixed set of named operators, each taking one or two arguments. Each constant is an
	 * anonymous subclass that overrides the evaluate matching its arity; the base evaluate methods
	 * return null.
	 */
	public abstract static class Operator implements Serializable {
        /**
         * Declared ahead of the constants so their constructors can register in it, and ahead of
         * the static block so that block sees every operator.
         */
        private static HashMap operatorRegistry = new HashMap();
        /**
         * A Boolean is flipped, and a String is read with Boolean.valueOf, which accepts "true" in
         * any case. Anything else, null included, yields TRUE. For example, "TRUE" gives FALSE and
         * "yes" gives TRUE.
         */
        public static Operator NOT = new Operator("!", 1) {
            Object evaluate( Object term1 )
            {
                if (term1 instanceof Boolean) {
                    return Boolean.TRUE.equals(term1) ? Boolean.FALSE : Boolean.TRUE;
                } else if (term1 instanceof String) {
                    return Boolean.valueOf((String)term1).booleanValue() ?
                        Boolean.FALSE : Boolean.TRUE;
                } else {
                    return Boolean.TRUE;
                }
            }
        };
        /**
         * Uses the same rules as NOT without inverting, so null or any value that is neither
         * Boolean nor String gives FALSE.
         */
        public static Operator TRUE = new Operator("TRUE", 1) {
            Object evaluate( Object term1 )
            {
                if (term1 instanceof Boolean) {
                    return Boolean.TRUE.equals(term1) ? Boolean.TRUE : Boolean.FALSE;
                } else if (term1 instanceof String) {
                    return Boolean.valueOf((String)term1).booleanValue() ?
                        Boolean.TRUE : Boolean.FALSE;
                } else {
                    return Boolean.FALSE;
                }
            }
        };
        public static Operator EQUAL = new Operator("=", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                return Equivalence.equivalentObjects(term1, term2) ? Boolean.TRUE :
                    Boolean.FALSE;
            }
        };
        public static Operator NOT_EQUAL = new Operator("!=", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                return Equivalence.equivalentObjects(term1, term2) ? Boolean.FALSE :
                    Boolean.TRUE;
            }
        };
        /**
         * Null on either side gives FALSE. If either side is a Number, getNumber converts both and
         * they are compared as doubles; if the conversion fails, the toString forms are compared
         * instead. So 5 and "10" compare as 5 < 10 and give TRUE, while the strings "5" and "10"
         * compare as text, where '5' sorts after '1', and give FALSE.
         */
        public static Operator LESS_THAN = new Operator("<", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                if (term1 == null || term2 == null) {
                    return Boolean.FALSE;
                } else {
                    boolean term1Num = term1 instanceof Number;
                    boolean term2Num = term2 instanceof Number;
                    if (term1Num || term2Num) {
                        try {
                            Number n1 = getNumber(term1);
                            Number n2 = getNumber(term2);
                            return n1.doubleValue() < n2.doubleValue() ? Boolean.TRUE :
                                Boolean.FALSE;
                        } catch (NumberFormatException nfe) { // not numbers - fall
                        }
                    }
                    return term1.toString().compareTo(term2.toString()) < 0 ?
                        Boolean.TRUE : Boolean.FALSE;
                }
            }
        };

        /**
         * A Number is returned as it is. Other text is parsed as a Double if it contains a dot and
         * as a Long otherwise, so "1.5" and "12" convert while "abc" or "1e3" throw
         * NumberFormatException, which the callers catch.
         */
        private static Number getNumber( Object term ) throws NumberFormatException
        {
            Number n;
            if (term instanceof Number) {
                n = (Number) term;
            } else {
                String n1Str = term.toString();
                if (n1Str.indexOf('.') != -1) {
                    n = Double.valueOf(n1Str);
                } else {
                    n = Long.valueOf(n1Str);
                }
            }
            return n;
        }


        /**
         * Follows the same rules as LESS_THAN with the test reversed.
         */
        public static Operator GREATER_THAN = new Operator(">", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                if (term1 == null || term2 == null) {
                    return Boolean.FALSE;
                } else {
                    boolean term1Num = term1 instanceof Number;
                    boolean term2Num = term2 instanceof Number;
                    if (term1Num || term2Num) {
                        try {
                            Number n1 = getNumber(term1);
                            Number n2 = getNumber(term2);
                            return n1.doubleValue() > n2.doubleValue() ? Boolean.TRUE :
                                Boolean.FALSE;
                        } catch (NumberFormatException nfe) { // not numbers - fall
                        }
                    }
                    return term1.toString().compareTo(term2.toString()) > 0 ?
                    Boolean.TRUE : Boolean.FALSE;
                }
            }
        };
        /**
         * Unlike the strict comparisons, two nulls count as equal here and give TRUE, while a
         * single null gives FALSE.
         */
        public static Operator LESS_THAN_OR_EQUAL = new Operator("<=", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                if (term1 == null && term2 == null) {
                    return Boolean.TRUE;
                } else if (term1 == null || term2 == null) {
                    return Boolean.FALSE;
                } else {
                    boolean term1Num = term1 instanceof Number;
                    boolean term2Num = term2 instanceof Number;
                    if (term1Num || term2Num) {
                        try {
                            Number n1 = getNumber(term1);
                            Number n2 = getNumber(term2);
                            return n1.doubleValue() <= n2.doubleValue() ? Boolean.TRUE :
                                Boolean.FALSE;
                        } catch (NumberFormatException nfe) { // not numbers - fall
                        }
                    }
                    return term1.toString().compareTo(term2.toString()) <= 0 ?
                    Boolean.TRUE : Boolean.FALSE;
                }
            }
        };
        public static Operator GREATER_THAN_OR_EQUAL = new Operator(">=", 2) {
            Object evaluate( Object term1, Object term2 )
            {
                if (term1 == null && term2 == null) {
                    return Boolean.TRUE;
                } else if (term1 == null || term2 == null) {
                    return Boolean.FALSE;
                } else {
                    boolean term1Num = term1 instanceof Number;
                    boolean term2Num = term2 instanceof Number;
                    if (term1Num || term2Num) {
                        try {
                            Number n1 = getNumber(term1);
                            Number n2 = getNumber(term2);
                            return n1.doubleValue() >= n2.doubleValue() ? Boolean.TRUE :
                                Boolean.FALSE;
                        } catch (NumberFormatException nfe) { // not numbers - fall
                        }
                    }
                    return term1.toString().compareTo(term2.toString()) >= 0 ?
                    Boolean.TRUE : Boolean.FALSE;
                }
            }
        };
        /**
         * Filled by the static block below.
         */
        public static String[] SIZE_ORDERED_OPERATOR_NAME_LIST;

		private final String name;
		private final int count;
		static {
			// Lists operator names longest first, so a caller that tries names in this order meets
			// "<=" before "<". With the current names that is "TRUE", then the three two-character
			// names, then the four one-character names. Within one length, the order follows the
			// HashMap's key iteration.
			ArrayList operatorNames = new ArrayList();
			String name;
			int maxCount = 0;
			int minCount = Integer.MAX_VALUE;
			for (Iterator iter = operatorRegistry.keySet().iterator(); iter.hasNext();) {
				name = (String) iter.next();
				operatorNames.add(name);
				maxCount = name.length() > maxCount ? name.length() : maxCount;
				minCount = name.length() < minCount ? name.length() : minCount;
			}
			SIZE_ORDERED_OPERATOR_NAME_LIST = new String[operatorNames.size()];
			int index = 0;
			for (int i = maxCount; i >= minCount; i--) {
				for (Iterator iter = operatorNames.iterator(); iter.hasNext();) {
					name = (String) iter.next();
					if (name.length() == i) {
						SIZE_ORDERED_OPERATOR_NAME_LIST[index++] = name;
					}
				}
			}
		}

		/**
		 * Names must be unique; a repeat throws IllegalStateException while the class initialises.
		 */
		private Operator(String name, int count) {
			this.name = name;
			this.count = count;
			if (operatorRegistry.containsKey(name)) {
				String message = FieldType.class.getName() + " enum member already exists:" + name;
				logger.error(message);
				throw new IllegalStateException(message);
			}
			operatorRegistry.put(name, this);
		}

		public String[] getSizeOrderedOperators() {
			return SIZE_ORDERED_OPERATOR_NAME_LIST;
		}

		/**
		 * Looks up the exact name and throws IllegalArgumentException for an unknown one rather
		 * than returning null.
		 */
		public static Operator getOperator(String name) {
			Operator op = (Operator)operatorRegistry.get(name);
			if (op == null)
			{
				throw new IllegalArgumentException("Operator :\"" + name + "\" does not exist");
			}
			return op;
		}

		/**
		 * Checks the operator's arity first, so the one-argument form on "=" throws
		 * IllegalArgumentException instead of reaching the base evaluate.
		 */
		public Object compute(Object term1) {
			if (count != 1) {
				throw new IllegalArgumentException("Cannot compute operator \"" + name + "\" with only one argument");
			}
			return evaluate(term1);
		}

		Object evaluate(Object term1) {
			return null;
		}

		public Object compute(Object term1, Object term2) {
			if (count != 2) {
				throw new IllegalArgumentException("Cannot compute operator \"" + name + "\" with two arguments");
			}
			return evaluate(term1, term2);
		}

		Object evaluate(Object term1, Object term2) {
			return null;
		}

		/**
		 * Equality and hash depend only on the name, which the registry keeps unique.
		 */
		public boolean equals(Object rhs) {
			if (this == rhs)
				return true;
			if (!(rhs instanceof Operator))
				return false;
			return name.equals(((Operator) rhs).name);
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

    /**
     * A two-valued setting for whether a field's paragraph may be stripped. Instances compare by
     * name, so copies made by deserialization still equal the constants.
     */
    public static class StripParagraphMode implements Serializable {
        public static StripParagraphMode STRIP_NEVER = new StripParagraphMode(
            "STRIP_NEVER");
        public static StripParagraphMode STRIP_IF_BLANK = new StripParagraphMode(
            "STRIP_IF_BLANK");

        private final String name;

        private StripParagraphMode( String name )
        {
            this.name = name;
        }

        public boolean stripPossible() {
            return STRIP_IF_BLANK.equals(this);
        }

        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
            return result;
        }

        public boolean equals( Object obj )
        {
            if ( this == obj )
                return true;
            if ( obj == null )
                return false;
            // Requires exactly the same class, so an instance of a subclass never equals a
            // constant.
            if ( getClass() != obj.getClass() )
                return false;
            StripParagraphMode other = (StripParagraphMode) obj;
            if ( name == null ) {
                if ( other.name != null )
                    return false;
            }
            else if ( !name.equals( other.name ) )
                return false;
            return true;
        }
    }
}
