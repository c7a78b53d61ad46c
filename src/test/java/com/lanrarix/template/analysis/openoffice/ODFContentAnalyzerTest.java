/*
 * Streams a small XML part through ODFContentAnalyzer and checks each handler callback against the
 * source text. The check records every element it sees and compares the history window with what
 * it recorded. It also notes the first future element; afterwards the test matches each noted
 * future against the element that actually came next. The window and chunk limits come from system
 * properties, set before the analyzer is built and cleared in finally.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.util.TextBuffer;
import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ODFContentAnalyzerTest {

    /**
     * Each element is given as it is in the part, at its offsets, with windows of at most
     * "lanrarix.analyzer.history.size" elements: history nearest first, future in document order.
     * Comments are passed over, CDATA is character data, and long text is cut into chunks no
     * longer than "lanrarix.analyzer.chunk.maxInMemory" without cutting an entity.
     */
    @Test
    public void givesEachElementWithItsOffsetsAndWindows() throws Exception {
        final String xml = "<?xml version=\"1.0\"?>\n<!-- <not a tag> --><a x=\"1>2\">abcdef&amp;gh<![CDATA[<x>]]><b/></a>\n";
        final List elements = new ArrayList();
        final List nextElements = new ArrayList();
        // A one-element array, so the anonymous handler can store the finish offset.
        final long[] finish = {0};
        XMLComponentHandler handler = new XMLComponentHandler() {
            public void contentChunk(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) {
                check("text", text, endIdx, history, future);
            }

            public void tag(TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) {
                check("tag", text, endIdx, history, future);
            }

            public void finish(long endIdx, ODFContentAnalyzer.BufferedElementList future) {
                finish[0] = endIdx;
            }

            private void check(String kind, TextBuffer text, long endIdx, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future) {
                // endIdx is the offset of the element's last character. The element therefore
                // starts at endIdx - length + 1, and substring needs endIdx + 1 as its exclusive
                // end.
                assertEquals(xml.substring((int) (endIdx - text.length() + 1), (int) endIdx + 1), text.toString());
                // Both windows must stay within 2, the history size set below.
                assertTrue(history.size() <= 2 && future.size() <= 2);
                if (!elements.isEmpty()) {
                    assertEquals(elements.get(elements.size() - 1), history.get(0).data.toString());
                }
                if (elements.size() > 1) {
                    assertEquals(elements.get(elements.size() - 2), history.get(1).data.toString());
                }
                elements.add(text.toString());
                // Null when nothing is buffered ahead; the final loop expects that only for the
                // last element.
                nextElements.add(future.size() > 0 ? future.get(0).data.toString() : null);
            }
        };
        System.setProperty("lanrarix.analyzer.history.size", "2");
        // A limit of 8 splits "abcdef&amp;gh". A cut at 8 would land inside "&amp;", so the first
        // chunk stops at "abcdef" and the entity starts the next one.
        System.setProperty("lanrarix.analyzer.chunk.maxInMemory", "8");
        try {
            new ODFContentAnalyzer(handler).analyze(new StringReader(xml));
        } finally {
            System.clearProperty("lanrarix.analyzer.history.size");
            System.clearProperty("lanrarix.analyzer.chunk.maxInMemory");
        }
        // The comment's "<not a tag>" yields no element. The ">" inside the attribute value does
        // not end the tag. The CDATA section comes through whole, as one element.
        assertEquals("[<?xml version=\"1.0\"?>, \n, <a x=\"1>2\">, abcdef, &amp;gh, <![CDATA[<x>]]>, <b/>, </a>, \n]", elements.toString());
        for (int i = 0; i < elements.size(); i++) {
            assertEquals(i + 1 < elements.size() ? elements.get(i + 1) : null, nextElements.get(i));
        }
        // finish gets the offset of the last character, the closing newline.
        assertEquals(xml.length() - 1, finish[0]);
    }
}
