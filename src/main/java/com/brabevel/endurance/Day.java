/*
 * Models one day of the weekly endurance plan: its date, level, seconds studied (time) and seconds
 * planned (planTime). A Day is built either from a '|'-separated record or as an empty placeholder
 * for a date. Parsing a hint can mark the day as the plan's first or last and store it in the
 * static sFirstDay or sLastDay. checkRest reads sLastDay, so the last day must be parsed before
 * the empty days after it are created if those days are to get a zero plan. toJsonString writes
 * the record back in the same field order.
 */
package com.brabevel.endurance;

import com.brabevel.TowordsApp;
import com.brabevel.login.data.type.LevelInfo;

import java.text.ParseException;
import java.util.Date;

public class Day {
	/**
	 * Indexed by Date.getDay(), so index 0 is Sunday.
	 */
	static private final String[] WEEK_NAME_SHORT = new String[]{ "日", "一", "二", "三", "四", "五", "六" };
	
	public String dayString;
	public String level;
	public String hint;
	/**
	 * 完成时间,单位秒
	 */
	public int time;
	/**
	 * 预获得的时间,单位秒
	 */
	public int planTime;
	public boolean isNewLevel;
	public int indexInJsonArray;
	public boolean isFirstDay = false;
	public boolean isLastDay = false;
	public Date date;
	/**
	 * -1 means no count was recorded, which is what records with fewer than seven fields keep.
	 */
	public int numLearnt = -1;
	public int numGraped = -1;
	
	/**
	 * Shared by all instances; the latest parsed hint that marks a first or last day replaces the
	 * previous value.
	 */
	public static Day sFirstDay;
	public static Day sLastDay;
	
	public Day(){
		isNewLevel = false;
		indexInJsonArray = -1;
	}
	public static Day emptyDay(Date time){
		Day d = new Day();
		d.date = time;
		d.dayString = WeekData.simpleDateFormat.format(time);
		d.hint = "";
		d.checkRest();
		return d;
	}
	
	public static Day emptyDay(Date time, String level){
		Day d = emptyDay(time);
		d.level = level;
		d.checkRest();
		return d;
	}
	
	/**
	 * With isBefore true, checkRest runs only inside emptyDay(time) while level is still null, so
	 * planTime stays 0 and level is just a label.
	 */
	public static Day emptyDay(Date time, String level, boolean isBefore){
		Day d = emptyDay(time);
		d.level = level;
		if(!isBefore){
			d.checkRest();
		}
		return d;
	}
	
