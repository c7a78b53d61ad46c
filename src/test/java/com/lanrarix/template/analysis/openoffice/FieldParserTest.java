/*
 * Checks FieldParser on the field texts of a template. It covers the kind each text parses to, and
 * the terms, literals, ranges, steps, qualifiers and barcode settings it carries. It also checks
 * the messages for the texts it rejects. The two describe methods flatten a parsed field into one
 * line, so each case compares against a single string. The iterate helper walks a range iterator
 * over a given element count to show which indices a range or step selects.
 */
package com.lanrarix.template.analysis.openoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.ParsedField.FieldQualifiers;
import com.lanrarix.template.analysis.ParsedField.NameTerm;
import com.lanrarix.template.analysis.ParsedField.Range;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeType;

import org.junit.Test;

public class FieldParserTest {

    /** "type terms", the terms of a name joined by '.', of an expression by ' ', then extras. */
    private static String describe(ParsedField field) {
        // Only the parts that are set are appended. For example, "$x=9" gives "setVar 9=Long
        // var=x": the type, the literal's class, then the variable.
        StringBuilder text = new StringBuilder(field.getFieldType().getName());
        if (field.getTerms() != null) {
            text.append(' ').append(describe(field.getTerms()));
        }
        if (field.getExpression() != null) {
            text.append(" {");
            // Each row of this array is one operand of the expression. Operators are not terms, so
            // "{a + b}" describes as "{a b}".
            NameTerm[][] terms = field.getExpression().getTerms();
            for (int i = 0; i < terms.length; i++) {
                text.append(i == 0 ? "" : " ").append(describe(terms[i]));
            }
            text.append('}');
        }
        if (field.getVariableName() != null) {
            text.append(" var=").append(field.getVariableName());
        }
        if (field.isDataLookupStripParaIfBlank()) {
            text.append(" stripIfBlank");
        }
        return text.toString();
    }

