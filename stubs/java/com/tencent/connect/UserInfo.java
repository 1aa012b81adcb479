// Stand-in for the QQ open SDK (UserInfo): answers the signed-in local account's profile, made from
// the same token data, on the main thread; no network.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onError(new UiError(100030, "not logged in", null));
					return;
				}
				String openId = mToken.getOpenId();
				JSONObject jo = new JSONObject();
				try {
					jo.put("ret", 0);
					jo.put("msg", "");
					jo.put("nickname", "QQ用户" + openId.substring(openId.length() - 6));
					jo.put("figureurl", "hhp://qzapp.qlogo.example/qzapp/" + mToken.getAppId() + "/" + openId + "/30");
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(jo);
			}
		});
	}
}
