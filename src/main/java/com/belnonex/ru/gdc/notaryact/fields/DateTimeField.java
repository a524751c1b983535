/*
 * Shows a caption with a date text and a time text, each of which opens a picker dialog when
 * tapped, and joins them into one value string. Three Constance formats tie it together. setValue
 * splits a stored datetime into the date and time texts, the picker listeners write back into
 * those texts, and getValue reparses the two texts as one datetime. The red asterisk shows only
 * for required fields, and subclasses reuse the date and time views while overriding getValue and
 * setValue.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.text.ParseException;
import java.util.Calendar;

public class DateTimeField extends FieldView {

	/**
	 * Protected so that subclasses such as DateField can hide or repurpose them.
	 */
	protected TextView date;
	protected TextView time;
	protected TextView redAsterisk;

	public DateTimeField(Field field, Context contxt) {
		final String fieldName = field.getFieldName();
		// Copied to final locals so the anonymous click listeners can capture them.
		final Context temp_contxt = contxt;
		final LinearLayout layoutRoot = (LinearLayout) ((Activity) contxt)
				.getLayoutInflater().inflate(R.layout.template_datetime, null);
		layoutRoot.setTag(field.getFieldId());
		TextView caption = (TextView) layoutRoot
				.findViewById(R.id.dateTimeCaption);
		caption.setText(field.getFieldName());
		if (field.isRequired()) {
			redAsterisk = (TextView) layoutRoot.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}

		date = (TextView) layoutRoot.findViewById(R.id.dateTimeDate);
		time = (TextView) layoutRoot.findViewById(R.id.dateTimeTime);

		date.setText("");
		time.setText("");

		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar mCalendar = Calendar.getInstance();
				try {
					// The current text seeds the picker; if it is empty or doesn't parse, the
					// picker opens on today's date.
					String startDate = (String) date.getText();
					if (!StringUtils.isEmpty(startDate)) {
						mCalendar.setTime(Constance.DATE_FORMAT
								.parse(startDate));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is
				// needed.
				DatePickerDialog dialog = new DatePickerDialog(temp_contxt,
						android.R.style.Theme_Holo_Dialog, dateSetListener,
						mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.setTitle(fieldName);
				dialog.show();
			}
		});

		time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar mCalendar = Calendar.getInstance();
				try {
					String startTime = (String) time.getText();
					if (!StringUtils.isEmpty(startTime)) {
						mCalendar.setTime(Constance.TIME_12H_FORMAT
								.parse(startTime));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The false argument asks for a 12-hour rather than a 24-hour dial.
				TimePickerDialog dialog = new TimePickerDialog(temp_contxt,
						timeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE), false);
				dialog.setTitle(fieldName);
				dialog.show();
			}
		});
		setView(layoutRoot);
		setValue(field.getValue());
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Starts from now and overwrites year, month and day; only the formatted date reaches
			// the text.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			setDateButtonText(cal);
		}
	};

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Starts from now and overwrites hour and minute; only the formatted time reaches the
			// text.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			setTimeButtonText(cal);
		}
	};

	private void setDateButtonText(Calendar calendar) {
		try {
			// A formatting error is printed and the text is left unchanged.
			String text = Constance.DATE_FORMAT.format(calendar.getTime());
			date.setText(text);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void setTimeButtonText(Calendar calendar) {
		try {
			String text = Constance.TIME_12H_FORMAT.format(calendar.getTime());
			time.setText(text);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getValue() {
		String value = "";
		try {
			Calendar cal = Calendar.getInstance();
			// Example: date text "x" and time text "y" are joined as "x y" and must parse as one
			// DATETIME_12H_FORMAT string; if either text is empty or doesn't match, the
			// ParseException is printed and "" is returned. Reformatting then brings the parsed
			// result to the format's exact layout.
			cal.setTime(Constance.DATETIME_12H_FORMAT.parse(
					date.getText() + " " + time.getText()));
			value = Constance.DATETIME_12H_FORMAT.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public void setValue(String value) {
		try {
            Calendar cal = Calendar.getInstance();
			// A value that doesn't parse leaves both texts as they were, so a new field with no
			// stored value shows a blank date and time.
			cal.setTime(Constance.DATETIME_12H_FORMAT.parse(value));
			date.setText(Constance.DATE_FORMAT.format(cal.getTime()));
			time.setText(Constance.TIME_12H_FORMAT.format(cal.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