    private static String describe(NameTerm[] terms) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < terms.length; i++) {
            NameTerm term = terms[i];
            // Variables get a "$" prefix and the terms of a name are joined by '.', so "a.b.c"
            // reads back unchanged.
            text.append(i == 0 ? "" : ".").append(term.isVariable() ? "$" : "").append(term.getLookupName());
            if (term.isLiteral()) {
                Object literal = term.getLiteral();
                // Only the literal's class is shown, which tells a Long 9 from a Double 1.5 and a
                // String 'hi'.
                text.append('=').append(literal == null ? "null" : literal.getClass().getSimpleName());
            }
            if (term.isMethodName()) {
                text.append("()");
                String[] params = term.getMethodParams();
                // The parameters may be null for a method term that has none; the loop condition
                // covers that.
                for (int p = 0; params != null && p < params.length; p++) {
                    text.append(p == 0 ? "" : ",").append(params[p]);
                }
            }
            if (term.getRange() != null) {
                Range[] ranges = term.getRange().getRanges();
                for (int r = 0; r < ranges.length; r++) {
                    // Each range is printed as its start and end index. A single index 0 becomes
                    // [0,0], and L2 becomes [-2,-1], the last two counted from the end.
                    text.append('[').append(ranges[r].getStartIdx()).append(',').append(ranges[r].getEndIdx())
                            .append(']');
                }
            }
            // -1 means there is no step directive. Otherwise the size and, for down, the direction
            // follow ":step".
            if (term.getStepSize() != -1) {
                text.append(":step").append(term.getStepSize()).append(term.getStepDown() ? "down" : "");
            }
        }
        return text.toString();
    }

    @Test
    public void parsesEachFieldKind() throws Exception {
        // Each row pairs a field text with the description it must produce, and the text is the
        // failure message. In quoted method parameters '_' becomes a space unless escaped with a
        // backslash, so name('a_b','c\_d') gives "a b" and "c_d".
        String[][] cases = {
                {"a.b[0].c", "dataLookup a.b[0,0].c"},
                {"name('a_b','c\\_d')", "dataLookup name()a b,c_d"},
                {"$x", "getVar $x var=x"},
                {"var_total", "getVar $total var=total"},
                {"$x = {a + b}", "setVar {a b} var=x"},
                {"$x='hi'", "setVar hi=String var=x"},
                {"$x=9", "setVar 9=Long var=x"},
                {"$x=1.5", "setVar 1.5=Double var=x"},
                {"{a = 1 && items.size() > 0 || $v != 'q r'}",
                        "ExpressionField {a 1=Long items.size() 0=Long $v q r=String}"},
                {"rs_a[L2]:step3down", "rsTag a[-2,-1]:step3down"},
                {"cs_{a>1}", "csTag {a 1=Long}"},
                {"ecs_b", "csEcsTag b"},
                {"else", "csETag"},
                {"es_", "esTag"},
                {"es_items:step2", "esTag items:step2"},
                {"rr_rows", "rrTag rows"},
                {"cr_{x}", "crTag {x}"},
                {"er_rows", "erTag rows"},
                {"cc_show", "ccTag show"},
                {"link_url", "hyperlink url"},
                {"hyperlink_{u}", "hyperlink {u}"},
                {"ref_sub.odt", "templateRef"},
                {"refLookup_tpl", "templateLookupRef tpl"},
                {"pageBreak", "pageBreak"},
                {"columnBreakNotLast", "columnBreakNotLast"},
                {"noTableRowAlternate", "noTableRowAlternate"},
                {"html_body", "HtmlInjectLookupRef body"},
                {"barcode:img1:code39", "barcode img1"},
                {"qrcode:myQr", "barcode myQr"},
                {"dump_$x", "dump $x var=x"},
                {"dumpVersions_", "dumpVersions"},
                {"sib_name", "dataLookup name stripIfBlank"},
                {"listContinue", "listContinue"},
                {"listReset", "listReset"},
                {"coordinator:newFile", "coordinator"},
                {"", "uninteresting"},
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], describe(FieldParser.parse(cases[i][0])));
        }
        // the XML-encoded text of a field in content.xml parses as its plain form
        assertEquals("ExpressionField {a 1=Long}", describe(FieldParser.parse("{a &gt; 1}")));

        // Qualifiers follow the name in braces as key=value pairs. The renderer's quoted
        // parameters follow the same '_' to space rule, so 'a_b' gives "a b".
        FieldQualifiers qualifiers = FieldParser.parse("name{id=x,section=s,renderer=fmt('a_b','c')}").getQualifiers();
        assertEquals("x s fmt a b c", qualifiers.getId() + " " + qualifiers.getSectionOverride() + " "
                + qualifiers.getRendererName() + " " + String.join(" ", qualifiers.getRendererParams()));

        // Barcode settings follow the type, separated by colons.
        BarcodeInfo barcode = FieldParser.parse("barcode:img1:code128:dpi=600:orientation=90").getBarcodeInfo();
        assertEquals(BarcodeType.CODE_128, barcode.getType());
        assertEquals(600, barcode.getDpi());
        assertEquals(90, barcode.getOrientation());
        // For a QR code, the settings after the name are separated by ';'.
        BarcodeInfo qrCode = FieldParser.parse("qrcode:myQr:dpi=150;ec=H").getBarcodeInfo();
        assertEquals(BarcodeType.QR_CODE + " 150 H", qrCode.getType() + " " + qrCode.getDpi() + " "
                + qrCode.getErrorCorrection());
    }

    /**
     * Passes only if parse throws a TemplateParseException whose message contains messagePart. Any
     * other exception escapes and fails the test.
     */
    private static void assertRejected(String fieldText, String messagePart) {
        try {
            FieldParser.parse(fieldText);
            fail(fieldText + " was accepted");
        } catch (TemplateParseException e) {
            assertTrue(fieldText + ": " + e.getMessage(), e.getMessage().contains(messagePart));
        }
    }

    @Test
    public void rangesAndStepsOutOfBoundsAreRejected() throws Exception {
        assertRejected("a[F0]", "\"a[F0]\" has a range specifier that is not well formed");
        assertRejected("a[L0]", "\"a[L0]\" has a range specifier that is not well formed");
        assertRejected("a[-3]", "\"a[-3]\" has a range specifier that is not well formed");
        assertRejected("a[1-2-3]", "\"a[1-2-3]\" has a range specifier that is not well formed");
        assertRejected("a[ ]", "\"a[ ]\" has a blank range specifier");
        assertRejected("rs_a[0-1].b[L2]", "\"rs_a[0-1].b[L2]\" has more than one range");
        // Step sizes 0 and 200001 are both refused. The message quotes the text without its "rs_"
        // prefix.
        assertRejected("rs_a:step0", "\"a:step0\" step directive number is invalid");
        assertRejected("rs_a:step200001", "\"a:step200001\" step directive number is invalid");
        assertRejected("rs_a:step", "\"a:step\" step directive is missing the value");

        // a data lookup covers one value unless the caller allows more
        assertRejected("a[0-2]", "\"a[0-2]\" is a data lookup field and has a range");
        // Passing true allows the range. A bare "[F]" is the first element, [0,0].
        assertEquals("dataLookup a[0,2]", describe(FieldParser.parse("a[0-2]", true)));
        assertEquals("dataLookup a[0,0]", describe(FieldParser.parse("a[F]")));
    }

    private static String iterate(String fieldText, int count) throws Exception {
        // The iterator is built for count elements, so a range is resolved against that many: L2
        // of 4 gives indices 2 and 3.
        SteppableRangeIterator iterator = FieldParser.parse(fieldText).getLastTerm().getRangeIterator(count);
        StringBuilder text = new StringBuilder();
        while (iterator.hasNext()) {
            text.append(text.length() == 0 ? "" : " ").append(iterator.next());
        }
        return text.toString();
    }

    @Test
    public void rangesAndStepsSelectTheData() throws Exception {
        assertEquals("2 3", iterate("rs_a[L2]", 4));
        // F3 asks for three elements but only two exist, so the range stops at index 1.
        assertEquals("0 1", iterate("rs_a[F3]", 2));
        assertEquals("0 1 2 3", iterate("rs_a[*]", 4));
        // "1-2,L" joins two ranges: 1 to 2, then the last of five, index 4.
        assertEquals("1 2 4", iterate("rs_a[1-2,L]", 5));
        // five elements, two a repetition: each repetition's first element, across, then down
        assertEquals("0 2 4", iterate("rs_a:step2", 5));
        // Five elements in repetitions of two make three repetitions. Down gives their first
        // elements as 0, 1 and 2, where across gives 0, 2 and 4.
        assertEquals("0 1 2", iterate("rs_a:step2down", 5));
    }

    @Test
    public void unclosedOrEmptyExpressionsAreRejected() {
        assertRejected("{a > 1", "\"{a > 1\" is missing the closing } character");
        // For a conditional tag, the message quotes only the expression, without the "cs_" prefix.
        assertRejected("cs_{a > 1", "\"{a > 1\" is missing the '}' character");
        assertRejected("{}", "\"{}\" has an empty expression");
        // Malformed expressions are reported with the text inside the braces.
        assertRejected("{(a > 1}", "Expression error for [(a > 1]");
        assertRejected("{a >}", "Expression error for [a >]");
    }

    @Test
    public void barcodeSettingsAreChecked() {
        assertRejected("barcode:img1", "Barcode field format is barcode:imageRef:type:key=value");
        assertRejected("barcode:img1:foo", "\"foo\" do not start with a known barcode type");
        // A dpi of 0 is refused, as is an orientation of 45, where 90 was accepted above.
        assertRejected("barcode:img1:code128:dpi=0", "invalid setting \"dpi=0\"");
        assertRejected("barcode:img1:code39:orientation=45", "invalid setting \"orientation=45\"");
        assertRejected("qrcode:myQr:ec=Z", "invalid setting \"ec=Z\"");
        // "size" is not an accepted setting for a QR code.
        assertRejected("qrcode:myQr:size=3", "invalid setting \"size=3\"");
        assertRejected("coordinator:bad", "Coordinator field format is coordinator:");
    }
}
