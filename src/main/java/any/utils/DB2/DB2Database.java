package any.utils.DB2;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database of a DB2 instance.
 */
public class DB2Database {

    private static final Pattern LOG_PATH = Pattern.compile("Path to log files\\s*=(.*)");

    private final String instName;
    private final String dbName;

    public DB2Database(String instName, String dbName) {
        this.instName = instName;
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    /** The database's log directory, as its configuration gives it; null when it gives none. */
    public String getLogDirectory() throws DB2Exception, IOException {
        String[] lines = DB2Server.run(instName, DB2Server.clp("get", "db", "cfg", "for", dbName));
        for (int i = 0; i < lines.length; i++) {
            Matcher m = LOG_PATH.matcher(lines[i]);
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        return null;
    }
}
