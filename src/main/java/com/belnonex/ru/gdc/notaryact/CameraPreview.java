package com.belnonex.ru.gdc.notaryact;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview for PhotoActivity. The preview and the taken picture are turned to match the
 * display rotation given at creation (a back camera mounted at 90 degrees is assumed).
 * PhotoActivity stops the preview on pause and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private int mDisplayRotation;

	public CameraPreview(Context context, Camera camera, int displayRotation) {
		super(context);
		mCamera = camera;
		mDisplayRotation = displayRotation;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d("notaryAct", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null) {
			return;
		}
		mCamera.stopPreview();

		int degrees = 0;
		switch (mDisplayRotation) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		// For example, portrait (ROTATION_0) gives 90 and landscape (ROTATION_90) gives 0.
		int orientation = (90 - degrees + 360) % 360;
		mCamera.setDisplayOrientation(orientation);
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setRotation(orientation);
		mCamera.setParameters(parameters);

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d("notaryAct", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
