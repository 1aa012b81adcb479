/*
 * Shows a dialog with an optional title, message and up to three buttons. The setters only store
 * text and listeners in fields; bindView copies them into the views once, when onCreate runs on
 * first show, so they must be called before the dialog is shown, and later calls do not change a
 * dialog already created. Every button click goes through the single onClick, which passes it to
 * the matching stored listener.
 */
package com.brabevel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brabevel.R;

public class ToWordsDialog extends Dialog implements View.OnClickListener {

	private TextView tvTitle;
	private TextView tvContent;

	private Button btnCancel;
	private Button btnNeutral;
	private Button btnOk;
	private String title;
	private String content;
	private String sOkHint;
	private String sNeutralHint;
	private String sNegativeHint;
	private OnClickListener mOkListener;
	private OnClickListener mNeutralListener;
	private OnClickListener mNegativeListener;

	public ToWordsDialog(Context context) {
		this(context, R.style.theme_wrap_contents);
	}

	public ToWordsDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		bindView();
	}

	/**
	 * Must run after setContentView, since findViewById finds nothing before the layout is set.
	 */
	private void bindView() {
		tvTitle = (TextView) findViewById(R.id.dialog_tv_title);
		tvContent = (TextView) findViewById(R.id.dialog_tv_content);

		btnCancel = (Button) findViewById(R.id.dialog_btn_cancel);
		btnNeutral = (Button) findViewById(R.id.dialog_btn_neutral);
		btnOk = (Button) findViewById(R.id.dialog_btn_ok);

		btnOk.setOnClickListener(this);
		btnNeutral.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// A null or empty title hides the title view entirely, so no blank space is left; the
		// message below follows the same rule.
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setText("");
			tvTitle.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(content)) {
			tvContent.setText(content);
			tvContent.setVisibility(View.VISIBLE);
		} else {
			tvContent.setText("");
			tvContent.setVisibility(View.GONE);
		}

		// Buttons are only made visible here, never hidden, so a button with no hint keeps the
		// visibility and text the layout gives it.
		if (!TextUtils.isEmpty(sOkHint)) {
			btnOk.setText(sOkHint);
			btnOk.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(sNeutralHint)) {
			btnNeutral.setText(sNeutralHint);
			btnNeutral.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(sNegativeHint)) {
			btnCancel.setText(sNegativeHint);
			btnCancel.setVisibility(View.VISIBLE);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String content) {
		this.content = content;
	}

	public void setPositiveButton(String hint, OnClickListener l) {
		sOkHint = hint;
		mOkListener = l;
	}

	public void setNeutralButton(String hint, OnClickListener l) {
		sNeutralHint = hint;
		mNeutralListener = l;
	}

	public void setNegativeButton(String hint, OnClickListener l) {
		sNegativeHint = hint;
		mNegativeListener = l;
	}

	@Override
	public void onClick(View v) {
		// Only the positive button dismisses by itself; neutral and negative leave the dialog open
		// unless their listener dismisses it, and a button with no listener does nothing.
		if (v == btnOk && mOkListener != null) {
			mOkListener.onClick(this, BUTTON_POSITIVE);
			dismiss();
		} else if (v == btnNeutral && mNeutralListener != null) {
			mNeutralListener.onClick(this, BUTTON_NEUTRAL);
		} else if (v == btnCancel && mNegativeListener != null) {
			mNegativeListener.onClick(this, BUTTON_NEGATIVE);
		}
	}

}
