/*
 * Static holder of the endurance plan state. setData loads free time, hint templates, level times
 * and rest days from the login LevelInfo and sets isOn. The current Day comes from WeekData. Free
 * time is kept in milliseconds but is added to and read back in minutes. updateToday copies the
 * total study time into today's Day, saves it and rebuilds its hint, and LocalSetting persists the
 * timeline cache and the time the level pop-up was last shown.
 */
package com.brabevel.endurance;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.LevelInfo;
import com.brabevel.logs.TFeedback;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;
import com.brabevel.util.DesUtil;
import com.brabevel.view.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class EnduranceData {
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_UP = 1;
	public static final int TYPE_DOWN = 2;

	public static boolean isOn = false;
	private static long freetime;
	public static String level = "A1";
	/**
	 * Seven flags, Monday first; null until parseRestDays runs, and read by Day.checkRest by
	 * weekday.
	 */
	public static boolean[] restDays;
	public static final String[] CHARGE_LEVELS = { "A1", "A2", "A3", "A4",
			"B1", "B2", "B3", "B4", "C1", "C2", "C3", "C4", "D1", "D2", "D3",
			"D4" };
	/**
	 * Set by setData, so parseHint depends on setData having run first.
	 */
	private static Map<String, String> hintMap;

	public static int planTime() {
		return EnduranceData.today() == null ? 0 : EnduranceData.today().planTime;
	}

	public static Day today() {
		return WeekData.Inst().today;
	}
	
	public static void setData(LevelInfo levelInfo) {
		setFreetime(levelInfo.getFreeTime());
		hintMap = levelInfo.getLevelMsg();
		TLevel.setLevelInfo(levelInfo.getLevelTimeInfo());
		parseRestDays(levelInfo.getWeekPlanMark());
		float unknowRate = levelInfo.getUnknowRate();
		if (unknowRate >= 0)
			LocalSetting.setConfig(
					LocalSetting.ConfigName.LOCAL_UNKNOW_RATE, unknowRate);
		isOn = true;
	}

	/**
	 * "0" marks a rest day and any other value a work day. For example, "30,30,30,30,30,0,0" makes
	 * Saturday and Sunday rest days. Null, empty or anything other than exactly seven parts leaves
	 * all seven days as work days.
	 */
	public static void parseRestDays(String json) {
		restDays = new boolean[] { false, false, false, false, false, false,
				false };
		if (json != null && json.length() > 0) {
			String[] ss = json.split(",");
			if (ss.length == 7) {
				for (int i = 0; i < 7; i++) {
					restDays[i] = ss[i].equals("0");
				}
			}
		}
	}

	/**
	 * Looks up the first '-' part in hintMap and passes the remaining parts to String.format as
	 * arguments, e.g. "x-3-B2" fills x's template with "3" and "B2". A single part returns the
	 * template unformatted.
	 */
	public static String parseHint(String hint) {
		String s = "";

		if (hint != null && hint.length() != 0) {
			String[] parts = hint.split("-");
			List<String> ls = Arrays.asList(parts);
			if (parts.length > 1) {
				s = String.format(
						hintMap.get(parts[0]),
						ls.subList(1, ls.size()).toArray());
			} else {
				s = hintMap.get(parts[0]);
			}
		}
		return s;
	}
	
	/**
	 * a/o/p - 1 up <br>
	 * b/m - 2 down <br>
	 * 其他 - 0 <br>
	 */
	public static int getHintType(String hint) {
		// Expects a non-empty hint: only its first character is read.
		int type = TYPE_OTHER;
		if (hint.substring(0, 1).equals("a")
				|| hint.substring(0, 1).equals("o")
				|| hint.substring(0, 1).equals("p")) {
			type = TYPE_UP;
		} else if (hint.substring(0, 1).equals("b")
				|| hint.substring(0, 1).equals("m")) {
			type = TYPE_DOWN;
		}
		return type;
	}

	/**
	 * The decrypted text is a count of seconds and is stored as milliseconds; on any failure the
	 * previous freetime is kept.
	 */
	public static void setFreetime(String t) {
		try {
			freetime = Long.parseLong(DesUtil.decryptK1(t)) * 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * t is in minutes: 30 adds 1,800,000 ms.
	 */
	public static void addFreetime(long t){
		freetime += t * 60 * 1000;
	}

	public static int getFreetimeMinutes() {
		// Rounds up, so a part-minute counts as a whole one: 61,000 ms gives 2.
		return (int) Math.ceil(freetime / (1000.0 * 60));
	}

	public static int getMaxTime(String level) {
		// Minutes from the level table; the level must be present in TLevel.levelMap.
		return TLevel.levelMap.get(level).maxTime;
	}

	public static int getMinTime(String level) {
		return TLevel.levelMap.get(level).minTime;
	}

	public static int getDefaultTime(String level) {
		return TLevel.levelMap.get(level).defTime;
	}

	/**
	 * Both amounts are subtracted together and the result is clamped at 0, so isNoFreetime is true
	 * afterwards whenever they reach the balance.
	 */
	public static void deFreeTime(long qt, long at) {
		freetime -= qt + at;
		if (freetime < 0) {
			freetime = 0;
		}
	}

	public static boolean isNoFreetime() {
		return freetime <= 0;
	}

	public static boolean isMaxed() {
		boolean b = true;
		if (today() != null && today().level != null) {
			// Compares total study milliseconds with the level's maximum minutes converted to
			// milliseconds, e.g. a maximum of 40 gives 2,400,000. With no today or no level, it
			// reports maxed and sends a debug event carrying the user, date and book.
			b = OfflineTime.Instance().getTotalTime() >= getMaxTime(EnduranceData
					.today().level) * 60 * 1000;
		}else {
			Map m = new HashMap();
			m.put("uid", String.valueOf(User.id));
			m.put("now_date", DateUtil.getFullDate(new Date()));
			m.put("book_id", String.valueOf(Book.id));
			TFeedback.sendEvent("DEBUG_TODAY_NULL", m.toString());
		}
		return b;
	}
	
	public static long getToWordsTime() {
		return OfflineTime.Instance().getTotalTime() / 1000;
	}
	
	public static boolean updateToday() {
		// The timeline task may replace the week (and its today) on its own thread meanwhile: the day checked is the one written.
		Day day = EnduranceData.today();
		if(day != null){
			
			// time is written before the isToday check, so a day that is no longer today still
			// gets the latest total even when false is returned.
			day.time = (int) EnduranceData.getToWordsTime();
			
			if(!day.isToday()){
				return false;
			}
			
			// Hint and counts are cleared before saveDay, so the saved record has no hint; the
			// hint rebuilt below exists only in memory.
			day.hint = "";
			day.numLearnt = -1;
			day.numGraped = -1;
			
			
			WeekData.Inst().saveDay(day);
			
			LevelInfo levelInfo = TowordsApp.dataMgr.getLoginShot().getLevelInfo();
			String hintcode = levelInfo.getLevelParam();
			String hintcodeFin = levelInfo.getFinishTaskHint();
			if (isTaskFinish()) {
				day.hint = parseHint(hintcodeFin);
			} else {
				day.hint = parseHint(hintcode);
			}
		}
		
		// Also returns true when there is no today.
		return true;
	}
	
	public static boolean isTaskFinish() {
		// planTime() is 0 when there is no today, and a zero plan never counts as finished.
		return EnduranceData.today() != null && EnduranceData.today().time >= EnduranceData.planTime() && EnduranceData.planTime() > 0;
	}
	
	/**
	 * 缓存该周任务列表数据到sp
	 */
	public static void saveTimelineData(JSONArray ja) {
		LocalSetting.setConfig(LocalSetting.ConfigName.U_TIMELINE, ja.toString());
	}
	
	/**
	 * 在sp中读取该周任务列表数据缓存
	 */
	public static JSONArray loadTimelineData() {
		JSONArray ja = null;
		try {
			// An empty cache reads as "[]", an empty array; malformed text is printed and null is
			// returned.
			ja = new JSONArray(LocalSetting.getDefConf(LocalSetting.ConfigName.U_TIMELINE, "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ja;
	}
	
	/**
	 * 缓存当前任务改变消息到sp
	 */
	public static void saveLeveInfo(JSONObject jo) {
		if(jo != null) {
			LocalSetting.setConfig(LocalSetting.ConfigName.U_LEVEL_INFO, jo.toJSONString());
		}
	}
	
	public static boolean canShownLevelPop(){
		// Holds the millisecond time of the last pop-up; it may show again once that time is
		// earlier than DateUtil.getTodayTime().
		long time = Long.parseLong(LocalSetting.getDefConf(LocalSetting.ConfigName.U_LEVEL_IS_SHOWN, 0));
		return time < DateUtil.getTodayTime().getTime();
	}
	
	public static void showLevelPop(final Towords t){
		// Shows a dialog only for a login hint of the up type. A level with equal min and max time
		// gets a notice with the book name and the plan's end date; any other level gets a dialog
		// that opens t.showPlanSetPop(). In either case the current time is saved for
		// canShownLevelPop, which this method itself does not check.
		if (TowordsApp.dataMgr.getLoginShot() == null || TowordsApp.dataMgr.getLoginShot().getLevelInfo() == null)
			return;
		LevelInfo levelInfo = TowordsApp.dataMgr.getLoginShot().getLevelInfo();
		String hint = levelInfo.getLevelParam();
		if (TextUtil.isEmpty(hint)) {
			return;
		}
		if (EnduranceData.getHintType(hint) == EnduranceData.TYPE_UP) {
			String level = levelInfo.getActivateLevel();
			TLevel tLevel = TLevel.levelMap.get(level);
			if (tLevel.maxTime == tLevel.minTime) {
				//专属难度
				ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
				String bookName = bookShot.getNameZh();
				new AlertDialog.Builder(t)
						.setMessage("恭喜你升级为" + level + " 级耐力拓客，今日拓权与任务提升到" + tLevel.maxTime
								+ "分钟" + "\n预计你将在"
								+ DateUtil.getFullDate(WeekData.Inst().getEndDate()) + "，"
								+ "背完“" + bookName + "”")
						.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.show();
			} else {
				//自由定义
				new AlertDialog.Builder(t)
						.setMessage(parseHint(hint) + "\n" + "请自由定义拓词任务")
						.setPositiveButton("自由定义", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								t.showPlanSetPop();
							}
						})
						.show();
			}
			
			//记录最后一次显示的时间
			LocalSetting.setConfig(LocalSetting.ConfigName.U_LEVEL_IS_SHOWN, new Date().getTime());
		}
		
	}
	public enum UserLevel {
		A(0), B(1), C(2), D(3);

		public int value;

		UserLevel(int value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// Adds value to 'A', so 2 prints as C.
			return String.format("%c", value + 'A');
		}
	}
	
}
