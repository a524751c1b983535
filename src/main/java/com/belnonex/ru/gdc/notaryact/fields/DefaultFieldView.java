/*
 * Fallback view for field types that FieldBuilder doesn't handle: a plain text view that shows the
 * field's name rather than its value and reports no value.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

public class DefaultFieldView extends FieldView {

	public DefaultFieldView(Field field, Context contxt) {
		TextView fieldText = (TextView) ((Activity) contxt).getLayoutInflater().inflate(R.layout.template_textview,
				null);
		fieldText.setTag(field.getFieldId());

		setView(fieldText);
		setValue(field.getFieldName());
	}

	@Override
	public void setValue(String value) {
        ((TextView) getView()).setText(value);
	}

	@Override
	public String getValue() {
		// Returns null whatever is shown, since the text is only the field name.
		return null;
	}

}
