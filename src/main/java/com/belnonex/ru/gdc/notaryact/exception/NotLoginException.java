/*
 * Checked exception with no state of its own, told apart only by its type.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class NotLoginException extends Exception {
    private static final long serialVersionUID = -5693173773624217496L;

}
