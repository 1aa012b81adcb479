/*
 * Retries a study-plan date change saved while offline. A stored value longer than 5 characters
 * goes to Book and is sent by a ProgressThreadChangePlan. The handler clears the stored value when
 * the thread reports total 100.
 */
package com.brabevel.setting;

import android.os.Handler;
import android.os.Message;

import com.brabevel.book.Book;
import com.brabevel.concurrent.ProgressThreadChangePlan;
import com.brabevel.perference.LocalSetting;

public class OtherBackground {

	public void doJob() {
		checkOfflineChangePlane();
	}
	
	final Handler handlerPlan = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getInt("total") == 100) {
				LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, "");
			}
		}
	};
	private 
	void checkOfflineChangePlane(){
		String changPlan = LocalSetting.getDefConf(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, "");
		if(changPlan.length()>5){
			Book.changePlanDate = changPlan;
			new ProgressThreadChangePlan(handlerPlan).start();	
		}
		
	}
}
