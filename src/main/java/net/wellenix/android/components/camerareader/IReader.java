/*
 * Frame decoder contract: lifecycle hooks plus decodeImage, which returns a boolean outcome.
 */
package net.wellenix.android.components.camerareader;

import android.support.annotation.NonNull;

public interface IReader {

	void onStart();

	void onStop();

	boolean decodeImage(@NonNull byte[] image_yuv, int image_width, int image_height, int image_format);
}
