// Stand-in for the query framework of the persistence layer: the SelectQuery that callers build.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }
}
