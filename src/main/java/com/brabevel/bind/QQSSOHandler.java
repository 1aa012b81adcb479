/*
 * Handles the result of a QQ single sign-on: onComplete turns the returned token data into a bind
 * object, then asks the AuthListener to fetch user info, from which it builds registration or
 * binding parameters depending on isLogin. The listener hears of each stage: the raw auth data,
 * the user-info request, the final map, or onFailed on an error; cancels are ignored.
 */
package com.brabevel.bind;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSSOHandler implements IUiListener {
	private Activity mActivity;
	private AuthListener mAuthListener;
	private JSONObject mUsrBind;
	private boolean mIsLogin;
	public QQSSOHandler(Activity act, boolean isLogin, AuthListener authListener) {
		mActivity = act;
		mIsLogin = isLogin;
		mAuthListener = authListener;
	}
	@Override
	public void onComplete(Object o) {
		JSONObject jo = (JSONObject)o;
		if (null != mAuthListener) {
			mAuthListener.onSSOAuthFinish(jo);
		}
		// openid, access_token and expires_in must all be present; a missing one ends the flow
		// through onFailed before user info is asked for.
		try {
			mUsrBind = ThirPartyData.createUserBindString(jo.getString("openid"), "qq.com", 
					jo.getString("access_token"), "", jo.getString("expires_in"));
		} catch (JSONException e) {
			e.printStackTrace();
			onError(null);
			return;
		}
		if (null != mAuthListener) {
			mAuthListener.onGetUserInfo(new IUiListener() {
				@Override
				public void onComplete(Object o) {
					JSONObject userInfo = (JSONObject) o;
					try {
						Map m = null;
						// Login also passes the nickname to build registration params; binding
						// uses only the bind object and the raw user-info text.
						if (mIsLogin) {
							m = ThirPartyData.createRegistParams(mUsrBind, userInfo.getString("nickname"), userInfo.toString());
						} else {
							m = ThirPartyData.createBindParams(mUsrBind, userInfo.toString());
						}
						mAuthListener.onGetUserInfoFinish(m);
					} catch (JSONException e) {
						onError(null);
					}
				}
				@Override
				public void onError(UiError uiError) {
					QQSSOHandler.this.onError(uiError);
				}
				
				@Override
				public void onCancel() {	
				}
			});
		}
	} 
	@Override
	public void onError(UiError uiError) {
		mAuthListener.onFailed();
	}
	@Override
	public void onCancel() {
	}
	public interface AuthListener {
		public void onSSOAuthFinish(JSONObject jo);
		public void onGetUserInfo(IUiListener listener);
		public void onGetUserInfoFinish(Map result);
		public void onFailed();
	}
}
