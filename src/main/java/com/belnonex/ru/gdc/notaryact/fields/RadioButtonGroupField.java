/*
 * Builds a radio group from a field whose options text holds one "key=title" pair per line. Each
 * button is tagged with its key and labelled with its title. The value is a key: setValue checks
 * the button whose tag equals it, and getValue reads back the tag of the checked button.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Represents radiobutton group on UI
 *
 */
public class RadioButtonGroupField extends FieldView  {

	private RadioGroup radioGroupView;

	protected TextView redAsterisk;

	public RadioButtonGroupField(Field field, Context context) {

		radioGroupView = new RadioGroup(context);
		radioGroupView.setTag(field.getFieldId());
		radioGroupView.setGravity(Gravity.CENTER_HORIZONTAL);
		String options = field.getOptions();
		// Splits on LF or CRLF, so options written either way give the same rows.
		String[] rows = options.split("\\r?\\n");
		// One or two options sit side by side; three or more are stacked.
		if(rows.length < 3) {
			radioGroupView.setOrientation(LinearLayout.HORIZONTAL);
		}
		else {
			radioGroupView.setOrientation(LinearLayout.VERTICAL);
		}
		for (String info: rows) {
			// "1=Yes" gives key "1" and title "Yes"; a row with no "=" throws
			// ArrayIndexOutOfBoundsException at the next line.
			String k = info.split("=")[0];
			String v =  info.split("=")[1];
			RadioButton rb = (RadioButton)((Activity) context).getLayoutInflater().inflate(R.layout.template_radiobutton, null);
			rb.setTag(k);
			rb.setText(v);
			radioGroupView.addView(rb);
		}

		LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.template_radiogroup, null);
		LinearLayout radioBody = (LinearLayout) layout.findViewById(R.id.radioBody);
		radioBody.addView(radioGroupView);
		TextView radioCaption = (TextView) layout.findViewById(R.id.radioCaption);
		radioCaption.setText(field.getFieldName());
		radioCaption.setGravity(Gravity.LEFT);
		if (field.isRequired()) {
			redAsterisk = (TextView) layout.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}


		setView(layout);

		setValue(field.getValue());
	}

	@Override
	public String getValue() {
		// -1 means no button is checked, which gives "".
		int radioButtonID = radioGroupView.getCheckedRadioButtonId();
		if (radioButtonID != -1) {
			View radioButton = radioGroupView.findViewById(radioButtonID);

			return (String) radioButton.getTag();
		} else {
			return "";
		}
	} 
	
	
	/**
	 * @param value - selected key, should be equal to one of instance of RadioButton tag
	 */
	@Override
	public void setValue(String value) {

		// Cleared first, so a null or unmatched value leaves nothing checked.
		radioGroupView.clearCheck();
		for (int i = 0; i < radioGroupView.getChildCount(); i++) {
			if(((String)radioGroupView.getChildAt(i).getTag()).equals(value)) {
				((RadioButton) radioGroupView.getChildAt(i)).setChecked(true);
			}
		}
	}
}
