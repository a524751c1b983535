/*
 * Shows a field read-only in a summary: its caption, required marker and text, with "-" standing
 * for a missing value. It reports no value and is not editable on the first page.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

public class SummaryFieldView extends FieldView {

	protected TextView fieldCaption;
	protected TextView fieldEdit;
	protected TextView redAsterisk;

	public SummaryFieldView(Field field, Context context) {

		LinearLayout linearLayout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.template_summary, null);
		fieldCaption = (TextView) linearLayout.findViewById(R.id.fieldCaption);
		fieldCaption.setText(field.getFieldName());
		if (field.isRequired()) {
			redAsterisk = (TextView) linearLayout.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}
		fieldEdit = (TextView) linearLayout.findViewById(R.id.fieldText);
		// Here the field id tags the text view, not the whole layout.
		fieldEdit.setTag(field.getFieldId());

		setView(linearLayout);

		setValue(field.getValue());
	}

	@Override
	public void setValue(String value) {
		// Both null and "" display as "-", so an unset value never shows as blank.
		if( value != null && !value.isEmpty() )
			fieldEdit.setText(""+value);		
		else
			fieldEdit.setText("-");		
	}

	@Override
	public String getValue() {
		return null;
	}


	@Override
	public boolean isEditableOnFirstPage() {
		return false;
	}
}
