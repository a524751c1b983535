/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.belnonex.ru.gdc.notaryact.exception;

public class EmptyFieldException extends Exception {
    private static final long serialVersionUID = -1608663876366466108L;
}
