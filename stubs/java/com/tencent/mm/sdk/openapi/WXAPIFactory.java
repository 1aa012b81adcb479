// Stand-in for the WeChat SDK: this phone has no WeChat app, so openWXApp() answers false (the app
// shows its own fallback). Registering succeeds and a request handed to sendReq is accepted (it goes nowhere;
// the last one is kept in sent, as a phone's share sheet would show it).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static BaseReq sent;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean openWXApp() {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sent = req;
				return true;
			}
		};
	}
}
