/*
 * Builds a captioned EditText from the edit-text template and backs the text-input field types.
 * The protected constructor takes the keyboard input type so that subclasses can choose it, while
 * the public one uses capitalised words. It sets a hint, a length limit taken from the field and
 * the initial value. getValue and setValue read and write the EditText directly.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Поле ввода текста
 * 
 * 
 */
public class EditSingleTextField extends FieldView {

    protected EditText fieldEdit;
    protected TextView fieldCaption;
    protected TextView redAsterisk;

    protected EditSingleTextField(Field field, int inputType, Context contxt) {

        LinearLayout fieldEditText = (LinearLayout) ((Activity) contxt)
                .getLayoutInflater().inflate(R.layout.template_edittext, null);
        fieldCaption = (TextView) fieldEditText.findViewById(R.id.fieldCaption);
        fieldCaption.setText(field.getFieldName());

        if (field.isRequired()) {
            redAsterisk = (TextView) fieldEditText.findViewById(R.id.red_asterisk);
            redAsterisk.setVisibility(View.VISIBLE);
        }

        fieldEdit = (EditText) fieldEditText.findViewById(R.id.fieldText);
        // The tag sits on the EditText, not on the root layout as in the other field views.
        fieldEdit.setTag(field.getFieldId());
        // Example: if the resource text were "Enter" and the field name "Full Name", the hint
        // would be "Enter full name".
        fieldEdit.setHint(hintTextField(contxt.getResources().getString(R.string.addEntry_enter), field.getFieldName()));
        fieldEdit.setInputType(inputType);

        // The limit defaults to 10 characters; a missing or non-numeric maxLen keeps 10, while
        // "25" gives 25.
        int maxLen = 10;
        String maxLenStr = field.getMaxLen();
        if (maxLenStr != null) {
            try {
                maxLen = Integer.parseInt(maxLenStr);
            } catch (NumberFormatException e) {
            }
        }
        InputFilter filter = new InputFilter.LengthFilter(maxLen);
        fieldEdit.setFilters(new InputFilter[] { filter });

        setView(fieldEditText);
        setValue(field.getValue());

    }

    protected String hintTextField(String enterValue, String fieldName) {
        return enterValue + " " + fieldName.toLowerCase();
    }

    public EditSingleTextField(Field field, Context contxt) {
        this(field, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, contxt);
    }

    @Override
    public String getValue() {
        return fieldEdit.getText().toString();
    }

    @Override
    public void setValue(String value) {
        fieldEdit.setText(value);
    }

    /**
     * Replaces every filter set so far, including the length limit.
     */
    public void setFilter(InputFilter filter) {
        fieldEdit.setFilters(new InputFilter[] { filter });
    }

}
