package com.lanrarix.util.xml;

import java.io.Serializable;

/**
 * A single XML tag (opening, closing or empty) parsed by {@link XMLIndexedTagParser}. It keeps a
 * copy of the tag text and the absolute offsets of the tag and of each attribute in the analysed
 * XML, so sections can point at the parts of a tag to rewrite.
 */
public class XMLIndexedTag implements Serializable {

    private final String tagText;
    private final String name;
    private final long startIdx;
    private final boolean closing;
    private final boolean empty;
    private final XMLIndexedAttribute[] attributes;

    XMLIndexedTag(String tagText, String name, long startIdx, boolean closing, boolean empty, XMLIndexedAttribute[] attributes) {
        this.tagText = tagText;
        this.name = name;
        this.startIdx = startIdx;
        this.closing = closing;
        this.empty = empty;
        // The array is kept as given, not copied.
        this.attributes = attributes;
    }

    /**
     * @return the attribute with exactly this qualified name, or null
     */
    public XMLIndexedAttribute getAttribute(String attrName) {
        // When a name repeats, the first match wins.
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].getName().equals(attrName)) {
                return attributes[i];
            }
        }
        return null;
    }

    /**
     * Offset of the '&lt;' of the tag.
     */
    public long getStartIdx() {
        return startIdx;
    }

    /**
     * Offset of the closing '&gt;' of the tag (inclusive).
     */
    public long getEndIdx() {
        // Tag "<a/>" at offset 10 ends at 13.
        return startIdx + tagText.length() - 1;
    }

    public String getTagText() {
        return tagText;
    }

    /**
     * The tag text with the named attribute, and the white space before it, taken out. The text is
     * returned unchanged when the tag has no such attribute.
     */
    public String getTagWithoutAttribute(String attrName) {
        XMLIndexedAttribute attribute = getAttribute(attrName);
        if (attribute == null) {
            return tagText;
        }
        // Subtracting the tag start turns absolute offsets into indexes in tagText.
        int from = (int) (attribute.getKeyStartIdx() - startIdx);
        // For <a x="1" y="2">, removing y takes out ' y="2"' and leaves <a x="1">.
        while (from > 0 && Character.isWhitespace(tagText.charAt(from - 1))) {
            from--;
        }
        // The value end is the last value character; one more skips the closing quote.
        int to = (int) (attribute.getValueEndIdx() - startIdx) + 2;
        return tagText.substring(0, from) + tagText.substring(to);
    }

    /**
     * @return true when this is a closing tag and the given tag opens an element of the same name
     */
    public boolean isCloseTagFor(XMLIndexedTag openTag) {
        // Only a non-empty opening tag can be closed. Names must match exactly, prefix included.
        return closing && openTag != null && !openTag.closing && !openTag.empty && name.equals(openTag.name);
    }
}
