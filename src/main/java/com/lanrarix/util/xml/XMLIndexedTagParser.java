/*
 * Turns one tag's text into an XMLIndexedTag in a single left-to-right scan. It checks the
 * brackets, reads a closing or '?' marker, then the name, then attributes until it reaches '>' or
 * a final '/' or '?'. Each attribute's offsets are its position within the tag plus startIdx. Any
 * malformed text raises ParseException.
 */
package com.lanrarix.util.xml;

import com.lanrarix.util.TextBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the text of one XML tag into an {@link XMLIndexedTag} whose offsets are absolute, counted
 * from the offset of the tag's '&lt;' in the analysed XML. The text is copied, so the buffer may be
 * reused afterwards.
 */
public class XMLIndexedTagParser {

    /**
     * @param text     the whole tag, from '&lt;' to '&gt;'
     * @param startIdx the offset of the '&lt;' in the analysed XML
     */
    public static XMLIndexedTag parse(TextBuffer text, long startIdx) throws ParseException {
        final String tag = text.toString();
        final int length = tag.length();
        // The shortest tag accepted is three characters, as in "<a>". This also makes index 1 safe
        // to read below.
        if (length < 3 || tag.charAt(0) != '<' || tag.charAt(length - 1) != '>') {
            throw new ParseException("Not a tag: \"" + tag + "\"");
        }

        int i = 1;
        boolean closing = false;
        if (tag.charAt(1) == '/') {
            closing = true;
            i = 2;
        } else if (tag.charAt(1) == '?') {
            i = 2;
        }

        int nameStart = i;
        while (i < length && !isNameEnd(tag.charAt(i))) {
            i++;
        }
        if (i == nameStart) {
            throw new ParseException("Tag has no name: \"" + tag + "\"");
        }
        String name = tag.substring(nameStart, i);

        boolean empty = false;
        List attributes = new ArrayList();
        while (true) {
            while (i < length && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            // No bounds check is needed here. The tag ends in '>', which stops the name, key and
            // white space scans, and a quoted value can't end on the last character, so i stays
            // below length.
            char c = tag.charAt(i);
            if (c == '>') {
                break;
            }
            // '/' or '?' ends the tag only as the second-to-last character. In "<br/>" (length 5)
            // the '/' at 3 marks it empty. Anywhere else it falls through to attribute parsing and
            // fails there.
            if ((c == '/' || c == '?') && i == length - 2) {
                empty = c == '/';
                break;
            }
            // Reaching this point means something other than white space stands between a closing
            // tag's name and its '>'.
            if (closing) {
                throw new ParseException("Closing tag with attributes: \"" + tag + "\"");
            }

            int keyStart = i;
            // The key stops at '=' as well as at white space, so both a="x" and a = "x" parse.
            while (i < length && tag.charAt(i) != '=' && !isNameEnd(tag.charAt(i))) {
                i++;
            }
            String attrName = tag.substring(keyStart, i);
            while (i < length && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            if (attrName.length() == 0 || i >= length || tag.charAt(i) != '=') {
                throw new ParseException("Attribute without a value at " + keyStart + ": \"" + tag + "\"");
            }
            i++;
            while (i < length && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            char quote = i < length ? tag.charAt(i) : 0;
            if (quote != '"' && quote != '\'') {
                throw new ParseException("Attribute value not quoted at " + i + ": \"" + tag + "\"");
            }
            int valueStart = i + 1;
            // The value ends at the next matching quote, so the other quote kind may appear
            // inside, as in title="it's".
            int valueEnd = tag.indexOf(quote, valueStart);
            if (valueEnd == -1) {
                throw new ParseException("Attribute value not closed at " + i + ": \"" + tag + "\"");
            }
            // For a tag at offset 100 reading <p a="x">, keyStart 3 becomes 103 and valueStart 6
            // becomes 106.
            attributes.add(new XMLIndexedAttribute(attrName, tag.substring(valueStart, valueEnd), startIdx + keyStart, startIdx + valueStart));
            i = valueEnd + 1;
        }

        XMLIndexedAttribute[] result = new XMLIndexedAttribute[attributes.size()];
        attributes.toArray(result);
        return new XMLIndexedTag(tag, name, startIdx, closing, empty, result);
    }

    /**
     * '=' is not a name end, so the tag name loop and the key loop differ only in that the key
     * loop also stops at '='.
     */
    private static boolean isNameEnd(char c) {
        return Character.isWhitespace(c) || c == '/' || c == '>' || c == '?';
    }

    /**
     * The text given is not a well formed tag.
     */
    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }
}
