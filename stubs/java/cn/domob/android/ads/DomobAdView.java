// Stand-in for the Domob ads SDK: a banner view that shows no ad. Its request always fails with
// NO_FILL, reported to the listener on the main thread after construction.
package cn.domob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DomobAdView extends View {

	private DomobAdEventListener mListener;

	public DomobAdView(Context context, String publisherId, String placementId, String adSize) {
		super(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onDomobAdFailed(DomobAdView.this, DomobAdManager.ErrorCode.NO_FILL);
				}
			}
		});
	}

	public void setAdEventListener(DomobAdEventListener listener) {
		mListener = listener;
	}
}
