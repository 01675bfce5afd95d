// Stand-in for the persistence framework (not served by any registry): one row of a table, its
// columns named case-insensitively. A new row holds a UniqueValueHolder in each column whose value
// the database generates; a row read from the database remembers its read values, so that an
// update writes only what changed and finds the row by its old key.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final String tableName;
    private String tableAlias;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private Map<String, Object> originalValues;

    public Row(String tableName) {
        this.tableName = tableName;
        this.tableAlias = tableName;
        try {
            for (String column : RelationalAPI.getInstance().getTableInfo(tableName).getGeneratedColumns()) {
                values.put(column, new UniqueValueHolder(tableName, column));
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A row as read from the database, under the alias of its table in the query. */
    Row(String tableName, String tableAlias, Map<String, Object> read) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        values.putAll(read);
        markSaved();
    }

    public String getTableName() {
        return tableName;
    }

    String getTableAlias() {
        return tableAlias;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    /** The value of the column at the 1-based position of the table's columns. */
    public Object get(int columnIndex) {
        try {
            return get(RelationalAPI.getInstance().getTableInfo(tableName).getColumnNames().get(columnIndex - 1));
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public List<String> getColumns() {
        return new ArrayList<String>(values.keySet());
    }

    Map<String, Object> getValues() {
        return values;
    }

    /** The values read from the database, or null for a row not yet added. */
    Map<String, Object> getOriginalValues() {
        return originalValues;
    }

    void markSaved() {
        originalValues = new LinkedHashMap<String, Object>(values);
    }

    public String toString() {
        return tableAlias + values;
    }
}
