/*
 * Fills a text field with the current date and time, formatted by Constance.DATETIME_12H_FORMAT
 * when the field is built.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.Calendar;

public class TimeStampField extends TextViewField {
	public TimeStampField(Field field, Context context) {
		super(field, context);
		
		// Read once here; the text does not update later unless setValue replaces it.
		Calendar now = Calendar.getInstance();

		String val = Constance.DATETIME_12H_FORMAT.format(now.getTime());
		dataView.setText(val);
		
	}
}
