package com.lanrarix.template.analysis;

/**
 * A section marked by a bookmark: it records the bookmark's name and the ranges of its
 * bookmark-start and bookmark-end tags, so population can rewrite or remove them.
 */
public class SimpleBookmarkedTemplateSection extends SimpleTemplateSection {

    private String bookmarkName;
    /**
     * Start tag from bookmarkStartStartIdx to bookmarkStartEndIdx, end tag from
     * bookmarkEndStartIdx to bookmarkEndEndIdx; each index stays 0 until set.
     */
    private long bookmarkStartStartIdx;
    /**
     * Left at 0, getBookmarkStartEndIdx reads as the section having no bookmark-start tag.
     */
    private long bookmarkStartEndIdx;
    private long bookmarkEndStartIdx;
    private long bookmarkEndEndIdx;

    public String getBookmarkName() {
        return bookmarkName;
    }

    public void setBookmarkName(String bookmarkName) {
        this.bookmarkName = bookmarkName;
    }

    public void setBookmarkStartStartIdx(long bookmarkStartStartIdx) {
        this.bookmarkStartStartIdx = bookmarkStartStartIdx;
    }

    /**
     * @return the last index of the bookmark-start tag, or 0 when the section has none
     */
    public long getBookmarkStartEndIdx() {
        return bookmarkStartEndIdx;
    }

    public void setBookmarkStartEndIdx(long bookmarkStartEndIdx) {
        this.bookmarkStartEndIdx = bookmarkStartEndIdx;
    }

    public void setBookmarkEndStartIdx(long bookmarkEndStartIdx) {
        this.bookmarkEndStartIdx = bookmarkEndStartIdx;
    }

    public void setBookmarkEndEndIdx(long bookmarkEndEndIdx) {
        this.bookmarkEndEndIdx = bookmarkEndEndIdx;
    }
}
