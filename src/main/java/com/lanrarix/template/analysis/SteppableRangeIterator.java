package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * A range iteration for a repeat that may show several data elements in each repetition (the
 * ":stepN" directive). Each next() moves on one repetition; dataIndex() is the data index of the
 * repetition's first element.
 */
public interface SteppableRangeIterator extends RangeIterator {

    /**
     * The data index of the element at the given offset (0 to step size - 1) within the current
     * repetition, or -1 when the data has run out before that offset.
     */
    int dataIndex(int offset) throws NoSuchElementException;
}
