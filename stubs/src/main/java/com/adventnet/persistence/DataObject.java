// Stand-in for the persistence framework (not served by any registry): rows of several tables,
// kept by table (or by the table's alias in the query that read them). Rows read together through
// a query's joins stay linked, so that a criteria on one table picks rows of another. Rows added,
// updated or deleted here are written by DataAccess.add or DataAccess.update.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {
    static final int ADD = 0, UPDATE = 1, DELETE = 2;

    private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private final List<Map<String, Row>> links = new ArrayList<Map<String, Row>>();
    private final List<Object[]> operations = new ArrayList<Object[]>();

    private List<Row> rowsOf(String tableAlias) {
        List<Row> rows = tables.get(tableAlias.toUpperCase());
        if (rows == null) {
            rows = new ArrayList<Row>();
            tables.put(tableAlias.toUpperCase(), rows);
        }
        return rows;
    }

    /** Adds the rows of one result row of a query, linked to each other. */
    void addReadRows(Map<String, Row> resultRow) {
        Map<String, Row> link = new LinkedHashMap<String, Row>();
        for (Map.Entry<String, Row> entry : resultRow.entrySet()) {
            List<Row> rows = rowsOf(entry.getKey());
            if (!containsRow(rows, entry.getValue())) {
                rows.add(entry.getValue());
            }
            link.put(entry.getKey().toUpperCase(), entry.getValue());
        }
        links.add(link);
    }

    public void addRow(Row row) {
        rowsOf(row.getTableAlias()).add(row);
        operations.add(new Object[] {ADD, row});
    }

    public void updateRow(Row row) {
        List<Row> rows = rowsOf(row.getTableAlias());
        if (!containsRow(rows, row)) {
            rows.add(row);
        }
        for (Object[] operation : operations) {
            if (operation[1] == row && (Integer) operation[0] != DELETE) {
                return;
            }
        }
        operations.add(new Object[] {UPDATE, row});
    }

    /** Sets the column in every row of the table. */
    public void set(String tableName, String columnName, Object value) {
        for (Row row : new ArrayList<Row>(rowsOf(tableName))) {
            row.set(columnName, value);
            updateRow(row);
        }
    }

    public void deleteRow(Row row) {
        rowsOf(row.getTableAlias()).remove(row);
        for (Iterator<Object[]> it = operations.iterator(); it.hasNext();) {
            Object[] operation = it.next();
            if (operation[1] == row) {
                it.remove();
                if ((Integer) operation[0] == ADD) {
                    return;
                }
            }
        }
        operations.add(new Object[] {DELETE, row});
    }

    public void deleteRows(String tableName, Criteria criteria) {
        List<Row> matched = new ArrayList<Row>();
        for (Iterator<Row> it = getRows(tableName, criteria); it.hasNext();) {
            matched.add(it.next());
        }
        for (Row row : matched) {
            deleteRow(row);
        }
    }

    private static boolean containsRow(List<Row> rows, Row row) {
        for (Row one : rows) {
            if (one == row) {
                return true;
            }
        }
        return false;
    }

    public Iterator getRows(String tableName) {
        return getRows(tableName, null);
    }

    /** The rows of a table that match the criteria, which may name the other tables read with them. */
    public Iterator getRows(String tableName, Criteria criteria) {
        Set<Row> matched = new LinkedHashSet<Row>();
        List<Row> rows = tables.get(tableName.toUpperCase());
        if (rows == null) {
            return matched.iterator();
        }
        for (Row row : rows) {
            if (criteria == null) {
                matched.add(row);
                continue;
            }
            boolean linked = false;
            for (Map<String, Row> link : links) {
                if (link.get(tableName.toUpperCase()) == row) {
                    linked = true;
                    if (criteria.matches(column -> valueOf(link, row, tableName, column))) {
                        matched.add(row);
                        break;
                    }
                }
            }
            Map<String, Row> alone = new LinkedHashMap<String, Row>();
            if (!linked && criteria.matches(column -> valueOf(alone, row, tableName, column))) {
                matched.add(row);
            }
        }
        return matched.iterator();
    }

    private static Object valueOf(Map<String, Row> link, Row row, String tableName, Column column) {
        if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(tableName)) {
            return row.get(column.getColumnName());
        }
        Row other = link.get(column.getTableAlias().toUpperCase());
        return other == null ? null : other.get(column.getColumnName());
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator rows = getRows(tableName, criteria);
        return rows.hasNext() ? (Row) rows.next() : null;
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getFirstRow(String tableName, Criteria criteria) {
        return getRow(tableName, criteria);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public boolean containsTable(String tableName) {
        List<Row> rows = tables.get(tableName.toUpperCase());
        return rows != null && !rows.isEmpty();
    }

    public int size(String tableName) {
        List<Row> rows = tables.get(tableName.toUpperCase());
        return rows == null ? 0 : rows.size();
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List getTableNames() {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                names.add(entry.getValue().get(0).getTableAlias());
            }
        }
        return names;
    }

    /** Takes the other object's rows and pending changes into this one. */
    public void merge(DataObject other) {
        for (Map.Entry<String, List<Row>> entry : other.tables.entrySet()) {
            for (Row row : entry.getValue()) {
                if (!containsRow(rowsOf(entry.getKey()), row)) {
                    rowsOf(entry.getKey()).add(row);
                }
            }
        }
        links.addAll(other.links);
        operations.addAll(other.operations);
    }

    List<Object[]> getOperations() {
        return operations;
    }

    public String toString() {
        return tables.toString();
    }
}
