/*
 * Draws one semi-transparent line, 3 pixels wide, through the centre of the view along its longer
 * side as a scanning guide; the paint is created on the first draw and reused.
 */
package net.wellenix.android.components.camerareader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class ViewFinder extends View
{

	private Paint _pline;

	public ViewFinder(Context context)
	{
		super(context);
	}

	public ViewFinder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewFinder(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		super.onDraw(canvas);

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float startX;
		float startY;
		float stopX;
		float stopY;

		if (_pline == null)
		{
			_pline = new Paint();
			_pline.setARGB(187, 255, 51, 51);
			_pline.setStyle(Paint.Style.STROKE);
			_pline.setStrokeWidth(3);
		}

		// A 1920 x 1080 canvas gets a horizontal line at y 540; a square canvas falls to the
		// vertical branch.
		if (w > h)
		{
			startX = 0;
			startY = h / 2.0f;
			stopX = w;
			stopY = h / 2.0f;
		}
		else
		{
			startX = w / 2.0f;
			startY = 0;
			stopX = w / 2.0f;
			stopY = h;
		}

		canvas.drawLine(startX, startY, stopX, stopY, _pline);

	}

}
