/*
 * Checked exception built only with a message; it has no cause and no other state.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class NoSharedPreferencesException extends Exception {
    private static final long serialVersionUID = -5203049963335334318L;

    public NoSharedPreferencesException(String message) {
        super(message);
    }
}
