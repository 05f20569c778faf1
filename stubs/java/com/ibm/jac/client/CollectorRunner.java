/*
 * Stand-in for the collector host: the runner that plays the host's part. It loads the collector
 * named first on its command line, hands it the NAME=VALUE arguments as parameter values (a name
 * may repeat), runs executeV2() and prints every returned Message; with --describe it prints the
 * collector's description instead.
 * Usage: CollectorRunner <collector class> [--describe] [NAME=VALUE ...]
 */
package com.ibm.jac.client;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

public class CollectorRunner {

    public static void main(String[] args) throws Exception {
        List nameValues = new Vector(Arrays.asList(args).subList(1, args.length));
        boolean describe = nameValues.remove("--describe");
        CollectorV2 collector = load(args[0], nameValues);
        if (describe) {
            describe(collector, args[0]);
        }
        else {
            print(collector.executeV2());
        }
    }

    /** Loads the collector through a CollectorClassLoader, as the host does, and parameterizes it. */
    public static CollectorV2 load(String className, List nameValues) throws Exception {
        ClassLoader loader = new CollectorClassLoader(className, CollectorRunner.class.getClassLoader());
        CollectorV2 collector = (CollectorV2) loader.loadClass(className).getDeclaredConstructor().newInstance();
        for (int i = 0; i < nameValues.size(); i++) {
            String nameValue = (String) nameValues.get(i);
            int eq = nameValue.indexOf('=');
            if (eq < 1) {
                throw new IllegalArgumentException("Not a NAME=VALUE parameter: " + nameValue);
            }
            collector.addParameterValue(nameValue.substring(0, eq), nameValue.substring(eq + 1));
        }
        return collector;
    }

    static void describe(CollectorV2 collector, String className) {
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Compatible OS: " + String.join(", ", collector.getCompatibleOS()));
        System.out.println("Parameters: " + String.join(", ", collector.getParameters()));
        CollectorTable[] tables = collector.getTables();
        for (int i = 0; i < tables.length; i++) {
            System.out.println("Table " + tables[i].getName() + ":");
            Vector columns = tables[i].getColumns();
            for (int j = 0; j < columns.size(); j++) {
                Column column = (Column) columns.get(j);
                System.out.println("  " + column.getName() + " " + column.getSqlType() + " " + column.getLength());
            }
        }
        System.out.println("Description:");
        System.out.println(ResourceBundle.getBundle(className + "Messages").getString("description"));
    }

    static void print(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].getErrorCode() != null) {
                System.out.println(messages[i].getErrorCode() + ": " + messages[i].getErrorText());
                continue;
            }
            System.out.println("Table " + messages[i].getTableName() + ":");
            Vector rows = messages[i].getDataVector();
            for (int j = 0; j < rows.size(); j++) {
                Object[] row = (Object[]) rows.get(j);
                StringBuffer line = new StringBuffer();
                for (int k = 0; k < row.length; k++) {
                    line.append(k == 0 ? "  " : " | ").append(row[k] == null ? "" : row[k]);
                }
                System.out.println(line);
            }
        }
    }
}
