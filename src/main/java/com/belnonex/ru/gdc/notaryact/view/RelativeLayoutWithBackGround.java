package com.belnonex.ru.gdc.notaryact.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A RelativeLayout that shows the image Picasso loads into it as its background.
 */
public class RelativeLayoutWithBackGround extends RelativeLayout implements Target {

	public RelativeLayoutWithBackGround(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		setBackground(new BitmapDrawable(getResources(), bitmap));
	}

	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
		if (errorDrawable != null) {
			setBackground(errorDrawable);
		}
	}

	/**
	 * The previous image stays until the next one is loaded.
	 */
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
