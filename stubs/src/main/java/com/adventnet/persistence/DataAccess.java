// Stand-in for the persistence framework (not served by any registry): reads DataObjects through
// queries, writes their added, updated and deleted rows, runs UPDATE and DELETE by criteria, and
// keeps a transaction per thread. Every write is reported to the registered table listeners.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.RelationalAPI.Sql;
import com.adventnet.db.api.RelationalAPI.TableInfo;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

public final class DataAccess {
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<Connection>();
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<Consumer<String>>();

    private DataAccess() {
    }

    /** Registers a listener told the name of every table that a write changes. */
    public static void addTableListener(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query; each selected table's rows go into the DataObject under the table's alias. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            RelationalAPI api = RelationalAPI.getInstance();
            List<Column> columns = api.getSelectedColumns(query);
            Map<String, String> aliases = api.aliases(query);
            Sql sql = new Sql();
            api.appendSelect(query, sql);
            DataObject result = new DataObject();
            Map<String, Row> seen = new HashMap<String, Row>();
            try (PreparedStatement statement = sql.prepare(connection); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Map<String, Object>> read = new LinkedHashMap<String, Map<String, Object>>();
                    for (int i = 0; i < columns.size(); i++) {
                        Column column = columns.get(i);
                        String alias = column.getTableAlias() == null ? query.getBaseTable().getTableAlias() : column.getTableAlias();
                        if (!read.containsKey(alias)) {
                            read.put(alias, new LinkedHashMap<String, Object>());
                        }
                        String name = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
                        read.get(alias).put(name.toUpperCase(), value(rs, i + 1));
                        if (column.getColumnAlias() != null && column.getFunction() == null) {
                            read.get(alias).putIfAbsent(column.getColumnName().toUpperCase(), value(rs, i + 1));
                        }
                    }
                    Map<String, Row> link = new LinkedHashMap<String, Row>();
                    for (Map.Entry<String, Map<String, Object>> entry : read.entrySet()) {
                        if (entry.getValue().values().stream().allMatch(v -> v == null)) {
                            continue;
                        }
                        String table = aliases.get(entry.getKey().toUpperCase());
                        String key = entry.getKey().toUpperCase() + keyOf(table, entry.getValue());
                        Row row = seen.get(key);
                        if (row == null) {
                            row = new Row(table, entry.getKey(), entry.getValue());
                            seen.put(key, row);
                        }
                        link.put(entry.getKey(), row);
                    }
                    result.addReadRows(link);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            release(connection);
        }
    }

    private static String keyOf(String table, Map<String, Object> values) throws SQLException {
        List<String> primaryKey = RelationalAPI.getInstance().getTableInfo(table).getPrimaryKey();
        if (!primaryKey.isEmpty() && values.keySet().containsAll(primaryKey)) {
            List<Object> key = new ArrayList<Object>();
            for (String column : primaryKey) {
                key.add(values.get(column));
            }
            return key.toString();
        }
        return values.toString();
    }

