package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;

import java.util.Map;

/**
 * Converts populated documents into the formats a {@link ConversionInstruction} asks for.
 */
public interface DocumentFormatConverter {

    /**
     * Converts the first file of the collection, with the others inserted at their bookmarks.
     */
    BasicDocument convert(PopulatedFilesCollection documents, ConversionInstruction instruction)
            throws ConversionException;

    /**
     * The version of the engine behind this converter.
     */
    String getVersion();

    /**
     * Timings of the modules a document passed through (module id to milliseconds), or null.
     */
    void setModuleTiming(Map moduleTiming);

    /**
     * Releases what the converter holds. ConverterInstance calls it when it goes offline and
     * creates a new converter to come back online.
     */
    void shutdown();
}
