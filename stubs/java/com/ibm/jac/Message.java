/*
 * Stand-in for the collector host's API (com.ibm.jac): the host program itself can't be had here.
 * What a collector returns: a table (row 0 holds the column names) or an error.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

    private final String tableName;
    private final Vector dataVector = new Vector();
    private String errorCode;
    private String errorText;

    public Message(String tableName) {
        this.tableName = tableName;
    }

    Message(String errorCode, String errorText) {
        this((String) null);
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getTableName() {
        return tableName;
    }

    public Vector getDataVector() {
        return dataVector;
    }

    /** The error's code, or null for a table. */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }
}
