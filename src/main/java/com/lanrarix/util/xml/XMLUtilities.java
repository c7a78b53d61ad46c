/*
 * Static helpers that read XML held as plain strings without a parser. They decode entity and
 * character references, derive a close tag from an open tag, look up an attribute value and spot
 * empty-element tags. None of them keeps state.
 */
package com.lanrarix.util.xml;

/**
 * Helpers for XML held as text.
 */
public final class XMLUtilities {

    private XMLUtilities() {
    }

    /**
     * The text with the predefined entities and character references replaced by their
     * characters. An unknown or unterminated reference is left as it is.
     */
    public static String decode(String s) {
        // With no '&' the same instance is returned, null included.
        if (s == null || s.indexOf('&') == -1) {
            return s;
        }
        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // The reference runs to the next ';' anywhere later. In "&amp x;" the name "amp x" is
            // unknown, so the '&' is copied as is and scanning resumes at the next character.
            int end = c == '&' ? s.indexOf(';', i) : -1;
            String decoded = end == -1 ? null : decodeReference(s.substring(i + 1, end));
            if (decoded == null) {
                result.append(c);
                i++;
            } else {
                result.append(decoded);
                i = end + 1;
            }
        }
        return result.toString();
    }

    private static String decodeReference(String name) {
        switch (name) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                if (name.startsWith("#")) {
                    try {
                        // "#65" and "#x41" both give code 65, which becomes "A".
                        int code = name.startsWith("#x") || name.startsWith("#X")
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        // Code points above the basic plane come out as surrogate pairs. A code
                        // point out of range, or a bad number (NumberFormatException is an
                        // IllegalArgumentException), leaves the reference as written.
                        return new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
                return null;
        }
    }

    /**
     * The close tag for an open tag: &lt;text:p text:style-name="P1"&gt; gives &lt;/text:p&gt;.
     */
    public static String getCloseTagFromTag(String openTag) {
        int end = 1;
        // The name ends at white space, '/' or '>', so "<text:s/>" gives "</text:s>".
        while (end < openTag.length() && " \t\r\n/>".indexOf(openTag.charAt(end)) == -1) {
            end++;
        }
        return "</" + openTag.substring(1, end) + ">";
    }

    /**
     * The (undecoded) value of the attribute of exactly that name in the tag, or null.
     */
    public static String getAttributeValue(String tagText, String attrName) {
        int from = 0;
        while (true) {
            // A plain text search can land inside a longer name or inside a value, so each hit is
            // checked and the search goes on after a rejected one.
            int pos = tagText.indexOf(attrName, from);
            if (pos == -1) {
                return null;
            }
            int after = pos + attrName.length();
            int eq = after;
            while (eq < tagText.length() && Character.isWhitespace(tagText.charAt(eq))) {
                eq++;
            }
            // A hit counts only when white space comes before it and '=' follows after optional
            // white space. Looking up "name" in <a text:name="x" name="y"> skips the first hit,
            // which has ':' before it, and returns "y".
            if (pos > 0 && Character.isWhitespace(tagText.charAt(pos - 1))
                    && eq < tagText.length() && tagText.charAt(eq) == '=') {
                int quote = eq + 1;
                while (quote < tagText.length() && Character.isWhitespace(tagText.charAt(quote))) {
                    quote++;
                }
                if (quote < tagText.length()) {
                    char q = tagText.charAt(quote);
                    int close = tagText.indexOf(q, quote + 1);
                    if (close != -1) {
                        return tagText.substring(quote + 1, close);
                    }
                }
                // Once a real key is found but its value has no closing quote, the search stops
                // with null instead of trying later hits.
                return null;
            }
            from = after;
        }
    }

    /**
     * True for an empty-element tag such as &lt;text:s/&gt;.
     */
    public static boolean isOpenAndCloseTag(String tag) {
        return tag.startsWith("<") && tag.endsWith("/>");
    }
}
