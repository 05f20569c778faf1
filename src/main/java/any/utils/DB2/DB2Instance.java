package any.utils.DB2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DB2 instance: its system groups, owner and catalogued databases.
 */
public class DB2Instance {

    private static final Pattern GROUP = Pattern.compile("\\((\\w+_GROUP)\\)\\s*=(.*)");
    private static final Pattern DB_NAME = Pattern.compile("Database name\\s*=(.*)");
    private static final Pattern ENTRY_TYPE = Pattern.compile("Directory entry type\\s*=(.*)");

    private final String instName;

    public DB2Instance(String instName) {
        this.instName = instName;
    }

    public String getInstName() {
        return instName;
    }

    /**
     * The *_GROUP settings of the database manager configuration (SYSADM_GROUP, SYSCTRL_GROUP,
     * SYSMAINT_GROUP, ...), key -> value; "" when unset.
     */
    public Hashtable getSystemGroups() throws DB2Exception, IOException {
        Hashtable groups = new Hashtable();
        String[] lines = DB2Server.run(instName, DB2Server.clp("get", "dbm", "cfg"));
        for (int i = 0; i < lines.length; i++) {
            Matcher m = GROUP.matcher(lines[i]);
            if (m.find()) {
                groups.put(m.group(1), m.group(2).trim());
            }
        }
        return groups;
    }

    /** The owner of the instance directory, DB2INSTPROF\<instance>. */
    public String getInstanceOwner() throws DB2Exception, IOException {
        String instProf = DB2Server.run(instName, new String[] {"db2set", "DB2INSTPROF"})[0].trim();
        return Files.getOwner(new File(instProf, instName).toPath()).getName();
    }

    /**
     * The catalogued databases at a location, name -> DB2Database: "LOCAL" gives the entries of
     * type Indirect, any other location the entries of that type.
     */
    public Hashtable getDatabasesByLocation(String location) throws DB2Exception, IOException {
        String type = "LOCAL".equalsIgnoreCase(location) ? "Indirect" : location;
        Hashtable databases = new Hashtable();
        String[] lines = DB2Server.run(instName, DB2Server.clp("list", "database", "directory"));
        String dbName = null;
        for (int i = 0; i < lines.length; i++) {
            Matcher name = DB_NAME.matcher(lines[i]);
            Matcher entryType = ENTRY_TYPE.matcher(lines[i]);
            if (name.find()) {
                dbName = name.group(1).trim();
            }
            else if (entryType.find() && dbName != null) {
                if (entryType.group(1).trim().equalsIgnoreCase(type)) {
                    databases.put(dbName, new DB2Database(instName, dbName));
                }
                dbName = null;
            }
        }
        return databases;
    }
}
