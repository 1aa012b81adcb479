// Stand-in for the Weibo SDK: the access token read from an authorization result.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mUid = "";
	private String mAccessToken = "";
	private String mRefreshToken = "";
	private long mExpiresTime = 0;

	/** Reads access_token, uid, refresh_token and expires_in (seconds from now). */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.mUid = emptyIfNull(bundle.getString("uid"));
			token.mAccessToken = emptyIfNull(bundle.getString("access_token"));
			token.mRefreshToken = emptyIfNull(bundle.getString("refresh_token"));
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0")) {
				token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
			}
		}
		return token;
	}

	private static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && mExpiresTime != 0
				&& System.currentTimeMillis() < mExpiresTime;
	}

	public String getToken() {
		return mAccessToken;
	}

	public String getUid() {
		return mUid;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	/** Expiry in milliseconds since the epoch. */
	public long getExpiresTime() {
		return mExpiresTime;
	}
}
