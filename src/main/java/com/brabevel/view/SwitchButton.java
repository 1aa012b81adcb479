package com.brabevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch: a rounded track with the knob on the left or the right and the label of the
 * current side in the free half. A tap asks the listener with the wanted side; a listener that
 * returns true sets the switch itself (setSwitch), otherwise the switch flips on its own.
 */
public class SwitchButton extends View
{
	public interface OnSwitchListener
	{
		boolean onSwitch(SwitchButton v, boolean isRight);
	}

	private static final int COLOR_ON = 0xff4cbb5c;
	private static final int COLOR_OFF = 0xffc8c8c8;
	private static final int COLOR_CHOICE = 0xff3ba0e0;

	private boolean mIsRight;
	/** true: an off/on switch, grey on the left and green on the right; false: a choice of two. */
	private boolean mIsOnOff = true;
	private String[] mLabels = { "", "" };
	private OnSwitchListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final float mDensity;

	public SwitchButton(Context context)
	{
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public void initSwitchPoint(boolean isRight, boolean isOnOff, String[] twoLabels)
	{
		mIsRight = isRight;
		mIsOnOff = isOnOff;
		if (twoLabels != null && twoLabels.length >= 2)
		{
			mLabels = twoLabels;
		}
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener)
	{
		mListener = listener;
	}

	public void setSwitch(boolean isRight)
	{
		mIsRight = isRight;
		invalidate();
	}

	@Override
	public boolean performClick()
	{
		boolean wanted = !mIsRight;
		if (mListener == null || !mListener.onSwitch(this, wanted))
		{
			setSwitch(wanted);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(resolveSize((int) (72 * mDensity), widthMeasureSpec),
				resolveSize((int) (28 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		float r = h / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mIsOnOff ? (mIsRight ? COLOR_ON : COLOR_OFF) : COLOR_CHOICE);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);

		float inset = 2 * mDensity;
		float knobX = mIsRight ? w - r : r;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, r, r - inset, mPaint);

		mPaint.setTextSize(h * 0.45f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		float textX = mIsRight ? (w - 2 * r) / 2f : 2 * r + (w - 2 * r) / 2f;
		float textY = r - (mPaint.descent() + mPaint.ascent()) / 2f;
		canvas.drawText(mLabels[mIsRight ? 1 : 0], textX, textY, mPaint);
	}
}
