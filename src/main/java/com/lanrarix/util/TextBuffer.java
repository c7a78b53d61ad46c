package com.lanrarix.util;

/**
 * A growable run of characters, read and searched in place.
 */
public class TextBuffer implements CharSequence {

    private final StringBuilder text;

    public TextBuffer(int initialCapacity) {
        text = new StringBuilder(initialCapacity);
    }

    public TextBuffer(String initialContent) {
        text = new StringBuilder(initialContent);
    }

    public TextBuffer append(String s) {
        text.append(s);
        return this;
    }

    public TextBuffer append(char c) {
        text.append(c);
        return this;
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    public boolean startsWith(String prefix) {
        // lastIndexOf from 0 tests only a match at position 0, so the text is not searched.
        return prefix.length() <= text.length() && text.lastIndexOf(prefix, 0) == 0;
    }

    public boolean endsWith(String suffix) {
        int start = text.length() - suffix.length();
        // Searching from the only possible start tests just that position.
        return start >= 0 && text.indexOf(suffix, start) == start;
    }

    /**
     * True if the text starts with the prefix followed by one of the terminators.
     */
    public boolean startsWithTerminated(String prefix, char[] terminators) {
        // Goes through the CharSequence view, so the text is not copied to a String.
        return StringUtilities.startsWith(this, prefix, terminators);
    }

    public int indexOf(String s) {
        return text.indexOf(s);
    }

    public int indexOfFrom(String s, int fromIndex) {
        return text.indexOf(s, fromIndex);
    }

    /**
     * The text from start, of the given length (not up to an end index).
     */
    public String substring(int start, int length) {
        // Takes a length, unlike String.substring: substring(2, 3) of "abcdef" gives "cde".
        return text.substring(start, start + length);
    }

    public String substring(int start) {
        return text.substring(start);
    }

    public void clear() {
        text.setLength(0);
    }

    /**
     * Equal to another TextBuffer, or to a String, holding the same characters.
     */
    public boolean equals(Object o) {
        // A String with the same characters counts as equal here, though String.equals(TextBuffer)
        // is false.
        if (o instanceof TextBuffer || o instanceof String) {
            return text.toString().equals(o.toString());
        }
        return false;
    }

    public int hashCode() {
        // Hashes the current text, so a buffer changed while held in a hash set is no longer found
        // there.
        return text.toString().hashCode();
    }

    public String toString() {
        return text.toString();
    }
}
