package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.TextBuffer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tokenises one XML part into tags and runs of character data, and hands them to an
 * {@link XMLComponentHandler} in document order.
 * <p>
 * Offsets are character offsets into the part as read, counted from 0, and every element's text is
 * exactly what is in the part, so a section's start and end point at the original XML. Comments
 * and the document type declaration are passed over (their characters still count); CDATA is
 * given as character data; character data longer than "lanrarix.analyzer.chunk.maxInMemory" is
 * given in several chunks, never splitting an entity.
 * <p>
 * With each element the handler gets two windows of at most "lanrarix.analyzer.history.size"
 * elements: the history, nearest first, and the future, in document order. Each call gets its own
 * copies, so a handler may keep them.
 */
public class ODFContentAnalyzer {

    private static final String historySizeKey = "lanrarix.analyzer.history.size";
    private static final String chunkMaxInMemoryKey = "lanrarix.analyzer.chunk.maxInMemory";

    private final XMLComponentHandler handler;
    private final int windowSize = DMProperties.getInt(historySizeKey);
    private final int chunkMaxInMemory = DMProperties.getInt(chunkMaxInMemoryKey, 4096);

    private Reader in;
    private final char[] buffer = new char[8192];
    private int bufferPos;
    private int bufferEnd;
    /** Offset of the last character read. */
    private long position = -1;
    /**
     * Elements read but not yet handed on. One is dispatched once more than windowSize wait, so
     * each element sees up to windowSize followers.
     */
    private final ArrayDeque future = new ArrayDeque();
    /**
     * Elements already handed on, nearest first, trimmed to windowSize.
     */
    private final ArrayDeque history = new ArrayDeque();

    public ODFContentAnalyzer(XMLComponentHandler handler) {
        this.handler = handler;
    }

