package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.UserOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice field shown as a text view that opens a dialog listing the option titles. The
 * value is the option id as a string.
 */
public class SelectField extends FieldView {

	protected ArrayAdapter<Object> adapter;
	protected TextView fieldSpinner;
	protected Context context;
	private String fieldName;

	protected TextView redAsterisk;

    AlertDialog.Builder builder;

	// Indicates the list view position that is currently selected
	private int selectedItem = -1;

	// Values and keys from field.getUserOptions.
	// There are the similar lists. On the same position in values and keys
	// located values and keys of one UserOption object.
	// Values represent human-friendly string (title)
	protected List<String> values;
	protected List<String> keys;

	private AlertDialog alert;

    public SelectField(Field field, Context context) {
        
        this.context=context;
        fieldName=field.getFieldName();
		LinearLayout layout = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.template_spinner, null);
		layout.setTag(field.getFieldId());
		TextView spinnerCaption = (TextView) layout.findViewById(R.id.spinnerCaption);
		spinnerCaption.setText(field.getFieldName());
		if (field.isRequired()) {
			redAsterisk = (TextView) layout.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}

		
		keys = new ArrayList<>();
		values = new ArrayList<>();
		// keys and values are filled in the same loop, so index i in both lists belongs to the
		// same UserOption.
		for (UserOption userOption :field.getUserOptions()) {
			keys.add(String.valueOf(userOption.getOptionId()));
			values.add(userOption.getValue());
		}
		fieldSpinner = ((TextView) layout.findViewById(R.id.spinnerSpinner));
		fieldSpinner.setHint(context.getResources().getString(R.string.addEntry_enterField_hint, fieldName));
        // Builds the dialog and the click listener before any value is set, so the field opens its
        // dialog even when empty.
        setSelection(-1);
        setView(layout);



        setValue(field.getValue());
        
    }

	/**
	 * Creates {@link AlertDialog} with {@link AlertDialog.Builder} and sets on click listener to the {@link SelectField#fieldSpinner}.
	 * Call this method always after {@link SelectField#selectedItem} changed!
	 * This method sets title for created dialog.
	 * Then it creates items which are taken from {@link SelectField#values}.
	 * Also it creates {@link DialogInterface.OnClickListener} which is responsible for actions, executed when user presses on the one of the items
	 * and sets it to the created dialog. At the end, this method creates on click listener, which shows dialog, when user presses on the {@link SelectField#fieldSpinner}
	 * and sets it to the {@link SelectField#fieldSpinner}.
	 * @param position - an position which will be selected when alert dialog started. The dialog will show this position selected.
	 */
	private void createDialogAndListener(int position) {

		// Create builder for alert  dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		// Set title for alert dialog
		dialogBuilder.setTitle(fieldName);

		// Set values of field to the alert dialog, with selected item
		dialogBuilder.setSingleChoiceItems(values.toArray(new String[values.size()]), position, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Picking an item stores it and builds a new dialog for that position, then closes
				// this one.
				setSelection(item);
				dialog.cancel();
			}
		});

		alert = dialogBuilder.create();

        // The listener is replaced on every rebuild, so a click always shows the newest dialog.
        fieldSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.show();
            }
        });

	}
	
	@Override
	public String getValue() {
		// Returns "" when nothing is selected.
		if (selectedItem != -1)
			return keys.get(selectedItem);
		else
			return "";
	}

	@Override
	public void setValue(String value) {
		// The value is an option id, as getValue gives it, or a title, as a restored draft gives
		// it. An unmatched value gives -1, which clears the selection.
		if (value != null)
			setSelection(keys.contains(value) ? keys.indexOf(value) : values.indexOf(value));
		else
			setSelection(-1);
	}

	/**
	 * Sets spinner selection to the passed item
	 * @param position - Sets to this item
	 */
	private void setSelection(int position) {

		// Set selected position
		selectedItem = position;
		// Set value of the field to the item with this position
		fieldSpinner.setText(selectedItem == -1 ? "" : values.get(selectedItem));
		// Recreate dialog window with the selected position
		createDialogAndListener(selectedItem);



	}

	/**
	 * This public method will print into {@link Log} all items (keys and values) from {@link SelectField#values} and {@link SelectField#keys}.
	 */
	public void printItems() {

		// Print all values
		for (String s : values) {
			Log.d("notaryAct", "TYPES: " + s);
		}

		// Print all keys
		for (String s : keys) {
			Log.d("notaryAct", "KEYS: " + s);
		}

	}

	/**
	 * @param title - title of the field
	 *
	 * This method selects passed in argument title and applies it into spinner
	 */
	public void selectDriverLicense (String title) {
		// Selects the first title equal to title. With no match, the current selection stays. A
		// null title throws NullPointerException.
		for (int i = 0; i < values.size(); i++){
			if (title.equals(values.get(i))){
				setSelection(i);
				break;
			}
		}
	}
}