    private static Object value(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        return value instanceof java.sql.Clob ? rs.getString(index) : value;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes the deleted, then the added, then the updated rows of the DataObject. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        Connection connection = null;
        boolean own = TRANSACTION.get() == null;
        try {
            connection = connection();
            if (own) {
                connection.setAutoCommit(false);
            }
            List<Object[]> operations = dataObject.getOperations();
            for (Object[] operation : operations) {
                if ((Integer) operation[0] == DataObject.DELETE) {
                    delete(connection, (Row) operation[1]);
                }
            }
            List<Row> pending = new ArrayList<Row>();
            for (Object[] operation : operations) {
                if ((Integer) operation[0] == DataObject.ADD) {
                    pending.add((Row) operation[1]);
                }
            }
            while (!pending.isEmpty()) {
                Row ready = null;
                for (Row row : pending) {
                    if (referencesResolved(row)) {
                        ready = row;
                        break;
                    }
                }
                if (ready == null) {
                    throw new DataAccessException("Rows refer to keys that no row of this DataObject generates: " + pending);
                }
                insert(connection, ready);
                pending.remove(ready);
            }
            for (Object[] operation : operations) {
                if ((Integer) operation[0] == DataObject.UPDATE) {
                    update(connection, (Row) operation[1]);
                }
            }
            if (own) {
                connection.commit();
            }
            operations.clear();
            return dataObject;
        } catch (SQLException e) {
            rollback(connection, own);
            throw new DataAccessException(e.getMessage(), e);
        } catch (DataAccessException | RuntimeException e) {
            rollback(connection, own);
            throw e;
        } finally {
            if (own && connection != null) {
                try {
                    connection.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
            release(connection);
        }
    }

    private static void rollback(Connection connection, boolean own) {
        try {
            if (own && connection != null) {
                connection.rollback();
            }
        } catch (SQLException ignored) {
        }
    }

    private static boolean referencesResolved(Row row) {
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            if (entry.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) entry.getValue()).getValue() == null
                    && !isOwnKey(row, entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOwnKey(Row row, String column) {
        Object value = row.get(column);
        return value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getTableName().equals(row.getTableName())
                && ((UniqueValueHolder) value).getColumnName().equalsIgnoreCase(column);
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        TableInfo info = RelationalAPI.getInstance().getTableInfo(row.getTableName());
        Sql sql = new Sql().append("INSERT INTO ").append(RelationalAPI.quote(row.getTableName())).append(" (");
        List<String> generated = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            if (isOwnKey(row, entry.getKey())) {
                generated.add(entry.getKey());
            } else if (entry.getValue() != null && info.getColumnType(entry.getKey()) != null) {
                columns.add(entry.getKey());
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(RelationalAPI.quote(columns.get(i)));
        }
        sql.append(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").param(RelationalAPI.convert(row.get(columns.get(i)), info.getColumnType(columns.get(i))));
        }
        String text = columns.isEmpty() ? "INSERT INTO " + RelationalAPI.quote(row.getTableName()) + " DEFAULT VALUES" : sql.append(")").text.toString();
        try (PreparedStatement statement = sql.bind(connection.prepareStatement(text, generated.toArray(new String[0])))) {
            statement.executeUpdate();
            if (!generated.isEmpty()) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    for (int i = 0; i < generated.size(); i++) {
                        Object key = RelationalAPI.convert(keys.getObject(i + 1), info.getColumnType(generated.get(i)));
                        ((UniqueValueHolder) row.get(generated.get(i))).setValue(key);
                    }
                }
            }
        }
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            if (entry.getValue() instanceof UniqueValueHolder) {
                entry.setValue(((UniqueValueHolder) entry.getValue()).getValue());
            }
        }
        reload(connection, row, info);
        row.markSaved();
        changed(row.getTableName());
    }

