/*
 * Keeps a list of items and turns it into views. The add methods only append to mItems, while
 * commit throws away every child view and rebuilds one row per item, with one-pixel dividers
 * between rows. Each clickable row forwards its position to the ClickListener. update rebuilds the
 * same way, so any item change needs it to show.
 */
package com.brabevel.view.uitableview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical table of rows. Items are added first and shown by commit(); update() redraws them
 * after an item changed. A click reports the row's index in insertion order.
 */
public class UITableView extends LinearLayout
{
	public interface ClickListener
	{
		void onClick(int index);
	}

	/**
	 * Insertion order is the row order and the index reported on click.
	 */
	private final List<IListItem> mItems = new ArrayList<IListItem>();
	private ClickListener mClickListener;

	public UITableView(Context context)
	{
		this(context, null);
	}

	public UITableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setClickListener(ClickListener listener)
	{
		mClickListener = listener;
	}

	public void addBasicItem(String title, String subtitle)
	{
		mItems.add(new BasicItem(title, subtitle));
	}

	public void addBasicItem(boolean redEyeFlag, String title, String subtitle)
	{
		mItems.add(new BasicItem(redEyeFlag, title, subtitle));
	}

	/**
	 * Throws for an index outside the list, as ArrayList.get does.
	 */
	public IListItem getItem(int index)
	{
		return mItems.get(index);
	}

	public void commit()
	{
		// Because everything is rebuilt from scratch, calling commit twice never duplicates rows.
		removeAllViews();
		for (int i = 0; i < mItems.size(); i++)
		{
			// Dividers go only between rows, so n items give n - 1 dividers.
			if (i > 0)
			{
				View divider = new View(getContext());
				divider.setBackgroundColor(0xffdddddd);
				addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			// The add methods only ever add BasicItem, which this cast relies on.
			addView(createRow(i, (BasicItem) mItems.get(i)));
		}
	}

	public void update()
	{
		commit();
	}

	private View createRow(final int index, BasicItem item)
	{
		Context context = getContext();
		int pad = dp(12);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		row.setMinimumHeight(dp(48));

		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setText(item.getTitle());
		// Zero width with weight 1 lets the title take all the space that the subtitle and the dot
		// leave.
		row.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView subtitle = new TextView(context);
		subtitle.setTextColor(Color.GRAY);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		subtitle.setText(item.getSubtitle());
		row.addView(subtitle);

		View redEye = new View(context);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		redEye.setBackgroundDrawable(dot);
		LayoutParams lp = new LayoutParams(dp(8), dp(8));
		lp.leftMargin = dp(6);
		row.addView(redEye, lp);
		// GONE also drops the dot's margin, so the subtitle ends against the row's padding.
		redEye.setVisibility(item.getRedEyeFlag() ? VISIBLE : GONE);

		// Non-clickable rows get neither the selector background nor a listener, so they show no
		// press state.
		if (item.isClickable())
		{
			row.setBackgroundResource(android.R.drawable.list_selector_background);
			row.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener is read at click time, so setting it after commit still works.
					if (mClickListener != null)
					{
						mClickListener.onClick(index);
					}
				}
			});
		}
		return row;
	}

	private int dp(int value)
	{
		// The result is truncated; for example, 12 dp at density 1.5 is 18 pixels.
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
