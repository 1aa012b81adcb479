// Stand-in for the QQ open SDK: the listener of a login, user-info or share request.
package com.tencent.tauth;

public interface IUiListener {
	/** result is an org.json.JSONObject. */
	void onComplete(Object result);

	void onError(UiError error);

	void onCancel();
}
