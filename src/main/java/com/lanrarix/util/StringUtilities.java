package com.lanrarix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * A token cut from a string by {@link #tokenizeQuoteAware(String, String)}.
     */
    public static class StringToken {
        public String text;

        public StringToken(String text) {
            this.text = text;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The first value if it is not null, otherwise the second.
     */
    public static String coalesce(String value, String otherwise) {
        return value != null ? value : otherwise;
    }

    /**
     * The text trimmed, null staying null.
     */
    public static String sanitise(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * The text as it stands in parsed XML character data: &amp;, &lt;, &gt;, &quot; and &apos;
     * escaped.
     */
    public static String escapeParsedXmlChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters are handled one at a time, so an existing "&amp;" becomes "&amp;amp;".
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&apos;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * True if the text starts with the prefix followed by one of the terminators.
     */
    public static boolean startsWith(CharSequence s, String prefix, char[] terminators) {
        // The text must be longer than the prefix, since a terminator has to follow it. An exact
        // match is false.
        if (s == null || s.length() <= prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (s.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        char next = s.charAt(prefix.length());
        for (int i = 0; i < terminators.length; i++) {
            if (terminators[i] == next) {
                return true;
            }
        }
        return false;
    }

    public static String[] reverse(String[] array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            // Returns a new array and leaves the argument as it is. An empty array gives an empty
            // array.
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    /**
     * The elements' text joined with no separator.
     */
    public static String listToString(List list) {
        StringBuilder result = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext();) {
            // Appends each element's text. A null element adds "null".
            result.append(it.next());
        }
        return result.toString();
    }

    /**
     * Splits the text at any of the delimiter characters that stand outside single quotes (plain
     * or typographic). Empty tokens are kept.
     */
    public static StringToken[] tokenizeQuoteAware(String text, String delimiters) {
        List tokens = new ArrayList();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any of the three quote marks toggles the state, so a typographic quote can be closed
            // by a plain one.
            if (c == '\'' || c == '\u2018' || c == '\u2019') {
                quoted = !quoted;
            }
            // Quote marks are not delimiters here, so they stay in the token text.
            if (!quoted && delimiters.indexOf(c) != -1) {
                tokens.add(new StringToken(current.toString()));
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last token is always added, so "a,b," gives three tokens and an empty text gives one
        // empty token.
        tokens.add(new StringToken(current.toString()));
        return (StringToken[]) tokens.toArray(new StringToken[tokens.size()]);
    }
}
