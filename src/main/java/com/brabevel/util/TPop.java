/*
 * Provides a dialog whose inflated root layout gets a close button, an optional title and one
 * replaceable content view. make chooses the dialog style and layout by type and then calls
 * setLayout. setView, setTitle and show use the inflated layout, so they need setLayout to have
 * run first.
 */
package com.brabevel.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.R;

public class TPop extends Dialog {
	
	public final static int TYPE_FULLSCREEN = 0;
	public final static int TYPE_NOT_FULLSCREEN = 1;
	
	private LinearLayout mainLay;
	
	private View mContentView;
	private ImageView viewClose;

	protected TPop(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Only TYPE_FULLSCREEN and TYPE_NOT_FULLSCREEN are handled; any other type returns null.
	 */
	public static TPop make(Context context,int type){
		TPop t=null;
		switch(type){
		case TYPE_FULLSCREEN:
			t = new TPop(context,R.style.mask_dialog);
			t.setLayout(R.layout.t_pop);
			break;
		case TYPE_NOT_FULLSCREEN:
			t = new TPop(context,R.style.mask_dialog_notfull);
			t.setLayout(R.layout.t_pop_notfull);
			break;
		}
		return t;
	}
	
	/**
	 * Inflates the root and sets it as the dialog content. The pop_close view dismisses the dialog
	 * when tapped.
	 */
	protected void setLayout(int layoutID){
		mainLay = (LinearLayout) LayoutInflater.from(getContext()).inflate(layoutID, null);
		viewClose = (ImageView) mainLay.findViewById(R.id.pop_close) ;
		viewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(mainLay);
	}
	
	/**
	 * Removes the previous content view before adding the new one, so at most one view set here is
	 * present.
	 */
	public void setView(View v){
		if(mContentView!=null){
			mainLay.removeView(mContentView);
		}
		mContentView = v;
		mainLay.addView(v);
	}

	public void setTitle(String title){
		TextView t = (TextView) mainLay.findViewById(R.id.win_title);
		if(t!=null){
			t.setText(title);
		}
	}
	
	/**
	 * The title view is hidden when its text is empty, so a dialog without setTitle shows no blank
	 * title row. The layout must contain win_title.
	 */
	@Override
	public void show(){
		super.show();
		TextView t = (TextView) mainLay.findViewById(R.id.win_title);
		if(t.getText().length()==0){
			t.setVisibility(View.GONE);
		}else{
			t.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the close button when the dialog cannot be cancelled. Before setLayout the button does
	 * not exist, so only the dialog flag changes.
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		if(viewClose != null) viewClose.setVisibility(flag?View.VISIBLE:View.GONE);
	}
	
}
