/*
 * Receives the Weibo SDK's authorization result, fetches the user's Weibo profile with the new
 * access token and builds the parameter map for ThirdPartyView.bindSNS. onComplete first notifies
 * the AuthListener, then, if the token is valid, fills fixed bind flags, login-only registration
 * fields and a userBind JSON string with token, expiry, refresh token and uid. Errors and
 * cancellation are only logged.
 */
package com.brabevel.bind;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.brabevel.TowordsApp;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WeiboSSOHandler implements WeiboAuthListener {

    private AuthListener mAuthListener;
    Activity _activity;
    boolean mIsLogin;
    Oauth2AccessToken mAccessToken;
    String token, expires_in;
    Map paras;
    JSONObject userBind;
    
    public WeiboSSOHandler(Activity activity, boolean islogin, AuthListener authListener) {
        _activity = activity;
        mIsLogin = islogin;
        mAuthListener = authListener;

    }

    @Override
    public void onComplete(Bundle values) {

        if (mAuthListener != null) {
            mAuthListener.onSSOAuthFinish(values);
        }

        paras = new HashMap();
        userBind = new JSONObject();
        // Parsing the SDK bundle yields the token, uid, expiry and refresh token used below.
        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        // With an invalid session paras stays an empty map, yet it is still passed to bindSNS.
        if (mAccessToken.isSessionValid()) {
            paras.put("access_token", ThirPartyData.BIND_TOKEN);
            paras.put("agreeOverride", "0");
            paras.put("agreeAddFan", "1");
            // The key is stored with a null value, which HashMap permits.
            paras.put("friendIds", null);
            if (mIsLogin) {
                paras.put("isReg", "true");
                paras.put("productId", TowordsApp.PRODUCT_ID);
                // The device IMEI is sent as its MD5 hash in lowercase.
                paras.put("deviceCodeMD5", BaseUtil.MD5(Constants.imei).toLowerCase());
            }
            // The profile request runs synchronously on the thread that delivered onComplete.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(TUrl.toServer(String.format("hhp://api.weibo.com/2/users/show.json?access_token=%s&uid=%s",
                    mAccessToken.getToken(), mAccessToken.getUid())));
            try {
                HttpResponse rp = client.execute(get);
                JSONObject jo = new JSONObject(MyHttpClient.readHttpResponse(rp));
                // Holds "weibo.com" here because the listener call at the top of onComplete set
                // it.
                userBind.put("bindFrom", Constants.bindFrom);
                userBind.put("mAccessToken", mAccessToken.getToken());
                userBind.put("expireIn", String.valueOf(mAccessToken.getExpiresTime()));
                userBind.put("refreshToken", mAccessToken.getRefreshToken());
                userBind.put("bindId", mAccessToken.getUid());
                // Appending "" stores the JSON object's string form.
                paras.put("userBind", userBind + "");
                if (mIsLogin) {
                    paras.put("userName", jo.getString("screen_name"));
                }
                paras.put("snUserInfo", jo.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // bindSNS is reached in every branch, whether or not the token or profile request
        // succeeded.
        ThirdPartyView.bindSNS(paras);

    }


    @Override
    public void onWeiboException(WeiboException e) {
        onFailed(e.getMessage());
    }

    @Override
    public void onCancel() {
        onFailed("cancel");
    }

    /**
     * Only logs under the WeiboSSO tag; the AuthListener's onFailed is not called from here.
     */
    public void onFailed(String message) {
        Log.e("WeiboSSO", message);
    }

    /**
     * 鉴权回调接口。
     */
    public interface AuthListener {
        /**
         * SSO授权成功。
         *
         * @param values 成功后的数据
         */
        void onSSOAuthFinish(Bundle values);

        /**
         * 获取用户信息成功。
         *
         * @param paras 用户信息
         */
        void onGetUserInfoFinish(Map paras);

        /**
         * 授权失败。
         */
        void onFailed();
    }
}
