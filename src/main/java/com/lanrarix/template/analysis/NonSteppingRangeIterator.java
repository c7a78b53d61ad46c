/*
 * Adapts a RangeIterator to SteppableRangeIterator by passing every call to the wrapped iterator,
 * so each element is yielded once, in range order.
 */
package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * A step of 1: each repetition shows one element, in the order of the range.
 */
public class NonSteppingRangeIterator implements SteppableRangeIterator {

    private final RangeIterator iterator;

    public NonSteppingRangeIterator(RangeIterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public int next() throws NoSuchElementException {
        return iterator.next();
    }

    /**
     * Both positions come unchanged from the wrapped iterator, so a step of 1 never shifts them.
     */
    public int rangeIndex() throws NoSuchElementException {
        return iterator.rangeIndex();
    }

    public int dataIndex() throws NoSuchElementException {
        return iterator.dataIndex();
    }

    public int size() {
        return iterator.size();
    }
}
