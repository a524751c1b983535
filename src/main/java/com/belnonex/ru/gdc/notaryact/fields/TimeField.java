/*
 * Reuses the date-and-time field with the date part cleared and hidden, so only the time shows and
 * the value is the time text as displayed.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.model.Field;

public class TimeField extends DateTimeField {


	public TimeField(Field field, Context context) {
		
		super(field, context);

		date.setText("");
		date.setVisibility(View.GONE);
		
		
	}
	
	
	@Override
	public String getValue() {
		return (String)time.getText();
	}

	@Override
	public void setValue(String value) {
		time.setText(value);
	}
}
