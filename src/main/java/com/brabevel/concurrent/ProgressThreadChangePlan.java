/*
 * Sends the pending plan date in Book.changePlanDate as request 11 on a background thread and
 * reports to the Handler under "total": 100 on a parsed reply, 101 on an empty reply or exception,
 * and 199 when the reply reports a lost session or cannot be parsed.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.book.Book;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.perference.LocalSetting;
import com.brabevel.schedule.Schedule;
import com.brabevel.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;

public class ProgressThreadChangePlan extends Thread {
	int total;
	IRequestProxy requestProxy = new RequestProxy();

	Handler mHandler;

	public ProgressThreadChangePlan(Handler h) {

		mHandler = h;
	}

	@Override
	public void run() {
		total = 0;

		Map<String, String> paras = new HashMap<String, String>();
		paras.put("planDate", Book.changePlanDate);
		
		// The pending date is saved locally before the request so it survives a failed call; a
		// parsed reply clears it below.
		LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, Book.changePlanDate);
		
		try {
			String s = requestProxy.processTowordsRequest(11, null,
					paras);
			if(s != null && s.indexOf("会话信息丢失") > -1){
				total = 199;
			}else if ("".equals(s)) {
				total = 101;
				Book.setPlanDate(Book.changePlanDate);
			} else {
				try {

					Map map = (Map) Constants.mapper.parse(s);
					if (map.containsKey("scheduleInfo")) {
						Schedule.saveOnlineSchedule(map.get("scheduleInfo")
								.toString());
					}
					// The date becomes the current plan text, and the pending value is cleared
					// both in memory and in local settings.
					Book.planDateText = Book.changePlanDate;
					Book.changePlanDate = "";
					LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, "");
					total = 100;
				} catch (ParseException e1) {
					total = 199;
					e1.printStackTrace();
				}
			}
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			msg.setData(b);
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			total = 101;
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

	}
}
