/*
 * Immutable holder for one decode outcome. Each constructor fills one combination (error alone,
 * data alone, location alone, or location with data) and leaves the other fields null, so callers
 * check which fields are non-null.
 */
package net.wellenix.android.barcodereader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BarcodeResult {

	@Nullable
	public final float[] location;

	/** Barcode binary data if barcode successfully decoded else NULL. */
	@Nullable
	public final byte[] data;

	@Nullable
	public final String error;

	public BarcodeResult(@NonNull String error_desc) {
		location = null;
		data = null;
		error = error_desc;
	}

	public BarcodeResult(@NonNull byte[] barcode_data) {
		location = null;
		data = barcode_data;
		error = null;
	}

	public BarcodeResult(@NonNull float[] barcode_location) {
		location = barcode_location;
		data = null;
		error = null;
	}

	public BarcodeResult(@NonNull float[] barcode_location, @NonNull byte[] barcode_data) {
		location = barcode_location;
		data = barcode_data;
		error = null;
	}
}
