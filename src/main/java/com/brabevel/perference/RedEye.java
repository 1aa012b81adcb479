/*
 * Shows red dots on views to mark items the user has not opened yet. checkEyeValue decides from
 * per-user version numbers in the U_RED_EYE config, the user's contact details and the new-book
 * flag. setEye draws the dot as a text span, a marked bitmap copy or an extra image. It also wraps
 * the click listener, so the first click removes the dot, records it through setEyeValue and then
 * passes control to the caller's listener. Setters return this for chaining, so setPosition must
 * come before setEye.
 */
package com.brabevel.perference;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.perference.LocalSetting.ConfigName;

import org.json.JSONException;
import org.json.JSONObject;

public class RedEye {
	public static final int POSITION_LEFT = 1;
	public static final int POSITION_RIGHT = 0;

	/**
	 * Holds the current version for each Type ordinal. A saved value missing or below it shows the
	 * dot: with default 1, no saved entry gives red and saved 1 gives no dot. Raising a default
	 * shows the dot again.
	 */
	private static final String EYE_DEFAULT = "{\"0\":1, \"1\":1, \"2\":1, \"3\":1, \"4\":1, \"5\":1, \"6\":1, \"7\":1}";
	private static boolean[] sTypes = { true, true, true, true, true, true, true, true };
	private static boolean[] sIsSet = { true, true, true, true, true, true, true, true };
	/**
	 * Used only when no Type was given.
	 */
	boolean mIsRed = true;
	int mPosition = POSITION_RIGHT;
	Bitmap mDot;
	View mView;
	ImageView mImvEye;
	String mSrcText;
	Drawable mSrcDrawable;
	Type mType;
	/**
	 * True while a dot is applied; removeEye acts only when it is set.
	 */
	boolean mHasSetted = false;

	public RedEye() {

	}

	public RedEye(Type type) {
		mType = type;
	}

	/**
	 * RECITE_SETTING mirrors NIGHT_MODE. TOWORDS_SETTING is red when the user has neither mobile
	 * nor email, or when Book.mHasNewBook is true, and is false when there is no user snapshot.
	 * USER_INFO is red if either the phone or the email dot is. All other types compare saved JSON
	 * with EYE_DEFAULT.
	 */
	public static boolean checkEyeValue(Type type) {
		boolean isShowRedEye = false;
		switch (type) {
		case RECITE_SETTING:
			isShowRedEye = checkEyeValue(Type.NIGHT_MODE);
			break;
		case TOWORDS_SETTING:
			UserShot userShot = TowordsApp.dataMgr.getUserShot();
			if (userShot != null) {
				String mobile = userShot.getMobile();
				String email = userShot.getEmail();
				if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(email)) isShowRedEye = true;
				else isShowRedEye = false;
				if (!isShowRedEye && !Book.mHasNewBook) {
					isShowRedEye = false;
				} else {
					isShowRedEye = true;
				}
			}
			break;
		case USER_INFO:
			if (checkEyeValue(Type.USER_PHONE) || checkEyeValue(Type.USER_EMAIL)) isShowRedEye = true;
			break;
		default:
			try {
				String key = String.valueOf(type.ordinal());
				JSONObject def = new JSONObject(EYE_DEFAULT);
				// U_RED_EYE carries the U_ prefix, so the saved versions are kept per user; a
				// parse failure leaves the result false.
				JSONObject saved = new JSONObject(LocalSetting.getDefConf(ConfigName.U_RED_EYE, "{}"));
				int defval = def.getInt(key);
				if (!saved.has(key) || saved.getInt(key) < defval) {
					isShowRedEye = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("log", e.getMessage().toString());
			}
			break;
		}
		return isShowRedEye;
	}

