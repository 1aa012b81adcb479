/*
 * Places its children on a half circle and moves them between that arc and the centre. onMeasure
 * finds the largest child side and a radius wide enough that neighbours do not touch, and onLayout
 * puts each child at its angle on that radius. switchState animates every child from or to the
 * centre, counting unfinished animations in mPendingAnimations so that only the last one to end
 * completes the switch. mExpanded flips at the start of each switch, while mAnimating stays true
 * until that last animation ends.
 */
package com.brabevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The items of ArcMenu, laid out on the upper half circle round this layout's centre (where the
 * menu's control sits). Collapsed, the items are hidden; switchState flies them out of or back
 * into the centre.
 */
public class ArcLayout extends ViewGroup
{
	/**
	 * Angles are in screen coordinates, where y grows downward, so 180 to 360 degrees runs from
	 * the left through the top to the right.
	 */
	private static final float FROM_DEGREES = 180f;
	private static final float TO_DEGREES = 360f;
	/**
	 * Length of each item's flight in milliseconds; it also sets the stagger between items.
	 */
	private static final int DURATION = 300;

	/**
	 * Minimum space between neighbouring items along the arc: 8 dp, in pixels.
	 */
	private final int mChildGap;
	private int mChildSize;
	private int mRadius;
	private boolean mExpanded = false;
	private boolean mAnimating = false;
	/**
	 * Animations of the current switch that have not yet ended; onOneAnimationEnd counts it down.
	 */
	private int mPendingAnimations;

	public ArcLayout(Context context)
	{
		this(context, null);
	}

	public ArcLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mChildGap = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public boolean isAnimating()
	{
		return mAnimating;
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measureChildren(unspecified, unspecified);
		// mChildSize becomes the largest width or height of any child, so every item fits a square
		// cell of that side.
		mChildSize = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			mChildSize = Math.max(mChildSize, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		mRadius = computeRadius(getChildCount(), mChildSize);
		// The diameter plus one cell, so items at the ends of the arc still fit; for example,
		// radius 73 and cell 48 give 194 pixels before padding.
		int size = 2 * mRadius + mChildSize;
		setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	private int computeRadius(int count, int childSize)
	{
		// A floor of one and a half cells, and the only radius used with fewer than two children.
		int min = childSize * 3 / 2;
		if (count < 2)
		{
			return min;
		}
		double perRadians = Math.toRadians((TO_DEGREES - FROM_DEGREES) / (count - 1));
		// Adjacent centres lie a chord of 2·r·sin(step/2) apart, which must be at least a cell
		// plus the gap; for example, 5 items (45 degree steps), 48 px cells and an 8 px gap give
		// 56 / 0.765 = 73, above the floor of 72.
		int radius = (int) ((childSize + mChildGap) / (2 * Math.sin(perRadians / 2)));
		return Math.max(radius, min);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int centerX = (r - l) / 2;
		int centerY = (b - t) / 2;
		int count = getChildCount();
		float perDegrees = count < 2 ? 0 : (TO_DEGREES - FROM_DEGREES) / (count - 1);
		// A lone child sits at 270 degrees, straight above the centre; otherwise the first child
		// is at 180 degrees and each next one a step further.
		float degrees = count < 2 ? (FROM_DEGREES + TO_DEGREES) / 2 : FROM_DEGREES;
		for (int i = 0; i < count; i++, degrees += perDegrees)
		{
			View child = getChildAt(i);
			double radians = Math.toRadians(degrees);
			int x = centerX + (int) (mRadius * Math.cos(radians));
			// sin is zero or negative from 180 to 360 degrees, so y never falls below the centre.
			int y = centerY + (int) (mRadius * Math.sin(radians));
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
		}
	}

	public void switchState(boolean animate)
	{
		switchState(animate, null, null);
	}

	/**
	 * Expands or collapses. After a collapse afterCollapse (if any) is called with clicked.
	 */
	public void switchState(boolean animate, final View clicked, final View.OnClickListener afterCollapse)
	{
		final boolean expand = !mExpanded;
		mExpanded = expand;
		int count = getChildCount();
		// With nothing to animate, the switch completes at once and afterCollapse runs
		// synchronously, before this method returns.
		if (!animate || count == 0)
		{
			for (int i = 0; i < count; i++)
			{
				getChildAt(i).setVisibility(expand ? VISIBLE : INVISIBLE);
			}
			if (!expand && afterCollapse != null)
			{
				afterCollapse.onClick(clicked);
			}
			return;
		}

		mAnimating = true;
		mPendingAnimations = count;
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			// Offset from the child's centre to the layout's centre, where the items fly from or
			// to.
			float dx = centerX - (child.getLeft() + child.getRight()) / 2f;
			float dy = centerY - (child.getTop() + child.getBottom()) / 2f;
			Animation animation;
			if (expand)
			{
				animation = new TranslateAnimation(dx, 0, dy, 0);
				animation.setInterpolator(new OvershootInterpolator(1.5f));
			} else
			{
				animation = new TranslateAnimation(0, dx, 0, dy);
				animation.setInterpolator(new AnticipateInterpolator(1.5f));
				// Keeps a collapsed item drawn at the centre until onOneAnimationEnd clears the
				// animation and hides it.
				animation.setFillAfter(true);
			}
			animation.setDuration(DURATION);
			// Staggers the starts; for example, 5 items get 300 / 15 = 20 ms steps, so the last
			// starts after 80 ms.
			animation.setStartOffset(i * DURATION / (count * 3));
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The bookkeeping runs in a later message rather than inside the animation
					// callback.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							onOneAnimationEnd(expand, clicked, afterCollapse);
						}
					});
				}
			});
			// Collapsing items are made visible too, so an item hidden earlier still shows while
			// it flies in.
			child.setVisibility(VISIBLE);
			child.startAnimation(animation);
		}
	}

	private void onOneAnimationEnd(boolean expand, View clicked, View.OnClickListener afterCollapse)
	{
		// Only the last animation of the switch to end goes on.
		if (--mPendingAnimations > 0)
		{
			return;
		}
		mAnimating = false;
		if (!expand)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				// Clearing drops the fill-after offset, so the hidden items are back in their arc
				// places for the next expand.
				child.clearAnimation();
				child.setVisibility(INVISIBLE);
			}
			if (afterCollapse != null)
			{
				afterCollapse.onClick(clicked);
			}
		}
	}

	/**
	 * Marks the item tagged with that ArcMenu.ItemInfo index as selected, and no other.
	 */
	public void setItemSelected(int index)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			Object tag = child.getTag();
			// Children whose tag is not an ItemInfo are always deselected.
			child.setSelected(tag instanceof ArcMenu.ItemInfo && ((ArcMenu.ItemInfo) tag).index == index);
		}
	}
}
