/*
 * Whole-number input: the parent's edit field restricted to the number class, without the decimal
 * flag.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.text.InputType;

import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Поле ввода целого числа.
 * 
 * 
 */
public class EditNumericTextField extends EditSingleTextField {

	public EditNumericTextField(Field field, Context contxt) {
		super(field, InputType.TYPE_CLASS_NUMBER, contxt);
	}

}
