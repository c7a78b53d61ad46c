package com.lanrarix.util.xml;

import java.io.Serializable;

/**
 * One attribute of an {@link XMLIndexedTag}, with the absolute character offsets of its name and
 * value in the analysed XML. The value is kept as written, still XML-escaped.
 */
public class XMLIndexedAttribute implements Serializable {

    private final String name;
    private final String value;
    private final long keyStartIdx;
    private final long valueStartIdx;

    /**
     * Offsets count from the start of the analysed XML, not from the start of the tag.
     */
    XMLIndexedAttribute(String name, String value, long keyStartIdx, long valueStartIdx) {
        this.name = name;
        this.value = value;
        this.keyStartIdx = keyStartIdx;
        this.valueStartIdx = valueStartIdx;
    }

    public String getName() {
        return name;
    }

    /**
     * Entities are not resolved, so "a&amp;b" comes back as written and its length matches the
     * source span.
     */
    public String getValue() {
        return value;
    }

    /**
     * Offset of the first character of the attribute name.
     */
    public long getKeyStartIdx() {
        return keyStartIdx;
    }

    /**
     * Offset of the first character of the value, just after the opening quote.
     */
    public long getValueStartIdx() {
        return valueStartIdx;
    }

    /**
     * Offset of the last character of the value (inclusive), just before the closing quote. For an
     * empty value this is one before {@link #getValueStartIdx()}.
     */
    public long getValueEndIdx() {
        // For value "abc" starting at 20 the end is 22. For an empty value starting at 20 it is
        // 19.
        return valueStartIdx + value.length() - 1;
    }
}
