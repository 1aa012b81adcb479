/*
 * Saves one user setting on a background thread by putting Constants.setKey and setValue into a
 * GET URL sent through the shared client, which is created on first use. A reply containing
 * "message" counts as accepted. For SOUND_TYPE it also records the absolute "bookFileSize" as the
 * download size and sets the sound type, giving totals 201 or 202 for values "1" or "2" and
 * leaving 0 for any other value. A missing message gives 301, 302 or 303 by key, and an exception
 * gives 10. Only "total" goes into the bundle.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.RequestProxy;
import com.brabevel.util.Constants;

import java.util.Map;

public class ProgressThreadSet extends Thread {

	IRequestProxy requestProxy = new RequestProxy();
	Handler mHandler;
	int total;

	public ProgressThreadSet(Handler handle) {
		mHandler = handle;
	}

	public void run() {
		total = 0;
		try {
			Map map = null;

			String url = "hhp://www.vocab.example/actions/saveUserConfig.jsp?paramName="
					+ Constants.setKey + "&value=" + Constants.setValue;

			if (Constants.client == null)
				Constants.client = new MyHttpClient();		
			String response = Constants.client.getMethod(url, true);
			Log.w("SET", response);
			// A "-1" reply sets 10 here but leaves map null, so the else branch below replaces it
			// with 301, 302 or 303.
			if ("-1".equals(response) || (response == null)) {
				total = 10;
			} else {
				try {
					map = (Map) Constants.mapper.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ((map != null) && (map.get("message") != null)) {
				if ("SOUND_TYPE".equals(Constants.setKey)) {
					int fileSize = 0;
					try {
						// The size arrives as a Long and is narrowed to int. A missing or
						// differently typed value is caught and leaves the size at 0.
						fileSize = (int) ((long) (Long) (map
								.get("bookFileSize")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					Constants.downloadFileSize = Math.abs(fileSize);

					if ("1".equals(Constants.setValue)) {
						TowordsApp.dataMgr.setSoundType(1);
						total = 201;

					}

					if ("2".equals(Constants.setValue)) {
						TowordsApp.dataMgr.setSoundType(2);
						total = 202;
					}
				}
			} else {
				if ("SOUND_TYPE".equals(Constants.setKey)) {
					total = 301;
				} else if ("SOUND_SETTING".equals(Constants.setKey)) {
					total = 302;
				} else {
					total = 303;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			total = 10;
		}
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		msg.setData(b);
		mHandler.sendMessage(msg);

	}
}
