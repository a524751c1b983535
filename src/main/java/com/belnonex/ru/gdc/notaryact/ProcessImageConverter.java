/*
 * Background loader that shows a raw image resource as the background of a view. On the first load
 * it decodes the resource and caches it as a PNG named after the resource id, in the external
 * cache directory or the internal one when external is unavailable; later loads decode that cached
 * file instead. The result is applied on the UI thread in onPostExecute, which then drops the
 * activity reference. Subclasses reuse the bitmap, view and activity fields and override
 * doInBackground.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class ProcessImageConverter extends AsyncTask<Void, Void, Void> {

    protected String tag = "notaryAct";

    /**
     * -1 means no resource, and doInBackground then does nothing.
     */
    protected int imageResource = -1;

    protected int imageDisplayView = 0;

    protected Activity activity = null;

    protected Bitmap bitmap = null;

    /**
     * Used by subclasses that set the fields themselves and don't load a resource.
     */
    protected ProcessImageConverter() {
    }

    public ProcessImageConverter(int imageResource, int imageDisplayView, Activity activity) {
        this.imageResource = imageResource;
        this.imageDisplayView = imageDisplayView;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (imageResource > -1) {

            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = activity.getCacheDir();
            }
            File imageCache = new File(cacheDir, "" + imageResource);
            if (!imageCache.exists()) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                display.getHeight();
                display.getWidth();
                InputStream stream;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    stream = activity.getResources().openRawResource(imageResource);
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    if (bitmap != null) {
                        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(imageCache));
                        Log.d("imagelog", "depr atask before compress " + bitmap.getHeight() + "x" + bitmap.getWidth());
                        // PNG is lossless, so the quality value 0 is ignored and the cached file
                        // keeps full quality.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
                        Log.d("imagelog", "depr atask after compress " + bitmap.getHeight() + "x" + bitmap.getWidth());
                        os.flush();
                        os.close();
                    }
                } catch (IOException e) {
                    Log.e(tag, "loadImage " + e.getMessage());
                }
            } else {
                try {
                    bitmap = BitmapFactory.decodeFile(imageCache.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(tag, "loadImage " + e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (bitmap != null) {
            View view = activity.findViewById(imageDisplayView);
            if (view != null) {
                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
        // Cleared so the finished task no longer holds the activity.
        activity = null;
    }
}
