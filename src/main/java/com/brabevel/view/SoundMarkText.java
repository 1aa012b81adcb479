/*
 * Shows text in a bundled font, parsing any text it is given as HTML. The part from the first '['
 * onward is drawn at a larger size through a span; "cat [kat]" gets the span over indices 4 to 9.
 */
package com.brabevel.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundMarkText extends TextView {
	public SoundMarkText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Typeface face=Typeface.createFromAsset(getContext().getAssets(),  "font"+File.separator+"segoeui.ttf");
        setTypeface(face);
	}
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null becomes empty text, which matters because the TextView constructor also calls
		// setText.
		Spanned s=Html.fromHtml(text == null ? "" : text.toString());
		SpannableString span=convertText(s);
		super.setText(span, type);
	}
	private SpannableString convertText(CharSequence text){
		SpannableString span=new SpannableString(text);
		// the sound mark runs from the first '[' to the end of that line
		Pattern p=Pattern.compile("\\[.*");
		Matcher m=p.matcher(text);
		if(m.find()){
			SoundMarkSpan sSpan=new SoundMarkSpan();
			// Only the first match is marked; EXCLUSIVE_INCLUSIVE lets text appended at the span's
			// end extend it.
			span.setSpan(sSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return span;
	}
	private class SoundMarkSpan extends ClickableSpan{
		@Override
		public void onClick(View widget) {

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setTextSize(getResources().getDimension(R.dimen.soundmark_size));
			ds.setUnderlineText(false);
		}
	}
}
