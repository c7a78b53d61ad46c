package com.lanrarix.template.analysis;

/**
 * A range iteration for a repeat that may show several data elements in each repetition (the
 * ":stepN" directive). Each next() moves on one repetition; dataIndex() is the data index of the
 * repetition's first element.
 */
public interface SteppableRangeIterator extends RangeIterator {
}
