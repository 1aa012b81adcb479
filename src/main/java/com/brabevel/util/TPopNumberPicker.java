/*
 * Builds a non-fullscreen TPop whose content is a number picker with an action button and top and
 * bottom hint texts. The constructor inflates the picker layout and installs it through setView.
 * The setters then forward listeners, labels and the range to the inflated views. The picker's
 * values are indices into the label array passed to setValues.
 */
package com.brabevel.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.view.numpicker.NumberPicker;

public class TPopNumberPicker extends TPop {
	
	private View nView;
	private NumberPicker npk;
	private TextView txvButton;

	public TPopNumberPicker(Context context) {
		
		super(context,R.style.mask_dialog_notfull);
		super.setLayout(R.layout.t_pop_notfull);
		
		nView = LayoutInflater.from(context).inflate(R.layout.t_pop_nubmerpick, null);
		txvButton = (TextView) nView.findViewById(R.id.txv_btn);
		npk = (NumberPicker) nView.findViewById(R.id.npk_value);
		
		setView(nView);
	}
	
	public void setOnButtonClickListener(View.OnClickListener listener){
		txvButton.setOnClickListener(listener);
	}
	
	public void setButtonText(String text){
		txvButton.setText(text);
	}
	
	public void setOnValueChangedListener(NumberPicker.OnValueChangeListener listener){
		npk.setOnValueChangedListener(listener);
	}
	
	/**
	 * Clears the old labels before setting the range 0 to values.length-1, then installs the new
	 * labels. Five labels give indices 0 to 4, and defaultValue is an index into that range.
	 * Wrapping is turned off.
	 */
	public void setValues(String[] values,int defaultValue){
		npk.setMinValue(0);  
		npk.setDisplayedValues(null);
		npk.setMaxValue(values.length-1);  
		npk.setDisplayedValues(values);
		npk.setWrapSelectorWheel(false);
		npk.setValue(-1);
		npk.setValue(defaultValue);
	}
    
	public int getValue(){
		return npk.getValue();
	}

	public void setHintTop(String text){
		TextView t = (TextView) nView.findViewById(R.id.txv_hint_top);
		t.setText(text);
	}
	
	public void setHintBottom(String text){
		TextView t = (TextView) nView.findViewById(R.id.txv_hint_bottom);
		t.setText(text);
	}

}
