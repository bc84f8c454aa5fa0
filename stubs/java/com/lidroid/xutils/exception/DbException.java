package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils' DbException: the error of the download records' database (thrown by the
 * program's download manager when it cannot store a download).
 */
public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
