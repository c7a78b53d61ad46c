package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * A node of an analysed template: the range [start, end] of the analysed XML part that it covers
 * (absolute, inclusive character offsets; an empty point is written as end = start - 1) and the
 * sections inside it. Sections hold no document text: population copies the template's XML
 * between sections and acts on each section as its type says.
 */
public interface TemplateSection extends Serializable {

    long getStartIndex();

    /**
     * The end is inclusive. A section at 10..14 covers five characters, and an empty point at 10
     * has end 9 and length 0.
     */
    long getEndIndex();

    /**
     * @return the number of characters covered, 0 for an empty point
     */
    long getLength();

    /**
     * @return the sub-sections in start order (the live array), or null when there are none
     */
    TemplateSection[] getSubSections();

    /**
     * When true, the pre- and post-amble indexes mark the container's start and end markup.
     */
    boolean isContainer();

    /**
     * @return the field the section was made from, or null
     */
    ParsedField getParsedFieldDetails();

    /**
     * @return the last index of the start markup of a container (its pre-amble), or 0
     */
    long getPreAmbleEndIdx();

    /**
     * @return the first index of the end markup of a container (its post-amble), or 0
     */
    long getPostAmbleStartIdx();
}
