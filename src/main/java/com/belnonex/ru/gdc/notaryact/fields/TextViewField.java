/*
 * Shows a field as an editable text box under its caption; the value is the box's text, read and
 * written directly.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

public class TextViewField extends FieldView {
	/**
	 * Kept so that getView can return it and subclasses can change it.
	 */
	protected LinearLayout layout;
	protected EditText dataView;
	
	public TextViewField(Field field, Context context) {
		// The constructor neither calls setView nor applies the field's stored value, and getView
		// is overridden instead. The text stays as the template leaves it until setValue is
		// called.
		layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.template_simpleview, null);
		dataView = (EditText)layout.findViewById(R.id.simpleview_data);
		dataView.setTag(field.getFieldId());
		TextView fieldCaption = (TextView)layout.findViewById(R.id.simpleview_caption);
		fieldCaption.setText(field.getFieldName());
		if(field.isRequired()) {
		}
	}
	
	@Override
	public String getValue() {
		return dataView.getText().toString();
	}

	@Override
	public void setValue(String value) {
		dataView.setText(value);
	}

	@Override
	public View getView() {
		return layout;
	}
	

}
