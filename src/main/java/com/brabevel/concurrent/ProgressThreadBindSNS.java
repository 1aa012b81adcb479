/*
 * Posts the given parameters as request 14 on a background thread and reports to the Handler under
 * "total": 100 when the reply says binded is 1, 301 for an error code containing 20099, and 101
 * otherwise or on any exception, plus a "msg" text. On success the reply's loginName and password,
 * when present, replace those in User.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.Towords;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.user.User;
import com.brabevel.util.Constants;

import java.util.Map;

public class ProgressThreadBindSNS extends Thread {
	int total;
	IRequestProxy requestProxy = new RequestProxy();
	String message = "绑定错误";
	Handler mHandler;
	Map paras = null;
	Towords towords;

	public ProgressThreadBindSNS(Handler h, Map map) {

		mHandler = h;
		paras = map;
	}

	@Override
	public void run() {
		total = 0;
		String s = new RequestProxy().processTowordsRequest(14, null, paras);
		
		try {
			Map all = (Map) Constants.mapper.parse(s);
			if (((Long) all.get("binded")).longValue() == 1L) {
				try {
					User.loginName = all.get("loginName") == null ? User.loginName
							: (String) all.get("loginName");
					User.password = all.get("password") == null ? User.password
							: (String) all.get("password");
				} catch (Exception e) {

				}
				total = 100;						
			} else {
				if (all.get("error_code").toString().contains("20099")) {
					total = 301;
				}
				else total = 101;
			}
			// An exception before this line leaves the default message in place.
			message = all.get("msg").toString();
		} catch (Exception e) {			
			total = 101;
		}
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		b.putString("msg", message);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}		
}
