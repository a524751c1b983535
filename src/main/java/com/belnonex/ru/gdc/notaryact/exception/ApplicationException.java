/*
 * Checked exception that wraps a caught exception and keeps it as the cause.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = 2356166403634489061L;

    public ApplicationException(final Exception exception) {
        super(exception);
    }
}
