package com.belnonex.ru.gdc.notaryact.exception;

/**
 * Checked exception told apart only by its type; the second constructor keeps the underlying
 * exception as its cause.
 */
public class NetworkException extends Exception {
    private static final long serialVersionUID = -5669742414555232608L;

    public NetworkException() {
        super();
    }

    public NetworkException(Exception ex) {
        super(ex);
    }
}
