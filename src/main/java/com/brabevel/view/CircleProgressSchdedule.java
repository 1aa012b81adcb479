/*
 * Draws a grey full ring, a green arc for the share in the static mSubCurProgress, and that number
 * as centred text. All instances read the same static value, and a change shows only after they
 * redraw.
 */
package com.brabevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing the share of today's suggested study time already studied.
 */
public class CircleProgressSchdedule extends View
{
	/** Percent of the suggested time studied; can pass 100, the ring is then full. */
	public static int mSubCurProgress = 0;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public CircleProgressSchdedule(Context context)
	{
		this(context, null);
	}

	public CircleProgressSchdedule(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		// The stroke is centred on the rect's edge, so insetting the rect by half the stroke keeps
		// the ring inside the square.
		float left = (getWidth() - size) / 2 + stroke / 2;
		float top = (getHeight() - size) / 2 + stroke / 2;
		mRect.set(left, top, left + size - stroke, top + size - stroke);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xffe0e0e0);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(0xff4cbb5c);
		// The arc starts at the top and sweeps clockwise; for example, 40 gives 144 degrees, while
		// 150 fills the ring yet the text still reads "150%".
		canvas.drawArc(mRect, -90, 360 * Math.min(mSubCurProgress, 100) / 100f, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff424242);
		mPaint.setTextSize(size / 5);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Subtracting half of ascent plus descent centres the text vertically on the middle.
		canvas.drawText(mSubCurProgress + "%", getWidth() / 2f,
				getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
	}
}
