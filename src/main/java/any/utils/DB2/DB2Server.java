package any.utils.DB2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DB2 server of this machine, read through DB2's command line.
 */
public class DB2Server {

    private static final Pattern SQL_CODE = Pattern.compile("SQL(\\d+)[NC]");
    private static final Pattern SQL_STATE = Pattern.compile("SQLSTATE=(\\w+)");

    /**
     * All DB2 instances (db2ilist), name -> DB2Instance; empty when DB2 has none, or when its
     * command line is not there.
     */
    public Hashtable getAllInstances() throws DB2Exception {
        Hashtable instances = new Hashtable();
        String[] lines;
        try {
            lines = run(null, new String[] {"db2ilist"});
        } catch (IOException e) {
            return instances;
        }
        for (int i = 0; i < lines.length; i++) {
            String name = lines[i].trim();
            if (name.length() > 0) {
                instances.put(name, new DB2Instance(name));
            }
        }
        return instances;
    }

    /** A DB2 CLP command: db2cmd -c -w -i db2 <args>. */
    static String[] clp(String... args) {
        String[] command = new String[args.length + 5];
        System.arraycopy(new String[] {"db2cmd", "-c", "-w", "-i", "db2"}, 0, command, 0, 5);
        System.arraycopy(args, 0, command, 5, args.length);
        return command;
    }

    /**
     * Runs a DB2 command, with DB2INSTANCE set to instName unless it is null, and returns its
     * output lines. A non-zero exit with an SQL error in the output throws it as a DB2Exception.
     */
    static String[] run(String instName, String[] command) throws DB2Exception, IOException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (instName != null) {
            pb.environment().put("DB2INSTANCE", instName);
        }
        Process process = pb.start();
        StringBuffer output = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output.append(line).append('\n');
            }
        }
        int rc;
        try {
            rc = process.waitFor();
        } catch (InterruptedException e) {
            throw new InterruptedIOException(command[0]);
        }
        Matcher code = SQL_CODE.matcher(output);
        if (rc != 0 && code.find()) {
            Matcher state = SQL_STATE.matcher(output);
            throw new DB2Exception(output.toString().trim(), "-" + code.group(1), state.find() ? state.group(1) : "");
        }
        return output.toString().split("\n");
    }
}
