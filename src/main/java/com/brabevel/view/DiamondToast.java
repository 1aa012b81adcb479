/*
 * Builds a toast view by hand on the main thread. show posts to the main looper, and innerShow
 * puts a drawn diamond and the given text in a dark rounded bar, shown centred on screen for the
 * short duration.
 */
package com.brabevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with a diamond and the change of the diamond count, e.g. " -5" or " +3". Posts to the
 * main looper, so any thread may call it.
 */
public class DiamondToast
{
	public static void show(final Context context, final String text)
	{
		// The posted runnable keeps the context until it runs.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				innerShow(context, text);
			}
		});
	}

	private static void innerShow(Context context, String text)
	{
		// Sizes are given in dp and turned into pixels: 12 dp of padding and a 20 dp diamond.
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		int size = (int) (20 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad / 2, pad, pad / 2);
		GradientDrawable bg = new GradientDrawable();
		// Black at about 80 percent opacity, from the alpha byte 0xcc.
		bg.setColor(0xcc000000);
		bg.setCornerRadius(6 * density);
		layout.setBackgroundDrawable(bg);

		layout.addView(new DiamondView(context), new LinearLayout.LayoutParams(size, size));
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setText(text);
		layout.addView(tv);

		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		// Centred on the screen instead of the default toast position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Draws a gem outline filling its own bounds, so its size comes only from the layout params
	 * given in innerShow.
	 */
	private static class DiamondView extends View
	{
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();

		DiamondView(Context context)
		{
			super(context);
			mPaint.setColor(0xff4fc3f7);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float w = getWidth();
			float h = getHeight();
			mPath.reset();
			// A flat top from 20 to 80 percent of the width, shoulders at 35 percent of the height
			// and a point at the bottom centre.
			mPath.moveTo(w * 0.2f, 0);
			mPath.lineTo(w * 0.8f, 0);
			mPath.lineTo(w, h * 0.35f);
			mPath.lineTo(w / 2, h);
			mPath.lineTo(0, h * 0.35f);
			mPath.close();
			canvas.drawPath(mPath, mPaint);
		}
	}
}
