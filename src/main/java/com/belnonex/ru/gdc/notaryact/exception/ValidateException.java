package com.belnonex.ru.gdc.notaryact.exception;

import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Checked exception carrying the fields that failed validation. The list starts empty and callers
 * add to it.
 */
public class ValidateException extends Exception {
    private static final long serialVersionUID = 6937218145529670813L;
    private List<Field> fields = new ArrayList<Field>();

    public List<Field> getFields() {
        return fields;
    }
}
