/*
 * Shows short toasts using the application context, posting each one to the main looper so callers
 * on any thread can use it; null text is ignored.
 */
package com.brabevel.view;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.brabevel.TowordsApp;

public class ToastHelper {

	public static void show(final String content, final boolean isTop) {
		if (content != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					innerShow(content, isTop);
				}
			});

		}
	}

	public static void show(final String content) {
		show(content, false);
	}

	public static void innerShow(final String content, boolean isTop) {
		Toast t = Toast.makeText(TowordsApp.AppContext, content, Toast.LENGTH_SHORT);
		if (isTop) {
			// The offset of 60 is scaled by screen density into pixels, e.g. 120 px at density
			// 2.0.
			t.setGravity(Gravity.TOP | Gravity.CENTER, 0, (int) (60 * TowordsApp.AppContext.getResources().getDisplayMetrics().density));
		}
		t.show();
	}

}
