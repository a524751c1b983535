/*
 * Wraps a single CheckBox labelled with the field name and maps its checked state to the strings
 * "1" and "0".
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;

import com.belnonex.ru.gdc.notaryact.model.Field;

public class CheckBoxField extends FieldView {

	public CheckBoxField(Field field, Context contxt) {
		CheckBox chckbox = new CheckBox(contxt);
		chckbox.setTag(field.getFieldId());
		chckbox.setText(field.getFieldName());
		chckbox.setTextColor(Color.BLACK);
		setView(chckbox);
		// Applies the stored value after setView, since setValue reaches the checkbox through
		// getView.
		setValue(field.getValue());

	}

	@Override
	public String getValue() {
		String val = "0";
		if (((CheckBox) getView()).isChecked())
			val = "1";
		return val;
	}

	@Override
	public void setValue(String value) {
		// null fails this test, so a null value leaves the box as it is; any string other than "1"
		// clears it.
		if (value instanceof String) {
			if (value.equals("1")) {
                ((CheckBox) getView()).setChecked(true);
			}
			else {
                ((CheckBox) getView()).setChecked(false);
			}

		}
	}


}
