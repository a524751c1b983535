/*
 * Full-screen camera capture that writes one JPEG to the path given in the MediaStore.EXTRA_OUTPUT
 * string extra. The camera is opened and configured once camera permission is held, either at
 * creation or after the permission dialog. Pressing capture disables the button, waits 200 ms and
 * autofocuses, and the focus callback takes the picture. The JPEG callback saves the bytes and
 * opens PhotoViewActivity for review; when that returns RESULT_OK, this screen returns RESULT_OK
 * with the same path. The preview stops on pause and the camera is released on destroy.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoActivity extends Activity {
	private Camera mCamera;
	private CameraPreview mPreview;
	protected String tag = "notaryAct";
	/**
	 * Plain file path despite the name; while it is null the capture callbacks write nothing and
	 * the flow stops after the shutter.
	 */
	private String outputFileUri = null;

	/**
	 * Takes the picture whether or not focusing succeeded, passing only the JPEG callback, so no
	 * shutter or raw callback runs.
	 */
	private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		// focus callback
		public void onAutoFocus(boolean success, Camera camera) {
			log("onAutoFocus");
			mCamera.takePicture(null, null, mPicture);
		}
	};

	// Picture Post View callback
	private Camera.PictureCallback mPicturePostView = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (outputFileUri != null) {
				File pictureFile = new File(outputFileUri.toString() + "_postview.jpg");
				try {
					log("start save post file");
					try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
						fos.write(data);
					}
				} catch (FileNotFoundException e) {
					Log.d(tag, "File not found: " + e.getMessage());
				} catch (IOException e) {
					Log.d(tag, "Error accessing file: " + e.getMessage());
				}
			}
		}
	};

	// Picture callback
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (outputFileUri != null) {
				File pictureFile = new File(outputFileUri.toString());
				try {
					log("start save file");
					try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
						fos.write(data);
					}
					// The review screen gets only the path; this activity keeps the same path for
					// its own result in onActivityResult.
					Intent intent = new Intent(PhotoActivity.this, PhotoViewActivity.class);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					log("start PhotoViewActivity");
					startActivityForResult(intent, Constance.REQUEST_PHOTO_VIEW);
				} catch (FileNotFoundException e) {
					Log.d(tag, "File not found: " + e.getMessage());
					// The user is told, and the preview and button come back for another shot.
					Toast.makeText(PhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					camera.startPreview();
					findViewById(R.id.button_capture).setEnabled(true);
				} catch (IOException e) {
					Log.d(tag, "Error accessing file: " + e.getMessage());
					Toast.makeText(PhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					camera.startPreview();
					findViewById(R.id.button_capture).setEnabled(true);
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo);
		if (getIntent() != null && getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
			outputFileUri = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
		}
		// Without permission, setup waits for onRequestPermissionsResult; otherwise the camera is
		// set up right away.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
			// if not granted, request it
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, Constance.MY_REQUEST_CAMERA);
		}
		else {
			// initialize
			initializeCamera();
		}
	}

	/**
	 * Opens the default camera, applies focus and size settings, and adds a preview built for the
	 * current display rotation to the camera_preview frame; if the camera can't be opened, this
	 * screen closes.
	 */
	private void initializeCamera() {
		// Create an instance of Camera
		mCamera = getCameraInstance();
		if (mCamera != null) {
			setUpCameraParams();
			Display display = getWindowManager().getDefaultDisplay();
			mPreview = new CameraPreview(PhotoActivity.this, mCamera, display.getRotation());
			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			preview.addView(mPreview);
		}
		else { finish(); }
	}
	private void setUpCameraParams() {
		if(mCamera==null) return;

		// Set the camera parameters such as the focus mode.
		// Note that camera parameters are not guaranteed to be supported on all devices.
		Camera.Parameters parameters = mCamera.getParameters();
		// Autofocus mode is set only if supported; otherwise the device's default focus mode
		// stays.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// Picks the largest supported width: for sizes 640x480, 1920x1080 and 1280x720 the loop
		// ends on 1920x1080, and on equal widths the earlier entry is kept because the test is
		// strictly greater.
		List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
		Camera.Size pictureSize = pictureSizeList.get(0);
		for(int i=0;i<pictureSizeList.size();i++){
			if(pictureSizeList.get(i).width > pictureSize.width){
				pictureSize = pictureSizeList.get(i);
			}
		}
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		mCamera.setParameters(parameters);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Performs the same setup as initializeCamera once the user grants the permission.
			case Constance.MY_REQUEST_CAMERA:{
				// if request is cancelled the result arrays are empty
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// initialize
					mCamera = getCameraInstance();
					if (mCamera != null) {
						setUpCameraParams();
						Display display = getWindowManager().getDefaultDisplay();
						mPreview = new CameraPreview(PhotoActivity.this, mCamera, display.getRotation());
						FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
						preview.addView(mPreview);
					}
					else { finish(); }
				}
				else {
					// permission denied
					Toast.makeText(this, "Camera permission was denied", Toast.LENGTH_SHORT).show();
				}
				// After a denial the screen stays open with no camera, and the null check in
				// capturePhoto makes the capture button do nothing.
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		log("onStart");
		ImageButton button_capture = (ImageButton) findViewById(R.id.button_capture);
		// Re-enables capture each time the screen becomes visible, undoing the disable done by
		// capturePhoto before the review screen opened.
		button_capture.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult");
		// A cancelled review leaves this screen open for another shot, and onStart enables its
		// capture button again.
		if (requestCode == Constance.REQUEST_PHOTO_VIEW && resultCode == RESULT_OK) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		log("onPause");
		if (mCamera != null)
			mCamera.stopPreview();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy");
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	public Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			Toast toast = Toast.makeText(PhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
			Log.e(tag, "error start camera " + e.getMessage());
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	public void capturePhoto(View view) {
		log("capturePhoto");
		// Disabled so repeated taps can't start a second autofocus and capture; it is enabled
		// again in onStart or after a save failure.
		view.setEnabled(false);
		// The Handler is bound to the calling thread's looper, so the delayed autoFocus runs on
		// the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// There is no camera when its permission was denied or the screen was destroyed.
				if (mCamera != null)
					mCamera.autoFocus(myAutoFocusCallback);
			}
		}, 200);
	}

	public static void log(String msg) {
		Log.i("notaryAct", msg);
	}
}
