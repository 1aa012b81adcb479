// Stand-in for the QQ open SDK (Tencent): there is no QQ app or QQ server here. login() completes a
// sign-in for a local account made from the app id and this device's id (no network), answering
// onComplete on the main thread with the JSON a QQ login returns (openid, access_token, expires_in).
// Share requests are accepted and go nowhere (the last one's params are kept in shared).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** Lifetime of a QQ access token: 90 days, in seconds. */
	private static final String EXPIRES_IN = "7776000";

	private QQToken mToken;
	public static Bundle shared;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		String openId = hex("qq:" + mToken.getAppId() + ":" + deviceId(activity));
		final JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
			result.put("openid", openId);
			result.put("access_token", hex("qq-token:" + openId));
			result.put("expires_in", EXPIRES_IN);
			result.put("pay_token", hex("qq-pay:" + openId));
			result.put("pf", "openmobile_android");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		mToken.setOpenId(openId);
		mToken.setAccessToken(result.optString("access_token"), EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(result);
				}
			}
		});
		return 0;
	}

	/** The sign-in finishes without an Activity of its own, so no result is pending here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		shared = params;
		accepted(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		shared = params;
		accepted(listener);
	}

	private void accepted(final IUiListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = new JSONObject();
				try {
					jo.put("ret", 0);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(jo);
			}
		});
	}

	/** Settings.Secure.ANDROID_ID, or the package name where the device has none. */
	static String deviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id == null || id.length() == 0) ? context.getPackageName() : id;
	}

	/** Upper-case hex MD5, the form QQ uses for openid and tokens. */
	static String hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
