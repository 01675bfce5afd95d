// Stand-in for the query framework of the persistence layer: a SELECT over a base table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    Table getBaseTable();
}
