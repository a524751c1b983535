/*
 * Checked exception told apart by its type, built with or without a message and never with a
 * cause.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class UnauthorizedException extends Exception {
    private static final long serialVersionUID = -2109622124488535422L;

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException() {
        super();
    }
}
