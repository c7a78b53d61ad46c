package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.TextBuffer;

import java.util.LinkedList;

/**
 * Finds plain-text fields (prefix, name, suffix, for example &lt;&lt;name&gt;&gt;) and comments in
 * chunks of XML-escaped character data. A field may run over several chunks; what is partly
 * collected is kept until {@link #clear()}. Completed fields are taken with {@link #next()}.
 */
class PlainTextFieldCollector {

    private final String escapedPrefix;
    private final String escapedSuffix;
    /** Characters outside a field that may be the start of a prefix, with their offsets. */
    private final StringBuilder tail = new StringBuilder();
    private final LinkedList tailIdx = new LinkedList();
    private CollectingPlainTextField partial;
    private final LinkedList completed = new LinkedList();
    private boolean contentFound;

    PlainTextFieldCollector(String escapedPrefix, String escapedSuffix) {
        this.escapedPrefix = escapedPrefix;
        this.escapedSuffix = escapedSuffix;
    }

    /**
     * Scan one chunk.
     *
     * @param endIdx  offset of the chunk's last character
     * @param context the element the chunk is in, or null
     * @param history the elements before the chunk, kept with a field that starts in it
     */
    void process(TextBuffer text, long endIdx, ODFHandlerObfImpl.XMLContext context, ODFContentAnalyzer.BufferedElementList history,
                 ODFContentAnalyzer.BufferedElementList future) throws TemplateParseException {
        // The chunk's first character sits length - 1 before its last. For example, 5 characters
        // ending at offset 104 start at offset 100.
        long chunkStartIdx = endIdx - text.length() + 1;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            long idx = chunkStartIdx + i;
            // While a field is open, every character goes to it and the tail stays empty, so a
            // prefix inside a field never starts a second field.
            if (partial != null) {
                if (partial.addText(c, idx, escapedSuffix)) {
                    completed.add(partial);
                    partial = null;
                }
                continue;
            }

            tail.append(c);
            tailIdx.add(Long.valueOf(idx));
            // The prefix is only matched at the end of the tail. The tail carries over between
            // chunks, so a prefix split across two chunks is still found.
            if (tail.length() >= escapedPrefix.length() && tail.lastIndexOf(escapedPrefix) == tail.length() - escapedPrefix.length()) {
                // Characters before the prefix leave the tail here and count as content when not
                // white space.
                dropFromTail(tail.length() - escapedPrefix.length());
                // The field starts at the prefix's first character, which may have come from an
                // earlier chunk.
                partial = new CollectingPlainTextField(((Long) tailIdx.getFirst()).longValue(), history);
                while (!tailIdx.isEmpty()) {
                    partial.addChar(((Long) tailIdx.removeFirst()).longValue());
                }
                tail.setLength(0);
            } else if (tail.length() >= escapedPrefix.length()) {
                // This keeps the tail shorter than the prefix. The dropped character can no longer
                // begin one.
                dropFromTail(1);
            }
        }
    }

    private void dropFromTail(int count) {
        for (int i = 0; i < count; i++) {
            // Once set, this flag is never cleared, not even by clear().
            if (!Character.isWhitespace(tail.charAt(0))) {
                contentFound = true;
            }
            tail.deleteCharAt(0);
            tailIdx.removeFirst();
        }
    }

    /**
     * @return the next completed field or comment, or null
     */
    CollectingPlainTextField next() {
        return completed.isEmpty() ? null : (CollectingPlainTextField) completed.removeFirst();
    }

    /**
     * Forget any field partly collected.
     */
    void clear() {
        partial = null;
        tail.setLength(0);
        tailIdx.clear();
    }

    boolean inComment() {
        return partial != null && partial.isComment();
    }

    CollectingPlainTextField getPartialField() {
        return partial;
    }

    /**
     * @return true if the text scanned holds anything but white space outside fields and comments
     */
    boolean plainContentFound() {
        // An open field that is not a comment counts as content. Tail characters not yet dropped
        // are checked as well.
        if (contentFound || (partial != null && !partial.isComment())) {
            return true;
        }
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isWhitespace(tail.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
