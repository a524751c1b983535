package com.belnonex.ru.gdc.notaryact.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.WelcomeActivity;

import java.io.File;

/**
 * Offers to take the profile picture with the camera or to pick it from the gallery. It stays open
 * while the camera or gallery runs; WelcomeActivity dismisses it when the result arrives.
 */
public class SelectAvatarDialog extends Dialog {

	public SelectAvatarDialog(final WelcomeActivity activity) {
		super(activity);
		setTitle(R.string.select_avatar_title);
		setContentView(R.layout.select_avatar_dialog);

		findViewById(R.id.select_avatar_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera returns no data, so the output Uri is kept in the activity, which
				// reads it for request 41. The file lies in the Pictures directory that is cleared
				// after the upload.
				File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constance.PHOTO_ID_JPG);
				activity.profileImageCameraFileUri = FileProvider.getUriForFile(activity,
						activity.getPackageName() + ".fileprovider", file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.profileImageCameraFileUri);
				activity.startActivityForResult(intent, Constance.CAMERA_REQUEST_CODE);
			}
		});

		findViewById(R.id.select_avatar_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image's Uri comes back in the result intent of request 42.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, Constance.GALLERY_REQUEST_CODE);
			}
		});
	}
}
