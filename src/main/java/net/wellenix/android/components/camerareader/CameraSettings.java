/*
 * Mutable settings a camera customizer can change; orientation starts at 0.
 */
package net.wellenix.android.components.camerareader;

public class CameraSettings {

	public int orientation = 0;
}
