package com.brabevel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHelper {

	public static Display getWindowDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * Measures a view before layout. The width comes from its layout params against a zero size;
	 * the height is exact when positive, otherwise unbounded so the view takes the height it asks
	 * for.
	 */
	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Animates the view's layout height from its current height to targetHeight. The last frame
	 * sets exactly targetHeight, which callers compare against afterwards.
	 */
	public static void toggleViewHeight(final View view, final int targetHeight, int durationMs,
			Animation.AnimationListener listener) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int startHeight = lp.height >= 0 ? lp.height : view.getHeight();
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				lp.height = interpolatedTime >= 1f ? targetHeight
						: startHeight + Math.round((targetHeight - startHeight) * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(durationMs);
		anim.setAnimationListener(listener);
		view.startAnimation(anim);
	}

	public static void showDialog(Context context, String msg, String btn) {
		showDialog(context, null, msg, btn, null);
	}

	public static void showDialog(Context context, String msg, String btn, DialogInterface.OnClickListener l) {
		showDialog(context, null, msg, btn, l);
	}

	/** A message with one button; a null title shows none. */
	public static void showDialog(Context context, String title, String msg, String btn,
			DialogInterface.OnClickListener l) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(btn, l).show();
	}

	public static void showDialog(Context context, String title, String msg, String pos,
			DialogInterface.OnClickListener posL, String neg, DialogInterface.OnClickListener negL) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(pos, posL)
				.setNegativeButton(neg, negL).show();
	}

	/**
	 * A three-button dialog. Callers pass (message, null, ...): the first text is the message and the
	 * second, when given, the title.
	 */
	public static void showDialog(Context context, String msg, String title, String neutral,
			DialogInterface.OnClickListener neutralL, String neg, DialogInterface.OnClickListener negL,
			String pos, DialogInterface.OnClickListener posL) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton(neutral, neutralL)
				.setNegativeButton(neg, negL).setPositiveButton(pos, posL).show();
	}
}
