package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.SimpleTemplateSkipSection;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain-text field (prefix, name, suffix) or comment (prefix, "!--", text, "--", suffix) found by
 * {@link PlainTextFieldCollector}, while it is being collected and once it is complete.
 * <p>
 * A field may run over several chunks of character data, for example when part of it is in a
 * text span. Each chunk's part is a piece. When the field is complete, startIdx is the start of the
 * last piece and every earlier piece becomes a skip section, so the markup between the pieces is
 * kept and the value goes where the last piece is.
 */
class CollectingPlainTextField {

    long startIdx;
    long endIdx;
    ODFContentAnalyzer.BufferedElementList fieldStartHistoryView;

    private final StringBuilder text = new StringBuilder();
    private final List pieces = new ArrayList();
    private String fieldName;
    private CommentType commentType;
    private SimpleTemplateSkipSection[] skipSections;

    CollectingPlainTextField(long startIdx, ODFContentAnalyzer.BufferedElementList fieldStartHistoryView) {
        this.startIdx = startIdx;
        this.fieldStartHistoryView = fieldStartHistoryView;
    }

    /**
     * The text between the prefix and the suffix, still XML-escaped.
     */
    public String getFieldName() {
        return fieldName;
    }

    public boolean isComment() {
        return commentType != null;
    }

    public CommentType getCommentType() {
        return commentType;
    }

    /**
     * @return the earlier pieces of a field in several pieces, or null
     */
    public SimpleTemplateSkipSection[] getSkipSections() {
        return skipSections;
    }

    /**
     * Add a character of the field (prefix characters included) at its offset.
     */
    void addChar(long idx) {
        // Consecutive offsets extend the last piece and a gap starts a new one. Example: with
        // piece [10, 12], offset 13 gives [10, 13]; offset 20 then adds [20, 20].
        long[] last = pieces.isEmpty() ? null : (long[]) pieces.get(pieces.size() - 1);
        if (last != null && last[1] == idx - 1) {
            last[1] = idx;
        } else {
            pieces.add(new long[]{idx, idx});
        }
    }

    /**
     * Add a character after the prefix.
     *
     * @return true when it completes the field
     */
    boolean addText(char c, long idx, String escapedSuffix) {
        addChar(idx);
        text.append(c);
        // A comment is recognised only when the first three characters after the prefix are
        // exactly "!--".
        if (commentType == null && text.length() == CommentType.COMMENT.getStart().length()
                && CommentType.COMMENT.getStart().contentEquals(text)) {
            commentType = CommentType.COMMENT;
        }
        String end = commentType == null ? escapedSuffix : commentType.getSuffix() + escapedSuffix;
        // For a comment the text must also hold "!--" before its closing, so the dashes of the
        // start cannot close it too. Example with suffix "}}": end is "--}}" and the minimum is 7,
        // so "!--}}" goes on and "!----}}" completes.
        int minimum = end.length() + (commentType == null ? 0 : commentType.getStart().length());
        if (text.length() < minimum || text.lastIndexOf(end) != text.length() - end.length()) {
            return false;
        }

        // For a comment the field name keeps the leading "!--".
        fieldName = text.substring(0, text.length() - end.length());
        endIdx = idx;
        // startIdx moves from where collecting began to the start of the last piece.
        startIdx = ((long[]) pieces.get(pieces.size() - 1))[0];
        // A field in one piece leaves skipSections null.
        if (pieces.size() > 1) {
            skipSections = new SimpleTemplateSkipSection[pieces.size() - 1];
            for (int i = 0; i < skipSections.length; i++) {
                long[] piece = (long[]) pieces.get(i);
                skipSections[i] = new SimpleTemplateSkipSection();
                skipSections[i].setStartIndex(piece[0]);
                skipSections[i].setEndIndex(piece[1]);
            }
        }
        return true;
    }

    /**
     * The kinds of comment. A comment may run over several paragraphs; the paragraphs it is in are
     * left out of the output.
     */
    enum CommentType {
        COMMENT("!--", "--");

        private final String start;
        private final String suffix;

        CommentType(String start, String suffix) {
            this.start = start;
            this.suffix = suffix;
        }

        String getStart() {
            return start;
        }

        /**
         * What closes the comment, before the field suffix.
         */
        public String getSuffix() {
            return suffix;
        }
    }
}
