/*
 * Runs the login on a background thread and reports one status code to the given Handler under the
 * Bundle key "total": 104 for blank credentials, 101 for an empty reply or any exception, 102 when
 * the login or user data cannot be read, 105 when the server message lacks the success text, and
 * 100 after success. sendRequest builds and posts the credentials, and run checks the reply
 * through the shared DataMgr. It then copies the results into static state of User, Book,
 * Constants, TNotify and others and into stored cookies, with initBookMessage run after the user
 * and account data are set.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.book.BookUpdrade;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.login.data.tool.DataMgr;
import com.brabevel.login.data.type.ConfigShot;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.notification.TNotify;
import com.brabevel.perference.TGate;
import com.brabevel.state.TState;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class LoginThread extends Thread {
	/**
	 * Status code of the current run, copied into each message sent to mHandler.
	 */
	int total;
	IRequestProxy requestProxy = new RequestProxy();
	Handler mHandler;

	public LoginThread(Handler h) {

		mHandler = h;
	}

	/**
	 * Builds the parameters for request 18 and returns the trimmed reply. When User.loginName is
	 * empty it first reloads name and password from the "user" and "pw" cookies that run stores
	 * after a successful login.
	 */
	private String sendRequest() {
		ActivityUtil.getDeviceID();
		Map<String, String> paras = new HashMap<String, String>();

		paras.put("v", TowordsApp.getLoginVer());
		paras.put("productId", "11");
		paras.put("appVer", TowordsApp.AppVerCode);
		paras.put("key", "00000000000000000000000000000000");
		paras.put("imei", BaseUtil.MD5(Constants.imei).toLowerCase());
		paras.put("bookId", Book.id + "");//bookID

		if (User.loginName == null || User.loginName.length() == 0) {
			User.loginName = OfflineUtil.getCookie(TowordsApp.AppContext, "user");
			User.password = OfflineUtil.getCookie(TowordsApp.AppContext, "pw");
		}
		// Register type 3 stores a password that is already an MD5 hash, so it is sent as is; any
		// other type hashes the stored password and lowercases the hex.
		int type = OfflineUtil.getIntCookie(Constants.REGISTER_TYPE);
		paras.put("email", User.loginName.toLowerCase());
		if (type == 3)//如果是快速使用，则返回的密码本身为md5不需要再次加密
			paras.put("passwd", User.password);
		else
			paras.put("passwd", BaseUtil.MD5(User.password).toLowerCase());

		paras.put("version", "2.0");

		return requestProxy.processTowordsRequest(18, null, paras).trim();
	}

	@Override
	public void run() {
		total = 0;
		String s = "";
		try {
			// Blank name or password stops before any network call, and the message also carries a
			// display text under "mess".
			if (User.loginName.length() <= 0 || User.password.length() <= 0) {
				total = 104;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				b.putString("mess", "用户名和密码不能为空");
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}

			s = sendRequest();
			if ("".equals(s)) {
				total = 101;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}
			
			DataMgr dataMgr = TowordsApp.dataMgr;
			dataMgr.initLoginData(s);
			LoginShot loginShot = dataMgr.getLoginShot();
			// The raw reply is stored before it is checked, so it is saved even when the checks
			// below reject the login.
			OfflineUtil.setCookie("Info_Login", s);

			if (loginShot == null) {
				Log.i("LOGIN", "fail 102");
				total = 102;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}

			String mess = loginShot.getLoginMessage();
			
			// Success is judged by the login message containing a fixed success text; a missing
			// message or any other text returns 105 with that message for display.
			if (mess == null || mess.indexOf("登陆成功") <= -1) {
				Log.i("LOGIN", "fail");
				total = 105;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				b.putString("mess", mess);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			} else {
				Log.i("LOGIN", mess + "");
			}

			UserShot userShot = dataMgr.getUserShot();

			if (userShot == null) {
				total = 102;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}
			
			User.id = userShot.getId();
			User.name = userShot.getUserName();

			// These cookies are what sendRequest falls back to when User.loginName is empty on a
			// later login.
			OfflineUtil.setCookie("lastuserId", User.id);
			OfflineUtil.setCookie("username", User.name);
			OfflineUtil.setCookie("user", User.loginName);
			OfflineUtil.setCookie("pw", User.password);

			RechargeUtils.setAndDecryptRemainDiamnod(dataMgr
					.getLoginShot().getRemain());
			EnduranceData.setData(loginShot.getLevelInfo());
			
			initBookMessage();
			Punch.initPunchAccountState();

			// Notification is switched on whenever a non-empty "orderTime" cookie exists.
			Constants.notifyStr = OfflineUtil.getCookie("notifyContent");
			String orderTime = OfflineUtil.getCookie("orderTime");
			if (orderTime != null && !orderTime.equals("")) {
				Constants.notifyTo = true;
			} else {
				Constants.notifyTo = false;
			}
			
			
			ConfigShot soundType = dataMgr.getLoginShot().getConfigs().get("SOUND_TYPE");
			int value = soundType.getValue();
			// Only 1 and 2 are accepted; any other value, for example 0, is stored as 2.
			if( value != 1 && value != 2)
				value = 2;
			dataMgr.setSoundType(value);
			
			TNotify.noteVersion = loginShot.getNoteVersion();
			// Note fields are replaced only when the reply has a non-blank note URL; otherwise
			// earlier values stay in TNotify.
			if (loginShot.getNoteUrl() != null && loginShot.getNoteUrl().trim().length() > 0) {
				TNotify.noteUrl = loginShot.getNoteUrl();
				TNotify.noteText = loginShot.getNoteText();
				TNotify.noteIcon = loginShot.getNoteIcon();
				TNotify.noteLink = loginShot.getNoteLink();
			}
			BookUpdrade.setShouldUpdate(loginShot.getBookUpgrade(), loginShot.getBookUpgradeDes());
			User.userType = OfflineUtil.getIntCookie("usertype");
			// A failure reading the local state is caught here so it does not turn a completed
			// login into 101.
			try {
				TState.state = TState.getLocalState();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			User.setBroadCast();
		} catch (Exception e) {
			e.printStackTrace();
			total = 101;
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			msg.setData(b);
			mHandler.sendMessage(msg);
			return;
		}

		total = 100;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	

	/**
	 * Loads the active book and the gate settings from the login data DataMgr has already parsed,
	 * stores the book id, and sets the sound package size. Each step after Book.init has its own
	 * try, so a failure there does not stop the others or the login.
	 */
	private void initBookMessage() {
		Book.init(TowordsApp.dataMgr.getActivateBookShot());		
		// The gate object is serialized with Gson and parsed back with json-simple because
		// TGate.set takes a json-simple JSONObject.
		String gateJson=new Gson().toJson(TowordsApp.dataMgr.getLoginShot().getGate());
		JSONParser parser = new JSONParser();
		try {
			TGate.set((JSONObject) parser.parse(gateJson));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			OfflineUtil.setCookie(TowordsApp.AppContext, "bookId",
					String.valueOf(Book.id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			long fileSize = TowordsApp.dataMgr.getLoginShot().getBookFileSize();
			// Math.abs keeps the size non-negative; PTDownload uses it as a fallback size and
			// PTDownloadHder divides by it for progress.
			Constants.downloadFileSize = (int) Math.abs(fileSize);
			Log.e("download的总文件大小", "" + Constants.downloadFileSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
