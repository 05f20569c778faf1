package win.any;

import any.common.CollectorException;
import any.common.Logger;
import any.common.RuntimeHelper;
import any.utils.DB2.DB2Database;
import any.utils.DB2.DB2Exception;
import any.utils.DB2.DB2Instance;
import any.utils.DB2.DB2Server;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import win.utils.WindowsAccountUtilities;

public class DB2LogDirPermsV1 extends CollectorV2 {

	/*********************************************************
	 * Collector description (release id)
	 **********************************************************/
    private static final int RELEASE = 5;
	/*********************************************************
	 * Collector tables.
	 **********************************************************/
    private static final String[] TABLENAME = new String[] { "WIN_DB2_LOG_DIR_USR_PERMS_V1", "WIN_DB2_LOG_DIR_GRP_PERMS_V1" };

	private static final String DESCRIPTION = "Description: Collects all DB2 log directory permissions with user and group permissions settings that are not valid.\nThe collector checks the permissions on the database log directory for default or specified users and groups for each database in each instance.\nCommands: FilePerms.exe, Groups.exe\nDefault Parameters:\nParameter Name\nUSER_NAME       Default Value: DB2 Instance Owner\nGROUP_NAME      Default Value: System group mapped with DB2 SYSADM_GROUP, SYSMAINT_GROUP, or SYSCTRL_GROUP group.";
	private static final String[] PARAMETERS = new String[] { "USER_NAME", "GROUP_NAME" };
	private static final String[] COMPATIBLE_OS = new String[] { "Windows" };


