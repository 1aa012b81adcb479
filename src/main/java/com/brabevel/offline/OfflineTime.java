/*
 * Keeps per-user, per-book study time in LocalSetting: the online total reported by the server,
 * plus question and answer time studied offline and not yet uploaded. Instance() rebuilds the
 * singleton whenever User.id or Book.id changes. On every call it also rolls the counters over
 * when a new day starts. saveOffTime() moves OnlineTime's accumulators into the stored totals,
 * which WordUploader later sends and subtracts.
 */
package com.brabevel.offline;

import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TGate;
import com.brabevel.recite.OnlineTime;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;

/**
 * 在线时间记录的修改和获取
 */
public class OfflineTime {
	
	private static OfflineTime _instance;
	private long mPreDayTime;
	private long _uid;
	private int _bookid;
	
	/**
	 * Every access may reset the day's counters, because checkTime runs on each call.
	 */
	public static synchronized OfflineTime Instance() {
		if (_instance == null || _instance._uid != User.id || _instance._bookid != Book.id)
			_instance = new OfflineTime(User.id, Book.id);	
		
		_instance.checkTime();
		
		return _instance;	
	}
	
	private OfflineTime(long uid, int bookid) {
		_uid = uid;
		_bookid = bookid;
	}
	
	/**
	 * Only in offline mode or with the LOCAL_TOWORDS gate are oneQTime and oneATime added and then
	 * zeroed, so the same seconds are not counted twice; otherwise they stay untouched.
	 */
	public static void saveOffTime() {
		OfflineTime ot = Instance();
		//本地离线状态下记录离线时间，用于之后提交
		if(LocalSetting.offlineMode || TGate.getValue(TGate.LOCAL_TOWORDS)) {
			ot.setUnuploadQuestionTime(ot.getUnuploadQuestionTime() + OnlineTime.oneQTime);
			ot.setUnuploadAnswerTime(ot.getUnuploadAnswerTime() + OnlineTime.oneATime);
			
			//扣除限时闯关相应时间
			if(EnduranceData.isMaxed()) {
				EnduranceData.deFreeTime(OnlineTime.oneATime, OnlineTime.oneQTime);
			}
			
			OnlineTime.oneATime = 0;
			OnlineTime.oneQTime = 0;
		}
	}
	
	private void checkTime() {
		long lastTime = getTime(LocalSetting.ConfigName.SCHEUDLE_TIME);
		//过了新的一天，保存之前的时间，清空相关数据
		if(DateUtil.getTodayTime().getTime() > lastTime) {
			mPreDayTime = getUnuploadAnswerTime() + getUnuploadQuestionTime();
			LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_PRE_UTIME, mPreDayTime);
			LocalSetting.setConfig(LocalSetting.ConfigName.SCHEUDLE_TIME, DateUtil.getTodayTime().getTime());
			
			LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_TIME_TOTAL, 0);
			LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_TIME_UQTIME, 0);
			LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_TIME_UATIME, 0);
		}		
	}
	
	/**
	 * Nonzero only if checkTime rolled over on this instance.
	 */
	public long getPreDayTime() {
		return mPreDayTime;
	}	
	
	/*返回总学习时间，包括在线时间、未上传的离线时间和未校验时间
	 */
	public long getTotalTime() {
		long total = getOnlineTime() + getUnuploadAnswerTime() + getUnuploadQuestionTime() 
				+ OnlineTime.unCheckATime + OnlineTime.unCheckQTime;
		return total;
	}
	
	public long getOnlineTime()	{
		return getTime(LocalSetting.ConfigName.SCHEDULE_TIME_TOTAL);
	}
	
	public void setOnlineTime(long time) {
		// Stamping today keeps the next checkTime from wiping the total the server just reported.
		LocalSetting.setConfig(LocalSetting.ConfigName.SCHEUDLE_TIME, DateUtil.getTodayTime().getTime());
		setTime(LocalSetting.ConfigName.SCHEDULE_TIME_TOTAL, time);	
	}
	
	public void addOnlineTime(long time) {
		setTime(LocalSetting.ConfigName.SCHEDULE_TIME_TOTAL, getTime(LocalSetting.ConfigName.SCHEDULE_TIME_TOTAL) + time);
	}	
	
	public long getUnuploadQuestionTime() {
		long t = getTime(LocalSetting.ConfigName.SCHEDULE_TIME_UQTIME);
		return t;
	}
	
	public void setUnuploadQuestionTime(long time) {
		// Negative results of a subtraction are clamped to 0.
		time = (time > 0)? time : 0;
		TLog.d("保存未提交答题时：" + time);
		setTime(LocalSetting.ConfigName.SCHEDULE_TIME_UQTIME, time);	
	}
	
	public long getUnuploadAnswerTime() {
		long t = getTime(LocalSetting.ConfigName.SCHEDULE_TIME_UATIME);
		return t;
	}
	
	public void setUnuploadAnswerTime(long time) {
		time = (time > 0)? time : 0;
		TLog.d("保存未提交答案时：" + time);
		setTime(LocalSetting.ConfigName.SCHEDULE_TIME_UATIME, time);	
	}
	
	private long getTime(LocalSetting.ConfigName name) {
		// A missing key reads as 0.
		return Long.parseLong(LocalSetting.getDefConf(name, 0));
	}
	
	private void setTime(LocalSetting.ConfigName name, long time) {
		LocalSetting.setConfig(name, time);
	}
}
