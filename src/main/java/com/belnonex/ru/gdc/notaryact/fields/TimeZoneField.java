/*
 * Puts the default time zone ID, such as "UTC", into a text field and hides the whole layout, so
 * the value can be read without being shown.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneField extends TextViewField {
	public TimeZoneField(Field field, Context context) {
		super(field, context);
		
		Calendar now = Calendar.getInstance();
		TimeZone timeZone = now.getTimeZone();
		
		dataView.setText(timeZone.getID());

		layout.setVisibility(View.GONE);
		
	}
}
