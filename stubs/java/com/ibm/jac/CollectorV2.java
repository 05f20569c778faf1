/*
 * Stand-in for the collector host's API (com.ibm.jac): the host program itself can't be had here.
 * The base of a collector: its parameter values, its tables, and the host's messages and trace.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 implements Collector {

    /** Parameter name -> Vector of its values, as the host hands them on. */
    private final Hashtable parameterValues = new Hashtable();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    /** Host side: adds one value of a parameter. */
    public void addParameterValue(String name, String value) {
        Vector values = (Vector) parameterValues.get(name);
        if (values == null) {
            values = new Vector();
            parameterValues.put(name, values);
        }
        values.add(value);
    }

    /** A copy of the parameter's values, empty when none was given. */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameterValues.get(name);
        return values == null ? new Vector() : new Vector(values);
    }

    public Message errorMessage(String code, String catalog, String text, Object[] args) {
        return new Message(code, MessageFormat.format(text, args));
    }

    public Message errorMessage(LocalizedException le) {
        return new Message(le.getCode(), le.getMessage());
    }

    /** Prints a warning with its code. */
    public void logMessage(String code, String catalog, String text) {
        logMessage(code, catalog, text, null);
    }

    public void logMessage(String code, String catalog, String text, Object[] args) {
        System.out.println(code + ": " + MessageFormat.format(text, args));
    }

    public void stackTrace(Throwable t, Object source, String method) {
        System.err.println(source.getClass().getName() + "." + method + ":");
        t.printStackTrace();
    }

    /* The host's method trace is not kept. */
    public void entry(Object source, String method) {
    }

    public void exit(Object source, String method) {
    }

    public void entryExit(Object source, String method) {
    }

    public static class CollectorTable {

        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void addColumn(Column column) {
            columns.add(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public static class Column {

            private final String name;
            private final int sqlType;
            private final int length;

            public Column(String name, int sqlType, int length) {
                this.name = name;
                this.sqlType = sqlType;
                this.length = length;
            }

            public String getName() {
                return name;
            }

            public int getSqlType() {
                return sqlType;
            }

            public int getLength() {
                return length;
            }
        }
    }
}
