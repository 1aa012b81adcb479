package com.brabevel.view;

import android.text.TextUtils;

public class TextUtil {

	/** True for null or a zero-length text. */
	public static boolean isEmpty(CharSequence s) {
		return TextUtils.isEmpty(s);
	}
}
