package com.belnonex.ru.gdc.notaryact.fields;

import android.view.View;

import com.belnonex.ru.gdc.notaryact.exception.ValidateException;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.UIElements;

/**
 * Базовый класс представления поля или категории.
 * It holds the Android view built by the subclass and the field it shows. Category containers
 * have no field, so getField() returns null for them.
 */
public abstract class FieldView implements UIElements {

	private View view;
	private Field field;

	public View getView() {
		return view;
	}

	protected void setView(View view) {
		this.view = view;
	}

	public Field getField() {
		return field;
	}

	void setField(Field field) {
		this.field = field;
	}

	public abstract String getValue();

	public abstract void setValue(String value);

	/**
	 * Shows the field's value again. Views without a field keep what they show.
	 */
	@Override
	public void updateUI() {
		if (field != null) {
			setValue(field.getValue());
		}
	}

	/**
	 * Copies the shown value into the field and throws with that field when it is not valid.
	 */
	@Override
	public boolean isValid() throws ValidateException {
		if (field != null) {
			field.setValue(getValue());
			if (!field.isValid()) {
				ValidateException exception = new ValidateException();
				exception.getFields().add(field);
				throw exception;
			}
		}
		return true;
	}

	public boolean isEditableOnFirstPage() {
		return true;
	}

}
