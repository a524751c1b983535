/*
 * Checked exception told apart by its type, with an optional message; neither constructor sets a
 * cause.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class CancelledAccountExceptin extends Exception {

    private static final long serialVersionUID = 121899472756133383L;
    public CancelledAccountExceptin(String message) {
        super(message);
    }

    public CancelledAccountExceptin() {
        super();
    }

}
