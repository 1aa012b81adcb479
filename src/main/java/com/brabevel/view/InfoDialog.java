/*
 * Shows an alert-style dialog with an optional title, an optional message and a positive button
 * whose clicks go through onClick to the OnConfirmListener given at construction. Every
 * constructor funnels into the six-argument one. That constructor inflates info_dialog as the body
 * and hides the title or message view when its text is empty. It also makes the dialog
 * non-cancelable, so back presses and outside taps do not close it.
 */
package com.brabevel.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.view.numpicker.NumberPicker;

public class InfoDialog extends AlertDialog implements
		DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {

	private static final String MIN_VALUE = "min_value";
	private static final String MAX_VALUE = "max_value";
	private static final String VALUE = "current_value";

	private OnConfirmListener mCallback;

	private NumberPicker mNumberPicker;
	private final TextView mTitle;

	private final TextView mContent;

	private int mMinValue;
	private int mMaxValue;
	private int mInitialValue;

	/**
	 * 
	 * 构造函数
	 * 
	 * 
	 * @param context
	 * @param msg
	 * @param callBack
	 */
	public InfoDialog(Context context, String msg, OnConfirmListener callBack) {
		this(context, 0, null, msg, null, callBack);
	}

	public InfoDialog(Context context, String msg, String btnText,
			OnConfirmListener callBack) {
		this(context, 0, null, msg, btnText, callBack);
	}

	public InfoDialog(Context context, String title, String msg,
			String btnText, OnConfirmListener callback) {
		this(context, 0, title, msg, btnText, callback);
	}

	
	/**
	 * With a null callback the positive button only closes the dialog.
	 */
	public InfoDialog(Context context, String title, String msg, String btnText) {
		this(context, 0, title, msg, btnText, null);
	}
	
	public InfoDialog(Context context, int theme, String title, String msg,
			String btnText, OnConfirmListener callBack) {
		super(context, R.style.style_info_dialog);
		this.mCallback = callBack;
		setIcon(0);
		// Uses the dialog's themed context, so the layout inflated below picks up the dialog
		// style.
		context = getContext();

		// Null or empty button text falls back to the built-in label; passing this routes the
		// click to onClick.
		setButton(BUTTON_POSITIVE,
				TextUtils.isEmpty(btnText) ? "确定" : btnText, this);
		setCancelable(false); 

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.info_dialog, null);
		setView(view);
		mTitle = (TextView) view.findViewById(R.id.tv_info_title);
		mNumberPicker = (NumberPicker) view.findViewById(R.id.npk_value);
		if (TextUtils.isEmpty(title)) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(title);
		}

		mContent = (TextView) view.findViewById(R.id.tv_info_content);
		if (TextUtils.isEmpty(msg)) {
			mContent.setVisibility(View.GONE);
		} else {
			mContent.setText(msg);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public Dialog setNegativeButton(String text,
			DialogInterface.OnClickListener l) {
		setButton(BUTTON_NEGATIVE, text, l);
		return this;
	}

	/**
	 * Replaces this dialog as the positive listener, so the OnConfirmListener is no longer called
	 * for that button.
	 */
	public Dialog setPositiveButton(String text, DialogInterface.OnClickListener l) {
		setButton(BUTTON_POSITIVE, text, l);
		return this;
	}

	/**
	 * which is ignored, so any button wired to this listener triggers the confirm callback.
	 */
	public void onClick(DialogInterface dialog, int which) {
		tryNotify();
	}

	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

	}

	public void updateNumber(int number) {
		mNumberPicker.setValue(number);
	}

	private void tryNotify() {
		// A null callback means a click does nothing beyond the dialog's own dismissal.
		if (mCallback != null) {
			mCallback.onComfirm(this);
		}
	}

	public interface OnConfirmListener {
		void onComfirm(Dialog dialog);
	}

}
