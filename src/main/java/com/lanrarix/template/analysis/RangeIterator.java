package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * Walks the data indexes that a range selects. next() gives the next data index; rangeIndex() is
 * the position of the current element within the range (0, 1, 2 ...) and dataIndex() its index
 * in the data. Both throw before the first next().
 */
public interface RangeIterator {

    boolean hasNext();

    int next() throws NoSuchElementException;

    /**
     * For a range starting at data index 3, after the first next() rangeIndex is 0 and dataIndex
     * is 3.
     */
    int rangeIndex() throws NoSuchElementException;

    int dataIndex() throws NoSuchElementException;

    /**
     * The number of elements the iteration yields.
     */
    int size();
}
