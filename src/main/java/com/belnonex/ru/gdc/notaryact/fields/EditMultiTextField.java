/*
 * Multi-line text input: the parent's edit field with the multi-line flag and a height of four
 * lines.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.text.InputType;

import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Поле ввода многострочного текста
 * 
 * 
 */

public class EditMultiTextField extends EditSingleTextField {

	public EditMultiTextField(Field field, Context contxt) {
		// Passes its own input type, so the cap-words flag of the public parent constructor is not
		// set.
		super(field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, contxt);
        fieldEdit.setLines(4);
	}

}
