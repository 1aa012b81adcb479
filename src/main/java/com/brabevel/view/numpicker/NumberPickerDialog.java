package com.brabevel.view.numpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a hint text above a number picker. "确定" hands the picked value (between min and
 * max, not the index into displayed) to the listener; "取消" only closes.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	public interface OnNumberSetListener
	{
		void onNumberSet(NumberPicker view, int num);
	}

	private final NumberPicker mNumberPicker;
	private final OnNumberSetListener mCallback;

	public NumberPickerDialog(Context context, String title, OnNumberSetListener callBack,
			int value, int min, int max, String[] displayed)
	{
		super(context);
		mCallback = callBack;
		context = getContext();
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, 0);
		TextView hint = new TextView(context);
		hint.setText(title);
		layout.addView(hint);

		mNumberPicker = new NumberPicker(context);
		// The displayed values go in after the range, so the array always covers it.
		mNumberPicker.setDisplayedValues(null);
		mNumberPicker.setMinValue(min);
		mNumberPicker.setMaxValue(max);
		mNumberPicker.setDisplayedValues(displayed);
		mNumberPicker.setWrapSelectorWheel(false);
		mNumberPicker.setValue(value);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		layout.addView(mNumberPicker, lp);

		setView(layout);
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (mCallback != null)
		{
			mNumberPicker.clearFocus();
			mCallback.onNumberSet(mNumberPicker, mNumberPicker.getValue());
		}
	}
}
