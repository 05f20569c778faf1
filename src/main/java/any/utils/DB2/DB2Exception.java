package any.utils.DB2;

/**
 * A DB2 command that failed with an SQL error (SQLnnnnN ... SQLSTATE=xxxxx).
 */
public class DB2Exception extends Exception {

    private final String sqlCode;
    private final String sqlState;

    public DB2Exception(String message, String sqlCode, String sqlState) {
        super(message);
        this.sqlCode = sqlCode;
        this.sqlState = sqlState;
    }

    /** The SQLCODE, for example -1013. */
    public String getSQLCode() {
        return sqlCode;
    }

    /** The SQLSTATE, for example 42705. */
    public String getSQLState() {
        return sqlState;
    }
}
