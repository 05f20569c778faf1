/*
 * Supplies the text for a DB2 log directory permissions collector as a ListResourceBundle, whose
 * single "description" key maps to its help text; CLASS_NAME holds the bundle's fully qualified
 * name.
 */
package win.any;

import java.util.ListResourceBundle;

public class DB2LogDirPermsV1Messages extends ListResourceBundle
{
    public static final String CLASS_NAME = "win.any.DB2LogDirPermsV1Messages";
    /**
     * Its value matches the key in contents, so it can serve as the lookup key.
     */
    public static final String description = "description";

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a key-value pair; the embedded newlines split the description into display
     * lines.
     */
    private static final Object contents[][] = {{"description",
            "Collects all DB2 log directory permissions with user and group permissions settings that are not valid.\nThe collector checks the permissions on the database log directory for default or specified users and groups for each database in each instance.\nCommands: FilePerms.exe, Groups.exe\nDefault Parameters:\nParameter Name\nUSER_NAME Default Value: DB2 Instance Owner\nGROUP_NAME Default Value: System group mapped with DB2 SYSADM_GROUP, SYSMAINT_GROUP, or SYSCTRL_GROUP group."}};

}
