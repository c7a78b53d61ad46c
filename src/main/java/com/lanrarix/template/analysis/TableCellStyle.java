package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.xml.XMLUtilities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A table cell style (a style:style of family table-cell) read from its tags: the original
 * background colour and borders, plus what table analysis sets for repeated rows (alternating
 * background colours, and the top and bottom borders of the first and last rows).
 */
public class TableCellStyle implements Serializable {

    /**
     * The list is not copied by either constructor, so a copy shares it with the style it came
     * from.
     */
    private final List tagTexts;
    private String origBgColour;
    private String origLeftBorder;
    private String origRightBorder;
    private String origTopBorder;
    private String origBottomBorder;
    private String alternatingBackgroundColour1;
    private String alternatingBackgroundColour2;
    private String topBorder;
    private String bottomBorder;

    /**
     * @param tagTexts the texts of the style's tags, from its style:style open tag to its close
     */
    public TableCellStyle(List tagTexts) {
        this.tagTexts = tagTexts;
        // Tags are read in order, so a value in a later tag replaces one from an earlier tag.
        for (Iterator iter = tagTexts.iterator(); iter.hasNext();) {
            String tagText = (String) iter.next();
            String colour = XMLUtilities.getAttributeValue(tagText, "fo:background-color");
            if (colour != null) {
                origBgColour = colour;
            }
            // fo:border sets all four sides before the side attributes are read, so within one tag
            // a side attribute wins whatever its place in the tag. A tag with fo:border="A" and
            // fo:border-top="B" gives top B and A for the other sides.
            String border = XMLUtilities.getAttributeValue(tagText, "fo:border");
            if (border != null) {
                origLeftBorder = border;
                origRightBorder = border;
                origTopBorder = border;
                origBottomBorder = border;
            }
            origLeftBorder = valueOr(tagText, "fo:border-left", origLeftBorder);
            origRightBorder = valueOr(tagText, "fo:border-right", origRightBorder);
            origTopBorder = valueOr(tagText, "fo:border-top", origTopBorder);
            origBottomBorder = valueOr(tagText, "fo:border-bottom", origBottomBorder);
        }
        // The current borders start as the style's own, so borderStylesVary() is false until
        // setBorderStyles gives different ones.
        topBorder = origTopBorder;
        bottomBorder = origBottomBorder;
    }

    /**
     * Makes a copy that one cell can change without affecting the other cells of the same style.
     */
    public TableCellStyle(TableCellStyle style) {
        this.tagTexts = style.tagTexts;
        this.origBgColour = style.origBgColour;
        this.origLeftBorder = style.origLeftBorder;
        this.origRightBorder = style.origRightBorder;
        this.origTopBorder = style.origTopBorder;
        this.origBottomBorder = style.origBottomBorder;
        this.alternatingBackgroundColour1 = style.alternatingBackgroundColour1;
        this.alternatingBackgroundColour2 = style.alternatingBackgroundColour2;
        this.topBorder = style.topBorder;
        this.bottomBorder = style.bottomBorder;
    }

    /**
     * Returns the attribute's value, or otherwise when the tag lacks the attribute.
     */
    private static String valueOr(String tagText, String attribute, String otherwise) {
        String value = XMLUtilities.getAttributeValue(tagText, attribute);
        return value == null ? otherwise : value;
    }

    /**
     * @return the fo:background-color of the style, or null
     */
    public String getOrigBgColour() {
        return origBgColour;
    }

    public String getOriginalLeftBorder() {
        return origLeftBorder;
    }

    public String getOriginalRightBorder() {
        return origRightBorder;
    }

    public String getOrigTopBorder() {
        return origTopBorder;
    }

    public String getOrigBottomBorder() {
        return origBottomBorder;
    }

    /**
     * Repeated rows take these two background colours in turn.
     */
    public void setAlternatingBackgroundColours(String colour1, String colour2) {
        // Both are null until set.
        this.alternatingBackgroundColour1 = colour1;
        this.alternatingBackgroundColour2 = colour2;
    }

    /**
     * The originals are kept, so borderStylesVary() can compare against them.
     */
    public void setBorderStyles(String topBorder, String bottomBorder) {
        this.topBorder = topBorder;
        this.bottomBorder = bottomBorder;
    }

    /**
     * @return true when the top or bottom border set differs from the style's own
     */
    public boolean borderStylesVary() {
        return !Equivalence.equivalentObjects(topBorder, origTopBorder)
                || !Equivalence.equivalentObjects(bottomBorder, origBottomBorder);
    }

    public List getTagTexts() {
        return tagTexts;
    }

    /**
     * @return the colour of the odd repetitions, or null when the rows do not alternate
     */
    public String getAlternatingBackgroundColour1() {
        return alternatingBackgroundColour1;
    }

    /**
     * @return the colour of the even repetitions (the first is 0), or null
     */
    public String getAlternatingBackgroundColour2() {
        return alternatingBackgroundColour2;
    }

    public String getTopBorder() {
        return topBorder;
    }

    public String getBottomBorder() {
        return bottomBorder;
    }
}
