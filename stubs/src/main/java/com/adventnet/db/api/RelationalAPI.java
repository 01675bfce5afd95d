// Stand-in for the relational layer of the persistence framework (not served by any registry). It
// holds the JDBC connections to the database, reads each table's columns, types, primary key and
// generated columns from the database itself, and turns SelectQuery and Criteria objects into SQL
// whose values are all PreparedStatement parameters, converted to the column's type.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {
    private static RelationalAPI instance;

    private final JdbcConnectionPool pool;
    private final Map<String, TableInfo> tables = new ConcurrentHashMap<String, TableInfo>();

    private RelationalAPI(String url, String user, String password) {
        pool = JdbcConnectionPool.create(url, user, password);
        pool.setMaxConnections(50);
    }

    /** Points the persistence layer at a database; the application calls it once at start. */
    public static synchronized void initialize(String url, String user, String password) {
        if (instance != null) {
            instance.pool.dispose();
        }
        instance = new RelationalAPI(url, user, password);
    }

    public static RelationalAPI getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The persistence layer has not been initialized");
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        Sql sql = new Sql();
        appendSelect(query, sql);
        PreparedStatement statement = sql.prepare(connection);
        return new DataSet(statement.executeQuery(), statement, null);
    }

    /** The SQL of a query, with a ? for every value. */
    public String getSelectSQL(SelectQuery query) throws SQLException {
        Sql sql = new Sql();
        appendSelect(query, sql);
        return sql.text.toString();
    }

    /** Columns, types, primary key and generated columns of a table, read once from the database. */
    public TableInfo getTableInfo(String tableName) throws SQLException {
        String key = tableName.toUpperCase();
        TableInfo info = tables.get(key);
        if (info == null) {
            try (Connection connection = getConnection()) {
                info = new TableInfo(tableName, connection.getMetaData());
            }
            tables.put(key, info);
        }
        return info;
    }

    public static class TableInfo {
        private final String name;
        private final Map<String, Integer> columnTypes = new LinkedHashMap<String, Integer>();
        private final List<String> primaryKey = new ArrayList<String>();
        private final Set<String> generatedColumns = new HashSet<String>();

        TableInfo(String name, DatabaseMetaData meta) throws SQLException {
            this.name = name;
            String upper = name.toUpperCase();
            try (ResultSet rs = meta.getColumns(null, null, upper, null)) {
                while (rs.next()) {
                    columnTypes.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        generatedColumns.add(rs.getString("COLUMN_NAME"));
                    }
                }
            }
            if (columnTypes.isEmpty()) {
                throw new SQLException("Unknown table " + name);
            }
            try (ResultSet rs = meta.getPrimaryKeys(null, null, upper)) {
                while (rs.next()) {
                    primaryKey.add(rs.getString("COLUMN_NAME"));
                }
            }
        }

        public String getName() {
            return name;
        }

        public List<String> getColumnNames() {
            return new ArrayList<String>(columnTypes.keySet());
        }

        public Integer getColumnType(String column) {
            return columnTypes.get(column.toUpperCase());
        }

        public List<String> getPrimaryKey() {
            return primaryKey;
        }

        public Set<String> getGeneratedColumns() {
            return generatedColumns;
        }
    }

    /** SQL text with its parameters. */
    public static class Sql {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<Object>();

        public Sql append(String part) {
            text.append(part);
            return this;
        }

        public Sql param(Object value) {
            text.append('?');
            params.add(value);
            return this;
        }

        public PreparedStatement prepare(Connection connection) throws SQLException {
            return bind(connection.prepareStatement(text.toString()));
        }

        public PreparedStatement bind(PreparedStatement statement) throws SQLException {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement;
        }

        public String toString() {
            return text + " " + params;
        }
    }

    public static String quote(String identifier) {
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** The select list of a query, with "*" expanded to the columns of its table. */
    public List<Column> getSelectedColumns(SelectQuery query) throws SQLException {
        Map<String, String> aliases = aliases(query);
        List<Column> columns = new ArrayList<Column>();
        List<Column> asked = query.getSelectColumns();
        if (asked.isEmpty()) {
            asked = new ArrayList<Column>();
            asked.add(Column.getColumn(query.getBaseTable().getTableAlias(), "*"));
        }
        for (Column column : asked) {
            if ("*".equals(column.getColumnName()) && column.getTableAlias() == null && column.getFunction() == null) {
                for (Map.Entry<String, String> table : aliases.entrySet()) {
                    for (String name : getTableInfo(table.getValue()).getColumnNames()) {
                        columns.add(Column.getColumn(table.getKey(), name));
                    }
                }
            } else if ("*".equals(column.getColumnName()) && column.getFunction() == null) {
                for (String name : getTableInfo(tableOf(aliases, column.getTableAlias())).getColumnNames()) {
                    columns.add(Column.getColumn(column.getTableAlias(), name));
                }
            } else {
                columns.add(column);
            }
        }
        return columns;
    }

    /** Alias to table name, in upper case, of a query's base table and joins. */
    public Map<String, String> aliases(SelectQuery query) {
        Map<String, String> aliases = new LinkedHashMap<String, String>();
        aliases.put(query.getBaseTable().getTableAlias().toUpperCase(), query.getBaseTable().getTableName());
        for (Join join : query.getJoins()) {
            aliases.put(join.getReferencedTable().getTableAlias().toUpperCase(), join.getReferencedTable().getTableName());
        }
        return aliases;
    }

    private String tableOf(Map<String, String> aliases, String alias) throws SQLException {
        String table = alias == null ? null : aliases.get(alias.toUpperCase());
        if (table == null) {
            throw new SQLException("Table " + alias + " is not part of the query");
        }
        return table;
    }

    public void appendSelect(SelectQuery query, Sql sql) throws SQLException {
        Map<String, String> aliases = aliases(query);
        sql.append("SELECT ");
        String separator = "";
        for (Column column : getSelectedColumns(query)) {
            sql.append(separator);
            separator = ", ";
            if (column.getFunction() == null) {
                sql.append(columnSql(column));
            } else {
                sql.append(column.getFunction()).append("(").append("*".equals(column.getColumnName()) ? "*" : columnSql(column)).append(")");
            }
            if (column.getColumnAlias() != null) {
                sql.append(" AS \"").append(column.getColumnAlias()).append("\"");
            }
        }
        sql.append(" FROM ").append(quote(query.getBaseTable().getTableName())).append(" ").append(quote(query.getBaseTable().getTableAlias()));
        for (Join join : query.getJoins()) {
            sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            sql.append(quote(join.getReferencedTable().getTableName())).append(" ").append(quote(join.getReferencedTable().getTableAlias())).append(" ON ");
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                sql.append(i > 0 ? " AND " : "");
                sql.append(quote(join.getBaseTable().getTableAlias())).append(".").append(quote(join.getBaseColumns()[i]));
                sql.append(" = ").append(quote(join.getReferencedTable().getTableAlias())).append(".").append(quote(join.getReferencedColumns()[i]));
            }
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            appendCriteria(query.getCriteria(), aliases, sql);
        }
        if (query.getGroupByClause() != null) {
            sql.append(" GROUP BY ");
            separator = "";
            for (Column column : query.getGroupByClause().getGroupByColumns()) {
                sql.append(separator).append(columnSql(column));
                separator = ", ";
            }
        }
        separator = " ORDER BY ";
        for (SortColumn sort : query.getSortColumns()) {
            sql.append(separator).append(columnSql(sort.getColumn())).append(sort.isAscending() ? " ASC" : " DESC");
            separator = ", ";
        }
        Range range = query.getRange();
        if (range != null) {
            sql.append(" OFFSET ").append(String.valueOf(Math.max(range.getStartIndex() - 1, 0))).append(" ROWS");
            if (range.getNumOfObjects() > 0) {
                sql.append(" FETCH NEXT ").append(String.valueOf(range.getNumOfObjects())).append(" ROWS ONLY");
            }
        }
    }

    private String columnSql(Column column) {
        return column.getTableAlias() == null ? quote(column.getColumnName()) : quote(column.getTableAlias()) + "." + quote(column.getColumnName());
    }

    /** Appends a WHERE condition; aliases maps the upper-case alias of each table to its name. */
    public void appendCriteria(Criteria criteria, Map<String, String> aliases, Sql sql) throws SQLException {
        if (criteria.getOperator() != null) {
            sql.append("(");
            appendCriteria(criteria.getLeftCriteria(), aliases, sql);
            sql.append(" ").append(criteria.getOperator()).append(" ");
            appendCriteria(criteria.getRightCriteria(), aliases, sql);
            sql.append(")");
            return;
        }
        Column column = criteria.getColumn();
        int type = getTableInfo(tableOf(aliases, column.getTableAlias())).getColumnType(column.getColumnName()) == null
                ? Types.OTHER : getTableInfo(tableOf(aliases, column.getTableAlias())).getColumnType(column.getColumnName());
        boolean text = type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB || type == Types.LONGVARCHAR;
        boolean upper = !criteria.isCaseSensitive() && text;
        String left = upper ? "UPPER(" + columnSql(column) + ")" : columnSql(column);
        Object value = criteria.getValue();
        int comparator = criteria.getComparator();
        if (value instanceof DerivedColumn) {
            sql.append(left).append(comparator == QueryConstants.NOT_IN ? " NOT IN (" : " IN (");
            appendSelect(((DerivedColumn) value).getSubQuery(), sql);
            sql.append(")");
            return;
        }
        if (value instanceof Column) {
            String[] operators = {" = ", " <> ", null, null, " > ", " >= ", " < ", " <= "};
            sql.append(left).append(operators[comparator]).append(columnSql((Column) value));
            return;
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    sql.append(left).append(comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                sql.append(left).append(comparator == QueryConstants.EQUAL ? " = " : " <> ");
                break;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
                String pattern = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
                if (comparator == QueryConstants.CONTAINS) {
                    pattern = "%" + pattern + "%";
                }
                sql.append(text ? left : "CAST(" + left + " AS VARCHAR)").append(comparator == QueryConstants.NOT_LIKE ? " NOT LIKE " : " LIKE ");
                sql.append(upper ? "UPPER(" : "").param(pattern).append(upper ? ")" : "").append(" ESCAPE '\\'");
                return;
            case QueryConstants.GREATER_THAN:
                sql.append(left).append(" > ");
                break;
            case QueryConstants.GREATER_EQUAL:
                sql.append(left).append(" >= ");
                break;
            case QueryConstants.LESS_THAN:
                sql.append(left).append(" < ");
                break;
            case QueryConstants.LESS_EQUAL:
                sql.append(left).append(" <= ");
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                List<Object> values = Criteria.valueList(value);
                if (values.isEmpty()) {
                    sql.append(comparator == QueryConstants.IN ? "1 = 0" : "1 = 1");
                    return;
                }
                sql.append(left).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(upper ? "UPPER(" : "").param(convert(values.get(i), type)).append(upper ? ")" : "");
                }
                sql.append(")");
                return;
            default:
                throw new SQLException("Unknown comparator " + comparator);
        }
        sql.append(upper ? "UPPER(" : "").param(convert(value, type)).append(upper ? ")" : "");
    }

    /** A value converted to the Java type of a column's SQL type. */
    public static Object convert(Object value, int type) throws SQLException {
        if (value instanceof UniqueValueHolder) {
            value = ((UniqueValueHolder) value).getValue();
        }
        if (value == null) {
            return null;
        }
        try {
            switch (type) {
                case Types.BIGINT:
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
                case Types.BOOLEAN:
                case Types.BIT:
                    return value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(value.toString().trim());
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return new BigDecimal(value.toString().trim());
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            throw new SQLException("The value " + value + " does not fit the column's type", e);
        }
    }
}
