package com.brabevel.endurance;

import com.brabevel.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WeekData {
	public volatile static boolean shouldReload = false;
	public final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private JSONArray mWeekJsonArray;
	private int mLeft;
	private int mRight;
	private int mTodayIndex = -1;
	
	public static WeekData sInst;
	
	public WeekData(JSONArray jsonArray){
		mWeekJsonArray = jsonArray;
		// The most recently constructed instance becomes the shared one returned by Inst().
		sInst = this;
	}
	
	public static Date getToday(){
		Date today;
		try {
			// Formatting and re-parsing through the date-only pattern drops the time of day, so
			// today is midnight and compares equal to dates parsed from entries. DateUtil is used
			// only if parsing fails.
			String str = simpleDateFormat.format(new Date());
			today = simpleDateFormat.parse(str);
		} catch (ParseException e) {
			today = DateUtil.getTodayTime();
		}
		return today;
	}
	
	/**
	 * 
	 * @return true if no data loaded;false otherwise
	 */
	public boolean isEmpty(){
		if(mWeekJsonArray == null || mWeekJsonArray.length() == 0)
			return true;
		return false;
	}
	
	public static WeekData Inst(){
		if(sInst == null){
			JSONArray ja = EnduranceData.loadTimelineData();
			sInst = new WeekData(ja);
		}
		return sInst;
	}
	
	/**
	 * replace old data in json array which the index equal or bigger
	 * than mTodayIndex
	 * @param jsonArray new data
	 * @throws JSONException
	 */
	public void replaceData(JSONArray jsonArray) throws JSONException{
		// Entries before mTodayIndex are kept and everything from today on is replaced by
		// jsonArray. mTodayIndex is set by getDefault(), so while it is still -1 nothing is kept.
		JSONArray newJA = new JSONArray();
		int i = 0;
		for(; i<mTodayIndex; i++){
			newJA.put(i, mWeekJsonArray.get(i));
		}
		for(i=0; i<jsonArray.length(); i++){
			newJA.put(jsonArray.get(i));
		}
		mWeekJsonArray = newJA;
		EnduranceData.saveTimelineData(mWeekJsonArray);
		shouldReload = true;
	}
	
	public void saveDay(Day day){
		// A negative index marks a day with no entry in the array, and such a day is not saved.
		if(day.indexInJsonArray >= 0){
			try {
				mWeekJsonArray.put(day.indexInJsonArray, day.toJsonString());
				EnduranceData.saveTimelineData(mWeekJsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void reload(){
		// Clearing the instance makes the next Inst() load the timeline again from EnduranceData.
		sInst = null;
	}
	/**
	 * get week view layout data,a week has 7 days
	 * @return
	 * @throws JSONException 
	 */
	public List<List<Day>> getDefault() throws JSONException{
		List<List<Day>> weekDays = new ArrayList<List<Day>>();
		List<Day> week;
		String ts = simpleDateFormat.format(getToday());
		// With no entry for today, the last entry stands in for it. If several entries start with
		// today's date, the last one wins.
		mTodayIndex = mWeekJsonArray.length()-1; // default to the end
		mLeft = mTodayIndex;
		mRight = mTodayIndex;
		for(int i=0; i < mWeekJsonArray.length(); i++){
			try {
				if(mWeekJsonArray.getString(i).startsWith(ts)){
					mTodayIndex = i;
					mLeft = i;
					mRight = i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		week = getWeek(mTodayIndex);
		weekDays.add(week);
		
		// Each getWeek call widens mLeft and mRight to cover the whole week through isInArray, so
		// getPrev continues from the entry just before that week.
		week = getPrev();
		while(week != null){
			weekDays.add(0, week);
			week = getPrev();
		}
		Day lastDay = null;
		{// calculate the week scroll bar last day to decide whether add empty week data or not
			List<Day> lastList = weekDays.get(weekDays.size()-1);
			lastDay = lastList.get(lastList.size()-1);
		}
		week = getNext(lastDay);
		while(week != null){
			weekDays.add(week);
			lastDay = week.get(week.size()-1);
			week = getNext(lastDay);
		}
		return weekDays;
	}
	/**
	 * get prev week,return null if it is a end
	 * @return
	 * @throws JSONException 
	 */
	public List<Day> getPrev() throws JSONException{
		if(mLeft <= 0)
			return null;
		mLeft--;
		return getWeek(mLeft);
	}
	/**
	 * get Next week,return null if it is a end
	 * @return
	 * @throws JSONException 
	 */
	public List<Day> getNext() throws JSONException{
		if(mRight >= (mWeekJsonArray.length()-1))
			return null;
		mRight++;
		return getWeek(mRight);
	}
	
	public List<Day> getNext(Day lastDay) throws JSONException{
		if(mRight >= (mWeekJsonArray.length()-1))//has reach the end 
			return null;
		// compare lastDay with next day in json array , to decide whether
		// add empty week data or not
		Day next = new Day(mWeekJsonArray.getString(mRight + 1));
		// For an entry after today that DateUtil.isInNextWeek flags against lastDay, seven empty
		// days after lastDay are returned instead. mRight stays put, so the same entry is tested
		// again on the next call.
		if (mRight + 1 > mTodayIndex && DateUtil.isInNextWeek(lastDay.date,next.date)) {// the next day is
															// in future, and not same week
															// as the last day
			return constructWeekDays(lastDay);
		}

		mRight++;
		return getWeek(mRight);
	}
	
	/**
	 * construct the 7 empty days following lastDay
	 * @param lastDay
	 * @return
	 */
	private List<Day> constructWeekDays(Day lastDay) {
		Calendar cal = Calendar.getInstance();
		List<Day> list = new ArrayList<Day>();
		cal.setTime(lastDay.date);
		
		for (int i = 0; i < 7; i++) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
			list.add(Day.emptyDay(cal.getTime(), lastDay.level));
		}
		return list;
	}

	private List<Day> getWeek(int position) throws JSONException{
		Day pDay = new Day(mWeekJsonArray.getString(position),position);
		Day preDay = null;
		if(position > 0){
			preDay = new Day(mWeekJsonArray.getString(position-1));
		}
		
		Calendar cal = Calendar.getInstance();
		List<Day> list = new ArrayList<Day>();
		list.add(pDay);
		
		cal.setTime(pDay.date);
		// Empty days before pDay take its level when the previous entry has the same level,
		// otherwise the level before it.
		String preLevel = preDay != null && preDay.level.equals(pDay.level)? pDay.level : getPreLevel(pDay.level);
		getDays(position,position,-1,cal,list,preLevel);
		
		cal.setTime(pDay.date);
		getDays(position,position,1,cal,list,pDay.level);
		
		return list;
	}
	
	private String getPreLevel(String level) {
		// Blank or unknown levels give null.
		if (level == null || level.trim().length() == 0) {
			return null;
		}
		// the first level has no previous one and stays as it is
		if (level.equalsIgnoreCase(EnduranceData.CHARGE_LEVELS[0])) {
			return level;
		}
		
		for (int i = 1; i < EnduranceData.CHARGE_LEVELS.length; i++) {
			if (EnduranceData.CHARGE_LEVELS[i].equalsIgnoreCase(level)) {
				return EnduranceData.CHARGE_LEVELS[i - 1];
			}
		}
		return null;
	}

	/**
	 * fill the days of the given week around the day
	 * already in the list
	 * @param dayLeft left position has been occupyed
	 * @param dayRight right position has been occupyed
	 * @param offset day increase or decrease 
	 * @param cal 
	 * @param list list which store day view within screen
	 * @param level 
	 * @throws JSONException
	 */
	private void getDays(int dayLeft,int dayRight, int offset, Calendar cal, List<Day> list
							, String level) throws JSONException {
		
		// Maps the calendar day to Monday=1 through Sunday=7, so a week runs Monday to Sunday. For
		// a Wednesday pDay, the backward walk adds Tuesday and Monday, and the forward walk adds
		// Thursday through Sunday, making seven days in all.
		int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
		if(dayOfWeek == Calendar.SUNDAY)
			dayOfWeek = 7;
		else 
			dayOfWeek--;
		
		if(offset < 0 && (dayOfWeek + offset) >= 1){
			cal.add(Calendar.DAY_OF_YEAR,offset);
			Date currDate = cal.getTime();
			String currString = simpleDateFormat.format(currDate);
			// A date is taken from the array only if the adjacent entry starts with it. Otherwise
			// an empty day is inserted and the index does not move.
			if(isInArray(dayLeft+offset,currDate)){
				dayLeft += offset;
				Day d = new Day(mWeekJsonArray.getString(dayLeft),dayLeft);
				list.add(0, d);
				// Past today, a found entry sets the level used for the empty days beyond it.
				if(dayLeft > mTodayIndex){
					level = getPreLevel(d.level);
				}
			}else{
				list.add(0, Day.emptyDay(cal.getTime(), level,dayLeft <= mTodayIndex));
			}
			
		}else if(offset > 0 && (dayOfWeek + offset) <= 7){
			cal.add(Calendar.DAY_OF_YEAR,offset);
			Date currDate = cal.getTime();
			String currString = simpleDateFormat.format(currDate);
			if(isInArray(dayRight+offset,currDate)){
				dayRight += offset;
				Day d = new Day(mWeekJsonArray.getString(dayRight),dayRight);
				list.add(d);
				if (dayRight > mTodayIndex) {
					level = d.level;
				}
			}else{
				list.add(Day.emptyDay(cal.getTime(), level,!isFutureDay(dayRight)));
			}
			
		}else{
			return;
		}
		getDays(dayLeft,dayRight,offset,cal,list,level);
	}
	
	private boolean isFutureDay(int dayIndex){
		return dayIndex >= mTodayIndex;
	}
	
	/**
	 * Boolean whether the string at postion equal to the date
	 * and if so set the mLeft and mRight
	 * @param postion
	 * @param date
	 * @return
	 * @throws JSONException
	 */
	private boolean isInArray(int postion, Date date) throws JSONException {
		// Out-of-range positions count as not found. A match also widens mLeft and mRight, which
		// lets getPrev and getNext skip the entries of weeks already built.
		if(postion < 0 || postion >= mWeekJsonArray.length()){
			return false;
		}
		String ts = simpleDateFormat.format(date);
		if(mWeekJsonArray.getString(postion).startsWith(ts)){
			if(postion < mLeft)
				mLeft = postion;
			if(postion > mRight)
				mRight = postion;
			return true;
		}	
		return false;
	}

	/**
	 * 返回学习天数
	 */
	public int getLeanDaysNum(){
		return DateUtil.getDaysBetweenDates(getStartDate(),DateUtil.getTodayTime());
	}
	
	public Date getStartDate(){
		// Without a first day the start is now, so getLeanDaysNum counts from today.
		return (Day.sFirstDay == null)? new Date():Day.sFirstDay.date;
	}
	public Date getEndDate(){
		return (Day.sLastDay==null)?new Date():Day.sLastDay.date;
	}
	/**
	 * 返回结束日期（end）
	 * @param ja
	 * @return
	 */
	public static Date getEndDate(JSONArray ja) {
		// The first entry containing "|r" gives the end date. Without one, the last entry is used;
		// with no entries, the current time.
		for (int i = 0; ja != null && i < ja.length(); i++) {
			try {
				String d = ja.getString(i);
				if (d.contains("|r")){
					return new Day(d).date;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(ja != null && ja.length() > 0){
			try {
				return new Day(ja.getString(ja.length() - 1)).date;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new Date();
	}
	
	public List<Week> weeks;
	private Week mThisWeek;
	public Day today;
	
	/**
	 * build the weeks from getDefault and locate this week and today
	 * @throws JSONException
	 */
	public void initWeeks() throws JSONException{
		 weeks = new ArrayList<Week>();
		List<List<Day>> weekDays = getDefault();
		for (List<Day> days : weekDays) {
			if (days != null) {
				Week wk = new Week(days);
				weeks.add(wk);
				// If several weeks report isThisWeek, the last one is kept.
				if (wk.isThisWeek()) {
					mThisWeek = wk;
					today = mThisWeek.getDays().get(mThisWeek.getTodayIndex());
				}
				
				
			}

		}

	}
	
	public int getThisWeekPosition() {
		if (weeks != null && mThisWeek != null)
			return weeks.indexOf(mThisWeek);
		return -1;
	}
	
	
	
	public int getTodayPosition(){
		return mThisWeek == null? 0: mThisWeek.getTodayIndex();
	}
	
	 public String getString(){
		 return (mWeekJsonArray == null)? "null": mWeekJsonArray.toString();
	 }
}
