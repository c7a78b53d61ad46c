package com.lanrarix.template.analysis;

/**
 * A range that cannot be iterated over the data at hand, such as one that runs backwards or
 * starts before the first element.
 */
public class RangeIteratorException extends Exception {

    /**
     * A checked exception, raised for a range as a whole, apart from the NoSuchElementException of
     * the iterator methods.
     */
    public RangeIteratorException(String message) {
        super(message);
    }
}