	/**
	 * Stores the type's default version in the per-user JSON and keeps the other entries.
	 * checkEyeValue then returns false until EYE_DEFAULT raises that number; on a JSON error
	 * nothing is saved.
	 */
	public static void setEyeValue(Type type, boolean value) {
		try {
			String key = String.valueOf(type.ordinal());
			JSONObject def = new JSONObject(EYE_DEFAULT);
			JSONObject saved = new JSONObject(LocalSetting.getDefConf(ConfigName.U_RED_EYE, "{}"));
			int defval = def.getInt(key);
			saved.put(key, defval);
			LocalSetting.setConfig(ConfigName.U_RED_EYE, saved.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public enum Type {
		/**
		 * Ordinals are the JSON keys, so reordering or inserting constants shifts which saved
		 * entry each type reads.
		 */
		START_TOWORDS, WORD_BOOK, NIGHT_MODE, RECITE_SETTING, TOWORDS_SETTING, USER_INFO, USER_PHONE, USER_EMAIL
	}

	public RedEye setRed(boolean red) {
		mIsRed = red;
		return this;
	}

	public RedEye setEye(View v, final View.OnClickListener vcl) {
		this.mView = v;
		boolean red;
		// Without a Type the red state comes from setRed; with a Type it comes from checkEyeValue.
		if (mType == null) red = mIsRed;
		else red = checkEyeValue(mType);
		if (red) {
			mHasSetted = true;
			mDot = BitmapFactory.decodeResource(v.getResources(), R.drawable.red_eye);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				mSrcText = tv.getText().toString();
				// Appends one placeholder character, and the image span covers just that
				// character. The text is saved as a plain string, so any styling is lost when
				// removeEye restores it.
				SpannableStringBuilder ssb = new SpannableStringBuilder(mSrcText + "x");
				ssb.setSpan(new ImageSpan(mDot), mSrcText.length(), mSrcText.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				tv.setText(ssb);
			} else if (v instanceof ImageView) {
				redEyeImageView((ImageView) v);
			} else if (v instanceof RelativeLayout) {
				// The dot becomes a new child aligned to the layout's right edge and is kept in
				// mImvEye so it can be removed later.
				RelativeLayout rl = (RelativeLayout) v;
				ImageView im = new ImageView(v.getContext());
				im.setImageBitmap(mDot);
				LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				im.setLayoutParams(rlp);
				rl.addView(im);
				mImvEye = im;
			}
			if (mType != null) {
				switch (mType) {
				// RECITE_SETTING gets the caller's listener directly, so its dot stays after
				// clicks.
				case RECITE_SETTING:
					v.setOnClickListener(vcl);
					break;
				default:
					// The first click runs the extra action, removes and records the dot, then
					// calls vcl and installs it so later clicks go straight to vcl. Without vcl
					// the view stops being clickable.
					v.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							specialAction(view);
							removeEye();
							setEyeValue(mType, false);
							if (vcl != null) {
								vcl.onClick(view);
								view.setOnClickListener(vcl);
							} else view.setClickable(false);
						}
					});
					break;
				}
			} else v.setOnClickListener(vcl);
		} else if (vcl != null) v.setOnClickListener(vcl);
		return this;
	}

	public RedEye setPosition(int position) {
		this.mPosition = position;
		return this;
	}

	/**
	 * Draws on a mutable ARGB_8888 copy so the source bitmap stays untouched; mDot must already be
	 * decoded and setPosition called before setEye.
	 */
	private void redEyeImageView(ImageView imv) {
		imv.getWidth();
		imv.getHeight();
		mSrcDrawable = imv.getDrawable();
		if (mSrcDrawable instanceof BitmapDrawable) {
			BitmapDrawable d = (BitmapDrawable) imv.getDrawable();
			Bitmap srcBitmap = d.getBitmap();
			Bitmap marked = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas can = new Canvas(marked);
			Paint pan = new Paint();
			// With a 48-pixel-wide image and a 12-pixel dot, x is 36, which puts the dot top
			// right; POSITION_LEFT moves it to 0.
			int x = marked.getWidth() - mDot.getWidth();
			if (mPosition == POSITION_LEFT) x = 0;
			can.drawBitmap(mDot, x, 0, pan);
			imv.setImageBitmap(marked);
		} else if (mSrcDrawable instanceof StateListDrawable) {
			BitmapDrawable d = null;
			StateListDrawable sld = (StateListDrawable) mSrcDrawable;
			// Only the state shown now is copied and marked. setImageBitmap replaces the whole
			// state list, so state changes do not show until removeEye restores mSrcDrawable.
			d = (BitmapDrawable) sld.getCurrent();
			if (d != null) {
				Bitmap srcBitmap = d.getBitmap();
				Bitmap marked = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas can = new Canvas(marked);
				Paint pan = new Paint();
				int x = marked.getWidth() - mDot.getWidth();
				if (mPosition == POSITION_LEFT) x = 0;
				can.drawBitmap(mDot, x, 0, pan);
				imv.setImageBitmap(marked);
			}
		}
	}

	public void removeEye() {
		// Restores the text without the span or the original drawable, or takes the dot image off a
		// layout; does nothing if no dot was added.
		if (mHasSetted) {
			if (mView instanceof TextView) {
				TextView tv = (TextView) mView;
				tv.setText(mSrcText);
			} else if (mView instanceof ImageView) {
				ImageView im = (ImageView) mView;
				im.setImageDrawable(mSrcDrawable);
			} else if (mView instanceof RelativeLayout) {
				((RelativeLayout) mView).removeView(mImvEye);
			}
			mHasSetted = false;
		}
	}

	/**
	 * 某些项目有附加功能
	 */
	private void specialAction(View v) {
		// Only WORD_BOOK has an extra action: an explanatory dialog shown on the first click.
		switch (mType) {
		case WORD_BOOK:
			new AlertDialog.Builder(v.getContext()).setMessage("拓词就像魔鬼教官陪练的一对一,而单词本则是自己做主的开小灶,随时巩固,比随身小纸条更方便.").setPositiveButton("知道了", null).show();
			break;

		default:
			break;
		}
	}
}
