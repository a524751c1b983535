/*
 * Decimal number input built on the single-line text field, with a DecimalInputFilter configured
 * from the field's options.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.text.InputType;

import com.belnonex.ru.gdc.notaryact.filter.DecimalInputFilter;
import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Поле ввода десятичного числа.
 * 
 * 
 */

public class EditDecimalTextField extends EditSingleTextField {

	public EditDecimalTextField(Field field, Context contxt) {
		super(field, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, contxt);

        try {
            // Options hold two integers split at the first comma, so "10,2" gives
            // DecimalInputFilter(10, 2). Without a comma idx is -1, substring throws
            // IndexOutOfBoundsException and no decimal filter is set; non-numeric parts end the
            // same way through NumberFormatException. On success setFilter replaces the parent's
            // length filter.
            int idx = field.getOptions().indexOf(",");
            setFilter(new DecimalInputFilter(Integer.parseInt(field.getOptions().substring(0, idx)),
                    Integer.parseInt(field.getOptions().substring(idx + 1))));
        } catch (NumberFormatException e) {
        } catch (IndexOutOfBoundsException e) {
        }

	}

}
