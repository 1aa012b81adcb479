/*
 * A TextView that always renders its text as HTML. When a body word has been supplied, it colours
 * the first literal occurrence of that word with grasp_blue and no underline. setText(text,
 * bodyText) stores the word before calling the overridden setText, so the highlight uses the
 * current word.
 */
package com.brabevel.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExampleTextView extends TextView  {
	private CharSequence bodyText;
	
	public ExampleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type){
		// Every setText call arrives here, so the text is always parsed as HTML. Tags are stripped
		// before matching, so the word is searched in the visible text only.
		Spanned s = Html.fromHtml(text.toString());
		
		SpannableString span = convertText(s);
		super.setText(span , type);	
	}
	
	public void setText(CharSequence text, CharSequence bodyText){
		this.bodyText = bodyText;
		this.setText(text);
	}
	
	private SpannableString convertText(CharSequence text){
		SpannableString span = new SpannableString(text);
		if(bodyText != null && bodyText.toString().trim().length() > 0){
			// 单词原文按字面匹配，不作正则解释
			String rs = Pattern.quote(bodyText.toString());
			
			Pattern p = Pattern.compile(rs);
			Matcher m = p.matcher(text);
			
			if(m.find()){
				SoundMarkSpan sSpan = new SoundMarkSpan();
				span.setSpan(sSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
	
	/**
	 * This span takes no action on click. It is used only to set the colour and remove the
	 * underline.
	 */
	private class SoundMarkSpan extends ClickableSpan{

		@Override
		public void onClick(View widget) {
			
		}
			
		@Override
		public void updateDrawState(TextPaint ds) {	
			ds.setColor(getResources().getColor(R.color.grasp_blue));
			ds.setUnderlineText(false);
		}
	}
}
