/*
 * Shows a photo field: it inflates the picture template, sets the caption and required marker, and
 * displays a small draft image whose file name is the field's value. The constructor decides once
 * whether the recognition controls may appear. setValue reads that flag when it finds the image,
 * so the flag must be set before the first setValue. getValue returns the stored name whether or
 * not the file exists.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.NotaryActApplication;
import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.Session;

import java.io.File;

public class PictureField extends FieldView {

	/**
	 * A name relative to the app's draft_small_photo external files directory, not a full path.
	 */
	protected String fileName;
	protected Context context;
	protected ImageView picture;
	protected RelativeLayout recognizeLayout;
	protected TextView pictureText;
	protected TextView redAsterisk;
	/**
	 * Set once in the constructor from the session and online state; later changes do not update
	 * it.
	 */
	protected boolean canRecognize = false;
	
	public PictureField(Field field, Context context) {

		this.context = context;
		LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.template_picture, null);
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
		// Resource id 0 leaves the view without an image until setValue loads a file.
		picture.setImageResource(0);
		
		Session session = NotaryActApplication.getNotaryActApplication().getApi().getSession();
		recognizeLayout = (RelativeLayout) layout.findViewById(R.id.layoutRecognize_edit);
		// Stays hidden unless setValue finds the image file and canRecognize is true.
		recognizeLayout.setVisibility(View.GONE);
		if (session != null && session.isRecognize() && NotaryActApplication.getNotaryActApplication().isOnlineStatus()) {
			ImageView recgnizeIcon = (ImageView) layout.findViewById(R.id.pictureRecognize_edit); 
			recgnizeIcon.setTag(field.getUuid());
			TextView recgnizeText = (TextView) layout.findViewById(R.id.textRecognize_edit);
			recgnizeText.setTag(field.getUuid());
			canRecognize = true;
		}
		else {
			canRecognize = false;
		}
		setView(layout);

		// Called last because it reads canRecognize and the views found above.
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
		// For a null or empty name, or a name whose file is missing, only fileName changes and the
		// views keep their state.
		if (fileName != null && fileName.length() > 0) {
			File dir = context.getExternalFilesDir("draft_small_photo");
			// For example, "a.jpg" resolves to a.jpg inside the draft_small_photo directory.
			File file = new File(dir, fileName);
			if (file.exists()) {
				Uri selectedImageUri = Uri.fromFile(file);
				picture.setImageURI(selectedImageUri);
				pictureText.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
				if (canRecognize){
					recognizeLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
