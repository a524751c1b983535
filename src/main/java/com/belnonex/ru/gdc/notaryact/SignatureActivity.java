/*
 * Hosts a SignatureView from the signature layout, reads the target path from the intent at
 * creation, and lets three buttons clear the pad, save it or cancel. Saving renders the view into
 * a bitmap and writes it as PNG to that path. The result is set only when the write succeeds, and
 * the bitmap is freed before finishing either way. The nested view collects all touch points into
 * one Path, so every stroke drawn since the last clear is kept and redrawn.
 */
package com.belnonex.ru.gdc.notaryact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad. Save writes the drawing as PNG to the path passed as "output" and returns that
 * path with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class SignatureActivity extends BaseActivity {
	private String outputPath = null;
	private SignatureView signatureView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		signatureView = (SignatureView) findViewById(R.id.signature_pad);
		if (getIntent() != null && getIntent().hasExtra("output")) {
			outputPath = getIntent().getStringExtra("output");
		}
	}

	// custom ref button
	public void signatureClear(View view) {
		signatureView.clear();
	}

	// custom ref button
	public void signatureSave(View view) {
		Bitmap bitmap = signatureView.getBitmap();
		try {
			FileOutputStream fos = new FileOutputStream(outputPath);
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			setResult(RESULT_OK, new Intent().putExtra("output", outputPath));
		} catch (IOException e) {
			Log.d(tag, "Error saving signature: " + e.getMessage());
		}
		bitmap.recycle();
		// After an IOException no result was set, so the caller gets RESULT_CANCELED, the default.
		finish();
	}

	// custom ref button
	public void signatureCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Draws the strokes the finger makes, in black, over the view's background.
	 */
	public static class SignatureView extends View {
		private Path path = new Path();
		private Paint paint = new Paint();

		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// The stroke is 3 dp converted to pixels; at density 2.0 it is 6 px.
			paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				// ACTION_DOWN starts a new subpath, so a lifted finger leaves a gap instead of a
				// joining line; returning true for it is what makes the view receive the following
				// MOVE and UP events.
				case MotionEvent.ACTION_DOWN:
					path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// ACTION_UP adds the final point of the stroke.
					path.lineTo(event.getX(), event.getY());
					break;
				default:
					// Other actions are not consumed and do not redraw.
					return false;
			}
			invalidate();
			return true;
		}

		public void clear() {
			path.reset();
			invalidate();
		}

		/**
		 * The pad as shown, background included.
		 */
		public Bitmap getBitmap() {
			// Sized to the view's current width and height, so it needs the view laid out; draw
			// renders the background and then the path from onDraw.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}
}
