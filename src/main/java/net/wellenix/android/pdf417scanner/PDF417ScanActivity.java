/*
 * Runs a camera scan screen for PDF417 codes and returns the first decoded payload to the caller.
 * The license key from the launching intent is checked when the recognizer is set up. If the check
 * fails, the activity finishes with error code 6. Otherwise a PDF417Reader is registered, and its
 * first result ends the activity. Each recognition pass that completes without a result counts
 * toward a timed refocus rule.
 */
package net.wellenix.android.pdf417scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import java.nio.charset.Charset;

import net.wellenix.android.barcodereader.BarcodeReader;
import net.wellenix.android.components.camerareader.Reader;
import net.wellenix.android.components.camerareader.Recognizer;
import net.wellenix.android.components.camerareader.ScanActivity;

public class PDF417ScanActivity extends ScanActivity {
    /**
     * EXTRA, содержащий данные лицензии
     * <p>
     * тип поля: String
     */
    public static final String EXTRA_LICENSE_KEY = "license_key";

    /**
     * Keys for the result extras: data holds the bytes as an ISO-8859-1 string, and raw_data holds
     * the byte array.
     */
    public static final String BARCODE_DATA = "data";
    public static final String BARCODE_RAW_DATA = "raw_data";
    public static final int ERROR_INVALID_LICENSE_KEY = 6;

    /**
     * Stays empty unless the intent carries a key; it is passed as is to setupLicenseKey.
     */
    private String _license_key = "";
    /**
     * True until the first refocus, which enables the early 1.5 second rule.
     */
    private boolean _is_first = true;
    private long _last_focus = System.currentTimeMillis();
    /**
     * Reset to zero on each result and on each refocus.
     */
    private int _empty_recognitions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String license_key = intent.getStringExtra(EXTRA_LICENSE_KEY);
            if (license_key != null) {
                _license_key = license_key;
            }
        }
    }

    @Override
    protected View getViewFinder(LayoutInflater inflater) {
        return inflater.inflate(R.layout.net_wellenix_android_components_camerareader_viewfinder, null);
    }

    @Override
    protected void setupRecognizer(@NonNull Recognizer recognizer) {
        super.setupRecognizer(recognizer);

        BarcodeReader reader = new BarcodeReader();

        // Only a return of 0 registers the reader; any other value ends the screen with the
        // license error.
        if (reader.setupLicenseKey(this, _license_key) == 0) {
            recognizer.addReader(new PDF417Reader(reader, new Reader.IResultHandler<PDF417Result, float[]>() {
                @Override
                public void onResult(@NonNull PDF417Result result) {
                    _empty_recognitions = 0;
                    PDF417ScanActivity.this.onData(result);
                }

                @Override
                public void onInfo(@NonNull float[] info) {

                }
            }));
        } else {
            setResult(ERROR_INVALID_LICENSE_KEY);
            finish();
        }
    }

    @Override
    protected void onRecognitionComplete() {
        super.onRecognitionComplete();

        _empty_recognitions++;

        long current_time = System.currentTimeMillis();
        long dt_last_focus = current_time - _last_focus;
        // Since && binds tighter than ||, this is three separate tests. Example: after 3 passes
        // with 3100 ms since the last focus, the second test fires. After 6 passes at 2100 ms, the
        // first test fires. The third test fires after 1500 ms whatever the count, but only before
        // any refocus.
        if ( _empty_recognitions > 5 && dt_last_focus > 2000L ||      // 2 секунды нет данных, камера не фокусировалась:
                _empty_recognitions > 2 && dt_last_focus > 3000L ||   // 3 секунды нет данных, камера не фокусировалась:
                _is_first && dt_last_focus > 1500L) {                 // 1.5 секунды не было фокусировки вообще:
            _empty_recognitions = 0;
            _is_first = false;
            _last_focus = current_time;
            makeFocus();
        }
    }

    /**
     * Subclasses can override this to react to a decode differently; by default it ends the
     * screen.
     */
    protected void onData(@NonNull PDF417Result result) {
        finish(result);
    }

    protected void finish(@Nullable PDF417Result result) {
        // A null result still finishes with RESULT_OK, but with no extras.
        if (result != null) {
            Intent intent = new Intent();
            try {
                // ISO-8859-1 maps each byte to one char, so every byte survives, zero bytes
                // included. If the conversion throws, only the raw extra is set.
                intent.putExtra(BARCODE_DATA, new String(result.data, Charset.forName("ISO-8859-1")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtra(BARCODE_RAW_DATA, result.data);
            setResult(Activity.RESULT_OK, intent);
        } else
            setResult(Activity.RESULT_OK);
        finish();
    }
}
