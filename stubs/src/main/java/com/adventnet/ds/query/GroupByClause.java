// Stand-in for the query framework of the persistence layer: the GROUP BY columns of a query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }
}
