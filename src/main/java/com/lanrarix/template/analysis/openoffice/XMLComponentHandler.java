package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.TextBuffer;

import java.io.IOException;

/**
 * Receives one XML part from {@link ODFContentAnalyzer}, element by element in document order.
 * Each call gives the element's text exactly as it is in the part, the offset of its last character,
 * the elements before it (nearest first) and the elements after it (in document order).
 */
public interface XMLComponentHandler {

    /**
     * One run of character data, still XML-escaped.
     */
    void contentChunk(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) throws IOException, TemplateParseException;

    /**
     * One opening, closing or empty tag, or a processing instruction.
     */
    void tag(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) throws IOException, TemplateParseException;

    /**
     * The end of the part.
     *
     * @param endIdx the offset of the last character of the part
     */
    void finish(long endIdx, ODFContentAnalyzer.BufferedElementList future) throws TemplateParseException;
}
