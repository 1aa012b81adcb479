/*
 * Holds OAuth endpoints and client settings for Weibo, Renren and QQ, keyed by
 * ThirdPartyView.Type, and turns an authorization reply into bind parameters. getOauthUrl and
 * getPostParams build the authorize URL and the code-exchange form. praseToken parses the reply
 * and stores the token fields in shared static state. It then passes a map with a userBind JSON
 * string to ThirdPartyView.bindSNS, or dismisses the wait dialog and shows an error. The create*
 * helpers build the same maps from values the caller supplies.
 */
package com.brabevel.bind;

import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.bind.ThirdPartyView.Type;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirPartyData {
	
	public final static String WEIBO_APP_KEY 		= "YOUR_WEIBO_APP_KEY";
	public final static String WEIBO_REDIRECT_URL 	= "hhp://ots.vocabapp.example";
	public final static String WEIBO_SCOPE 			= "follow_app_official_microblog";
	
	public final static String QQ_APP_ID			= "YOUR_QQ_APP_ID";
	public final static String QQ_SCOPE 			= "get_user_info,add_share";
	
	public final static String BIND_TOKEN = "00000000000000000000000000000000";
	
	/**
	 * Rebuilt at the start of every praseToken call; being static, they are shared by all callers.
	 */
	private static Map<String,String> paras = null;
	private static JSONObject userBind = null;
	
	// weibo(0:授权页面,1:回调地址,2:获取token,3:id,4:secret)
	private static final String[] weibo_data = new String[]{
		"hhp://api.weibo.com/oauth2/authorize?client_id=YOUR_WEIBO_CLIENT_ID&display=defalut&redirect_uri=",
		"hhp://www.vocabapp.example",
		"hhp://api.weibo.com/oauth2/access_token",
		"YOUR_WEIBO_CLIENT_ID",
		"00000000000000000000000000000000"
	};
	
	// renren(0:授权页面,1:回调地址,2:获取token,3:id,4:secret)
	private static final String[] renren_data = new String[]{
		"hhp://graph.renren.com/oauth/authorize?client_id=YOUR_RENREN_CLIENT_ID&response_type=code&scope=status_update&redirect_uri=",
		"hhp://www.vocabapp.example/connect/renren_connect.jsp",
		"hhp://graph.renren.com/oauth/token",
		"00000000000000000000000000000000",
		"00000000000000000000000000000000"
			
	};
	
	// qq(0:授权页面,1:回调地址,2:获取token,3:id,4:secret)
	private static final String[] qq_data = new String[]{
		"hhp://graph.qq.com/oauth2.0/authorize?client_id=YOUR_QQ_APP_ID&scope=get_user_info,add_share&response_type=token&redirect_uri=",
		"hhp://www.vocabapp.example",
		"hhp://graph.qq.com/oauth2.0/me",
		"YOUR_QQ_APP_ID",
		"00000000000000000000000000000000"
	};
	
	/**
	 * Lookup table for the getters below; a type missing from it makes them throw
	 * NullPointerException.
	 */
	private static final HashMap<Type, String[]> _data = new HashMap<Type, String[]>(){{
		put(Type.WEIBO, weibo_data);
		put(Type.RENREN, renren_data);
		put(Type.QQ, qq_data);
	}};
	
	// QQ FLAG
	public static int QQTime = 0;
	/**
	 * Last parsed token fields, kept between calls. RefreshIn is set only in the Renren branch, so
	 * a QQ bind sends whatever value it last held.
	 */
	private static String Token = "";
	private static String ExpireIn = "";
	private static String RefreshIn = "";
	private static String bindId        = "";
	private static String userInfo      = "";
	private static String userName      = "";
	
	/* 
	 * @param  3rd Types
	 * @return Login Url
	 */
	public static String getOauthUrl(Type type) {
		// The authorize URL ends in "redirect_uri=", so the callback address is appended directly
		// as that parameter's value.
		String[] value = _data.get(type);
		return value[0] + value[1];
	}

	public static String getRedirectUri(Type type) {
		return _data.get(type)[1];
	}

	public static String getAccessTokenUri(Type type) {
		return _data.get(type)[2];
	}
	
	/**
	 * Only WEIBO and RENREN get entries; any other type gets an empty list. The code is taken as
	 * everything from 5 characters past the first "code", skipping "code=": "...?code=abc" gives
	 * "abc".
	 */
	public static ArrayList<BasicNameValuePair> getPostParams(Type type, String url) {
		ArrayList<BasicNameValuePair> paras = new ArrayList<BasicNameValuePair>();
		String[] value = _data.get(type);

		switch (type) {
		case WEIBO:
			paras.add(new BasicNameValuePair("client_id", value[3]));
			paras.add(new BasicNameValuePair("client_secret", value[4]));
			paras.add(new BasicNameValuePair("grant_type", "authorization_code"));
			paras.add(new BasicNameValuePair("code", url.substring(url.indexOf("code") + 5)));
			paras.add(new BasicNameValuePair("redirect_uri", value[1]));
			break;
		case RENREN:
			paras.add(new BasicNameValuePair("client_id", value[3]));
			paras.add(new BasicNameValuePair("client_secret", value[4]));
			paras.add(new BasicNameValuePair("grant_type", "authorization_code"));
			paras.add(new BasicNameValuePair("code", url.substring(url.indexOf("code") + 5)));
			paras.add(new BasicNameValuePair("redirect_uri", value[1]));
			break;
		default:
			break;
		}

		return paras;
	}
	
	/**
	 * Renren and Weibo replies are parsed with Constants.mapper, while QQ is split out of the
	 * redirect URL. Registration adds isReg, productId and a lowercase MD5 of the device id to the
	 * bind map.
	 */
	public static void praseToken(Type type, String url, boolean isRegist) {
	
		paras = new HashMap<String, String>();
		userBind = new JSONObject();
		paras.put("access_token", BIND_TOKEN);
		paras.put("agreeOverride", "0");
		paras.put("agreeAddFan", "1");
		paras.put("friendIds", null);
		
		if(isRegist)
		{
			paras.put("isReg", "true");
			paras.put("productId", TowordsApp.PRODUCT_ID);
			paras.put("deviceCodeMD5", BaseUtil.MD5(Constants.imei).toLowerCase());
		}
		// If parsing throws, map stays empty, so the Renren branch finds no user and shows the
		// error.
		Map map = new HashMap();
        try {
         		map = (Map)Constants.mapper.parse(url);
         } catch (Exception e){}
		
		switch(type){
			case RENREN:
				Constants.bindFrom = "renren.com";
                Token       = (String)map.get("access_token");
                // A missing expires_in turns into the text "null" through String.valueOf.
                ExpireIn    = String.valueOf((Long)map.get("expires_in"));
                RefreshIn   = (String)map.get("refresh_token");
                
                org.json.simple.JSONObject jSNUserInfo = (org.json.simple.JSONObject)map.get("user");
                // An empty or unreadable token reply has no user: the sign-in failed.
                if (jSNUserInfo == null) {
                	ThirdPartyView.dismissWaitDialog();
                	ThirdPartyView.showError();
                	return;
                }
                Log.e("renren", jSNUserInfo.toString());
                try{
                	userInfo  = jSNUserInfo.toString();
                	// The user object is parsed again to read name and id. A failure is only
                	// logged and keeps the previous userName and bindId.
                	Map tMap  = (Map)Constants.mapper.parse(jSNUserInfo.toString());
                	userName  = (String)tMap.get("name");
                	bindId    = String.valueOf((Long)tMap.get("id"));
                }
                catch(Exception e){
                	Log.e("renrenErr", e.getMessage());
                }
                if(isRegist){
                	paras.put("userName", userName);
                }
                try {
                	userBind.put("bindFrom", Constants.bindFrom);
                	userBind.put("bindId", bindId);
                	userBind.put("accessToken", Token);
                	userBind.put("refreshToken", RefreshIn);
                	userBind.put("expireIn", ExpireIn);
                }catch(Exception e){}
                // userBind + "" is the object's JSON text.
                paras.put("userBind", userBind + "");
            	paras.put("snUserInfo", userInfo);
            	
            	ThirdPartyView.bindSNS(paras);

				break;
			case QQ:
				QQTime = 0;
				Constants.bindFrom = "qq.com";
				String[] para , checkFirstPara , checkSecdPara;
				
				// For "x#access_token=T&expires_in=E", splitting on '=' gives the parts
				// "x#access_token", "T&expires_in" and "E". Token is "T" (cut at '&') and ExpireIn
				// is "E" (cut at ':').
				para			= url.split("=");
				checkFirstPara  = para[1].split("&");
				checkSecdPara   = para[2].split(":");
				Token 			= checkFirstPara[0];
				ExpireIn		= checkSecdPara[0];
				
				try {
					HttpClient httpclient = MyHttpClient.getNewHttpClient();
					// Looks up the openid with the token. The reply may wrap the JSON, so parsing
					// starts at the first '{'.
					HttpGet getUrl = new HttpGet(TUrl.toServer(getAccessTokenUri(type) + "?access_token=" + Token));
					HttpResponse getResponse = httpclient.execute(getUrl);
					String userOriInfo = EntityUtils.toString(getResponse.getEntity());
					JSONObject entity = new JSONObject(userOriInfo.substring(userOriInfo.indexOf('{')));
					bindId = entity.getString("openid");
				}
				catch(Exception e){
					// No openid: nothing to bind to.
					ThirdPartyView.dismissWaitDialog();
					ThirdPartyView.showError();
					return;
				}

				// Binds only when a non-empty token was parsed.
				if(Token!=null && !Token.equals("")){
					try {
						userBind.put("accessToken", Token);
	                	userBind.put("refreshToken", RefreshIn);
	                	userBind.put("expireIn", ExpireIn);
	                	userBind.put("bindFrom", Constants.bindFrom);
	                	userBind.put("bindId", bindId);
	                }catch(Exception e){}
                	paras.put("userBind", userBind + "");
                	
                	ThirdPartyView.bindSNS(paras);
				}
				break;
			case WEIBO:
				String access_token, uid, expires_in;
				access_token = (String)map.get("access_token");
				uid			 = (String)map.get("uid");
				expires_in	 = String.valueOf((Long)map.get("expires_in"));	
				break;
		}
	}
	
	/**
	 * Builds the same five-field userBind object that praseToken fills.
	 */
	public static JSONObject createUserBindString(String bindId, String bindFrom, String accessToken, String refreshToken, String expireIn) throws JSONException{
		JSONObject jUserBind = new JSONObject();
		jUserBind.put("bindId", bindId);
		jUserBind.put("bindFrom", bindFrom);
		jUserBind.put("accessToken", accessToken);
		jUserBind.put("refreshToken", refreshToken);
		jUserBind.put("expireIn", expireIn);
		
		return jUserBind;
	}
	
	/**
	 * Registration map: the registration fields plus every entry from createBindParams.
	 */
	public static Map<String,String> createRegistParams(JSONObject paraUserBind, String userName, String strSNUserInfo) throws JSONException{
		Map<String,String> params = new HashMap<String,String>();
		params.put("isReg", "true");
		params.put("userName", userName);
		params.put("productId", TowordsApp.PRODUCT_ID);
		params.put("deviceCodeMD5", BaseUtil.MD5(Constants.imei).toLowerCase());
		params.putAll(createBindParams(paraUserBind, strSNUserInfo));
		
		return params;
	}
	
	/**
	 * Base bind map: BIND_TOKEN as access_token, the userBind JSON text and the raw user-info
	 * string.
	 */
	public static Map<String,String> createBindParams(JSONObject paraUserBind, String strSNUserInfo) {
		Map<String,String> paras = new HashMap<String,String>();
		paras.put("access_token", BIND_TOKEN);
		paras.put("userBind", paraUserBind.toString());
		paras.put("snUserInfo", strSNUserInfo);
	
		return paras;
	}

}
