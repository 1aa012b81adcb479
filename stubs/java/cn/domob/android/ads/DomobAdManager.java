// Stand-in for the Domob ads SDK: the error codes an ad request can fail with. No ad is ever served.
package cn.domob.android.ads;

public class DomobAdManager {

	public enum ErrorCode {
		INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL
	}
}
