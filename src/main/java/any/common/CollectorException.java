package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * A collector's failure, with the error message that the collector returns for it.
 */
public class CollectorException extends LocalizedException {

    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    public CollectorException(String code, String catalog, String text, Object[] args) {
        super(code, catalog, text, args);
    }

    public Message[] getErrorMessages(CollectorV2 collector) {
        return new Message[] {collector.errorMessage(this)};
    }

    /** The generic error for any exception. */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
        return new Message[] {collector.errorMessage(
                "HCVHC0000E",
                COMMON_MESSAGE_CATALOG,
                "The {0} collector encountered an exception: {1}",
                new Object[] {collector.getClass().getName(), e.toString()})};
    }
}
