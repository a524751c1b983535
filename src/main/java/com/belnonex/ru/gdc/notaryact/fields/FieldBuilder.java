/*
 * Static factory that turns model categories and fields into views. The createCategory overloads
 * fill in defaults and end in one six-argument method that picks either a multi view or a plain
 * CategoryView. createField picks the FieldView subclass by the field's FieldTypes code, and uses
 * a separate set of summary views when the field is not editable. Every field view it creates gets
 * setField after construction.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;
import android.util.Log;

import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Field;

/**
 * Класс, предназначенный для создания конкретных полей и подкатегорий.
 * 
 * 
 */
public class FieldBuilder {

	public static CategoryView createCategory(Category category, Context contxt) {
		// Default: the header is shown.
		return createCategory(category, contxt, false);
	}

	public static CategoryView createCategory(Category category,
			Context contxt, boolean hideHeader) {
		// Default: the category is editable.
		return createCategory(category, contxt, hideHeader, true);
	}

	public static CategoryView createCategory(Category category,
			Context contxt, boolean hideHeader, boolean isEditable) {
		// Defaults to no next-tab button and showPreview false.
		return createCategory(category, contxt, hideHeader, isEditable, false, false);
	}

	public static CategoryView createCategory(Category category,
			Context contxt, boolean hideHeader, boolean isEditable, boolean addNextTab, boolean showPreview) {

		Log.d("notaryAct", "Category isMultiply: "+category.isMultiply());
		// Multiply categories ignore the hideHeader and addNextTab flags.
		if (category.isMultiply()) {
			return new CategoryMultiView(category, contxt, isEditable, showPreview);
		} else {
		    if (addNextTab) {
                // With addNextTab, true is passed for the next-tab flag along with showPreview.
                return new CategoryView(category, contxt, hideHeader, isEditable, true, showPreview);
            } else {
                return new CategoryView(category, contxt, hideHeader, isEditable);
            }
		}

	}

	/**
	 * Always builds the single-field folded view, whatever isMultiply says.
	 */
	public static CategoryView createCategoryFolded(Category category,
			Context contxt) {
		return new CategoryViewFolded(category, contxt);
	}

	public static FieldView createDisplayField(Field field, Context contxt) {
		FieldView view = new DisplayFieldView(field, contxt);
		// setField runs after the constructor, so constructors get the field only as their
		// parameter.
		view.setField(field);
		return view;
	}

	public static FieldView createField(Field field, Context contxt) {
		// Default: the field is editable.
		return createField(field, contxt, true);
	}

	public static FieldView createField(Field field, Context contxt,
			boolean editable) {

		FieldView view = null;
		if (editable) {

			// Type codes not listed here, such as FieldTypes.CATEGORY, fall to DefaultFieldView,
			// which shows only the field name.
			switch (field.getType()) {

			case FieldTypes.SINGLE_LINE_TEXT:
				view = new EditSingleTextField(field, contxt);
				break;

			case FieldTypes.MULTI_LINE_TEXT:
				view = new EditMultiTextField(field, contxt);
				break;

			case FieldTypes.NUMERIC_ENTRY:
				view = new EditNumericTextField(field, contxt);
				break;
				
            case FieldTypes.DECIMAL_NUMBER:
                view = new EditDecimalTextField(field, contxt);
                break;

			case FieldTypes.CHECKBOX:
				view = new CheckBoxField(field, contxt);
				break;

			case FieldTypes.RADIO_BUTTON:
				view = new RadioButtonGroupField(field, contxt);
				break;

			case FieldTypes.SINGLE_SELECT_DROPDOWN:
				view = new SelectField(field, contxt);
				break;

			case FieldTypes.MULTI_SELECT_DROPDOWN:
				view = new MultiSelectField(field, contxt);
				break;

			case FieldTypes.DATETIME:
				view = new DateTimeField(field, contxt);
				break;

			// DateField reuses DateTimeField's pickers with the time part hidden.
			case FieldTypes.DATE:
				view = new DateField(field, contxt);
				break;

			case FieldTypes.TIME:
				view = new TimeField(field, contxt);
				break;

			// LocationField extends AddressField and shows a location-detected text when its
			// stored JSON holds coordinates.
			case FieldTypes.GPS_LOCATION:
                view = new LocationField(field, contxt);
                break;

            case FieldTypes.ADDRESS:
                view = new AddressField(field, contxt);
				break;

			case FieldTypes.TIMESTAMP:
				view = new TimeStampField(field, contxt);
				break;

			case FieldTypes.TIMEZONE:
				view = new TimeZoneField(field, contxt);
				break;

			case FieldTypes.PICTURE_FIELD:
				view = new PictureField(field , contxt);
				break;

			case FieldTypes.SIGNATURE_FIELD:
				view = new SignatureField(field, contxt);
				break;

			default:
				view = new DefaultFieldView(field, contxt);
				break;
			}
		} else {
			// Non-editable mode treats only pictures and signatures specially; every other type,
			// including text and dates, becomes a SummaryFieldView.
			switch(field.getType()) {
				case FieldTypes.PICTURE_FIELD: view = new SummaryPictureFieldView(field, contxt); break;
				case FieldTypes.SIGNATURE_FIELD: view = new SummarySignatureFieldView(field, contxt); break;
				default:
					view = new SummaryFieldView(field, contxt); break;
			}


		}
		// view is non-null here, since each switch has a default branch.
		view.setField(field);
		return view;
	}

}