	/**
	 * Needs at least four fields: date, level, seconds done and seconds planned. For example
	 * "d|A2|1800|2400" gives time 1800 and planTime 2400. A fifth field is a hint code and the
	 * sixth and seventh are the learnt and grasped counts; without a fifth field hint stays null.
	 */
	public Day(String d){
		String[] s = d.split("\\|");
		dayString = s[0];
		level = s[1];
		time = Integer.parseInt(s[2]);
		planTime = Integer.parseInt(s[3]);
		if (s.length >= 5) {
			hint = parseHint(s[4]);
		}
		if (s.length >= 7) {
			numLearnt = Integer.parseInt(s[5]);
			numGraped = Integer.parseInt(s[6]);
		}
		
		try {
			// A ParseException is only printed, which leaves date null.
			date = WeekData.simpleDateFormat.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public Day(String d, int i) {
		this(d);
		indexInJsonArray = i;
	}
	
	/**
	 * Sets planTime in seconds: 0 on a rest day or after the last day. Otherwise it is the level
	 * default in minutes times 60, replaced by the matching entry of the seven-value comma list
	 * when that entry is above 0. getDay gives 0 for Sunday, which is remapped to 7 so that week -
	 * 1 indexes restDays starting from Monday. Any exception, such as a null date or missing login
	 * data, falls back to the default.
	 */
	private void checkRest(){
		try{
			int week = date.getDay();
			if (week == 0) week = 7;
			if (EnduranceData.restDays[week - 1] || (sLastDay != null && date.after(sLastDay.date))) {
				// 休息日或最后一天之后
				planTime = 0;
			} else {
				if (level != null) {
					planTime = EnduranceData.getDefaultTime(level) * 60;
					LevelInfo levelInfo = TowordsApp.dataMgr.getLoginShot()
							.getLevelInfo();

					String defPerDayTime = levelInfo.getWeekPlanMark();
					String[] perDayTimes = null;
					if (defPerDayTime != null && defPerDayTime.trim().length()>0)
					{
						perDayTimes = defPerDayTime.split(",");
					}
					if (perDayTimes != null && perDayTimes.length == 7) {
						int time = Integer.parseInt(perDayTimes[week - 1]);
						if (time > 0) {
							planTime = time;
						}
					} 
				}
			}
			// Levels A1 to A4 always get the default on or before the last day, even on rest days,
			// which overrides the result above.
			if (level != null
					&& (level.equals("A1") || level.equals("A2")
							|| level.equals("A3") || level.equals("A4"))
					&& (sLastDay == null || !date.after(sLastDay.date))) {
				planTime = EnduranceData.getDefaultTime(level) * 60;
			}
		}catch (Exception e) {
			if (level != null)
				// 读取配置异常,使用默认计划时间
				planTime = EnduranceData.getDefaultTime(level) * 60;
		}
				
	}
	
	/**
	 * The code is split on '-'. A first part of q or r flags the day as first or last. For a, b
	 * and c, a level-up, level-down or expected-level message is built from the second part, e.g.
	 * "a-B1" names B1, and isNewLevel is set. Every other code, q and r included, is formatted by
	 * EnduranceData.parseHint.
	 */
	public String parseHint(String h) {
		String s = "";
		if (h != null) {
			String[] parts = h.split("-");
			if (parts[0].equals("q")) {
				isFirstDay = true;
				sFirstDay = this;
			}
			if (parts[0].equals("r")) {
				isLastDay = true;
				sLastDay = this;
			}
			if(parts[0].equals("a")) {
				isNewLevel = true;
				s =  "今天升为" + parts[1] + "级";
			} else if(parts[0].equals("b")) {
				isNewLevel = true;
				s =  "今天降为" + parts[1] + "级";
			}else if(parts[0].equals("c")) {
				isNewLevel = true;
				s =  "按计划完成任务，预计升" + parts[1] + "级";
			}else {
				s = EnduranceData.parseHint(h);
			}
		}
		return s;
	}
	
	public boolean isEmpty() {
		return this.level == null;
	}
	
	public String getWeekDay() {
		return WEEK_NAME_SHORT[date.getDay()];
	}
	
	public boolean isToday() {
		return date.equals(WeekData.getToday());
	}
	
	public String toYearMonth() {
		return date != null ? date.getYear()+1900 +"年"+ (date.getMonth()+1)+"月" : "";
	}
	
	public String toMonthDay() {
		return date != null ? date.getMonth()+1 +"月"+ date.getDate() +"日" : "";
	}
	
	/**
	 * Below a minute the value rounds up, so any nonzero time shows at least 1; from a minute on
	 * it rounds down. For example, 30 s and 119 s both give 1.
	 */
	public int getShowMinutes(){
		return time < 60 ? (int)Math.ceil(time / 60.0f) : (int)Math.floor(time / 60.0f);
	}
	
	public int getHours(){
		return planTime / 3600;
	}
	
	public int getMinutes(){
		// Minutes left after whole hours: planTime 5400 gives getHours 1 and 30 here.
		return (planTime % 3600) /60;
	}
	
	@Override
	public String toString() {
		return "Day [dayString=" + dayString + ", date=" + date + ", level="
				+ level + ", hint=" + hint + ", time=" + time
				+ ", suggestTime=" + planTime + ", isNewLevel=" + isNewLevel
				+ "]";
	}

	/**
	 * A null level or hint is written as the text "null", and counts of -1 are kept as they are.
	 */
	public String toJsonString() {
		return String.format("%s|%s|%d|%d|%s|%d|%d", 
				dayString, level, time, planTime, hint, numLearnt, numGraped);
	}
	
}
