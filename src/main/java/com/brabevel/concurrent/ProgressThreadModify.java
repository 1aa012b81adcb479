/*
 * Updates the account name on a background thread. When the stored login, password and name text
 * are all non-empty, it sends them as request 21, with the password as a lowercase MD5 hex string,
 * and reads the reply's "message". A message containing the update-success text gives total 100
 * and saves login and plain password as the "user" and "pw" cookies. Any other message gives 102
 * and returns early, and an empty or "-1" reply gives 101.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.TowordsApp;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.user.User;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;

public class ProgressThreadModify extends Thread {

	IRequestProxy requestProxy = new RequestProxy();
	String mess = "";
	Handler mHandler;
	int total;

	public ProgressThreadModify(Handler handle) {
		mHandler = handle;
	}

	public void run() {
		total = 0;
		try {
			// If any of the three values is empty, no request is made and the final send below
			// delivers total 0 with an empty mess.
			if ((User.loginName.length() > 0) && (User.password.length() > 0)
					&& (Constants.unText.length() > 0)) {

				Map<String, String> paras = new HashMap<String, String>();
				paras.put("email", User.loginName);
				paras.put("password", BaseUtil.MD5(User.password).toLowerCase());
				paras.put("username", Constants.unText);
				String response = requestProxy.processTowordsRequest(21, null, paras);

				if (("-1".equals(response)) || response.equals("")) {
					total = 101;
					mess = "连接服务器失败";
				} else {
					Map map = null;
					try {
						map = (Map) Constants.mapper.parse(response);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}

					try {
						if (map != null) {
							mess = (String) map.get("message");
						}
					} catch (Exception e) {
					}

					// When parsing failed, map is null and mess keeps its empty default, so the
					// 102 branch is taken with an empty mess.
					if (mess.indexOf("更新成功") > -1) {
						total = 100;
						OfflineUtil.setCookie(TowordsApp.AppContext, "user",
								User.loginName);
						OfflineUtil.setCookie(TowordsApp.AppContext, "pw",
								User.password);
					} else {
						total = 102;

						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("mess", mess);
						b.putInt("total", total);
						msg.setData(b);
						mHandler.sendMessage(msg);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		b.putString("mess", mess);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

}
