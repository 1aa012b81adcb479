/*
 * Builds a dialog from layout_dialog_new through make(), which runs setLayout. The button setters
 * and setTitle rely on the views setLayout finds. The close icon and the grey button dismiss the
 * dialog by default. setNegativeButton can replace the grey button's handler, setPositiveButton
 * sets the blue one's, and setCancelable also shows or hides the close icon.
 */
package com.brabevel.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.R;

public class PopDialog extends Dialog
{

	private View aView;

	private ImageView viewClose;

	private View mBtnBlue, mBtnGrey;

	private TextView mTextContent, mTextBlue, mTextGrey;

	private LinearLayout mainLay;


	protected PopDialog(Context context, int resStyle)
	{
		super(context, resStyle);
	}
	
	public static PopDialog make(Context context){
		PopDialog t = new PopDialog(context, R.style.mask_dialog_notfull);
		t.setLayout(R.layout.layout_dialog_new);
		return t;
	}
	
	protected void setLayout(int layout){
		mainLay = (LinearLayout)LayoutInflater.from(getContext()).inflate(layout, null);
		super.setContentView(mainLay);
		viewClose = (ImageView) mainLay.findViewById(R.id.iv_dialog_close);
		mBtnBlue = mainLay.findViewById(R.id.fl_dialog_btn_blue);
		mBtnGrey = mainLay.findViewById(R.id.fl_dialog_btn_grey);
		mTextBlue = (TextView) mainLay.findViewById(R.id.tv_dialog_btn_blue);
		mTextGrey = (TextView) mainLay.findViewById(R.id.tv_dialog_btn_grey);
		mTextContent = (TextView) mainLay.findViewById(R.id.tv_dialog_content);
		viewClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				dismiss();
			}

		});
		mBtnGrey.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	

	public Dialog setNegativeButton(String text, View.OnClickListener l)
	{
		// A null listener keeps the default dismiss; a custom one replaces it and must dismiss the
		// dialog itself if needed.
		if (l != null)
		{
			mBtnGrey.setOnClickListener(l);
		}
		mTextGrey.setText(text);
		return this;
	}

	public Dialog setPositiveButton(String text, View.OnClickListener l)
	{
		// No default handler here; the listener is set even when null, and the dialog stays open
		// unless it dismisses.
		mBtnBlue.setOnClickListener(l);
		mTextBlue.setText(text);
		return this;
	}
	
	/**
	 * A String argument selects this over Dialog.setTitle(CharSequence); layouts without
	 * tv_dialog_title ignore the call.
	 */
	public void setTitle(String title){
		TextView t = (TextView)mainLay.findViewById(R.id.tv_dialog_title);
		if(t != null)t.setText(title); 
	}
	
	public void setMessage(String content){
		if(mTextContent != null)mTextContent.setText(content);
	}
	
	@Override
	public void setCancelable(boolean flag)
	{
		super.setCancelable(flag);
		// Hiding the icon when not cancelable leaves the grey button's default dismiss in place.
		if(viewClose != null)viewClose.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
}
