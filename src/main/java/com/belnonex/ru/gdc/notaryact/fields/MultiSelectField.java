/*
 * Multi-choice field: a MultiSpinner replaces the template's button and lists the option values,
 * while the stored value is a list of option keys. Options come as "key=value" lines, and keys and
 * values are kept in parallel lists alongside a boolean selection array of the same length.
 * setValue marks the keys found in the stored string and pushes the array to the spinner,
 * onItemsSelected takes the spinner's array back, and getValue joins the selected keys.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Поле с множественным выбором (field-type=41)
 * 
 * 
 */

public class MultiSelectField extends FieldView implements MultiSpinner.MultiSpinnerListener {

	protected MultiSpinner fieldSpinner;
	/**
	 * Stays empty until the options are parsed, so getValue returns "" if parsing fails.
	 */
	protected boolean[] selection = new boolean[0];
	protected List<String> keys;
	protected List<String> values;
	protected TextView redAsterisk;

	public MultiSelectField(Field field, Context contxt) {
		LinearLayout fieldSpinnerLayout = (LinearLayout) ((Activity) contxt)
				.getLayoutInflater().inflate(R.layout.template_spinner, null);
		fieldSpinnerLayout.setTag(field.getFieldId());
		((TextView) fieldSpinnerLayout.findViewById(R.id.spinnerCaption))
				.setText(field.getFieldName());

		if (field.isRequired()) {
			redAsterisk = (TextView) fieldSpinnerLayout.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}

		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		try {
			// Splits on LF or CRLF. Example: "a=Apple\nb=Banana" gives keys [a, b] and values
			// [Apple, Banana], while "c=x=y" keeps only "c" and "x".
			String[] options = field.getOptions().split("\\r?\\n");
			for (String option : options) {
				// A line without a value, such as a blank line, is no option.
				if (option.split("=").length < 2)
					continue;
				keys.add(option.split("=")[0]);
				values.add(option.split("=")[1]);
			}
			selection = new boolean[keys.size()];
		} catch (Exception e) {
			e.printStackTrace();
		}

		Button fieldSpinnerButton = (Button) fieldSpinnerLayout
				.findViewById(R.id.spinnerSpinner);
		// The MultiSpinner takes over the button's id so that lookups by R.id.spinnerSpinner still
		// find it; it is added at the end of the layout.
		fieldSpinnerLayout.removeView(fieldSpinnerButton);

		fieldSpinner = new MultiSpinner(contxt);
		fieldSpinner.setId(R.id.spinnerSpinner);
		fieldSpinner.setPrompt(field.getFieldName());

		fieldSpinner.setItems(values, "", field.getFieldName(), this);

		fieldSpinner.setHint(contxt.getResources().getString(
				R.string.addEntry_enterField_hint, field.getFieldName()));
		fieldSpinnerLayout.addView(fieldSpinner);

		setView(fieldSpinnerLayout);
		setValue(field.getValue());

	}

	@Override
	public String getValue() {
		String val = "";
		// Example: with keys [a, b, c] and b and c selected, the result is "b;c;" with a trailing
		// separator; nothing selected gives "".
		for (int i = 0; i < selection.length; i++) {
			if (selection[i])
			val += keys.get(i) + ";";
		}
		return val;
	}

	@Override
	public void setValue(String value) {

		// null leaves the current selection as it is.
		if (value == null) {
			return;
		}

		// Keys must match whole pieces, so "b;c;" selects b and c; keys absent from the string are
		// cleared.
		List item = Arrays.asList(value.split(";"));
		for (int i = 0; i < keys.size(); i++) {
			if (item.contains(keys.get(i))) 
			    selection[i] = true;
			else
				selection[i] = false;
		}
		fieldSpinner.setSelection(selection);
	}

	@Override
	public void onItemsSelected(boolean[] selected) {
		// Stores the array passed in, replacing the previous one, so getValue reads the latest
		// choices.
		selection = selected;
	}
}
