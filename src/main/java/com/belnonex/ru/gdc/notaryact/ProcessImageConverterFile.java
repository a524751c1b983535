/*
 * Background decoder for a photo file: it reads only the image bounds first, then decodes a
 * subsampled bitmap close to the screen size. It logs free memory and timestamps before and after.
 * The bitmap is left in the inherited field for onPostExecute to display.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class ProcessImageConverterFile extends ProcessImageConverter {

    private String outputFileUri = null;

    public ProcessImageConverterFile(String outputFileUri, int imageDisplayView, Activity activity) {
        this.outputFileUri = outputFileUri;
        this.imageDisplayView = imageDisplayView;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (outputFileUri != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int mHeight = display.getHeight();
            int mWidth = display.getWidth();
            ActivityManager actManager = (ActivityManager) activity
                    .getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo1 = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo1);
            Log.i(tag, "" + memInfo1.availMem);
            Log.i(tag, "start " + new Date().getTime());
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream stream = new FileInputStream(outputFileUri);
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                // Integer division picks the larger shrink factor: a 4000x3000 photo on a
                // 1080x1920 screen gives max(3, 1) = 3, and a photo smaller than the screen gives
                // 0.
                int scale = Math.max(options.outWidth / mWidth, options.outHeight / mHeight);
                // Decode with inSampleSize
                stream = new FileInputStream(outputFileUri);
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // The decoder treats values below 1 as 1 and rounds others down to a power of two,
                // so the factor 3 above decodes at half size, 2000x1500.
                o2.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(stream, null, o2);
                stream.close();
                Log.d("imagelog", "new atask compress " + bitmap.getHeight() + "x" + bitmap.getWidth());
            } catch (Exception e) {
                Log.e(tag, "loadImage " + e.getMessage());
            }
            Log.i(tag, "stop " + new Date().getTime());
            ActivityManager actManager2 = (ActivityManager) activity
                    .getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo2 = new ActivityManager.MemoryInfo();
            actManager2.getMemoryInfo(memInfo2);
            Log.i(tag, "" + memInfo2.availMem);
        }
        return null;
    }
}
