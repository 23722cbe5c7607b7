/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.DbException: a checked failure of the
 * library's database layer (the download manager keeps its download records there).
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
