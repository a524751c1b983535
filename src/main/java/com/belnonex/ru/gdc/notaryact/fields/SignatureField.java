/*
 * Shows a signature field as an image loaded from the draft file named by the field's value. The
 * constructor inflates the signature template and sets the caption and required marker. It tags
 * the image, its placeholder text and the edit icon with the field's uuid, then applies the stored
 * value. getValue returns the stored name even when no such file exists.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.io.File;

public class SignatureField extends FieldView {

	protected String fileName;
	protected Context context;
	protected ImageView picture;
	protected TextView pictureText;
	protected TextView redAsterisk;

	public SignatureField(Field field, Context context) {

		this.context = context;
		LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.template_signature, null);
		layout.setTag(field.getFieldId());
		TextView pictureCaption = (TextView) layout.findViewById(R.id.pictureCaption);
		pictureCaption.setText(field.getFieldName());
		if (field.isRequired()) {
			redAsterisk = (TextView) layout.findViewById(R.id.red_asterisk);
			redAsterisk.setVisibility(View.VISIBLE);
		}
		pictureText = (TextView) layout.findViewById(R.id.picture_text);
		pictureText.setTag(field.getUuid());
		picture = (ImageView) layout.findViewById(R.id.pictureView);
		picture.setTag(field.getUuid());
		ImageView pictureEdit = (ImageView) layout.findViewById(R.id.pictureView_edit);
		pictureEdit.setTag(field.getUuid());

		setView(layout);

		setValue(field.getValue());		
	}

	public ImageView getImageView() {
		return picture;
	}
	

	@Override
	public String getValue() {
		return fileName;
	}

	@Override
	public void setValue(String value) {
		fileName = value;
		// Clears the previous image first, so a value with no file does not leave an old signature
		// shown.
		picture.setImageResource(0);
		if (fileName != null && fileName.length() > 0) {
			// The name is relative to the app's draft_small_photo external files directory.
			File dir = context.getExternalFilesDir("draft_small_photo");
			File file = new File(dir, fileName);
			if (file.exists()) {
				Uri selectedImageUri = Uri.fromFile(file);
				picture.setImageURI(selectedImageUri);
				pictureText.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
			}
		}
	}
}
