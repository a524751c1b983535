/*
 * Checked exception that carries a list of error strings, read through getErrors; the no-argument
 * constructor leaves that list null.
 */
package com.belnonex.ru.gdc.notaryact.exception;

import java.util.List;

public class ErrorApiException extends Exception {
    private static final long serialVersionUID = -8585987602520354362L;
    private List<String> errors;

    public ErrorApiException() {
    }

    public ErrorApiException(final List<String> errors) {
        super();
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
