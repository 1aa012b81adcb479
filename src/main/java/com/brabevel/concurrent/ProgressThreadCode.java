/*
 * Sends the given phone number with a token as request 22 on its own thread, parses the JSON reply
 * and posts one message whose bundle holds "total" and "mess" to the handler. A reply with success
 * true gives total 100 and an empty mess. A reply with success false gives 101 with the server's
 * "msg". A reply that cannot be parsed into a map gives 101 with a fixed network-error text. No
 * message is sent when the handler is null.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.util.Constants;

import java.util.HashMap;
import java.util.Map;

public class ProgressThreadCode extends Thread {

	IRequestProxy requestProxy = new RequestProxy();
	String response;
	Handler mHandler;
	String phoneNum;
	int total;

	public ProgressThreadCode(Handler handle, String ph) {
		mHandler = handle;
		phoneNum = ph;
	}

	public void run() {
		total = 0;
		Map map = null;

		Map<String, String> paras = new HashMap<String, String>();
		paras.put("token", "YOUR_TOKEN");
		paras.put("phoneNum", phoneNum);
		try {
			response = requestProxy.processTowordsRequest(22, null, paras);
		} catch (Exception e) {
		}

		try {
			map = (Map) Constants.mapper.parse(response);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String mess = "";

		if (map == null) {
			mess = "网络错误，请检查网络！";
			total = 101;
		} else {
			Boolean issuccess = (Boolean) map.get("success");
			if (issuccess) {
				total = 100;
			} else {
				mess = (String) map.get("msg");
				total = 101;
			}
		}
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("mess", mess);
			b.putInt("total", total);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

	}
}
