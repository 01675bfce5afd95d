// Stand-in for the query framework of the persistence layer (not served by any registry):
// the comparator numbers that the application's criteria use.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** Pattern match, '*' matching any run of characters. */
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_THAN = 4;
    int GREATER_EQUAL = 5;
    int LESS_THAN = 6;
    int LESS_EQUAL = 7;
    int IN = 8;
    int NOT_IN = 9;
    int CONTAINS = 10;
}
