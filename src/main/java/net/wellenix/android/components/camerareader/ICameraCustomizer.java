/*
 * Hook for adjusting a camera and its settings to a surface size.
 */
package net.wellenix.android.components.camerareader;

import android.hardware.Camera;

public interface ICameraCustomizer {

	public void onCameraSetup(Camera camera, int camera_id, int surface_width, int surface_height, CameraSettings settings);
}