	/*********************************************************
	 * Output parameters
	 **********************************************************/
	private static final Column[][] TABLE_DEFINITION = new Column[][] {

		new Column[] {
			new Column( "INSTANCE_NAME", Types.VARCHAR, 20),
			new Column( "DATABASE_NAME", Types.VARCHAR, 20),
			new Column( "INSTANCE_OWNER", Types.VARCHAR, 100),
			new Column( "LOG_DIRECTORY", Types.VARCHAR, 256),
			new Column( "DOMAIN_NAME", Types.VARCHAR, 64),
			new Column( "USER_NAME", Types.VARCHAR, 32),
			new Column( "FILE_READ_DATA", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_DATA", Types.SMALLINT, 0),
			new Column( "FILE_APPEND_DATA", Types.SMALLINT, 0),
			new Column( "FILE_READ_EA", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_EA", Types.SMALLINT, 0),
			new Column( "FILE_EXECUTE", Types.SMALLINT, 0),
			new Column( "FILE_DELETE_CHILD", Types.SMALLINT, 0),
			new Column( "FILE_READ_ATTRIBUTE", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0),
			new Column( "DELETE", Types.SMALLINT, 0),
			new Column( "READ_CONTROL", Types.SMALLINT, 0),
			new Column( "WRITE_DAC", Types.SMALLINT, 0),
			new Column( "WRITE_OWNER", Types.SMALLINT, 0),
			new Column( "SYNCHRONIZE", Types.SMALLINT, 0),
			new Column( "FILE_EXISTS", Types.SMALLINT, 0)
		},
		new Column[] {
			new Column( "INSTANCE_NAME", Types.VARCHAR, 20),
			new Column( "DATABASE_NAME", Types.VARCHAR, 20),
			new Column( "INSTANCE_OWNER", Types.VARCHAR, 100),
			new Column( "LOG_DIRECTORY", Types.VARCHAR, 256),
			new Column( "DOMAIN_NAME", Types.VARCHAR, 64),
			new Column( "GROUP_NAME", Types.VARCHAR, 256),
			new Column( "FILE_READ_DATA", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_DATA", Types.SMALLINT, 0),
			new Column( "FILE_APPEND_DATA", Types.SMALLINT, 0),
			new Column( "FILE_READ_EA", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_EA", Types.SMALLINT, 0),
			new Column( "FILE_EXECUTE", Types.SMALLINT, 0),
			new Column( "FILE_DELETE_CHILD", Types.SMALLINT, 0),
			new Column( "FILE_READ_ATTRIBUTE", Types.SMALLINT, 0),
			new Column( "FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0),
			new Column( "DELETE", Types.SMALLINT, 0),
			new Column( "READ_CONTROL", Types.SMALLINT, 0),
			new Column( "WRITE_DAC", Types.SMALLINT, 0),
			new Column( "WRITE_OWNER", Types.SMALLINT, 0),
			new Column( "SYNCHRONIZE", Types.SMALLINT, 0),
			new Column( "FILE_EXISTS", Types.SMALLINT, 0)
		}
	};


	/*********************************************************
	 * Collector name
	 **********************************************************/
	private final String COLLECTOR_NAME = this.getClass().getName();




	/*********************************************************
	 * Collector messages catalog and method name constants.
	 **********************************************************/
	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	private static final String EXECUTE_METHOD_NAME = "executeV2()";


    /*********************************************************
     * Command names.
     **********************************************************/
	private static final String GROUPS_EXECUTABLE = "Groups.exe";
	private static final String FILE_PERMS_EXECUTABLE = "FilePerms.exe";



    /*********************************************************
     * Constants for executable file parameters.
     **********************************************************/
	/** "-d" flag. */
	private static final String DOMAIN_NAME_OPTION = "-d";

	/** "-t" flag. */
	private static final String TYPE_OPTION = "-t";

	/** "-u" option. */
	private static final String USER_NAME_OPTION = "-u";


	/*********************************************************
	 * Constants for FilePerms.
	 **********************************************************/
	/** Return mode. */
	private static final int RET_MODE = 1;

	/** Memory allocation error. */
	private static final int WARN_MEMERR = 2;

	/** Retrieved security descriptor without a DACL. */
	private static final int WARN_NODACL = 3;

	/** Invalid SID in access mask. */
	private static final int WARN_INVALIDSID = 4;

	/** Unknown type of the access control entry. */
	private static final int WARN_INVALIDACE = 5;

	/** API GetAclInformation. */
	private static final int API_ACL = 12;
	private static final String ACL = "GetAclInformation";

	/** API GetAce. */
	private static final int API_ACE = 13;
	private static final String ACE = "GetAce";

	/** API LookupAccount. */
	private static final int API_ACLOOKUP = 14;
	private static final String ACLOOKUP = "LookupAccount";

	/** API LookupAccountSid. */
	private static final int API_SIDLOOKUP = 15;
	private static final String SIDLOOKUP = "LookupAccountSid";

	/** API GetFileSecurity. */
	private static final int API_FILESEC = 16;
	private static final String FILESEC = "GetFileSecurity";

	/** API GetSecurityDescriptorDacl. */
	private static final int API_SECDESDACL = 17;
	private static final String SECDESDACL = "GetSecurityDescriptorDacl";

	/** API GetEffectiveRightsFromAcl. */
	private static final int API_EFFRIGHTS = 11;
	private static final String EFFRIGHTS = "GetEffectiveRightsFromAcl";


	/** Type of account is user. */
	private static final String USER = "1";

	/** Type of account is local group. */
	private static final String GROUP = "2";

	/** Type of account is alias. */
	private static final String ALIAS = "4";

	/** Type of account is well known group. */
	private static final String WELL_KNOWN_GROUP = "5";



	/*********************************************************
	 * Miscellaneous constants.
	 **********************************************************/
	private final String COMMAND_TOKEN_SEPARATOR = " ";
	private final String ATTRIBUTE_VALUE_SEPARATOR = ":";
	/**
	 * TRUE and FALSE are the values written to the flag columns. FALSE+"" also gives the "0"
	 * character searched for in a flag string.
	 */
	private static final short TRUE = 1;
	private static final short FALSE = 0;

	/**
	 * Used in place of SYSADM_GROUP when an instance has none set.
	 */
	private static final String DEFAULT_ADMIN_GROUP = "ADMINISTRATORS";
	private static final String db2SysAdmGroupToken = "SYSADM_GROUP";
	private static final String db2SysCtrlGroupToken = "SYSCTRL_GROUP";
	private static final String db2SysMaintGroupToken = "SYSMAINT_GROUP";


    /*********************************************************
     * Tokens for executable file's output.
     **********************************************************/
    private static final String FILE_TOKEN = "FILE:";
    private static final String ERROR_TOKEN = "ERROR:";
    private static final String USER_TOKEN = "USER:";
    private static final String TYPE_TOKEN = "TYPE:";
    private static final String PERMISSION_TOKEN = "PERMISSION:";
    private static final String USER_COUNT_TOKEN = "USER_COUNT:";
    private static final String END_OF_PERMS_TOKEN = "END_OF_PERMS";



	/*********************************************************
	 * Private fields.
	 **********************************************************/

	private int violationCount = 0;

    private Logger logger = new Logger(this);

    /**
     * Key: log directory, Value: database name to which the log directory belongs.
     */
    private HashMap logDirs = null;

	private Message[] stats = null;

	private Vector instValidUsers;
	private Vector instValidGroups;


	/*********************************************************
	 *  Public methods of the collector.
	 **********************************************************/

	/**
	 * This method returns a list of supported operating systems that this
	 * collector can collect data from.
	 * @return - array of compatible operating systems
	 */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}


	/**
	 * This method returns the release number of this collector.
	 * @return - release number
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}


	/**
	 * This method returns a description of the collector.
	 * @return - collector description
	 */
	public String getDescription() {
		return DESCRIPTION;
	}


	/**
	 * This method returns a description of all parameters supported by this collector.
	 * @return - collector parameters
	 */
	public Vector getParameters() {
		Vector params = new Vector();
		params.addAll( Arrays.asList( PARAMETERS));
		return params;
	}


	/**
	 * This method returns a description of all tables populated by this collector.
	 * @return - collector tables
	 */
	public CollectorTable[] getTables() {
		CollectorTable[] ret = new CollectorTable[TABLENAME.length];
		for(int i=0; i<TABLENAME.length;i++) {
			ret[i] = new CollectorTable(TABLENAME[i]);
			for( int j=0; j<TABLE_DEFINITION[i].length; j++) {
				ret[i].addColumn( TABLE_DEFINITION[i][j]);
			}
		}
		return ret;
	}


	/**
	 * This method executes the collector and returns the collected data.
	 *
	 * @return - collected data tables
	 */
	public Message[] executeV2() {
		Message[] msg;
		logger.setAppendToStdout(true);
		logger.logCollectorEntryInformation();
        try {
            msg = internalExecute();
        }
        catch (CollectorException ce) {
            // A CollectorException supplies its own messages; any other exception is turned into
            // generic error messages.
            return ce.getErrorMessages(this);
        }
        catch (Exception e) {
            stackTrace(e, this, EXECUTE_METHOD_NAME);
            exit(this, EXECUTE_METHOD_NAME);

            return CollectorException.createErrorMessagesFromException(this, e);
        }
        logger.logResultMessages(msg);
        return msg;
    }

    /* ------------------------------------------------------------ */
    public Message[] internalExecute() throws CollectorException {
        try {
            // command names.
			String groupsExecutablePath = null;
            String filePermsExecutablePath = null;

            entry(this, EXECUTE_METHOD_NAME);

            // Row 0 of each table message holds the column names, and violation rows are appended
            // after it. A result with only header rows means no violations.
            stats = new Message[TABLENAME.length];
            Vector[] vBlank = new Vector[TABLENAME.length];
            CollectorV2.CollectorTable data[] = getTables();

            for(int i=0;i<TABLENAME.length;i++) {
                stats[i] = new Message(TABLENAME[i]);
                vBlank[i] = data[i].getColumns();
                String[] listOfColumns = new String[vBlank[i].size()];
                for(int j=0; j<vBlank[i].size(); j++){
                    listOfColumns[j] = ((Column)(vBlank[i].elementAt(j))).getName();
                }
                stats[i].getDataVector().addElement(listOfColumns);
            }

            // ARGS: Get user and group input parameters.
			Vector owners = getParameterValues(PARAMETERS[0]);
			Vector groups = getParameterValues(PARAMETERS[1]);

			// Remove null and empty values.
			removeNullEmptyValues( owners);
			removeNullEmptyValues( groups);

            // Obtain command names.
            ClassLoader cl = this.getClass().getClassLoader();
            String collectorClassName;
            if (cl instanceof CollectorClassLoader) {
                collectorClassName = ((CollectorClassLoader) cl).getCollectorClassName();
            }
            else {
                collectorClassName = this.getClass().getName();
            }
		    // The executables are looked up relative to the working directory, under
		    // scripts\<collector class name>. The name comes from CollectorClassLoader when that
		    // loader loaded this class.
		    groupsExecutablePath = ".\\scripts\\" + collectorClassName + "\\" + GROUPS_EXECUTABLE;
            filePermsExecutablePath = ".\\scripts\\" + collectorClassName + "\\" + FILE_PERMS_EXECUTABLE;

            // Verify that the groups executable file exists.
		    if (!new File(groupsExecutablePath).exists()) {
                Message[] msg = new Message[1];
                msg[0] = this.errorMessage(
					"HCVHC0005E",
            		COMMON_MESSAGE_CATALOG,
                    "The {0} command was not found.",
                    new Object[] {groupsExecutablePath}
                    );
                return msg;
		    }

            // Verify that the FilePerms executable file exists.
		    if (!new File(filePermsExecutablePath).exists()) {
                Message[] msg = new Message[1];
                msg[0] = this.errorMessage(
					"HCVHC0005E",
            		COMMON_MESSAGE_CATALOG,
                    "The {0} command was not found.",
                    new Object[] {filePermsExecutablePath}
                    );
                return msg;
		    }


			DB2Instance instance = null;
            String instanceOwner = null;
            String instName = null;
            String logDirectory = null;
            String dbName = null;
			DB2Database database = null;
            // These counts are taken after empty values are removed, so zero means the parameter
            // was absent or all blank.
            int numGroups = groups.size();
            int numUsers = owners.size();


			DB2Server dbserver = new DB2Server();
			logger.info("DB2Server processed");

			/*
			 * Get all DB2 instances.
 			 */
            Hashtable all_instances = dbserver.getAllInstances();
			logger.info("Number of DB2 instances found: " + (all_instances != null ? all_instances.size() : 0));

			WindowsAccountUtilities winUtils = new WindowsAccountUtilities( this);

			// violationCount counts rows in both tables across all instances. It is reset for each
			// run, and zero at the end triggers HCVHC0202W.
			violationCount = 0;


			if ((all_instances != null) && !all_instances.isEmpty()) {
				Hashtable systemGroups = null;
                String sysadmgrp = null;
                String sysmaintgrp = null;
                String sysctrlgrp = null;
                // logDirs is created once and shared by all instances. A directory seen under two
                // instances maps to the last database processed.
                logDirs = new HashMap();

				// Start with a list of all the -u users.
				Vector allValidUsers = new Vector();
				Vector allValidGroups = new Vector();
				Vector instUsersGroups = null;

				Hashtable groupUsers;

				// Get all Windows users and groups.
				groupUsers = winUtils.getGroupUsers( GROUPS_EXECUTABLE, this);

				if( numUsers > 0) {
					allValidUsers.addAll( owners);
				}

				// If there are members of the -g groups,
				// add them to the list of valid users.
				if( numGroups > 0) {
					for( int i = 0; i < numGroups; i++) {
						winUtils.addGroupMembers( allValidUsers, (String) groups.get( i), groupUsers, true);
					}
					allValidGroups.addAll( groups);
				}

				for(Enumeration e = all_instances.elements();e.hasMoreElements();) {
					// Initialize valid users and groups for each instance.
					instValidUsers = new Vector();
					instValidGroups = new Vector();

			        StringBuffer logFilesSB = new StringBuffer();
					Vector logDirsV = new Vector();

					instance = (DB2Instance)e.nextElement();
					instName = instance.getInstName();
					logger.debug("Processing DB2 instance: '" + instName + "'");

					// Each instance starts from copies of the run-wide lists, so the DB2 groups
					// and owner of one instance do not carry into the next.
					instValidGroups.addAll( allValidGroups);
					instValidUsers.addAll( allValidUsers);

					try {
					    // Add valid DB2 groups and their users.
					    if( numGroups <= 0) {
							systemGroups = instance.getSystemGroups();
				            sysadmgrp = (String)systemGroups.get(db2SysAdmGroupToken);

				            if((sysadmgrp != null) && (sysadmgrp.length() > 0)) {
							    instValidGroups.add( sysadmgrp);
							    winUtils.addGroupMembers( instValidUsers, sysadmgrp, groupUsers, true);
						    }
					        else {
						       instValidGroups.add( DEFAULT_ADMIN_GROUP);
							   winUtils.addGroupMembers( instValidUsers, DEFAULT_ADMIN_GROUP, groupUsers, true);
						    }

				            sysctrlgrp = (String)systemGroups.get(db2SysCtrlGroupToken);

				            if((sysctrlgrp != null) && (sysctrlgrp.length() > 0)) {
							    instValidGroups.add( sysctrlgrp);
							    winUtils.addGroupMembers( instValidUsers, sysctrlgrp, groupUsers, true);
						    }

					        sysmaintgrp = (String)systemGroups.get(db2SysMaintGroupToken);

				            if((sysmaintgrp != null) && (sysmaintgrp.length() > 0)) {
							    instValidGroups.add( sysmaintgrp);
							    winUtils.addGroupMembers( instValidUsers, sysmaintgrp, groupUsers, true);
						    }
						}

						// Add the valid DB2 user - instance owner.
						instanceOwner = instance.getInstanceOwner();
						logger.debug("DB2 instance: '" + instName + "', owner: '" + instanceOwner + "'");

						// The owner is added only when no USER_NAME was given. It is upper-cased
						// to match the parameter values, and it is not added twice.
						if( (numUsers <= 0) && (instanceOwner != null)) {
							if( ! instValidUsers.contains( instanceOwner.toUpperCase())) {
								instValidUsers.add( instanceOwner.toUpperCase());
							}
						}

						logger.debug("All valid user names are: '" + instValidUsers + "'");
						logger.debug("All valid group names are: '" + instValidGroups + "'");

						// Get all local databases.
						Hashtable databases = instance.getDatabasesByLocation("LOCAL");
						logger.debug("Number of local databases retrieved: " + (databases != null ? databases.size() : 0));
						if(databases != null) {
							for(Enumeration e1 = databases.elements();e1.hasMoreElements();) {
								try {
									database = (DB2Database)e1.nextElement();
									dbName = database.getDbName();
									logger.debug("Processing database: '" + dbName + "'");
									logDirectory = database.getLogDirectory();
									logger.debug("Log directory: '" + logDirectory + "'");
								} catch(DB2Exception d2e) {
									stackTrace(d2e, this, EXECUTE_METHOD_NAME);
									logMessage(
										"HCVHC0205W",
										COMMON_MESSAGE_CATALOG,
										"An error occurred while executing db2 command on the {0} database. "
									  + "The database belongs to {1} instance. "
									  + "SQLCODE: {2},  SQLSTATE: {3}.",
										new Object[] {dbName, instName, d2e.getSQLCode(), d2e.getSQLState()}
										);
									// Only this database is skipped; the rest of the instance is
									// still processed.
									continue;
								}

								//if the log directory is known
								if(logDirectory != null) {
									//if the last character of log directory is '\\' then get rid of it.
									if(logDirectory.endsWith("\\")) {
										// Only one trailing backslash is removed. The trimmed path
										// is both the logDirs key and the FilePerms argument, so
										// reportViolation can map the directory back to its
										// database. When two databases share a directory, the
										// later put wins.
										logDirectory = logDirectory.substring(0, logDirectory.length()-1);
									}
									logDirs.put(logDirectory, dbName);
									logFilesSB.append("\"").append(logDirectory).append("\" ");
									logDirsV.add("\"" + logDirectory + "\"");
								}
							}//for(.........
						}//if(databases != null)

						//if there are log directories for the databases of the instance being processed
						if(logFilesSB.toString().length() > 0) {
				    		addPermissionRecord(instName, instanceOwner, filePermsExecutablePath, logFilesSB, logDirsV);
						}
					} catch(DB2Exception d2e) {
				    	stackTrace(d2e, this, EXECUTE_METHOD_NAME);
				    	logMessage(
							"HCVHC0204W",
							COMMON_MESSAGE_CATALOG,
							"An error occurred while executing the db2 command on the {0} instance. "
						  + "SQLCODE: {1},  SQLSTATE: {2}.",
							new Object[] {instName, d2e.getSQLCode(), d2e.getSQLState()}
							);
					}//try
				}//for instances
				if( violationCount == 0) {
                    logMessage(
						"HCVHC0202W",
						COMMON_MESSAGE_CATALOG,
						"No record was found that violates the security check for the collector {0}.",
						new Object[] {COLLECTOR_NAME}
						);
				}
		    }//if num of db2 instances > 0
			else {
				logMessage(
					"HCVHC0200W",
					COMMON_MESSAGE_CATALOG,
					"No DB2 instance is configured on the client system."
					);
	    	}
        } catch (LocalizedException le) {
            // A LocalizedException from addPermissionRecord lands here, so one bad FilePerms
            // output discards the rows from every instance.
            stackTrace(le, this, EXECUTE_METHOD_NAME);
            Message[] msg = new Message[1];
            msg[0] = errorMessage(le);
          	return msg;
        } catch (Exception ee) {
            stackTrace(ee, this, EXECUTE_METHOD_NAME);
            Message[] msg = new Message[1];
            msg[0] = errorMessage(
 					"HCVHC0000E",
					COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method.  "
				  + "The following exception was not handled: {2}",
					new Object[] {COLLECTOR_NAME, EXECUTE_METHOD_NAME, ee.getClass().getName()}
					);
            return msg;
        } catch (Throwable t) {
            stackTrace(t, this, EXECUTE_METHOD_NAME);
            exit(this, EXECUTE_METHOD_NAME);
            Message[] msg = new Message[1];
            msg[0] = errorMessage(
 					"HCVHC0000E",
					COMMON_MESSAGE_CATALOG,
					"The {0} collector encountered an exception in the {1} method. "
				  + "The following exception was not handled: {2}",
					new Object[] {COLLECTOR_NAME, EXECUTE_METHOD_NAME, t.getClass().getName()}
					);
            return msg;
        } finally {
            exit(this, EXECUTE_METHOD_NAME);
        }
		// stats is returned even when no instance was found, holding only the header rows.
		return stats;
    }



	/*********************************************************
	 * Private methods of the collector.
	 **********************************************************/
	/**
	 * Removes null and empty string elements from the specified vector.
	 * @param values the vector reference containing the values to process.
	 */
	private void removeNullEmptyValues( Vector values) {
		String entryValue = null;

		entry( this, "removeNullEmptyValues(Vector)");

		for( int i = 0; i < values.size(); i++) {
		    // Kept values are upper-cased so they compare equal to the upper-cased instance owner.
		    if( (values.elementAt( i) != null) && (((String) values.elementAt( i)).trim().length() != 0)) {
		    	// Make user and group names upper case.
		        values.setElementAt( ((String) values.get( i)).toUpperCase(), i);
		    }
		    else {
		        values.remove( i);
		        // After a removal the next element shifts into slot i, so the index is stepped
		        // back to test it.
		        i--;
		    }
		}

		exit( this, "removeNullEmptyValues(Vector)");
	}



	/* ------------------------------------------------------------ */
	/**
	 * Get the permissions for the specified log directories and tries to convert them to grade records (data vectors).
	 *
	 * @param instName
	 * @param filePermsExecutablePath the complete path to the FilePerms executable file.
	 * @param logDirsSB a StringBuffer with the log directories to check separated by " "
	 */
	private void addPermissionRecord(String instName, String dbOwner, String filePermsExecutablePath,
		StringBuffer logDirsSB, Vector logFiles) throws LocalizedException, InterruptedException {

		int rc = 0;
		Process proc = null;
		BufferedReader stdOutFromFilePerms = null;
		BufferedReader stdErrFromFilePerms = null;
		String currentFile = null;
		String type = null;
		String perms = null;
		int numExpectedAcctsProcessed = 0;
		int numAcctsProcessed = 0;
		String usrName = null;
		StringBuffer groups = new StringBuffer();
		String commandAndParams = null;

		entry( this, "addPermissionRecord(String, String, String, StringBuffer)");

		/*
		 * Put all the valid groups in a groups buffer.
		 * First the users.
		 */
		groups.append( "\"");

		// The account list is one quoted, comma-terminated string of users then groups. For
		// example, one user DB2ADMIN and one group ADMINISTRATORS give "DB2ADMIN,ADMINISTRATORS,".
		for( int j = 0; j < instValidUsers.size(); j++) {
			groups.append( (String)instValidUsers.get( j));
			groups.append( ",");
		}

		// Now the groups
		for( int j = 0; j < instValidGroups.size(); j++) {
		  	groups.append( (String)instValidGroups.get( j));
		  	groups.append( ",");
		}

		groups.append( "\"");

	    // Construct the command.
	    StringBuffer sb = new StringBuffer();

	    sb.append( filePermsExecutablePath + COMMAND_TOKEN_SEPARATOR);
	    sb.append( DOMAIN_NAME_OPTION + COMMAND_TOKEN_SEPARATOR);
	    sb.append( TYPE_OPTION + COMMAND_TOKEN_SEPARATOR);
	    sb.append( USER_NAME_OPTION + COMMAND_TOKEN_SEPARATOR);
	    sb.append( groups.toString() + COMMAND_TOKEN_SEPARATOR);
	    sb.append( logDirsSB.toString());
	    commandAndParams = sb.toString();

	    // Execute the command.
		try {
			logger.debug("Executing command: '" + commandAndParams + "'");
     		Object[] tmpFiles = logFiles.toArray();
     		// Four fixed slots come before the directories: "-d", "-t", "-u" and the quoted
     		// account list.
     		String[] cmdLineParam = new String[tmpFiles.length + 4];
     		// FilePerms -d -t -u <groups> <file1> [file2] ... [filen]
                cmdLineParam[0] = DOMAIN_NAME_OPTION;
		      	cmdLineParam[1] = TYPE_OPTION;
		      	cmdLineParam[2] = USER_NAME_OPTION;
		      	cmdLineParam[3] = groups.toString();
		      	System.arraycopy(tmpFiles, 0, cmdLineParam, 4, tmpFiles.length);

		    // The directories go as separate arguments, each already wrapped in quotes.
		    // commandAndParams is built only for logs and messages and is never executed itself.
		    proc = RuntimeHelper.exec( FILE_PERMS_EXECUTABLE, cmdLineParam, this);

			// FilePerms output is decoded as 16-bit Unicode text; any other charset would garble
			// every token match.
			stdOutFromFilePerms = new BufferedReader( new InputStreamReader( proc.getInputStream(),"UNICODE"));
			stdErrFromFilePerms = new BufferedReader( new InputStreamReader( proc.getErrorStream(),"UNICODE"));
		} catch (IOException ie) {
			stackTrace(ie, this, "addPermissionRecord(String, String, String, StringBuffer)");
			throw new LocalizedException(
				"HCVHC0012E",
		        COMMON_MESSAGE_CATALOG,
				"An error occurred attempting to run the following executable file: {0}.",
				new Object[] {FILE_PERMS_EXECUTABLE}
				);
		}

	    String line = null;

	    try {
			// Skip the first character of the output.
			stdOutFromFilePerms.read();

			while ((line = stdOutFromFilePerms.readLine()) != null) {
                logger.debug("Processing FilePerms output line: '" + line + "'");
				if ((line.trim().length()) == 0) {
					continue;
				}

				/*
				 * Get the resource name.
				 */
				if (line.startsWith(FILE_TOKEN)) {
					currentFile = getParamValue( line, ATTRIBUTE_VALUE_SEPARATOR);
                    String dbName = (String)logDirs.get(currentFile);
                    logger.debug("Processing the permissions of the log file: '" + currentFile + "' of database: '" + dbName + "'");
					// A new FILE: line first checks that the previous file's PERMISSION count
					// matched its USER_COUNT, so a short block is caught even without
					// END_OF_PERMS. The exception is not caught per instance; it ends the run and
					// drops all rows collected so far.
					if( numExpectedAcctsProcessed != numAcctsProcessed) {
						StringBuffer sb2 = new StringBuffer();
						sb2.append("New file encountered, but number of previously parsed entries differ: ");
						sb2.append(numAcctsProcessed);
						sb2.append(" / ");
						sb2.append(numExpectedAcctsProcessed);
						String computedNumberOfAccountsDiffersMsg = sb2.toString();
						logger.error(computedNumberOfAccountsDiffersMsg);
						throw new LocalizedException(
							"HCVHC0018E",
				        	COMMON_MESSAGE_CATALOG,
							"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
							new Object[] {commandAndParams, computedNumberOfAccountsDiffersMsg}
							);
					}
					numAcctsProcessed = 0;
					numExpectedAcctsProcessed = 0;
					continue;
            	}

			  /*
			   * Get the number of accounts found in the ACL.
			   */
			  	if( line.startsWith( USER_COUNT_TOKEN)) {
					try {
			  			// getParamValue returns null when the line has no ':', and parseInt
			  			// rejects that with NumberFormatException too, so both cases end as
			  			// HCVHC0018E.
			  			numExpectedAcctsProcessed = Integer.parseInt( getParamValue( line, ATTRIBUTE_VALUE_SEPARATOR));
					} catch( NumberFormatException nfe) {
						throw new LocalizedException(
							"HCVHC0018E",
				        	COMMON_MESSAGE_CATALOG,
							"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
							new Object[] {commandAndParams, new String( line)}
							);
					}
					continue;
			  	}

				/*
				 * Get the type of account being processed.
				 */
				if( line.startsWith( TYPE_TOKEN)) {
				    // type, and usrName below, persist until the next TYPE: or USER: line. Each
				    // PERMISSION line is therefore checked against the most recent account seen.
				    type = getParamValue( line, ATTRIBUTE_VALUE_SEPARATOR);
				}
				else if( line.startsWith( PERMISSION_TOKEN)) {
					/*
					 * Account's access rights.
					 */
					perms = line.substring( line.lastIndexOf( ATTRIBUTE_VALUE_SEPARATOR));
					perms = getParamValue( perms, ATTRIBUTE_VALUE_SEPARATOR);
                    logger.debug("Processing account: '" + usrName + "', type: '" + type + "', permissions: '" + perms+ "'");
					processPermissions(instName, dbOwner, currentFile, usrName, type, perms);
					numAcctsProcessed++;
				}
				/*
				 * Check if this is the last line on which was specified the permissions
				 * for a file.
				 */
				else if(line.startsWith( END_OF_PERMS_TOKEN)) {
					if( numExpectedAcctsProcessed != numAcctsProcessed) {
						StringBuffer sb2 = new StringBuffer();
						sb2.append("Processed accounts: ");
						sb2.append(numAcctsProcessed);
						sb2.append(", but should be: ");
						sb2.append(numExpectedAcctsProcessed);
						String computedNumberOfAcctsAfterProcessingIsWrongMsg = sb2.toString();
						logger.error(computedNumberOfAcctsAfterProcessingIsWrongMsg);
						throw new LocalizedException(
							"HCVHC0018E",
				        	COMMON_MESSAGE_CATALOG,
							"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
							new Object[] {commandAndParams, computedNumberOfAcctsAfterProcessingIsWrongMsg}
							);
					}
				}
			  /*
			   * Check if the executable file returned an error.
			   */
			  	else if( line.startsWith( ERROR_TOKEN)) {
					// An ERROR line with "USER:" past its start names an account FilePerms could
					// not resolve. The name after the last ':' is reported as a missing group when
					// it is in the valid group list, otherwise as a missing user. Neither case
					// adds a record or counts toward numAcctsProcessed.
					if( line.indexOf( USER_TOKEN) > 0) {
						String usr = line.substring( line.lastIndexOf( ATTRIBUTE_VALUE_SEPARATOR)+1).trim();
						if( instValidGroups.contains( usr)) {
							logMessage(
								"HCVHC0063W",
				        		COMMON_MESSAGE_CATALOG,
								"The group {0} does not exist.",
								new Object[] {usr}
								);
						}
						else {
							logMessage(
								"HCVHC0024W",
				        		COMMON_MESSAGE_CATALOG,
								"The user {0} does not exist.",
								new Object[] {usr}
								);
						}
					}
					else {
						// Read the message and log it.
						  //skip the portion of the line before :
						  String retCode = line.substring(ERROR_TOKEN.length());
						// The text after "ERROR:" must be a plain decimal number, and parseLong
						// does not trim it. A NumberFormatException is not caught in this method,
						// so it ends the whole run with the generic error from internalExecute.
						logErrorForCode( Long.parseLong( retCode), currentFile);
						// After the error is logged, an empty-name group row marks this file's
						// permissions as unreadable.
						processPermissions(instName, dbOwner, currentFile, "", GROUP, "");
					}

  				}
			  else if (line.startsWith( USER_TOKEN)) {
					/*
					 * Get the name of the user.
					 */
				    usrName = line.substring(USER_TOKEN.length());
				}
			}

			// The last file has no following FILE: line, so its count is checked once stdout ends.
			if( numExpectedAcctsProcessed != numAcctsProcessed) {
				StringBuffer sb2 = new StringBuffer();
				sb2.append("Processed accounts: ");
				sb2.append(numAcctsProcessed);
				sb2.append(", but should be: ");
				sb2.append(numExpectedAcctsProcessed);
				String computedNumberOfAcctsAfterProcessingIsWrongMsg = sb2.toString();
				logger.error(computedNumberOfAcctsAfterProcessingIsWrongMsg);
				throw new LocalizedException(
        			"HCVHC0018E",
	            	COMMON_MESSAGE_CATALOG,
					"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
					new Object[] {commandAndParams, computedNumberOfAcctsAfterProcessingIsWrongMsg}
					);
			}

			// Waiting only after stdout has been read to the end keeps the process from stalling
			// on a full output pipe.
			rc = proc.waitFor();

			switch(rc) {
				case 0:
					// If the return code is 0, then FilePerm executed successfully.
					break;
				case RET_MODE:
					// Setting stdout to binary mode failed.
					throw new LocalizedException(
            			"HCVHC0016E",
                    	COMMON_MESSAGE_CATALOG,
      					"An error occurred while setting the {0} to binary mode in the following executable file: {1}.",
		  				new Object[] {"stdout", new String( FILE_PERMS_EXECUTABLE)}
		  				);
				// Any exit code other than 0 and 1 logs stderr as a warning and returns normally.
				// Rows already added from stdout are kept.
				default:
					// anything > 1 means FilePerms returned an error

					// read the error output to get the details on the error
					line = null;
					StringBuffer errorOutput = new StringBuffer();

					while ((line = stdErrFromFilePerms.readLine()) != null) {
						errorOutput.append(line);
						errorOutput.append("\n");
					}
		            logger.error("Error output from FilePerms: '" + errorOutput.toString() + "'");
                    logMessage(
	            		"HCVHC0033W",
	                    COMMON_MESSAGE_CATALOG,
		  				"The {0} command returned the following error message: {1}.",
		  				new Object[] {commandAndParams, errorOutput.toString()}
						);
					return;
			  }
	    } catch (IOException ie) {
	    	stackTrace(ie, this, EXECUTE_METHOD_NAME);
	    	exit(this, EXECUTE_METHOD_NAME);
            throw new LocalizedException(
        		"HCVHC0013E",
                COMMON_MESSAGE_CATALOG,
  				"An error occurred when attempting to read the output from the following executable file: {0}.",
  				new Object[] {FILE_PERMS_EXECUTABLE}
  				);
		} finally {
		  	exit( this, "addPermissionRecord(String, String, String, StringBuffer)");

			try {
				if (stdOutFromFilePerms != null) {
	          		stdOutFromFilePerms.close();
		    	}
				if (stdErrFromFilePerms != null) {
		      		stdErrFromFilePerms.close();
		    	}
				if (proc != null) {
		      		proc.destroy();
		    	}
			} catch (Exception be) {
		  	  	//nothing
			}
		}

	  	exit( this, "addPermissionRecord(String, String, String, StringBuffer)");
	}


	/* ------------------------------------------------------------ */
	/**
	 * Checks the permissions of the specified account on the specified log directory.
	 * A violation is saved in <code>stats[0]</code> for users and in
	 * <code>stats[1]</code> for groups.
	 *
	 * <p>For example, a violation is reported if
	 * <ul><li>the account is not a valid user or group and has some permission granted</li>
	 *     <li>the account is a valid user or group and some permission is not granted</li></ul>
	 * </p>
	 *
	 *
	 * @param instName
	 * @param dbOwner the instance owner
	 * @param logDir the log directory
	 * @param account the user or group on which security checks are made.
	 * @param accountType the type of the account (user, group, well-known group, alias).
	 * @param violations the permission flags of the account
	 */
	private void processPermissions(String instName, String dbOwner, String logDir, String account, String accountType, String violations) {
		final String methodName = "processPermissions(String, String, String, String, String, String)";
		entry( this, methodName);

		// In a flag string "1" means granted and "0" means not granted. noPerm is true when no
		// flag is granted and somePerm when at least one is missing, so "1101" gives noPerm false
		// and somePerm true.
		boolean noPerm = violations.indexOf(USER) == -1;
		boolean somePerm = violations.indexOf(FALSE+"") != -1;
		logger.debug("Processing permissions for: '" + account + "', noPermsGranted: " + noPerm + ", somePermsRestricted: " + somePerm);

		try {
			// The check depends on the type of the processed account:
			// user, group, well-known group, alias.
			if( USER.equals( accountType)) {
				// Names are compared exactly. Parameter values and the instance owner are
				// upper-cased before they enter the valid lists, so the account text from
				// FilePerms must match that case to count as valid.
				if( ! instValidUsers.contains( account)) {
					if( ! noPerm ) {
						reportViolation(0, instName, dbOwner, logDir, account, violations);
					}
				}
				else if( somePerm) {
					reportViolation(0, instName, dbOwner, logDir, account, violations);
				}
			}
			else if( GROUP.equals( accountType) ||
					 ALIAS.equals( accountType) ||
					 WELL_KNOWN_GROUP.equals( accountType))
			{
				// An empty account comes only from the FilePerms error path in
				// addPermissionRecord. It is recorded as a group row with no name or domain and
				// FILE_EXISTS FALSE.
				if( account.trim().length() == 0) {
					reportViolation(1, instName, dbOwner, logDir, "", "");
				}
		    	else if( ! instValidGroups.contains( account)) {
					if( !noPerm) {
						reportViolation(1, instName, dbOwner, logDir, account, violations);
					}
				}
				else if( somePerm) {
					reportViolation(1, instName, dbOwner, logDir, account, violations);
				}
			}
			else if( violations.indexOf( USER) != -1) {
				reportViolation(1, instName, dbOwner, logDir, account, violations);
			}
		} finally {
			exit( this, methodName);
		}
	}


	/* ------------------------------------------------------------ */
	/**
	 * Save the specified permission record for an user or group.
	 *
	 * @param statsIndex 0 for users, 1 for groups
	 * @param instName
	 * @param directory
	 * @param account the name of the user or group, optionally prefixed by the domain.
	 * @param permissions the permission flags of the account
	 */
	private void reportViolation(int statsIndex, String instName, String dbOwner, String directory, String account, String permissions) {

		entry( this, "reportViolation(int, String, String, String, String, String)");
		// dbName is null when the directory text is not a logDirs key.
		String dbName = (String)logDirs.get(directory);

 	    String usrName = null;
 	    String domain = null;

		// An account of the form DOMAIN\name is split at the first backslash. Without a backslash
		// the domain stays null.
		int ufield = account.indexOf( "\\");

		if( ufield == -1) {
			usrName = account;
		}
		else {
			domain = account.substring(0, ufield).trim();
			usrName = account.substring(ufield + 1).trim();
		}

        logger.debug("Violation nr: " + violationCount + ": instName='" + instName + "', dbName='" + dbName + "', instOwner: '" + dbOwner + "', fileName: '" + directory + "'");
		violationCount++;
		Object[] listOfPermissions = getPermRecord(instName, dbName, dbOwner, directory, usrName, domain, permissions);

		/*
		 * Build the record.
		 */
		stats[statsIndex].getDataVector().add(listOfPermissions);
	  	exit( this, "reportViolation(int, String, String, String, String, String)");
	}

	/* ------------------------------------------------------------ */
	/**
	 * Construct a permission record for an user or group.
	 *
	 * @param instName
	 * @param directory
	 * @param usrName the name of the user or group.
	 * @param domain the domain of the user or group.
	 * @param permissions the list of permissions.
	 */
	private Object[] getPermRecord(String instName, String dbName, String dbOwner, String directory, String usrName, String domain, String permissions) {
		// The row is sized from the user table. It also fits the group table because both
		// definitions have the same 21 columns, and adding a column to only one of them breaks
		// this.
		Object[] listOfPermissions = new Object[TABLE_DEFINITION[0].length];
		int permVectorIndex = 0;

 	   	entryExit(this, "getPermRecord(String, String, String, String, String, String, String)");

		listOfPermissions[permVectorIndex++] = instName;
 	   	listOfPermissions[permVectorIndex++] = dbName;
 	   	listOfPermissions[permVectorIndex++] = dbOwner;
 	    listOfPermissions[permVectorIndex++] = directory;
 	    listOfPermissions[permVectorIndex++] = domain;
		listOfPermissions[permVectorIndex++] = usrName;

		for(int i = 0; i < permissions.length(); i++) {
		    // Each character of the flag string fills one flag column in order, starting right
		    // after USER_NAME or GROUP_NAME at index 6. A '1' becomes TRUE and any other character
		    // becomes FALSE, so "1101" gives 1, 1, 0, 1 in the first four flag columns. An empty
		    // string leaves every flag column null.
		    listOfPermissions[permVectorIndex + i] = new Short((permissions.charAt(i) == USER.charAt(0)) ? TRUE : FALSE);
		}
		// FILE_EXISTS is the last column. It is FALSE only for the empty-name row written when
		// FilePerms reports an error for the file, and TRUE for every named account.
		listOfPermissions[TABLE_DEFINITION[0].length - 1] = new Short(usrName.trim().length() > 0 ? TRUE : FALSE);

		return listOfPermissions;
	}


	/* ------------------------------------------------------------ */
	/**
	 * Return the attribute value.
	 *
	 * @param line - contains an attribute name and value separated by a specified separator.
	 * @param delimiter - the name/value separator
	 * @return the attribute value.
	 */
	private String getParamValue( String line, String delimiter) {
		final String methodName = "getParamValue(String, String)";


	    entryExit( this, methodName);

		// Returns null when the delimiter is absent, otherwise the trimmed text after its first
		// occurrence. For example, "USER_COUNT: 3" gives "3".
		if( line.indexOf( delimiter) == -1) {
	  		return null;
	  	}
	    return line.substring( line.indexOf( delimiter) + 1, line.length()).trim();
	}


	/* ------------------------------------------------------------ */
	/**
	 * Return the attribute name.
	 *
	 * @param line - contains an attribute name and value separated by a specified separator.
	 * @param delimiter - the name/value separator
	 * @return the attribute name.
	 */
	private String getParamName( String line, String delimiter) {
		final String methodName = "getParamName(String, String)";

	    entryExit( this, methodName);

		if( line.indexOf( delimiter) == -1) {
	  		return null;
	  	}
	    return line.substring( 0, line.indexOf( delimiter)).trim();
	}


	/* ------------------------------------------------------------ */
	/**
	 * This method logs a message corresponding to the error
	 * code parameter. The FilePerms.exe code is read as follows:
	 * (last 2 digits = status code or API identifier, remaining digits = error code).
	 *
	 * @param errCode the code returned by FilePerms.exe.
	 * @param logDirectory - the log directory for which the permissions are checked.
	 */
	private void logErrorForCode( long errCode, String logDirectory) {

		entryExit( this, "logErrorForCode(long, String)");

	    // The code packs two values. For example, 512 gives status 12 (GetAclInformation) with API
	    // error code 5, while 3 gives status 3 (no DACL) with code 0.
	    int statusCode = (int)(errCode % 100);
	    int APIcode = (int)(errCode / 100);

	    Message msg = null;
	    String APIMethodName = null;

		// Status codes 2 to 5 are FilePerms warnings and return here. Codes 11 to 17 name the
		// failing API and fall through to the shared message, and any other code gets a generic
		// message.
		switch( statusCode) {

			case WARN_NODACL:
                logMessage(
	            	"HCVHC0046W",
	                COMMON_MESSAGE_CATALOG,
			            "A security descriptor without a DACL was found while obtaining the file permissions for file {0}.",
		  				new Object[] {new String( logDirectory)}
						);
	           return;

			case WARN_MEMERR:
                logMessage(
					"HCVHC0051W",
                	COMMON_MESSAGE_CATALOG,
			        "A memory allocation error occurred in the {0} executable file. "
		          + "The file being processed was: {1}.",
		  			new Object[] {new String( FILE_PERMS_EXECUTABLE), new String( logDirectory)}
		  			);
	             return;

			case WARN_INVALIDSID:
                logMessage(
	            	"HCVHC0047W",
                    COMMON_MESSAGE_CATALOG,
			            "An incorrect SID was encountered while obtaining the file permissions for file {0}.",
		  				new Object[] {new String( logDirectory)}
		  				);
	            return;

			case WARN_INVALIDACE:
                logMessage(
					"HCVHC0048W",
                	COMMON_MESSAGE_CATALOG,
			            "An unknown ACE type was encountered while obtaining the file permissions for file {0}.",
		  				new Object[] {new String( logDirectory)}
		  				);
				return;

			case API_ACL:
				APIMethodName = ACL;
				break;

			case API_ACE:
				APIMethodName = ACE;
				break;

			case API_ACLOOKUP:
				APIMethodName = ACLOOKUP;
				break;

			case API_SIDLOOKUP:
				APIMethodName = SIDLOOKUP;
				break;

			case API_FILESEC:
				APIMethodName = FILESEC;
				break;

			case API_SECDESDACL:
				APIMethodName = SECDESDACL;
				break;

			case API_EFFRIGHTS:
				APIMethodName = EFFRIGHTS;
				break;

    		default:
	            logMessage(
		    	    "HCVHC0050W",
		          	COMMON_MESSAGE_CATALOG,
						"An error occurred attempting to run the {0} executable file. "
					  + "The file being processed was: {1} file.",
					new Object[] {new String( FILE_PERMS_EXECUTABLE), new String( logDirectory)}
					);
				return;
		}

		logMessage(
			"HCVHC0041W",
          	COMMON_MESSAGE_CATALOG,
				"An error occurred during the {0} API call in the {1} executable file. "
			  + "The file being processed was {2}. "
			  + "The error code returned was: {3}.",
			new Object[] {new String( APIMethodName), new String( FILE_PERMS_EXECUTABLE), new String( logDirectory), new Integer( APIcode)}
			);
	}
}
