// Stand-in for the Domob ads SDK: a real-time splash ad that loads nothing. splash() reports the
// failed load and ends with onRTSplashDismiss, posted on the main thread, so the launch screen moves on.
package cn.domob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DomobRTSplashAd {

	private DomobRTSplashAdListener mListener;

	public DomobRTSplashAd(Context context, String publisherId, String placementId,
			DomobSplashAd.DomobSplashMode mode) {
	}

	public void setRTSplashAdListener(DomobRTSplashAdListener listener) {
		mListener = listener;
	}

	public void splash(Context context, View holder) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onRTSplashLoadFailed();
					mListener.onRTSplashDismiss();
				}
			}
		});
	}
}
