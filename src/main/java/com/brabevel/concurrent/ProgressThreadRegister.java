/*
 * Registers an account on a background thread in a mode read from the REGISTER_TYPE cookie. Mode 0
 * sends the email login, mode 1 sends the phone number with a captcha, and mode 2 sends the email
 * login with overwrite flags and the app version. After checking the required fields, it sends
 * request 2 and maps the reply's "message" to a total code. The codes are 100 for registration
 * success, 102 for the real-name text, 105 for any other text, 101 for no reply or an exception,
 * and 103 or 104 for missing input. Each outcome posts one bundle with "total" and "mess", then
 * ends the run.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;

public class ProgressThreadRegister extends Thread {

	IRequestProxy requestProxy = new RequestProxy();
	Handler mHandler;
	int total;

	public ProgressThreadRegister(Handler handle) {
		mHandler = handle;

	}

	@Override
	public void run() {
		total = 0;
		try {
			int regType = OfflineUtil
					.getIntCookie(Constants.REGISTER_TYPE);
			// Which fields are required depends on the mode. Type 1 needs regUser, regPw and
			// regUn, while every other type needs loginName, password and unText. An empty
			// required field stops the run before any request is made.
			if (((regType != 1)
					&& ((User.loginName.length() <= 0) || (User.password.length() <= 0) || (Constants.unText
							.length() <= 0)))
					|| ((regType == 1)
							&& ((Constants.regUser.length() <= 0)
									|| (Constants.regPw.length() <= 0) || (Constants.regUn
									.length() <= 0))
					)) {
				// loginName is tested first whatever the mode, so an empty one gives 103. Any
				// other missing field gives 104.
				if (User.loginName.length() == 0) {
					total = 103;

					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("mess", "email不能为空");
					b.putInt("total", total);
					msg.setData(b);
					mHandler.sendMessage(msg);
					return;
				}
				total = 104;

				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("mess", "密码和名号不能为空");
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}

			ActivityUtil.getDeviceID();
			Map<String, String> paras = new HashMap<String, String>();
			// A regType other than 0, 1 or 2 passes the check on the login fields but adds none of
			// them, so only the device fields below are sent.
			if (regType == 0) {
				paras.put("email", User.loginName);
				paras.put("phoneNum", "");
				paras.put("password", BaseUtil.MD5(User.password).toLowerCase());
				paras.put("username", Constants.unText);
			} else if (regType == 1) {
				paras.put("email", "");
				paras.put("password", BaseUtil.MD5(Constants.regPw).toLowerCase());
				paras.put("username", Constants.regUn);
				paras.put("phoneNum", Constants.regUser);
				paras.put("captcha", Constants.captcha);
			} else if (regType == 2) {
				paras.put("email", User.loginName);
				paras.put("phoneNum", "");
				paras.put("type", "-1");
				paras.put("isOverwrite", "true");
				Constants.isOverwrite = false;
				paras.put("password", BaseUtil.MD5(User.password).toLowerCase());
				paras.put("username", Constants.unText);
				paras.put("v", "ANDROID|" + TowordsApp.AppVerName);
			}

			// Both device keys carry the same lowercase MD5 hex of the imei.
			paras.put("imei", BaseUtil.MD5(Constants.imei).toLowerCase());
			paras.put("deviceCodeMD5", BaseUtil.MD5(Constants.imei).toLowerCase()); 
			paras.put("producrId", "11");
			Log.i("POST", "register");
			String response = requestProxy.processTowordsRequest(2, null, paras);

			if (("-1".equals(response)) || response.equals("")) {
				total = 101;

				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				b.putString("mess", "连接服务器失败");
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}
			Map map = null;
			try {
				map = (Map) Constants.mapper.parse(response);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			String mess = "";
			try {
				// If parsing failed, map is null and this lookup throws into the empty catch. mess
				// then stays empty, and the run ends in the 105 branch.
				mess = (String) map.get("message");
			} catch (Exception e) {
			}

			if (mess.indexOf("注册成功") > -1) {
				total = 100;
				//用户登录名字
				if(regType==2){
					// For type 2 the login name used from now on is the one returned by the
					// server, replacing the email that was sent.
					User.loginName = map.get("loginName").toString(); 
				}
			} else if (mess.indexOf("实名注册") > -1) {
				total = 102;

				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("mess", mess);
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			} else {
				total = 105;
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("mess", mess);
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			total = 101;
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			b.putString("mess", "连接服务器失败");
			msg.setData(b);
			mHandler.sendMessage(msg);
			return;
		}

		// Only the success branch reaches this point. It posts the fixed success text rather than
		// the server's message.
		total = 100;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("mess", "注册成功");
		b.putInt("total", total);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

}
