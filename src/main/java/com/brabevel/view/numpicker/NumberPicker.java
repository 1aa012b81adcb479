/*
 * Subclasses the platform picker only to retype its change callback. The listener is wrapped in a
 * platform listener that forwards the old and new values with this subclass as the picker; null
 * clears the listener.
 */
package com.brabevel.view.numpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform picker, with a listener that hands callers this type.
 */
public class NumberPicker extends android.widget.NumberPicker
{
	public interface OnValueChangeListener
	{
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context)
	{
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener)
	{
		if (listener == null)
		{
			super.setOnValueChangedListener(null);
			return;
		}
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal)
			{
				// Passes the outer instance, typed as this class, rather than the platform-typed
				// argument.
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
