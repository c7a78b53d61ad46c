package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Groups the elements of a range into repetitions of stepSize elements each. Across (the
 * default), repetition r holds elements r*N .. r*N+N-1 of the range. Down, the elements fill
 * the columns first: with R repetitions, repetition r holds elements r, r+R, r+2R ... So 5
 * elements with step 2 give the repetitions (0,1) (2,3) (4) across and (0,3) (1,4) (2) down.
 */
public class StepNRangeIterator implements SteppableRangeIterator {

    private final int[] dataIndexes;
    private final int stepSize;
    private final boolean stepDown;
    private final int repetitions;
    /**
     * This is -1 until the first next(), and rangeIndex() and dataIndex() throw until then.
     */
    private int repetition = -1;

    /**
     * The whole range is read up front, so the given iterator is used up afterwards.
     */
    public StepNRangeIterator(RangeIterator iterator, int stepSize, boolean stepDown) {
        ArrayList indexes = new ArrayList();
        while (iterator.hasNext()) {
            indexes.add(Integer.valueOf(iterator.next()));
        }
        dataIndexes = new int[indexes.size()];
        for (int i = 0; i < dataIndexes.length; i++) {
            dataIndexes[i] = ((Integer) indexes.get(i)).intValue();
        }
        this.stepSize = stepSize;
        this.stepDown = stepDown;
        // Rounds up: 5 elements with step 2 give 3 repetitions, the last holding one element.
        this.repetitions = (dataIndexes.length + stepSize - 1) / stepSize;
    }

    public boolean hasNext() {
        // An empty range gives 0 repetitions, so this is false from the start.
        return repetition < repetitions - 1;
    }

    public int next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException("Attempt to read past end of iteration");
        }
        repetition++;
        return dataIndex();
    }

    public int rangeIndex() throws NoSuchElementException {
        if (repetition == -1) {
            throw new NoSuchElementException("Iteration has not been started");
        }
        return repetition;
    }

    public int dataIndex() throws NoSuchElementException {
        if (repetition == -1) {
            throw new NoSuchElementException("Iteration has not been started");
        }
        // This is the first element of the repetition. Down, repetition r starts at element r, and
        // across at element r*stepSize. For repetition 2 of 5 elements with step 2, that is
        // element 2 down and element 4 across.
        return dataIndexes[stepDown ? repetition : repetition * stepSize];
    }

    public int size() {
        return repetitions;
    }
}