    /** Fills in the column defaults that the database gave the new row. */
    private static void reload(Connection connection, Row row, TableInfo info) throws SQLException {
        if (info.getPrimaryKey().isEmpty()) {
            return;
        }
        Sql sql = new Sql().append("SELECT * FROM ").append(RelationalAPI.quote(row.getTableName()));
        whereKey(sql, row.getValues(), info);
        try (PreparedStatement statement = sql.prepare(connection); ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String column = rs.getMetaData().getColumnName(i);
                    if (row.get(column) == null) {
                        row.set(column, value(rs, i));
                    }
                }
            }
        }
    }

    private static void whereKey(Sql sql, Map<String, Object> values, TableInfo info) throws SQLException {
        List<String> key = info.getPrimaryKey().isEmpty() ? new ArrayList<String>(values.keySet()) : info.getPrimaryKey();
        String separator = " WHERE ";
        for (String column : key) {
            if (info.getColumnType(column) == null) {
                continue;
            }
            sql.append(separator).append(RelationalAPI.quote(column));
            separator = " AND ";
            Object value = values.get(column);
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ").param(RelationalAPI.convert(value, info.getColumnType(column)));
            }
        }
    }

    private static void update(Connection connection, Row row) throws SQLException {
        if (row.getOriginalValues() == null) {
            insert(connection, row);
            return;
        }
        TableInfo info = RelationalAPI.getInstance().getTableInfo(row.getTableName());
        Sql sql = new Sql().append("UPDATE ").append(RelationalAPI.quote(row.getTableName()));
        String separator = " SET ";
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object old = row.getOriginalValues().get(entry.getKey());
            if (info.getColumnType(entry.getKey()) != null && !java.util.Objects.equals(old, entry.getValue())) {
                sql.append(separator).append(RelationalAPI.quote(entry.getKey())).append(" = ").param(RelationalAPI.convert(entry.getValue(), info.getColumnType(entry.getKey())));
                separator = ", ";
            }
        }
        if (separator.equals(" SET ")) {
            return;
        }
        whereKey(sql, row.getOriginalValues(), info);
        try (PreparedStatement statement = sql.prepare(connection)) {
            statement.executeUpdate();
        }
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            if (entry.getValue() instanceof UniqueValueHolder) {
                entry.setValue(((UniqueValueHolder) entry.getValue()).getValue());
            }
        }
        row.markSaved();
        changed(row.getTableName());
    }

    private static void delete(Connection connection, Row row) throws SQLException {
        TableInfo info = RelationalAPI.getInstance().getTableInfo(row.getTableName());
        Sql sql = new Sql().append("DELETE FROM ").append(RelationalAPI.quote(row.getTableName()));
        whereKey(sql, row.getOriginalValues() != null ? row.getOriginalValues() : row.getValues(), info);
        try (PreparedStatement statement = sql.prepare(connection)) {
            statement.executeUpdate();
        }
        changed(row.getTableName());
    }

    /** Deletes the rows of the criteria's table that match it; returns how many went. */
    public static int delete(Criteria criteria) throws DataAccessException {
        String table = tableOf(criteria);
        Sql sql = new Sql().append("DELETE FROM ").append(RelationalAPI.quote(table)).append(" WHERE ");
        return execute(table, sql, criteria);
    }

    public static int update(UpdateQueryImpl query) throws DataAccessException {
        try {
            TableInfo info = RelationalAPI.getInstance().getTableInfo(query.getTableName());
            Sql sql = new Sql().append("UPDATE ").append(RelationalAPI.quote(query.getTableName()));
            String separator = " SET ";
            for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
                Integer type = info.getColumnType(entry.getKey());
                if (type == null) {
                    throw new SQLException("Unknown column " + entry.getKey() + " of " + query.getTableName());
                }
                sql.append(separator).append(RelationalAPI.quote(entry.getKey())).append(" = ").param(RelationalAPI.convert(entry.getValue(), type));
                separator = ", ";
            }
            sql.append(query.getCriteria() != null ? " WHERE " : "");
            return execute(query.getTableName(), sql, query.getCriteria());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static String tableOf(Criteria criteria) {
        return criteria.getOperator() != null ? tableOf(criteria.getLeftCriteria()) : criteria.getColumn().getTableAlias();
    }

    private static int execute(String table, Sql sql, Criteria criteria) throws DataAccessException {
        Connection connection = null;
        try {
            connection = connection();
            if (criteria != null) {
                Map<String, String> aliases = new HashMap<String, String>();
                aliases.put(table.toUpperCase(), table);
                RelationalAPI.getInstance().appendCriteria(criteria, aliases, sql);
            }
            try (PreparedStatement statement = sql.prepare(connection)) {
                int count = statement.executeUpdate();
                changed(table);
                return count;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            release(connection);
        }
    }

    private static void changed(String table) {
        for (Consumer<String> listener : LISTENERS) {
            listener.accept(table);
        }
    }

    private static Connection connection() throws SQLException {
        Connection connection = TRANSACTION.get();
        return connection != null ? connection : RelationalAPI.getInstance().getConnection();
    }

    private static void release(Connection connection) {
        if (connection != null && connection != TRANSACTION.get()) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /** The transaction of the current thread: reads and writes between begin and commit share it. */
    public static UserTransaction getUserTransaction() {
        return new UserTransaction() {
            public void begin() throws javax.transaction.NotSupportedException, javax.transaction.SystemException {
                if (TRANSACTION.get() != null) {
                    throw new javax.transaction.NotSupportedException("A transaction is already running on this thread");
                }
                try {
                    Connection connection = RelationalAPI.getInstance().getConnection();
                    connection.setAutoCommit(false);
                    TRANSACTION.set(connection);
                } catch (SQLException e) {
                    throw new javax.transaction.SystemException(e.getMessage());
                }
            }

            public void commit() throws javax.transaction.SystemException {
                end(true);
            }

            public void rollback() throws javax.transaction.SystemException {
                end(false);
            }

            private void end(boolean commit) throws javax.transaction.SystemException {
                Connection connection = TRANSACTION.get();
                if (connection == null) {
                    throw new IllegalStateException("No transaction is running on this thread");
                }
                TRANSACTION.remove();
                try {
                    if (commit) {
                        connection.commit();
                    } else {
                        connection.rollback();
                    }
                    connection.setAutoCommit(true);
                    connection.close();
                } catch (SQLException e) {
                    throw new javax.transaction.SystemException(e.getMessage());
                }
            }

            public void setRollbackOnly() {
            }

            public int getStatus() {
                return TRANSACTION.get() != null ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
            }

            public void setTransactionTimeout(int seconds) {
            }
        };
    }
}
