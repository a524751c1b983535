/*
 * Steps through ten tutorial images by loading each one into the layout with Picasso. Each
 * touch-down on the layout, and each call to clickTutorial, advances one image. After the last
 * image the screen closes, and onDestroy unbinds the layout's drawables.
 */
package com.belnonex.ru.gdc.notaryact;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.belnonex.ru.gdc.notaryact.view.RelativeLayoutWithBackGround;
import com.squareup.picasso.Picasso;

public class TutorialActivity extends BaseActivity {

	/**
	 * Index of the shown image; next() increments it before the bounds check, so after the ninth
	 * advance the last image (index 9) is shown and the tenth advance finishes.
	 */
	private int number = 0;
	private int[] images = { R.drawable.android_1, R.drawable.android_2,
			R.drawable.android_3, R.drawable.android_4, R.drawable.android_5,
			R.drawable.android_6, R.drawable.android_7, R.drawable.android_8,
			R.drawable.android_9, R.drawable.android_10 };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial);

		number = 0;
		RelativeLayoutWithBackGround layout = (RelativeLayoutWithBackGround) findViewById(R.id.relativeLayout1);
		Picasso.get().load(images[number]).into(layout);


		((RelativeLayout) findViewById(R.id.relativeLayout1))
				.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            next();
                        }

                        // Returning false leaves the touch unconsumed, so other handling of the
                        // event can still run.
                        return false;
                    }
                });

	}

	private void next() {
		number++;
		if (number < images.length) {
			RelativeLayoutWithBackGround layout = (RelativeLayoutWithBackGround) findViewById(R.id.relativeLayout1);
			Picasso.get().load(images[number]).into(layout);
		} else {
			finish();
		}
	}

	public void clickTutorial(View v) {
		next();
	}

	@Override
	protected void onDestroy() {
		unbindDrawables(findViewById(R.id.relativeLayout1));
		super.onDestroy();
	}

}
