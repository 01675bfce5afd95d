// Stand-in for the persistence framework (not served by any registry): the key that the database
// generates for a new row. It stands in the row, and in rows that refer to it, until the row is added.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return value != null ? value.toString() : tableName + ":" + columnName + ":<new>";
    }
}
