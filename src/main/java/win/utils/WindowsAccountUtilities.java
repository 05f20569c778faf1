package win.utils;

import any.common.RuntimeHelper;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Windows groups and their members, read with the collector's Groups.exe. Its output has one
 * line a group: the group's name, a colon, and its members separated by commas.
 */
public class WindowsAccountUtilities {

    /** The collector is handed to getGroupUsers, which runs its Groups.exe. */
    public WindowsAccountUtilities(CollectorV2 collector) {
    }

    /** Runs groupsExe and returns upper-cased group name -> Vector of its members' names. */
    public Hashtable getGroupUsers(String groupsExe, CollectorV2 collector) throws IOException, InterruptedException {
        Hashtable groupUsers = new Hashtable();
        Process process = RuntimeHelper.exec(groupsExe, new String[0], collector);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon < 1) {
                    continue;
                }
                Vector members = new Vector();
                String[] names = line.substring(colon + 1).split(",");
                for (int i = 0; i < names.length; i++) {
                    if (names[i].trim().length() > 0) {
                        members.add(names[i].trim());
                    }
                }
                groupUsers.put(line.substring(0, colon).trim().toUpperCase(), members);
            }
        }
        int rc = process.waitFor();
        if (rc != 0) {
            throw new IOException(groupsExe + " ended with exit code " + rc);
        }
        return groupUsers;
    }

    /**
     * Adds to users the members of group (looked up upper-cased in groupUsers) that it lacks,
     * upper-cased when upperCase is true.
     */
    public void addGroupMembers(Vector users, String group, Hashtable groupUsers, boolean upperCase) {
        Vector members = (Vector) groupUsers.get(group.toUpperCase());
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            String member = (String) members.get(i);
            if (upperCase) {
                member = member.toUpperCase();
            }
            if (!users.contains(member)) {
                users.add(member);
            }
        }
    }
}
