/*
 * Read-only text view that shows a field's stored value; FieldBuilder uses it for the folded
 * category title.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

public class DisplayFieldView extends FieldView {

	public DisplayFieldView(Field field, Context contxt) {
		TextView fieldText = (TextView) ((Activity) contxt).getLayoutInflater().inflate(R.layout.template_textview,
				null);
		fieldText.setTag(field.getFieldId());

		setView(fieldText);
		setValue(field.getValue());
	}

	@Override
	public void setValue(String value) {
        TextView textView = (TextView) getView();
		// null shows as empty text rather than as the word "null".
		if (value != null) {
			textView.setText(value + "");
		} else {
			textView.setText("");
		}
	}

	@Override
	public String getValue() {
		// The view is read-only, so it reports no value of its own.
		return null;
	}

	@Override
	public boolean isEditableOnFirstPage() {
		return false;
	}

}
