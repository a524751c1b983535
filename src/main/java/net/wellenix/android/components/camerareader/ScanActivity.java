/*
 * Runs a full-screen camera scanning screen: onResume starts a Recognizer, opens the camera chosen
 * by selectCamera and attaches it to a CameraPreview, and onPause tears all of it down in reverse.
 * CameraPreview sizes its SurfaceView to the preview size the customizer picks, and starts the
 * preview only once the surface reports matching dimensions. It feeds frames through one reusable
 * NV21 buffer. Each frame goes to Recognizer.decode, and when the recognizer calls back the buffer
 * is queued to the camera again, so frames are handled one at a time. Subclasses steer behaviour
 * through the protected hooks and report a result with finish(key, data).
 */
package net.wellenix.android.components.camerareader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanActivity extends FragmentActivity
{

	/**
	 * Result code set when onResume finishes early because the device has no camera feature or
	 * reports zero cameras.
	 */
	public static final int ERROR_CAMERA_NOT_AVAILABLE = 2;

	/**
	 * Set when selectCamera returns an id that is not below the camera count.
	 */
	public static final int ERROR_INVALID_CAMERA_NUMBER = 3;

	/**
	 * Set when setCamera cannot open the chosen camera.
	 */
	public static final int ERROR_INVALID_CAMERA_ACCESS = 4;

	/**
	 * Result code used by finish(key, data) for a successful scan.
	 */
	public static final int RESULT_OK = -1;

	public static final int RESULT_FIRST_USER = 5;

	/**
	 * Key under which the torch state is read from the starting intent and saved across activity
	 * recreation.
	 */
	public final static String EXTRA_FLASH_STATE = "flash_state";

	/**
	 * Open between onResume and onPause; it is released and nulled in onPause, or when setCamera
	 * switches cameras.
	 */
	private Camera _camera = null;

	private FrameLayout _ly_main = null;

	private CameraPreview _preview = null;

	private View _viewfinder = null;

	private Recognizer _recognizer = null;

	/**
	 * Requested torch state; kept even while no camera is open, so setCamera can apply it once one
	 * opens.
	 */
	private boolean _flash_state = false;

	/**
	 * Returns null instead of throwing when Camera.open fails, which setCamera turns into a false
	 * result.
	 */
	@SuppressWarnings("deprecation")
	private static Camera _openCamera(int camera_id)
	{

		Camera camera = null;

		try
		{
			camera = Camera.open(camera_id);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return camera;

	}

	/**
	 * Only frees the Camera object; callers stop its preview through CameraPreview.releaseCamera
	 * first.
	 */
	private static void _releaseCamera(final Camera camera)
	{
		if (camera == null)
		{
			return;
		}

		try
		{
			camera.release();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Hook that returns the strategy for choosing preview size, picture size, focus mode and
	 * display orientation; the default builds one from the current display and the CameraInfo of
	 * camera_id.
	 */
	protected ICameraCustomizer customizeCamera(final Camera camera, final int camera_id)
	{
		Display display = getWindowManager().getDefaultDisplay();
		CameraInfo camera_info = new CameraInfo();
		Camera.getCameraInfo(camera_id, camera_info);

		return new DefaultCameraCustomizer(display, camera_info);
	}

	/**
	 * Delivers a scan result to the caller as RESULT_OK with one Parcelable extra, then closes the
	 * activity.
	 */
	protected void finish(@NonNull String key, @NonNull Parcelable data)
	{
		Intent result_intent = new Intent();
		result_intent.putExtra(key, data);

		setResult(RESULT_OK, result_intent);
		finish();
	}

	public boolean getFlashState()
	{
		return _flash_state;
	}

	/**
	 * Hook for an overlay placed over the preview; returning null adds none.
	 */
	protected View getViewFinder(LayoutInflater inflater)
	{
		return null;
	}

	/**
	 * Ignored until a preview exists; CameraPreview further ignores it unless it is previewing in
	 * auto focus mode.
	 */
	public void makeFocus()
	{
		if (_preview == null)
		{
			return;
		}

		_preview.triggerAutoFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent != null)
		{
			_flash_state = intent.getBooleanExtra(EXTRA_FLASH_STATE, false);
		}

		// A saved state wins over the intent extra, so a torch toggled by the user survives
		// recreation.
		if (savedInstanceState != null)
		{
			_flash_state = savedInstanceState.getBoolean(EXTRA_FLASH_STATE);
		}

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_ly_main = new FrameLayout(this);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		_ly_main.setLayoutParams(lp);
		_ly_main.setBackgroundColor(Color.BLACK);

		setContentView(_ly_main);

	}

	@Override
	protected void onPause()
	{

		super.onPause();

		// The preview is detached first, so autofocus is cancelled and the preview stopped before
		// Camera.release frees the device.
		if (_camera != null)
		{
			if (_preview != null)
			{
				_preview.releaseCamera();
			}
			ScanActivity._releaseCamera(_camera);
			_camera = null;
		}

		if (_recognizer != null)
		{
			_recognizer.stop();
			_recognizer = null;
		}

		// Views are removed so that the next onResume adds fresh ones instead of stacking
		// duplicates.
		if (_preview != null)
		{
			_ly_main.removeView(_preview);
			_preview = null;
		}

		if (_viewfinder != null)
		{
			_ly_main.removeView(_viewfinder);
			_viewfinder = null;
		}

	}

	/**
	 * Hook run on each recognizer completion, before its buffer is handed back to the camera.
	 */
	protected void onRecognitionComplete()
	{

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The recognizer returns each frame buffer when it is done. Queuing it again with
		// addPreviewBuffer lets the camera deliver the next frame, because with callback buffers
		// the camera drops frames while no buffer is queued.
		_recognizer = new Recognizer(new Recognizer.CompleteCallback()
		{

			@Override
			public void onComplete(byte[] prev_buffer)
			{
				onRecognitionComplete();
				// Skipped while finishing or after onPause, when no preview exists to take the
				// buffer.
				if (_preview != null && !ScanActivity.this.isFinishing())
				{
					_preview.addPreviewBuffer(prev_buffer);
				}
			}
		});

		// Subclasses configure the recognizer here, before it starts.
		setupRecognizer(_recognizer);
		_recognizer.start();

		boolean has_camera = false;

		PackageManager packMgr = getPackageManager();
		// Either a back or a front camera counts.
		if (packMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			has_camera = true;
		}

		if (!has_camera)
		{
			setResult(ERROR_CAMERA_NOT_AVAILABLE);
			finish();
			return;
		}

		int num_cameras = Camera.getNumberOfCameras();
		if (num_cameras <= 0)
		{
			setResult(ERROR_CAMERA_NOT_AVAILABLE);
			finish();
			return;
		}

		// selectCamera defaults to 0, the first camera.
		int camera_id = selectCamera(num_cameras);
		if (camera_id >= num_cameras)
		{
			setResult(ERROR_INVALID_CAMERA_NUMBER);
			finish();
			return;
		}

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The preview is added first and the viewfinder second, so the FrameLayout draws the
		// viewfinder on top.
		_preview = new CameraPreview(this);
		_ly_main.addView(_preview, lp);

		LayoutInflater inflater = this.getLayoutInflater();
		_viewfinder = getViewFinder(inflater);

		if (_viewfinder != null)
		{
			LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			_ly_main.addView(_viewfinder, lp1);
		}

		// setCamera only opens and attaches the camera; the preview itself starts later from the
		// layout and surface callbacks.
		if (!setCamera(camera_id))
		{
			setResult(ERROR_INVALID_CAMERA_ACCESS);
			finish();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_FLASH_STATE, _flash_state);
	}

	protected int selectCamera(int num_cameras)
	{
		return 0;
	}

	/**
	 * Closes any open camera, opens camera_id, reapplies the stored torch state, and attaches the
	 * camera to the preview with a customizer and a frame callback. Returns false only when
	 * opening fails, which leaves _camera null. It uses _preview, so it runs after onResume has
	 * created it.
	 */
	public boolean setCamera(final int camera_id)
	{

		if (_camera != null)
		{
			_preview.releaseCamera();
			ScanActivity._releaseCamera(_camera);
			_camera = null;
		}

		Camera camera = ScanActivity._openCamera(camera_id);
		if (camera == null)
		{
			return false;
		}

		_camera = camera;
		setFlashState(_flash_state);
		_preview.attachCamera(_camera, this.customizeCamera(_camera, camera_id), new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera cam)
			{
				if (_recognizer == null || cam == null)
				{
					return;
				}

				// Size and format are read for each frame, so decode always gets the current
				// dimensions, e.g. 1280 x 720 in NV21.
				Camera.Parameters params = cam.getParameters();
				Size frame_size = params.getPreviewSize();
				int format = params.getPreviewFormat();

				_recognizer.decode(data, frame_size.width, frame_size.height, format);
			}
		});

		return true;

	}

	/**
	 * True selects torch and false selects off. If the camera reports no flash modes, or lacks the
	 * one needed, the parameters stay unchanged, but the state is still recorded.
	 */
	public void setFlashState(boolean state)
	{
		_flash_state = state;

		if (_camera == null)
		{
			return;
		}

		Camera.Parameters params = _camera.getParameters();
		if (params == null)
		{
			return;
		}

		List<String> flash_modes = params.getSupportedFlashModes();
		if (flash_modes == null)
		{
			return;
		}

		boolean has_flash = false;
		String flash_state = null;

		if (state)
		{
			if (flash_modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			{
				has_flash = true;
				flash_state = Camera.Parameters.FLASH_MODE_TORCH;
			}
		}
		else
		{
			if (flash_modes.contains(Camera.Parameters.FLASH_MODE_OFF))
			{
				has_flash = true;
				flash_state = Camera.Parameters.FLASH_MODE_OFF;
			}
		}

		if (!has_flash)
		{
			return;
		}

		params.setFlashMode(flash_state);
		_camera.setParameters(params);

	}

	protected void setupRecognizer(@NonNull Recognizer recognizer)
	{

	}

	/**
	 * Hosts the SurfaceView and drives the preview of an attached camera; it never releases the
	 * Camera object itself.
	 */
	@SuppressLint("ViewConstructor")
	private static final class CameraPreview extends ViewGroup implements Camera.AutoFocusCallback, SurfaceHolder.Callback
	{

		private final SurfaceView surfaceView;

		private Camera camera = null;

		private ICameraCustomizer customizer = null;

		/**
		 * Last dimensions reported by surfaceChanged; zero while no surface exists.
		 */
		private int surfaceWidth;

		private int surfaceHeight;

		private Camera.PreviewCallback previewCallback = null;

		/**
		 * Set by surfaceChanged and cleared by surfaceDestroyed.
		 */
		private boolean surfaceReady = false;

		private boolean previewing = false;

		/**
		 * True from autoFocus until onAutoFocus reports back or the focus is cancelled.
		 */
		private boolean autoFocusing = false;

		public CameraPreview(Context context)
		{
			super(context);

			surfaceView = new SurfaceView(context);
			// Starts at zero size; onLayout later gives it the preview size.
			addView(surfaceView, new ViewGroup.LayoutParams(0, 0));
			SurfaceHolder holder = surfaceView.getHolder();
			holder.addCallback(this);
		}

		/**
		 * Runs only when a camera is attached, the surface exists and its size matches the preview
		 * size in either orientation, e.g. a 720 x 1280 surface for a 1280 x 720 preview.
		 * Otherwise it waits for the next surfaceChanged or layout.
		 */
		private void startPreview(final SurfaceHolder surfaceHolder)
		{

			if (camera == null || !surfaceReady)
			{
				return;
			}

			Camera.Parameters params = camera.getParameters();
			Size previewSize = params.getPreviewSize();
			if (!(previewSize.width == surfaceWidth && previewSize.height == surfaceHeight) && !(previewSize.width == surfaceHeight && previewSize.height == surfaceWidth))
			{
				return;
			}

			try
			{
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;

				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
				{
					@Override
					public void onPreviewFrame(byte[] data, Camera cam)
					{
						// Drops frames from a camera that has since been detached or replaced, and
						// frames that arrive after stopPreview.
						if (camera == null || camera != cam || !previewing)
						{
							return;
						}
						previewCallback.onPreviewFrame(data, cam);
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}

			// Queues the first buffer; later ones come back through the recognizer callback.
			addPreviewBuffer(null);

		}

		private void stopPreview()
		{
			if (camera == null || !previewing)
			{
				return;
			}

			try
			{
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			previewing = false;
		}

		/**
		 * Cancels a pending autofocus and stops the preview, then forgets the camera and
		 * customizer; the Camera stays open for its owner to release.
		 */
		void releaseCamera()
		{
			customizer = null;
			if (camera != null)
			{
				if (autoFocusing)
				{
					try
					{
						camera.cancelAutoFocus();
						autoFocusing = false;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				stopPreview();
				camera = null;
			}
		}

		/**
		 * Replaces any attached camera. requestLayout triggers onLayout, which applies the
		 * customizer and sizes the surface before the preview can start.
		 */
		void attachCamera(final Camera camera, final ICameraCustomizer customizer, final Camera.PreviewCallback previewCallback)
		{
			if (null == camera)
			{
				throw new NullPointerException("Parameter 'camera' should not be null.");
			}

			if (null == customizer)
			{
				throw new NullPointerException("Parameter 'customizer' should not be null.");
			}

			releaseCamera();
			this.camera = camera;
			this.customizer = customizer;
			this.previewCallback = previewCallback;
			requestLayout();
		}

		/**
		 * Queues a buffer for the next frame, allocating a new one when the given buffer is null
		 * or too small. Does nothing unless previewing in NV21.
		 */
		void addPreviewBuffer(byte[] buffer)
		{
			if (!previewing || camera == null)
			{
				return;
			}

			Camera.Parameters params = camera.getParameters();
			Size size = params.getPreviewSize();
			int format = params.getPreviewFormat();

			if (format != ImageFormat.NV21)
			{
				return;
			}

			// NV21 size is a full-resolution Y plane plus interleaved VU at half resolution, with
			// odd sides rounded up. E.g. 640 x 480 gives 307200 + 153600 = 460800 bytes, and 3 x 3
			// gives 9 + 8 = 17.
			int buf_size = (size.width * size.height) + ((size.width + (size.width % 2)) * (size.height + (size.height % 2)) / 2);
			if (buffer == null || buffer.length < buf_size)
			{
				buffer = new byte[buf_size];
			}

			camera.addCallbackBuffer(buffer);
		}

		/**
		 * Acts only in auto focus mode while previewing. A pending focus is cancelled and
		 * restarted, and onAutoFocus clears the flag when the camera reports back.
		 */
		void triggerAutoFocus()
		{
			if (camera == null || !previewing)
			{
				return;
			}

			Camera.Parameters params = camera.getParameters();
			if (!"auto".equals(params.getFocusMode()))
			{
				return;
			}

			try
			{
				if (autoFocusing)
				{
					camera.cancelAutoFocus();
					autoFocusing = false;
				}
				autoFocusing = true;
				camera.autoFocus(this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}

		}

		@Override
		public void onAutoFocus(boolean success, Camera cam)
		{
			autoFocusing = false;
			if (!success)
			{
				cam.cancelAutoFocus();
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			// Every layout stops the preview and lets the customizer reconfigure the camera for
			// the new view size. It then places the surface at the preview size, swapped for 90 or
			// 270 degrees so that it matches the rotated image.
			stopPreview();
			if (customizer == null || camera == null)
			{
				return;
			}

			CameraSettings settings = new CameraSettings();
			customizer.onCameraSetup(camera, 0, right - left, bottom - top, settings);
			Size preview_size = camera.getParameters().getPreviewSize();

			int w, h;

			if (settings.orientation == 0 || settings.orientation == 180)
			{
				w = preview_size.width;
				h = preview_size.height;
			}
			else
			{
				w = preview_size.height;
				h = preview_size.width;
			}

			// center the surface of preview size inside this view
			int x = (right - left - w) / 2;
			int y = (bottom - top - h) / 2;

			// E.g. a 1080 x 1920 view with a 1280 x 720 preview at 90 degrees gives w 720, h 1280,
			// x 180 and y 320. A surface larger than the view gets negative offsets and extends
			// past its edges.
			surfaceView.layout(x, y, x + w, y + h);
			// Starts at once only if the surface already has this size; otherwise the resulting
			// surfaceChanged starts it.
			startPreview(surfaceView.getHolder());
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			if (holder == null)
			{
				return;
			}

			surfaceWidth = width;
			surfaceHeight = height;
			surfaceReady = true;
			startPreview(holder);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Clearing readiness makes startPreview wait for the next surfaceChanged.
			surfaceWidth = 0;
			surfaceHeight = 0;
			surfaceReady = false;
		}

	}

	/**
	 * Picks preview and picture sizes by aspect ratio, enables auto focus when it is supported,
	 * and sets the display orientation from the screen rotation and the camera's sensor mounting.
	 */
	private static class DefaultCameraCustomizer implements ICameraCustomizer
	{
		private final Display display;

		private final Camera.CameraInfo cameraInfo;

		DefaultCameraCustomizer(final Display display, final Camera.CameraInfo cameraInfo)
		{
			if (null == display)
			{
				throw new NullPointerException("Parameter 'display' should not be null.");
			}

			if (null == cameraInfo)
			{
				throw new NullPointerException("Parameter 'info' should not be null.");
			}

			this.display = display;
			this.cameraInfo = cameraInfo;
		}

		@Override
		public void onCameraSetup(Camera camera, int flags, int disp_width, int disp_height, CameraSettings settings)
		{
			Camera.Parameters params = camera.getParameters();

			List<Camera.Size> supported_preview_sizes = params.getSupportedPreviewSizes();

			// Sorts the sizes by descending width.
			Collections.sort(supported_preview_sizes, new Comparator<Camera.Size>()
			{
				public int compareSizes(Camera.Size a, Camera.Size b)
				{
					return b.width - a.width;
				}

				@Override
				public int compare(Camera.Size a, Camera.Size b)
				{
					return compareSizes(a, b);
				}
			});

			float disp_ratio;
			float size_ratio;

			// The ratio is long side over short side, so it is at least 1, e.g. 1080 x 1920 gives
			// about 1.78.
			if (disp_width > disp_height)
			{
				disp_ratio = (float)disp_width / (float)disp_height;
			}
			else
			{
				disp_ratio = (float)disp_height / (float)disp_width;
			}

			Camera.Size best_preview = supported_preview_sizes.get(0);

			// The list is sorted by width and the loop stops at the first narrower size, so only
			// sizes sharing the largest width are compared. Among those, the one whose
			// width/height ratio is closest to the display ratio wins, and ties keep the earlier
			// entry.
			for (Camera.Size size : supported_preview_sizes)
			{
				if (size.width < best_preview.width)
				{
					break;
				}

				size_ratio = (float)best_preview.width / (float)best_preview.height;
				float new_ratio = (float)size.width / (float)size.height;

				if (Math.abs(disp_ratio - size_ratio) > Math.abs(disp_ratio - new_ratio))
				{
					best_preview = size;
				}
			}

			try
			{
				params.setPreviewFormat(ImageFormat.NV21);
				params.setPreviewSize(best_preview.width, best_preview.height);
				camera.setParameters(params);
			}
			catch (Exception ex)
			{
				Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup preview size.");
				ex.printStackTrace();
			}

			// Parameters are read again so that the preview size the camera actually holds drives
			// the picture size choice.
			params = camera.getParameters();
			Camera.Size preview_size = params.getPreviewSize();

			List<Camera.Size> supported_picture_sizes = params.getSupportedPictureSizes();
			Collections.sort(supported_picture_sizes, new Comparator<Camera.Size>()
			{
				public int compareSizes(Camera.Size a, Camera.Size b)
				{
					return b.width - a.width;
				}

				@Override
				public int compare(Camera.Size a, Camera.Size b)
				{
					return compareSizes(a, b);
				}
			});

			float preview_ratio = (float)preview_size.width / (float)preview_size.height;

			Camera.Size best_picture = supported_picture_sizes.get(0);
			// Every picture size is compared against the preview ratio; the strict comparison
			// keeps the wider, earlier size on ties.
			for (Camera.Size size : supported_picture_sizes)
			{
				size_ratio = (float)best_picture.width / (float)best_picture.height;
				float new_ratio = (float)size.width / (float)size.height;

				if (Math.abs(preview_ratio - size_ratio) > Math.abs(preview_ratio - new_ratio))
				{
					best_picture = size;
				}
			}

			Log.d("Best preview size", String.format("%d x %d", preview_size.width, preview_size.height));
			Log.d("Best picture size", String.format("%d x %d", best_picture.width, best_picture.height));

			try
			{
				params.setPictureSize(best_picture.width, best_picture.height);
				camera.setParameters(params);
			}
			catch (Exception ex)
			{
				Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup picture size.");
				ex.printStackTrace();
			}

			params = camera.getParameters();

			List<String> focus_modes = params.getSupportedFocusModes();
			if (focus_modes != null)
			{
				// Auto mode is the only mode in which triggerAutoFocus acts.
				if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

					try
					{
						camera.setParameters(params);
					}
					catch (Exception ex)
					{
						Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup autofocus.");
						ex.printStackTrace();
					}
				}
			}

			int rotation = 0;
			switch (this.display.getRotation())
			{
				case Surface.ROTATION_90:
					rotation = 90;
					break;
				case Surface.ROTATION_180:
					rotation = 180;
					break;
				case Surface.ROTATION_270:
					rotation = 270;
					break;
			}

			int camera_orientation = 0;

			// A front camera adds the rotation and then mirrors it, e.g. sensor 270 at rotation 0
			// gives 270, then 90. A back camera subtracts the rotation, e.g. sensor 90 at rotation
			// 90 gives 0.
			if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				camera_orientation = ((this.cameraInfo.orientation + rotation) % 360);
				camera_orientation = (360 - camera_orientation) % 360;
			}
			else
			{
				camera_orientation = (this.cameraInfo.orientation - rotation + 360) % 360;
			}

			// onLayout reads this value to decide whether to swap the surface width and height.
			if (settings != null)
			{
				settings.orientation = camera_orientation;
			}

			try
			{
				camera.setDisplayOrientation(camera_orientation);
			}
			catch (Exception ex)
			{
				Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup display orientation.");
				ex.printStackTrace();
			}

		}

	}

}
