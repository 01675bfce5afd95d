// Stand-in for the query framework of the persistence layer: a column of a table alias, "*" for
// all of its columns, optionally wrapped in an aggregate function and named by an alias.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private String function;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public Column count() {
        return withFunction("COUNT");
    }

    public Column maximum() {
        return withFunction("MAX");
    }

    private Column withFunction(String name) {
        Column column = new Column(tableAlias, columnName, columnAlias);
        column.function = name;
        return column;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** COUNT, MAX or null. */
    public String getFunction() {
        return function;
    }

    public String toString() {
        String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
        return function == null ? name : function + "(" + name + ")";
    }
}
