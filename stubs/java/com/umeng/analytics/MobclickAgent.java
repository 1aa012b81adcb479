// Stand-in for the Umeng analytics SDK (MobclickAgent): nothing is recorded or sent, and there is
// no online configuration.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** No online parameters exist here, so every key answers null. */
	public static String getConfigParams(Context context, String key) {
		return null;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEventBegin(Context context, String eventId) {
	}

	public static void onEventEnd(Context context, String eventId) {
	}

	public static void reportError(Context context, String error) {
	}
}
