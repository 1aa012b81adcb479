// Stand-in for the WeChat SDK: the API handle (see WXAPIFactory for what it answers).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean openWXApp();

	boolean sendReq(BaseReq req);
}
