// Stand-in for the Domob ads SDK: events of a real-time splash ad.
package cn.domob.android.ads;

public interface DomobRTSplashAdListener {
	void onRTSplashDismiss();

	void onRTSplashLoadFailed();

	void onRTSplashPresent();
}
