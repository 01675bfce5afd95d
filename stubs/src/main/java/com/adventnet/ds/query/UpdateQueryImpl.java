// Stand-in for the query framework of the persistence layer: an UPDATE of the rows of one table
// that match a criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
