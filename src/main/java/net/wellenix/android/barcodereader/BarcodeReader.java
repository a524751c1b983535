/*
 * Wraps a native barcode decoder that is reached through a long handle held in an atomic field.
 * The constructor creates the native instance, and setupLicenseKey passes it a key decoded from
 * Base64. decode runs one image through the native decoder and turns the returned bit flags into a
 * BarcodeResult. close, or finalization, destroys the instance once. A handle of 0 means no
 * instance, so every call made after close, or after a failed creation, takes the closed path.
 */
package net.wellenix.android.barcodereader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.util.concurrent.atomic.AtomicLong;

public class BarcodeReader {

	public static final int  STATUS_OK = 0;

	public static final int  STATUS_INVALID_LICENSE_KEY = 1;

	public static final int  STATUS_EXPIRED_LICENSE_KEY = 2;

	public static final int  STATUS_INVALID_PACKAGE = 3;

	public BarcodeReader() {
		// If native creation throws, the handle stays 0 and the reader behaves as closed from then
		// on.
		try {
			_handle.set(nativeCreateInstance());
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// getAndSet swaps in 0 atomically, so only one of several close or finalize calls gets the
		// live handle and destroys it; later calls see 0 and do nothing.
		long handle = _handle.getAndSet(_INVALID_HANDLE);
		if (handle != _INVALID_HANDLE) {
			try {
				nativeDestroyInstance(handle);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Nullable
	public BarcodeResult decode(@NonNull byte[] image_data, int image_width, int image_height, int color_format) {
		try {
			long handle = _handle.get();
			if (handle != _INVALID_HANDLE) {
				long res = nativeDecode(handle, image_data, image_width, image_height, color_format);

				// The error bit is checked before the barcode bits and wins over them; for
				// example, a result of 12 (8|4) yields an error result, not data.
				if ((_FLAG_ERROR & res) != 0) {
					return new BarcodeResult(nativeGetError(handle));
				}

				// A result of 6 (2|4) yields location plus data, 2 alone yields location only, and
				// 4 alone yields data only; with none of these bits set, decode returns null.
				if ((_FLAG_BARCODE_DETECTED & res) != 0) {
					if ((_FLAG_BARCODE_DECODED & res) != 0) {
						return new BarcodeResult(nativeGetLocation(handle), nativeGetData(handle));
					}
					else {
						return new BarcodeResult(nativeGetLocation(handle));
					}
				}
				else
				if ((_FLAG_BARCODE_DECODED & res) != 0) {
					return new BarcodeResult(nativeGetData(handle));
				}

				return null;
			}
			else {
				return new BarcodeResult("Barcode reader is closed.");
			}
		}
		catch (Throwable e) {
			// Any throwable, including one from a native call, is returned as an error result
			// instead of propagating.
			return new BarcodeResult(e.getMessage());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * A key that is not valid Base64 is sent as an empty array. A native code outside the four
	 * STATUS values, or a closed reader, is reported as STATUS_INVALID_LICENSE_KEY.
	 */
	public int setupLicenseKey(@NonNull Context caller_context, @NonNull String license_key_64) {
		long handle = _handle.get();
		if (handle != _INVALID_HANDLE) {
			byte[] license_key;
			try {
				license_key = Base64.decode(license_key_64, Base64.DEFAULT);
			}
			catch (IllegalArgumentException e) {
				license_key = new byte[0];
				e.printStackTrace();
			}
			int result = nativeSetupLicenseKey(handle, caller_context, license_key);
			switch (result) {
				case STATUS_OK:
				case STATUS_INVALID_LICENSE_KEY:
				case STATUS_EXPIRED_LICENSE_KEY:
				case STATUS_INVALID_PACKAGE:
					return result;
			}
		}
		return STATUS_INVALID_LICENSE_KEY;
	}


	private static final long _INVALID_HANDLE = 0;

	private static final int  _FLAG_BARCODE_DETECTED = 2;

	private static final int  _FLAG_BARCODE_DECODED = 4;

	private static final int _FLAG_ERROR = 8;


	/**
	 * Starts at 0, the closed marker, until the constructor stores a native handle.
	 */
	private AtomicLong _handle = new AtomicLong(0);


	// Used to load the 'idscan_barcode_reader' library on application startup.
	static {
		System.loadLibrary("idscan_barcode_reader");
	}


	private native long nativeCreateInstance();

	private native void nativeDestroyInstance(long handle);

	private native int nativeSetupLicenseKey(long handle, Context context, byte[] license_key);

	private native int nativeDecode(long handle, @NonNull byte[] image_data, int image_width, int image_height, int color_format);

	private native float[] nativeGetLocation(long handle);

	private native byte[] nativeGetData(long handle);

	private native String nativeGetError(long handle);
}
