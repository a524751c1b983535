/*
 * Review screen for a just-taken photo: it decodes the file named in the MediaStore.EXTRA_OUTPUT
 * extra at about screen size, shows it, and returns RESULT_OK or RESULT_CANCELED from its two
 * buttons.
 */
package com.belnonex.ru.gdc.notaryact;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class PhotoViewActivity extends BaseActivity {
	String outputFileUri = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_view);
		// The buttons stay disabled until the background decode finishes; with no path given they
		// are never enabled.
		buttons(false);
		if (getIntent() != null && getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
			outputFileUri = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
		}
		if (outputFileUri != null) {
			new ProcessImageConverterFile(outputFileUri, R.id.imagePhotoView, PhotoViewActivity.this) {
				@Override
				protected void onPostExecute(Void result) {
					// bitmap is null when decoding failed; the buttons are enabled anyway so the
					// user can still accept or cancel.
					if (bitmap != null) {
						ImageView imageView = (ImageView) activity.findViewById(imageDisplayView);
						imageView.setImageBitmap(bitmap);
					}
					buttons(true);
				}

			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		unbindDrawables(findViewById(R.id.relativeLayout1));
		super.onDestroy();
	}

	private void buttons(boolean enabled) {
		// Skipped once the screen is finishing.
		if (!isFinishing()) {
			findViewById(R.id.button_capture_ok).setEnabled(enabled);
			findViewById(R.id.button_capture_cancel).setEnabled(enabled);
		}
	}

	// custom ref button
	public void captureCancel(View view) {
		buttons(false);
		setResult(RESULT_CANCELED);
		finish();
	}

	// custom ref button
	public void captureOk(View view) {
		buttons(false);
		setResult(RESULT_OK);
		finish();
	}
}
