// Stand-in for the query framework of the persistence layer: the column of a sub-query, used as
// the value of an IN or NOT IN criteria.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
