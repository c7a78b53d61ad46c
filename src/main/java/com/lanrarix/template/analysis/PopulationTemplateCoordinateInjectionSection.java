package com.lanrarix.template.analysis;

/**
 * The point just after a style's display name, where population writes the template's merge
 * coordinates so the name stays unique when documents are merged.
 */
public class PopulationTemplateCoordinateInjectionSection extends SimpleTemplateSection {

    public PopulationTemplateCoordinateInjectionSection(long coordinateSearchStart) {
        setStartIndex(coordinateSearchStart);
        // An end one before the start makes getLength 0: start 120 and end 119 give 119 - 120 + 1
        // = 0, an empty insertion point.
        setEndIndex(coordinateSearchStart - 1);
    }
}
