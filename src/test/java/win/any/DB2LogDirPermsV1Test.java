package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the collector as stubs/run-collector does: surefire sets PATH (DB2's stand-in first),
 * DB2INSTPROF and the working folder; each test lays out its own DB2 state and log directories,
 * using accounts that every Debian machine has (root, daemon, bin). The machines run as root.
 */
public class DB2LogDirPermsV1Test {

    private static final String COLLECTOR = "win.any.DB2LogDirPermsV1";
    private static final Path INSTPROF = Paths.get(System.getenv("DB2INSTPROF"));
    private static final Path LOGS = Paths.get("logs").toAbsolutePath();
    private static final int NAME = 5;
    private static final int FILE_EXISTS = 20;

    private String out;

    @Before
    public void layOut() throws IOException {
        for (Path dir : new Path[] {INSTPROF, LOGS}) {
            if (Files.exists(dir)) {
                try (Stream<Path> all = Files.walk(dir)) {
                    all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(dir);
        }
        for (String tool : new String[] {"Groups.exe", "FilePerms.exe"}) {
            link(tool, Paths.get(System.getProperty("basedir"), "stubs", "windows", tool));
        }
    }

    @Test
    public void describesTheCollector() throws Exception {
        capture(() -> {
            CollectorRunner.main(new String[] {COLLECTOR, "--describe"});
            return null;
        });
        assertTrue(out.contains("Release: 5\nCompatible OS: Windows\nParameters: USER_NAME, GROUP_NAME\n"));
        assertTrue(out.contains("Table WIN_DB2_LOG_DIR_USR_PERMS_V1:\n  INSTANCE_NAME 12 20\n"));
        assertTrue(out.contains("Table WIN_DB2_LOG_DIR_GRP_PERMS_V1:\n  INSTANCE_NAME 12 20\n"));
        assertEquals(42, out.split("\n  ").length - 1);
        assertTrue(out.contains("Collects all DB2 log directory permissions"));
    }

    @Test
    public void defaultsReportTheAccountsThatADirectoryOpenToOthersLetIn() throws Exception {
        Path dir = logDir("open", "root", "root", "rwxr-xr-x");
        instance("DB2", "", "SAMPLE Indirect " + dir);
        Message[] result = collect();
        assertEquals(Arrays.asList(), names(result[0]));
        assertEquals(Arrays.asList("root", "Everyone"), names(result[1]));
        Object[] row = (Object[]) result[1].getDataVector().get(1);
        assertEquals(Arrays.asList("DB2", "SAMPLE", "root", dir.toString()), Arrays.asList(row).subList(0, 4));
        assertEquals("[1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 1]", Arrays.asList(row).subList(6, 21).toString());
        assertTrue(out.contains("HCVHC0063W: The group ADMINISTRATORS does not exist."));
        assertFalse(out.contains("HCVHC0202W"));
    }

    @Test
    public void defaultsFindNoViolationWhenOnlyTheOwnerAndSysadmGroupHoldRights() throws Exception {
        instance("DB2", "SYSADM_GROUP=daemon\n", "SAMPLE Indirect " + logDir("closed", "root", "daemon", "rwxrwx---"));
        Message[] result = collect();
        assertEquals(Arrays.asList(), names(result[0]));
        assertEquals(Arrays.asList(), names(result[1]));
        assertTrue(out.contains("HCVHC0202W"));
    }

    @Test
    public void parametersReplaceTheDefaultsAndGroupMembersBecomeValidUsers() throws Exception {
        instance("DB2", "SYSADM_GROUP=root\n", "SAMPLE Indirect " + logDir("daemons", "daemon", "daemon", "rwxrwx---"));
        Message[] result = collect("USER_NAME=  ", "USER_NAME=bin", "GROUP_NAME=daemon");
        assertEquals(Arrays.asList("BIN"), names(result[0]));
        assertEquals(Arrays.asList(), names(result[1]));
        assertFalse(out.contains("HCVHC0024W"));
    }

    @Test
    public void unknownAccountsAreReportedAsMissingUsersOrGroups() throws Exception {
        instance("DB2", "", "SAMPLE Indirect " + logDir("any", "root", "root", "rwx------"));
        collect("USER_NAME=nosuchuser", "GROUP_NAME=nosuchgroup");
        assertTrue(out.contains("HCVHC0024W: The user NOSUCHUSER does not exist."));
        assertTrue(out.contains("HCVHC0063W: The group NOSUCHGROUP does not exist."));
    }

    @Test
    public void missingToolsAreErrors() throws Exception {
        Files.delete(tool("FilePerms.exe"));
        Message error = collect()[0];
        assertEquals("HCVHC0005E", error.getErrorCode());
        assertTrue(error.getErrorText().contains("FilePerms.exe"));
        Files.delete(tool("Groups.exe"));
        assertTrue(collect()[0].getErrorText().contains("Groups.exe"));
    }

    @Test
    public void noInstanceIsAWarning() throws Exception {
        Message[] result = collect();
        assertEquals(1, result[0].getDataVector().size());
        assertTrue(out.contains("HCVHC0200W"));
    }

    @Test
    public void db2FailuresSkipOnlyTheirDatabaseOrInstance() throws Exception {
        Files.createDirectories(INSTPROF.resolve("BROKEN"));
        Path dir = logDir("good", "root", "root", "rwxr-xr-x");
        instance("DB2", "", "GOOD Indirect " + dir + "\\\nNOLOG Indirect\nREMOTE Remote /nonexistent\n");
        Message[] result = collect();
        assertTrue(out.contains("HCVHC0204W: An error occurred while executing the db2 command on the BROKEN instance."));
        assertTrue(out.contains("HCVHC0205W: An error occurred while executing db2 command on the NOLOG database. "
                + "The database belongs to DB2 instance. SQLCODE: -1013,  SQLSTATE: 42705."));
        assertEquals(Arrays.asList("root", "Everyone"), names(result[1]));
        for (int i = 1; i < result[1].getDataVector().size(); i++) {
            Object[] row = (Object[]) result[1].getDataVector().get(i);
            assertEquals(Arrays.asList("GOOD", dir.toString()), Arrays.asList(row[1], row[3]));
        }
    }

    @Test
    public void aMissingLogDirectoryIsAGroupRowWithNoName() throws Exception {
        instance("DB2", "", "GONE Indirect " + LOGS.resolve("gone"));
        Message[] result = collect();
        assertTrue(out.contains("HCVHC0041W: An error occurred during the GetFileSecurity API call"));
        Object[] row = (Object[]) result[1].getDataVector().get(1);
        assertEquals(Arrays.asList("", (short) 0), Arrays.asList(row[NAME], row[FILE_EXISTS]));
    }

    @Test
    public void filePermsErrorsAndExitCodes() throws Exception {
        instance("DB2", "", "SAMPLE Indirect " + LOGS);
        fakeFilePerms("FILE:a\nERROR:3\nFILE:b\nERROR:512\nFILE:c\nERROR:99\n", "", 0);
        collect();
        assertTrue(out.contains("HCVHC0046W: A security descriptor without a DACL was found while obtaining the file permissions for file a."));
        assertTrue(out.contains("HCVHC0041W: An error occurred during the GetAclInformation API call in the FilePerms.exe "
                + "executable file. The file being processed was b. The error code returned was: 5."));
        assertTrue(out.contains("HCVHC0050W"));

        fakeFilePerms("FILE:a\nUSER_COUNT:2\nUSER:ORPHAN\nTYPE:8\nPERMISSION:10000000000000\n"
                + "USER:NORIGHTS\nTYPE:8\nPERMISSION:00000000000000\nEND_OF_PERMS\n", "", 0);
        assertEquals(Arrays.asList("ORPHAN"), names(collect()[1]));

        fakeFilePerms("FILE:a\nUSER_COUNT:2\nUSER:ROOT\nTYPE:1\nPERMISSION:11111111111111\nEND_OF_PERMS\n", "", 0);
        assertEquals("HCVHC0018E", collect()[0].getErrorCode());
        fakeFilePerms("FILE:a\nUSER_COUNT:x\n", "", 0);
        assertEquals("HCVHC0018E", collect()[0].getErrorCode());

        fakeFilePerms("", "", 1);
        assertEquals("HCVHC0016E", collect()[0].getErrorCode());
        fakeFilePerms("", "access denied", 3);
        assertEquals(2, collect().length);
        assertTrue(out.contains("HCVHC0033W") && out.contains("access denied"));
    }

    private Message[] collect(String... nameValues) throws Exception {
        return (Message[]) capture(() -> CollectorRunner.load(COLLECTOR, Arrays.asList(nameValues)).executeV2());
    }

    private Object capture(Callable<Object> call) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            return call.call();
        } finally {
            System.setOut(saved);
            out = buffer.toString();
            saved.print(out);
        }
    }

    private static List<Object> names(Message table) {
        List<Object> names = new ArrayList<>();
        for (int i = 1; i < table.getDataVector().size(); i++) {
            names.add(((Object[]) table.getDataVector().get(i))[NAME]);
        }
        return names;
    }

    private static void instance(String name, String dbmCfg, String databases) throws IOException {
        Path dir = Files.createDirectories(INSTPROF.resolve(name));
        Files.write(dir.resolve("dbm.cfg"), dbmCfg.getBytes());
        Files.write(dir.resolve("databases"), (databases + "\n").getBytes());
    }

    private static Path logDir(String name, String owner, String group, String perms) throws IOException {
        Path dir = Files.createDirectories(LOGS.resolve(name));
        UserPrincipalLookupService accounts = dir.getFileSystem().getUserPrincipalLookupService();
        Files.setOwner(dir, accounts.lookupPrincipalByName(owner));
        Files.getFileAttributeView(dir, PosixFileAttributeView.class).setGroup(accounts.lookupPrincipalByGroupName(group));
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString(perms));
        return dir;
    }

    private static Path tool(String name) {
        return Paths.get(".\\scripts\\" + COLLECTOR + "\\" + name).toAbsolutePath();
    }

    private static void link(String name, Path target) throws IOException {
        Files.deleteIfExists(tool(name));
        Files.createSymbolicLink(tool(name), target);
    }

    /** Puts in FilePerms.exe's place a script that writes the given output (as UTF-16) and exits with rc. */
    private static void fakeFilePerms(String stdout, String stderr, int rc) throws IOException {
        Files.write(LOGS.resolve("fake.out"), ("\n" + stdout).getBytes(StandardCharsets.UTF_16));
        Files.write(LOGS.resolve("fake.err"), stderr.getBytes(StandardCharsets.UTF_16));
        Path script = LOGS.resolve("fake.sh");
        Files.write(script, ("#!/bin/sh\ncat '" + LOGS + "/fake.out'\ncat '" + LOGS + "/fake.err' >&2\nexit " + rc + "\n").getBytes());
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        link("FilePerms.exe", script);
    }
}
