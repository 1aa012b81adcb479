/*
 * Accumulates per-word question and answer durations in static counters and passes them to the
 * OfflineTime singleton. saveUnCheck moves the current one-word times, or given values, into the
 * unchecked totals. clear adds both totals to online time, while saveToOffline adds them to the
 * unuploaded answer and question times; each then resets the totals.
 */
package com.brabevel.recite;

import com.brabevel.offline.OfflineTime;

public class OnlineTime {

	public static long timeNextQues = 0; //进入下个单词到点击'不认识'按钮间的时间
	public static long timeShowAnswer = 0;//显示答案到下个单词间的时间
	public static long timeAnswer = 0; //显示答案时间
	public static long oneQTime = 0;
	public static long oneATime = 0;
	public static long answerTime = 0;
	public static long unCheckQTime = 0;
	public static long unCheckATime = 0;
	
	public static void clear()
	{
		OfflineTime.Instance().addOnlineTime(unCheckATime + unCheckQTime);
		unCheckATime = 0;
		unCheckQTime = 0;
	}
	
	public static void saveUnCheck(long qtime, long atime)
	{
		unCheckQTime += qtime;
		unCheckATime += atime;
	}
	public static void saveUnCheck()
	{
		unCheckATime += oneATime;
		unCheckQTime += oneQTime;
		oneATime = 0;
		oneQTime = 0;
	}
	public static void saveToOffline()
	{
		OfflineTime ot = OfflineTime.Instance();
		ot.setUnuploadAnswerTime(ot.getUnuploadAnswerTime() + unCheckATime);
		ot.setUnuploadQuestionTime(ot.getUnuploadQuestionTime() + unCheckQTime);
		unCheckATime = 0;
		unCheckQTime = 0;
	}
}
