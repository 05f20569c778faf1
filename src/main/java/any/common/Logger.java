package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.PrintStream;
import java.util.Vector;

/**
 * A collector's log: one line a call, tagged with its level. The lines go to standard error, or
 * to standard output after setAppendToStdout(true).
 */
public class Logger {

    private final CollectorV2 collector;
    private boolean appendToStdout = false;

    public Logger(CollectorV2 collector) {
        this.collector = collector;
    }

    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    /** Logs which collector starts, with its release and parameter values. */
    public void logCollectorEntryInformation() {
        StringBuffer sb = new StringBuffer("Starting collector " + collector.getClass().getName()
                + ", release " + collector.getReleaseNumber() + ", parameters:");
        Vector names = collector.getParameters();
        for (int i = 0; i < names.size(); i++) {
            sb.append(" ").append(names.get(i)).append("=").append(collector.getParameterValues((String) names.get(i)));
        }
        info(sb.toString());
    }

    /** Logs what the collector returns: each table's row count, or the error. */
    public void logResultMessages(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].getErrorCode() != null) {
                error("Returned error " + messages[i].getErrorCode() + ": " + messages[i].getErrorText());
            }
            else {
                // Row 0 holds the column names.
                info("Returned table " + messages[i].getTableName() + " with "
                        + Math.max(0, messages[i].getDataVector().size() - 1) + " rows");
            }
        }
    }

    public void info(String text) {
        log("INFO", text);
    }

    public void debug(String text) {
        log("DEBUG", text);
    }

    public void error(String text) {
        log("ERROR", text);
    }

    private void log(String level, String text) {
        PrintStream out = appendToStdout ? System.out : System.err;
        out.println("[" + level + "] " + text);
    }
}
