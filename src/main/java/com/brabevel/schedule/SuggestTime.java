/*
 * Works out the daily suggested time for the current user and book. A server value passed in
 * through setTime wins when online; otherwise getTime derives seconds from the words left, the
 * unknown-word rate and the days until the plan date. The result is cached in LocalSetting with a
 * save-date whose value tells a locally computed entry from a server one. snotify shows a one-off
 * dialog when a server value replaced a local one.
 */
package com.brabevel.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.db.TowordsDB;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestTime {
	public static SuggestTime _instant;
	private long _uid;
	private long _bookid;
	private long _time;
	private long _T;
	private boolean _showNotify;

	/**
	 * Rebuilds the shared instance whenever User.id or Book.id differs from the one it was made
	 * for, which drops any server time, _T and pending notice.
	 */
	public static SuggestTime Instant() {
		if (_instant == null || _instant._uid != User.id
				|| _instant._bookid != Book.id)
			_instant = new SuggestTime();
		return _instant;
	}

	public SuggestTime() {
		_uid = User.id;
		_bookid = Book.id;
		_time = 0;
		_T = 0;
		_showNotify = false;
	}

	/**
	 * Non-schedule callers get the cached value unchanged. With a server time and not offline,
	 * that time overwrites the cache, and the notice is raised only if today's cache was computed
	 * locally. Otherwise a local value is computed when nothing was saved today or the cached
	 * value is 0.
	 */
	public long getTime(boolean isSch) {
		long res = 0;
		if (!isSch) {
			res = getLocal();
		} else {
			if (!LocalSetting.offlineMode && _time > 0) {
				if (getLocal() != _time) {
					if (hasLocalTime() == HAS_LOCAL)
						_showNotify = true;
					setLocal(_time, true);
				}
				res = _time;
			} else {
				if (hasLocalTime() == this.NO_LOCAL || getLocal() == 0)
					this.setLocal(calcLocal(), false);
				res = getLocal();
			}
		}
		return res;
	}

	public void setTime(JSONObject job) {
		try {
			if (job.has("suggestedTime")) {
				_time = job.getLong("suggestedTime");
			}
			if (job.has("T")) {
				_T = job.getLong("T");
			}
		} catch (JSONException e) {

		}
	}

	final short NO_LOCAL = 0, HAS_LOCAL = 1, HAS_ONLINE = 2;

	/**
	 * Compares the saved date with DateUtil.getTodayTime(). Equal matches what setLocal writes
	 * with isOnline false; later matches the current timestamp written with isOnline true; earlier
	 * gives NO_LOCAL.
	 */
	private short hasLocalTime() {
		long lt = Long
				.valueOf(LocalSetting
						.getDefConf(
								LocalSetting.ConfigName.LOCAL_SUGGEST_TIME_SAVEDATE,
								0));
		return DateUtil.getTodayTime().getTime() <= lt ? (DateUtil
				.getTodayTime().getTime() == lt ? HAS_LOCAL : HAS_ONLINE)
				: NO_LOCAL;
	}

	private long getLocal() {
		return Long.valueOf(LocalSetting.getDefConf(
				LocalSetting.ConfigName.LOCAL_SUGGEST_TIME, 0));
	}

	public void setLocal(long time, boolean isOnline) {
		LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_SUGGEST_TIME, time);
		LocalSetting.setConfig(
				LocalSetting.ConfigName.LOCAL_SUGGEST_TIME_SAVEDATE,
				isOnline ? new Date().getTime() : DateUtil.getTodayTime()
						.getTime());
	}

	public void snotify(Activity act) {
		if (this._showNotify) {
			AlertDialog.Builder adb = new AlertDialog.Builder(act)
					.setMessage("今天应拓时间经过校正，现在准确啦！");
			adb.setPositiveButton("知道了", null);
			adb.show();
			_showNotify = false;
		}
	}

	/**
	 * Turns milliseconds into seconds with a 900-second floor for any positive total: 600000 ms
	 * gives 900, 1800000 ms gives 1800, and 0 stays 0.
	 */
	public long calcLocal() {
		long total = this.calcLocalMillis();
		return total > 0 && total < 15 * 60 * 1000 ? 900 : (total / 1000);
	}

	/**
	 * Example: 3000 words, 1000 grasped, _T 1000, unknownTimes 4, rate 6000 and 20 days give
	 * 2000*1000*(2+2*0.6)/20 = 320000. Adding 100 unreviewed words at 1000*100/20 = 5000 makes
	 * 325000 ms.
	 */
	private long calcLocalMillis() {
		TowordsDB db = TowordsDB.Instance();
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
		long res = 0;
		long surplusDays;
		try {
			Date planDate = myFormatter.parse(Book.planDateText);
			// Whole days left, by integer division; a plan date on or before today gives 0 or less
			// and an early return of 0, which keeps both divisions off zero.
			surplusDays = (planDate.getTime() - DateUtil.getTodayTime()
					.getTime()) / DateUtil.MILLIS_ONE_DAY;
			if (surplusDays <= 0 || _T <= 0)
				return 0;
			int unkonwnRate = this.getUnknowRate();
			if (unkonwnRate == -1)
				return 0;
			double unknownTimes = db.getUnknowTime();
			ActivateBookShot bookShot = TowordsApp.dataMgr
					.getActivateBookShot();
			res = Math.round((bookShot.getWordCount() - OfflineData.Instance()
					.getTotalGraspNum())
					* _T
					* (2 + (unknownTimes - 2) * unkonwnRate / 10000.0)
					/ surplusDays);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return 0;
		}
		int notReviewdCount = db.countWordByTime(0,TowordsDB.COUNT_NOTREVIEW);
		res += _T * notReviewdCount / surplusDays;
		return res;
	}

	/**
	 * 获取生词率，单位：万分之
	 */
	public int getRealUnknowRate() {
		int rate = -1;
		try {
			TowordsDB db = TowordsDB.Instance();
			int graspUnkonwnCount = db.countWordByTime(0, TowordsDB.COUNT_GRASP_UNKNOW); //掌握未知数
			int knowCount = OfflineData.Instance().getTotalGraspNum()
					- graspUnkonwnCount; //掌握认识数
			int unknownCount = Integer.valueOf(db.execSqlSingle(db
					.getWordSql(0, TowordsDB.COUNT_UNKNOW, true))); // 当前未知数
			TLog.d("TWA", "graspUnknowCount:" + graspUnkonwnCount + "\t"
					+ "knowCount:" + knowCount + "\t" + "unknownCount:"
					+ unknownCount);
			// Rate in parts per ten thousand, needing at least 50 counted words; for example, 30
			// known and 20 unknown give 4000.
			if (knowCount + unknownCount >= 50) {
				rate = (int) ((unknownCount * 10000.0 / (knowCount + unknownCount)));
				TLog.d("生词率", String.valueOf(rate));
			}
		} catch (Exception e) {
			TLog.d("TWA", "生词率计算失败" + Log.getStackTraceString(e));
		}
		// The fallback scales the stored setting by 100, so the default -1 becomes -100, which
		// getUnknowRate turns into 6000.
		if (rate == -1) // 如果没有计算出生词率
			rate = (int) (100 * Double.parseDouble(LocalSetting.getDefConf(
					LocalSetting.ConfigName.LOCAL_UNKNOW_RATE, -1)));
		return rate;
	}
	
	public int getUnknowRate() {
		int rate = getRealUnknowRate();
		if (rate < 0) // 如果生词率获取还是失败
			rate = 6000;
		return rate;
	}
}
