// Stand-in for the persistence framework (not served by any registry): a failed read or write,
// with the database's error code.
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {
    private int errorCode;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof SQLException) {
            errorCode = ((SQLException) cause).getErrorCode();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
