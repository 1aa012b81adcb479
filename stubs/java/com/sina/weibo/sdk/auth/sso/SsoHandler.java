// Stand-in for the Weibo SDK's SSO: there is no Weibo app or server here. authorize() completes a
// sign-in for a local account made from the app key and this device's id (no network), answering
// onComplete on the main thread with access_token, uid, expires_in and refresh_token.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SsoHandler {

	/** Lifetime of a Weibo access token: 5 years, in seconds. */
	private static final String EXPIRES_IN = "157679999";

	private Activity mActivity;
	private WeiboAuth mWeiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mActivity = activity;
		mWeiboAuth = weiboAuth;
	}

	public void authorize(final WeiboAuthListener listener) {
		String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = mActivity.getPackageName();
		}
		byte[] d = md5("weibo:" + mWeiboAuth.getAppKey() + ":" + deviceId);
		// A Weibo uid is a number of ten digits.
		String uid = String.valueOf(1000000000L + new BigInteger(1, d).mod(BigInteger.valueOf(8999999999L)).longValue());
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", "2.00" + hex(md5("weibo-token:" + uid)));
		values.putString("refresh_token", "2.00" + hex(md5("weibo-refresh:" + uid)));
		values.putString("expires_in", EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(values);
				}
			}
		});
	}

	/** The sign-in finishes without an Activity of its own, so no result is pending here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
