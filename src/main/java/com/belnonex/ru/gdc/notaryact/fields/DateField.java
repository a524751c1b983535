/*
 * Date-only variant of DateTimeField: the time text is blanked and hidden, and the value is the
 * date text as it stands, with no parsing.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.model.Field;

public class DateField extends DateTimeField {

	public DateField(Field field, Context contxt) {
		super(field, contxt);

		time.setText("");
		time.setVisibility(View.GONE);

		setValue(field.getValue());
	}

	@Override
	public String getValue() {
		return date.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// Unlike the parent, no format is applied, so the text shows exactly what was stored.
		date.setText(value);
	}
}
