package com.brabevel.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The support sliding pane, which can be locked (setCanSlide(false)) and which starts no slide
 * from a touch that began on ignoredView (a row with its own horizontal swipe) while closed.
 */
public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout
{
	/** Set by a child when touched; a gesture that starts inside it never slides the pane. */
	public View ignoredView;

	private boolean mCanSlide = true;
	private float mDownRawX;
	private float mDownRawY;
	private final int[] mLocation = new int[2];

	public SlidingPaneLayout(Context context)
	{
		super(context);
	}

	public SlidingPaneLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCanSlide(boolean canSlide)
	{
		mCanSlide = canSlide;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			mDownRawX = ev.getRawX();
			mDownRawY = ev.getRawY();
		}
		if (!mCanSlide || (!isOpen() && isDownOnIgnoredView()))
		{
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mCanSlide || (!isOpen() && isDownOnIgnoredView()))
		{
			return false;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isDownOnIgnoredView()
	{
		if (ignoredView == null || !ignoredView.isShown())
		{
			return false;
		}
		ignoredView.getLocationOnScreen(mLocation);
		return mDownRawX >= mLocation[0] && mDownRawX < mLocation[0] + ignoredView.getWidth()
				&& mDownRawY >= mLocation[1] && mDownRawY < mLocation[1] + ignoredView.getHeight();
	}
}
