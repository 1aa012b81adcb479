/*
 * Keeps a process-wide queue of quiz items as two parallel lists, where index i pairs one
 * correct-word map with a list of wrong-choice maps. Online items are held in this object, and
 * offline items are read from and removed from OfflineData's static lists. get and remove choose
 * the source from LocalSetting.offlineMode unless a type is passed. get, removeOnline,
 * removeOffline and clear hold WordQueueLock while they touch the lists. clear empties both
 * sources and replaces the singleton, and printQueue renders both queues as text through
 * formatWord.
 */
package com.brabevel.recite;

import android.util.Log;

import com.brabevel.concurrent.DownSingleSoundTask;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordQueue {
	private static WordQueue _wordQueue;
	
	/**
	 * Shared monitor for reads, removals and clearing; addOnlineAll, the size methods and
	 * printQueue do not take it.
	 */
	public  static final Object  WordQueueLock = new Object();
	
	
	public static final int  RIGHT_WORD = 0  ;
	public static final int WRONG_WORDS  = 1 ;
	public static final int WORD_ONLINE   =  3;
	public static final int WORD_OFFLINE  =  4;
	

	/**
	 * clear assigns a fresh instance here, so after a clear this returns a new object while older
	 * references keep the emptied one.
	 */
	public static synchronized WordQueue Instant(){
		if(_wordQueue == null){
			_wordQueue = new WordQueue();
		}
		return _wordQueue;
	}
	
	/**
	 * Index-aligned with _onWrongWords: entry i here is the correct word whose wrong choices are
	 * entry i there.
	 */
	private ArrayList<Map> _onRightWords = new ArrayList<Map>(); 
	private ArrayList<ArrayList<Map>> _onWrongWords = new ArrayList<ArrayList<Map>>(); 

	public void addOnlineAll(ArrayList<Map> r , ArrayList<ArrayList<Map>> w){
		// Appends only when both batches have the same length, so the two lists stay aligned; a
		// mismatched batch is dropped whole.
		if(r.size() == w.size()){
			_onRightWords.addAll(r);
			_onWrongWords.addAll(w);
		}
	}	
	
	public HashMap<Integer, Object> get(int index){
		
		return get(index,LocalSetting.offlineMode?WORD_OFFLINE : WORD_ONLINE);
	}	
	
	/**
	 * Result is keyed by RIGHT_WORD and WRONG_WORDS. Any exception, such as index 5 on a
	 * three-item queue, makes it return null rather than a half-filled map.
	 */
	public HashMap<Integer, Object> get(int index, int type) {
		HashMap<Integer, Object> res = new HashMap<Integer, Object>(); 
		
		synchronized (WordQueueLock) {
			try{
				if(type  == WORD_OFFLINE){
					res.put(RIGHT_WORD, OfflineData.rightWordList.get(index));
					res.put(WRONG_WORDS, OfflineData.wrongWordList.get(index));
				}else{
					res.put(RIGHT_WORD, _onRightWords.get(index));
					res.put(WRONG_WORDS, _onWrongWords.get(index));
					TLog.d("出词 在", res.toString());
				}				
			}catch(Exception e){
				e.printStackTrace();
				res = null;
			}
		}
		return res;
	}
	
	 public void remove(int index){
		if(LocalSetting.offlineMode)
			removeOffline(index);
		else
		removeOnline(index);
	}
	
	/**
	 * Removes the same index from both lists under the lock so their alignment holds; returns the
	 * removed pair, or null on an exception.
	 */
	public HashMap<Integer, Object> removeOnline(int index) {
		HashMap<Integer, Object> res = new HashMap<Integer, Object>();
		try {
			synchronized (WordQueueLock) {
				res.put(RIGHT_WORD, _onRightWords.remove(index));
				res.put(WRONG_WORDS, _onWrongWords.remove(index));
			}
			return res;
		} catch (Exception e) {
			TLog.d(Log.getStackTraceString(e));
			e.printStackTrace();

		}
		return null;
	}	
	
	public HashMap<Integer, Object>  removeOffline(int index){
		HashMap<Integer, Object> res = new HashMap<Integer, Object>(); 
		

		try{
			synchronized (WordQueueLock) {
				res.put(RIGHT_WORD, OfflineData.rightWordList.remove(index));
				res.put(WRONG_WORDS, OfflineData.wrongWordList.remove(index));
			}	

			return res;
		}catch(Exception e){
			TLog.d(Log.getStackTraceString(e));
			e.printStackTrace();
		}
		return null;
	}
	
	 public void clear(){
		 synchronized (WordQueueLock) {
			 
			 if(_onRightWords!=null)
				 _onRightWords.clear();
			 if(_onWrongWords!=null)
				 _onWrongWords.clear();
			 if(OfflineData.rightWordList!=null)
				 OfflineData.rightWordList.clear();
			 if(OfflineData.wrongWordList!=null)
				 OfflineData.wrongWordList.clear();
			 
			 // Swaps in a new singleton after emptying, so the next Instant() call starts from
			 // empty online lists.
			 _wordQueue = new WordQueue();
		}
		
	}
	 
	 public int sizeOnline()
	 {
		 return _onRightWords ==null ? 0 :_onRightWords.size(); 
	 }
	 public int sizeOffline()
	 {
		 return OfflineData.rightWordList==null?0:OfflineData.rightWordList.size();
	 }
	 

		
		public String printQueue(String[] cmds)
		{
			boolean isShowError=false;
			long id=0;
			// "-a" shows wrong choices for every entry; a numeric argument filters to that wordId
			// and also shows them; anything else leaves id at 0.
			if(cmds.length>1){
				if(cmds[1].equals("-a")){
					isShowError=true;
				}else{
					try{
						
						id=Long.parseLong(cmds[1]);
						isShowError=true;
					}catch(Exception ex){}
				}
			}
			 String s="在线队列 wordId| body| bodyZh| score\n";
			if(_onRightWords!=null){ 
				for(int i=0;i<_onRightWords.size();i++){
					Map m=_onRightWords.get(i);
					// An id of 0 means no filter, so every entry is printed.
					if(id==0||id==(Long)m.get("wordId"))
					 s+=String.format("[%d] ", i)+formatWord(m,isShowError?_onWrongWords.get(i):null);
				}
			}
			 
			 s+="离线队列 wordId| body| bodyZh| score\n";
			if(OfflineData.rightWordList!=null){
				for(int i=0;i<OfflineData.rightWordList.size();i++){
					Map m=(Map) OfflineData.rightWordList.get(i);
					if(id==0||id==(Long)m.get("wordId"))
					s+=String.format("[%d] ", i)+formatWord(m,isShowError?OfflineData.wrongWordList.get(i):null);
				}
			}
			return s;
		}
		
		/**
		 * 检测声音文件
		 */
		public void checkSoundFile(int type){
			DownSingleSoundTask dst = new DownSingleSoundTask();
			// Only WORD_ONLINE starts the download over the online correct words; other types
			// create the task without running it.
			if(type==WORD_ONLINE){
				dst.execute(_onRightWords);
			}
		}
		
		private String formatWord(Map m,List<Map> lw)
		{
			String s="";
			s+=String.format("%s| %s | %s| %s\n",m.get("wordId").toString(),m.get("body").toString(),m.get("bodyZh").toString(),m.get("score").toString());
			
			if(lw!=null){
				// Reads the first three wrong choices, so each list passed in must hold at least
				// three maps.
				s+=String.format("[%s | %s | %s]\n",lw.get(0).get("body"),lw.get(1).get("body"),lw.get(2).get("body"));
			}
			return s;
		}
	
	
}