    /**
     * Read the part to its end, calling the handler for each element and then finish.
     */
    public void analyze(Reader in) throws IOException, TemplateParseException {
        this.in = in;
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = read()) != -1) {
            if (c != '<') {
                text.append((char) c);
                if (text.length() >= chunkMaxInMemory) {
                    emitText(text, position, true);
                }
                continue;
            }
            // The '<' is at position, so the text before it ends one offset earlier.
            emitText(text, position - 1, false);
            StringBuilder markup = new StringBuilder();
            markup.append('<');
            if (readMarkup(markup)) {
                // CDATA starts with "<!" and so goes on as character data, not as a tag.
                queue(new BufferedElement(markup.charAt(1) != '!', new TextBuffer(markup.toString()), position));
            }
        }
        // Text after the last tag goes out first, then the waiting elements. finish gets the
        // offset of the last character, or -1 for an empty part.
        emitText(text, position, false);
        while (!future.isEmpty()) {
            dispatch();
        }
        handler.finish(position, new BufferedElementList());
    }

    /**
     * Read the rest of a markup item that started with '&lt;'.
     *
     * @return true for a tag, processing instruction or CDATA section; false for a comment or
     * declaration, which is passed over
     */
    private boolean readMarkup(StringBuilder markup) throws IOException {
        String end = ">";
        boolean keep = true;
        // After "<!", more characters are needed to tell a comment ("<!--") from CDATA
        // ("<![CDATA[") from a declaration. readInto stops early if a short item has already
        // closed with '>'.
        if (readInto(markup, 1) && markup.charAt(1) == '!') {
            readInto(markup, 2);
            if (markup.indexOf("<!--") == 0) {
                end = "-->";
                keep = false;
            } else if (readInto(markup, 5) && markup.indexOf("<![CDATA[") == 0) {
                end = "]]>";
            } else {
                keep = false;
            }
        }
        char quote = 0;
        while (markup.length() < end.length() + 1 || !endsWith(markup, end) || quote != 0) {
            int c = read();
            if (c == -1) {
                throw new IOException("Unexpected end of XML after offset " + position);
            }
            markup.append((char) c);
            // Quotes are tracked only where '>' ends the item, so a '>' inside an attribute value
            // does not end the tag.
            if (end.equals(">")) {
                if (quote == 0 && (c == '"' || c == '\'')) {
                    quote = (char) c;
                } else if (c == quote) {
                    quote = 0;
                }
            }
        }
        return keep;
    }

    private boolean readInto(StringBuilder markup, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            // Stop once a '>' after the '<' has ended the item, so nothing beyond it is read into
            // this markup.
            if (endsWith(markup, ">") && markup.length() > 1) {
                return false;
            }
            int c = read();
            if (c == -1) {
                throw new IOException("Unexpected end of XML after offset " + position);
            }
            markup.append((char) c);
        }
        return true;
    }

    private static boolean endsWith(StringBuilder sb, String end) {
        int from = sb.length() - end.length();
        return from >= 0 && sb.indexOf(end, from) == from;
    }

    /**
     * Queue the character data read so far. When the chunk limit was reached, an entity cut by the
     * limit is kept back for the next chunk.
     */
    private void emitText(StringBuilder text, long textEndIdx, boolean limitReached) throws IOException, TemplateParseException {
        if (text.length() == 0) {
            return;
        }
        int cut = text.length();
        if (limitReached) {
            int amp = text.lastIndexOf("&");
            // Cut before an '&' with no ';' after it, so the entity is not split. An '&' at 0 is
            // not cut, since that would queue nothing. Example: "ab&am" ending at 104 queues "ab"
            // ending at 101 and keeps "&am".
            if (amp > 0 && amp > text.lastIndexOf(";")) {
                cut = amp;
            }
        }
        long endIdx = textEndIdx - (text.length() - cut);
        queue(new BufferedElement(false, new TextBuffer(text.substring(0, cut)), endIdx));
        text.delete(0, cut);
    }

    private void queue(BufferedElement element) throws IOException, TemplateParseException {
        future.addLast(element);
        if (future.size() > windowSize) {
            dispatch();
        }
    }

    private void dispatch() throws IOException, TemplateParseException {
        BufferedElement element = (BufferedElement) future.removeFirst();
        BufferedElementList historyView = new BufferedElementList(new ArrayList(history));
        BufferedElementList futureView = new BufferedElementList(new ArrayList(future));
        if (element.isTag) {
            handler.tag(element.data, element.endIdx, historyView, futureView);
        } else {
            handler.contentChunk(element.data, element.endIdx, historyView, futureView);
        }
        // Added only after the handler call, so an element is never in its own history.
        history.addFirst(element);
        if (history.size() > windowSize) {
            history.removeLast();
        }
    }

    private int read() throws IOException {
        if (bufferPos == bufferEnd) {
            bufferEnd = in.read(buffer, 0, buffer.length);
            bufferPos = 0;
            // At end of input bufferEnd is reset to 0, so bufferPos equals bufferEnd and a later
            // call asks the reader again.
            if (bufferEnd <= 0) {
                bufferEnd = 0;
                return -1;
            }
        }
        position++;
        return buffer[bufferPos++];
    }

    /**
     * One tag or run of character data.
     */
    public static class BufferedElement {
        public final boolean isTag;
        public final TextBuffer data;
        /** Offset of the last character of data. */
        public final long endIdx;

        public BufferedElement(boolean isTag, TextBuffer data, long endIdx) {
            this.isTag = isTag;
            this.data = data;
            this.endIdx = endIdx;
        }

        public long getStartIdx() {
            // Example: data of length 5 ending at 104 starts at 100.
            return endIdx - data.length() + 1;
        }
    }

    /**
     * A window of elements. Copies are independent of the list copied.
     */
    public static class BufferedElementList {
        private final List elements;

        public BufferedElementList() {
            this(new ArrayList());
        }

        public BufferedElementList(BufferedElementList original) {
            this(new ArrayList(original.elements));
        }

        private BufferedElementList(List elements) {
            this.elements = elements;
        }

        public int size() {
            return elements.size();
        }

        public BufferedElement get(int index) {
            return (BufferedElement) elements.get(index);
        }

        public Iterator iterator() {
            return elements.iterator();
        }
    }
}
