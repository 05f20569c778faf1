/*
 * Stand-in for the collector host's API (com.ibm.jac): the host program itself can't be had here.
 * An error with its message code; the text is filled with MessageFormat (the catalog is not read).
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception {

    private final String code;

    public LocalizedException(String code, String catalog, String text, Object[] args) {
        super(MessageFormat.format(text, args));
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
