/*
 * Logs errors under the tag, wrapped as "[- tag -]".
 */
package com.brabevel.util;

import android.util.Log;

public class Dog {
	
	public static void e(String tag, String textToShow) {
		Log.e(String.format("[- %s -]", tag), textToShow);
	}
}
