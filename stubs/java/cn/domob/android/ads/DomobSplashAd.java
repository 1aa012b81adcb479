// Stand-in for the Domob ads SDK: a cached splash ad that is never ready. splash() shows nothing and
// ends at once with onSplashDismiss, posted on the main thread.
package cn.domob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DomobSplashAd {

	public enum DomobSplashMode {
		DomobSplashModeFullScreen
	}

	private DomobSplashAdListener mListener;

	public DomobSplashAd(Context context, String publisherId, String placementId, DomobSplashMode mode) {
	}

	public void setSplashAdListener(DomobSplashAdListener listener) {
		mListener = listener;
	}

	public boolean isSplashAdReady() {
		return false;
	}

	public void splash(Context context, View holder) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSplashDismiss();
				}
			}
		});
	}
}
