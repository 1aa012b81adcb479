/*
 * Tracks one user's learning state for one word and converts it to ContentValues for SQLite
 * writes, including a compact "today" code used in syncing. refreshToday clears the today counters
 * once modifyTime falls before the time DateUtil.getTodayTime() returns. getSyncTodayParam calls
 * it first, so stale counts are never encoded.
 */
package com.brabevel.db;

import android.content.ContentValues;

import com.brabevel.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class Word implements Serializable {

	private static final long serialVersionUID = 29398373L;
	public long wordId;
	private int id;
	public int wrong = 0;
	public int right = 0;
	public int scoreBefore = 0;
	public int score = 0;
	public long userId = 0;
	public int signal = 0;
	public long modifyTime = 0;
	public long graspTime = 0;
	public boolean syncTag = false;
	public int favourite = 0;
	public int roundNum = 0;
	public String normal = "";
	public int today_right = 0;
	public int today_wrong = 0;
	public int today_score = 0;
	public long today_time = 0;

	public Word() {
	}

	public Word(long id, long uid) {
		wordId = id;
		userId = uid;
	}

	/**
	 * A favourite of -1 leaves that column out of the values, so an update keeps the stored one.
	 * isModified stamps the current time instead of the held modifyTime.
	 */
	public ContentValues toContentValues(boolean isModified) {
		ContentValues cv = new ContentValues();
		cv.put("wordId", wordId);
		cv.put("wrong", wrong);
		cv.put("right", right);
		cv.put("score", score);
		cv.put("userId", userId);
		cv.put("signal", signal);
		cv.put("graspTime", graspTime);
		cv.put("syncTag", syncTag ? 1 : 0);
		cv.put("roundNum", roundNum);
		if(favourite!=-1){
			cv.put("favourite", favourite);
		}
		if(isModified){
			Date d = new Date();
			cv.put("modifyTime", d.getTime());
		}else{
			cv.put("modifyTime", modifyTime);
		}
		// Today columns are written only when today_time exceeds 1000, so a word whose counters
		// were reset to 0 does not overwrite them.
		if( today_time>1000 ){
			cv.put("today_right", today_right);
			cv.put("today_wrong", today_wrong);
			cv.put("today_score", today_score);
			cv.put("today_time",today_time);
		}
		return cv;
	}
	
	public ContentValues toSyncTageContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("wordId", wordId);
		cv.put("userId", userId);
		cv.put("syncTag", syncTag ? 1 : 0);
		return cv;
	}

	private static final int TODAY_PARAM_TAG = 5;
	public void refreshToday(){
		long today = DateUtil.getTodayTime().getTime();
		if(modifyTime<today){
			today_time = 0;
			today_right = 0;
			today_wrong = 0;
			today_score = 0;
		}
	}
	public int getSyncTodayParam(){
		refreshToday();
		// Packs a wrong flag and a capped score: today_wrong 2 and today_score 7 give 5 + 3 = 8.
		return (today_wrong>0?TODAY_PARAM_TAG:0) + (today_score<3?today_score:3);
	}
	
	public void setSyncTodayParam(String s){
		// Takes modifyTime as the today stamp, so modifyTime must be set first. "8" decodes to
		// today_wrong 1 and today_score 3, and a non-number throws NumberFormatException.
		today_time = modifyTime;
		int v = Integer.parseInt(s);
		today_wrong = v/TODAY_PARAM_TAG;
		today_score = v%TODAY_PARAM_TAG;
	}

	@Override
	public String toString() {
		return "Word{" +
				"id=" + id +
				", wordId=" + wordId +
				", wrong=" + wrong +
				", right=" + right +
				", scoreBefore=" + scoreBefore +
				", score=" + score +
				", userId=" + userId +
				", signal=" + signal +
				", modifyTime=" + modifyTime +
				", graspTime=" + graspTime +
				", syncTag=" + syncTag +
				", favourite=" + favourite +
				", today_right=" + today_right +
				", today_wrong=" + today_wrong +
				", today_score=" + today_score +
				", today_time=" + today_time +
				", normal='" + normal + '\'' +
				'}';
	}
}
