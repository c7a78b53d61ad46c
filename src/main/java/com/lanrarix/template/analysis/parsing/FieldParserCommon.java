package com.lanrarix.template.analysis.parsing;

import com.lanrarix.util.DMProperties;

/**
 * Rules on field names shared by the field parser and the template analyser. A name may be
 * wrapped in square brackets ("[my-name]") when bracketing is enabled, and may hold hyphens when
 * that is enabled too; both are off unless set.
 */
public final class FieldParserCommon {

    /**
     * Both settings are read once, when the class loads. Later changes to the properties have no
     * effect.
     */
    private static final boolean BRACKETING_ENABLED = DMProperties
            .getBoolean("lanrarix.analyzer.field.bracketing.enabled", false);
    private static final boolean BRACKETING_HYPHEN_ALLOWED = DMProperties
            .getBoolean("lanrarix.analyzer.field.bracketing.hyphen.allowed", false);

    private FieldParserCommon() {
    }

    public static boolean isFieldNameBracketingEnabled() {
        return BRACKETING_ENABLED;
    }

    public static boolean isFieldNameBracketingHyphenAllowed() {
        return BRACKETING_HYPHEN_ALLOWED;
    }

    /**
     * Removes a leading '[' and the first ']' after it, so "[my-name]" gives "my-name" and
     * "[my-name][0]" gives "my-name[0]". Text that does not start with '[' or has no ']' is
     * returned as it is.
     */
    public static String unbracket(String text) {
        // Null is returned as null.
        if (text == null || !text.startsWith("[")) {
            return text;
        }
        // This is the first ']' anywhere, so "[a]b]" gives "ab]" and "[]" gives "".
        int closeIndex = text.indexOf(']');
        if (closeIndex == -1) {
            return text;
        }
        return text.substring(1, closeIndex) + text.substring(closeIndex + 1);
    }

    /**
     * The plain hyphen and the en and em dashes that word processors put in its place.
     */
    public static boolean isHyphen(char c) {
        return c == '-' || c == '\u2013' || c == '\u2014';
    }
}
