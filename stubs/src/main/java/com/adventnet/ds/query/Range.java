// Stand-in for the query framework of the persistence layer: the rows of a query to fetch, from the
// 1-based start row (0 and 1 both mean the first row), at most numOfObjects of them.
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfObjects() {
        return numOfObjects;
    }
}
