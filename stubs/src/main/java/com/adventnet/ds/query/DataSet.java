// Stand-in for the query framework of the persistence layer: the open result of a query, read row
// by row. Closing it closes the statement, and the connection when the query opened it.
package com.adventnet.ds.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final Statement statement;
    private final Connection ownConnection;

    public DataSet(ResultSet resultSet, Statement statement, Connection ownConnection) {
        this.resultSet = resultSet;
        this.statement = statement;
        this.ownConnection = ownConnection;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of a column by its alias, or by its name. */
    public Object getValue(String columnName) throws SQLException {
        return read(resultSet.findColumn(columnName));
    }

    /** The value of the 1-based column. */
    public Object getValue(int columnIndex) throws SQLException {
        return read(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        return resultSet.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        return resultSet.getLong(columnIndex);
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return resultSet.getDate(columnIndex);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int columnIndex) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(columnIndex);
    }

    private Object read(int index) throws SQLException {
        Object value = resultSet.getObject(index);
        if (value instanceof java.sql.Clob) {
            value = resultSet.getString(index);
        }
        return value;
    }

    public void close() throws SQLException {
        try {
            statement.close();
        } finally {
            if (ownConnection != null) {
                ownConnection.close();
            }
        }
    }
}
