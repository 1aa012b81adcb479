/*
 * Builds Word objects for one user id, taken from User.id or the constructor, either from
 * key-value maps or from pipe-separated sync strings. CreateByMap always produces a ReciteWord.
 * That lets CreateByReciteMap cast its result and add display fields, and CreateByFristSyncMap
 * marks its result as synced. Map values are cast to fixed boxed types.
 */
package com.brabevel.db;

import android.util.Log;

import com.brabevel.user.User;

import java.util.Map;

public class WordFactory {
	
	private long _uid ;
	
	public WordFactory(){
		_uid = User.id;
	}
	
	public WordFactory(long uid){
		_uid = uid;
	}
    public Word CreateByMap(Map m){
    	Word word = new ReciteWord();

    	// wordId, errortimes, righttimes and score are required as Longs; a missing key throws
    	// NullPointerException on unboxing.
    	word.wordId = (Long)m.get("wordId");
    	word.userId = _uid;
    	word.wrong = ((Long)m.get("errortimes")).intValue();
    	word.right = ((Long)m.get("righttimes")).intValue();
    	word.score = ((Long)m.get("score")).intValue();
    	word.scoreBefore = word.score;
    	if(m.containsKey("signal")) word.signal = (Integer)m.get("signal");
    	// A non-null correct overrides any signal read just above.
    	if(m.containsKey("correct")&&m.get("correct")!=null){
    		word.signal = ((Long)m.get("correct")).intValue();
    	}
    	if(m.containsKey("syncTag")){
			try {
				// Accepts a Boolean, or failing that a Long where any nonzero value means true.
				word.syncTag = (Boolean) m.get("syncTag");
			}catch (Exception e){
				word.syncTag = ((Long)m.get("syncTag"))!=0;
			}
		}
    	
    	try{
	    	// A missing or non-Long value falls back to 0.
	    	word.modifyTime = (Long)m.get("modifyTime");
    	}catch (Exception e){
			word.modifyTime = 0;
		}
    	try{
	    	word.graspTime = (Long)m.get("graspTime");
    	}catch (Exception e){
    		word.graspTime = 0;
    	}
    	if( m.containsKey("stage") ){
    		word.favourite = ((Long)m.get("stage")).intValue();
    	}else if(m.containsKey("favourite")){
    		word.favourite = (Integer)m.get("favourite");
    	}else{
    		// -1 tells toContentValues to leave the favourite column alone.
    		word.favourite = -1;
    	}
    	if(m.containsKey("roundNum")){
    		word.roundNum = (Integer)m.get("roundNum");
    	}
    	
    	if(m.containsKey("today_time")){
    		word.today_right = (Integer)m.get("today_right");
    		word.today_wrong = (Integer)m.get("today_wrong");
    		word.today_score = (Integer)m.get("today_score");
    		word.today_time = (Long)m.get("today_time");
    	}
    	
    	word.normal  = m.toString();
    	return word;
    }

	public static long parseGraspTime(Map m){
		long rs =0l;
		try{
	    	// Works on any value type through its text; a missing key or unparsable text yields 0.
	    	rs = Long.parseLong( m.get("graspTime").toString() );
    	}catch (Exception e){}
		return rs;
	}
	
    public Word CreateByFristSyncMap(Map m){
    	Word word = CreateByMap(m);
    	word.syncTag = true;
    	return word;
    }
    //0  wordId: wordId,
    //1      score: score,
    //2  wrongCount: wrongCount,
    //3 rightCount: rightCount,
    //4  modifyTime: modifyTime,
    //5 graspTime: graspTime,
    //6 signal: signal,
    //7 clubPosiion: clubPosiion,
    	//8 today_param now is today_score  = tscore + 5* getKnowIt
	public Word CreateFromSyncData(String sdata){
		try{
			Word word = new Word();
			String[] wdatas = sdata.split("\\|");
			// For example, "12|3|1|4|1500|null|0|2|6" gives wordId 12, score 3, wrong 1, right 4,
			// modifyTime 1500, graspTime 0, signal 0 and favourite 2, and the final 6 decodes to
			// today_wrong 1 and today_score 1. Fewer than nine fields yields null.
			if(wdatas.length<9) return null;
			word.wordId = Long.parseLong(wdatas[0]);
			word.userId = _uid;
			word.score = Integer.parseInt(wdatas[1]);
			word.wrong = Integer.parseInt(wdatas[2]);
			word.right = Integer.parseInt(wdatas[3]);
			// Only fields 4 to 7 accept the literal null; any parse failure is logged and returns
			// null.
			word.modifyTime = Long.parseLong((wdatas[4].equals("null")?"0":wdatas[4]));
			word.graspTime = Long.parseLong((wdatas[5].equals("null")?"0":wdatas[5]));
			word.signal = Integer.parseInt(wdatas[6].equals("null")?"0":wdatas[6]);
			word.favourite = Integer.parseInt(wdatas[7].equals("null")?"0":wdatas[7]);
			word.setSyncTodayParam(wdatas[8]);
			if(wdatas.length>=10) word.roundNum = Integer.parseInt(wdatas[9]);
			word.syncTag = true;
			return word;
		}catch (Exception e){
			Log.e("TWA","同步单词 解析失败 "+sdata);
			e.printStackTrace();
			return null;
		}
	}
    
    public ReciteWord CreateByReciteMap(Map m){
    	ReciteWord rw = (ReciteWord)CreateByMap(m);
    	if(m.containsKey("body")) rw.body = (String)m.get("body");
    	if(m.containsKey("skillType")){
    		rw.skillType = Integer.parseInt(m.get("skillType").toString());
    	}
    	try {
   			rw.soundmark = m.get("soundmark").toString();
    	}catch (Exception e) {
    		rw.soundmark = "";
		}
   		try {
   			rw.soundmark2 = m.get("soundmark2").toString();
    	}catch (Exception e) {
    		rw.soundmark2 = "";
		}
   		try {
   			rw.usageEn = m.get("usageEn").toString();
   			// Both usage fields share one try, so if usageZh is missing, usageEn is cleared too.
   			rw.usageZh = m.get("usageZh").toString();
    	}catch (Exception e) {
    		rw.usageEn = "";
    		rw.usageZh = "";
		}
   		try {
   			rw.bodyZh = m.get("bodyZh").toString();
    	} catch (Exception e) {
    		rw.bodyZh = "空";
		}
   		try {
   			// On a missing or non-Integer value, polyphone and, below, hasSound keep their
   			// defaults of 0 and true; hasSound turns false only for -1.
   			rw.polyphone = (Integer)(m.get("polyphone"));
    	} catch (Exception e) {
		}
   		try {
   			rw.hasSound = ((Integer)(m.get("soundType")) != -1);
    	} catch (Exception e) {
		}
   		if(m.containsKey(ReciteWord.OTHER_BODY_MKEY)) rw.otherBody = m.get(ReciteWord.OTHER_BODY_MKEY).toString();
   		if(m.containsKey("ref")){
   			rw.ref = (Long)m.get("ref");
   		}
    	return rw;
    }

}
