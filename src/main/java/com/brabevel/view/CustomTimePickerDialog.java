package com.brabevel.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A time picker whose title is the given hint text, shown in full, instead of the picked time.
 */
public class CustomTimePickerDialog extends TimePickerDialog
{
	public CustomTimePickerDialog(Context context, String title, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView)
	{
		super(context, callBack, hourOfDay, minute, is24HourView);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		TextView titleView = new TextView(getContext());
		titleView.setPadding(pad, pad, pad, pad / 2);
		titleView.setText(title);
		setCustomTitle(titleView);
	}
}
