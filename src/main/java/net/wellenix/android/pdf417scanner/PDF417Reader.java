/*
 * Connects a BarcodeReader to the camera Reader framework. Each frame given to decode is passed to
 * the barcode reader. A hit comes back as a Result holding a PDF417Result and the location floats,
 * for the handler supplied at construction.
 */
package net.wellenix.android.pdf417scanner;

import android.graphics.ImageFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.wellenix.android.barcodereader.BarcodeReader;
import net.wellenix.android.barcodereader.BarcodeResult;
import net.wellenix.android.components.camerareader.Reader;

/**
 * @hide
 */
class PDF417Reader extends Reader<PDF417Result, float[]> {
    @NonNull
    private final BarcodeReader _reader;

    /**
     * Конструктор для класса чтения PDF-417
     */
    PDF417Reader(@NonNull BarcodeReader reader, @NonNull IResultHandler<PDF417Result, float[]> handler) {
        super(handler);
        _reader = reader;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Stopping this reader closes the BarcodeReader it was built with, so that reader's
        // lifetime ends here.
        _reader.close();
    }

    @Override
    @Nullable
    protected Result<PDF417Result, float[]> decode(@NonNull byte[] frame, int width, int height, int format) {
        // Frames in any format other than NV21 are skipped by returning null, the same outcome as
        // a frame with no barcode.
        if (format != ImageFormat.NV21) {
            return null;
        }

        BarcodeResult barcode_result = _reader.decode(frame, width, height, format);
        if (barcode_result == null) {
            return null;
        }

        // When the barcode result has null data, the Result is still built, with a null payload
        // and only the location.
        return new Result<>(barcode_result.data != null ? new PDF417Result(barcode_result.data) : null, barcode_result.location);
    }
}
