/*
 * Takes the server's word-list response and pushes its parts into shared static state: the
 * learning state goes to TState, a new notification goes to Constants and a cookie, and the words
 * go to WordQueue. Each returned word is filled with text from the local TowordsDB, and each
 * wrong-word list becomes a group of answer options. The class also fetches one user word from the
 * server into a BookWord. It also submits study progress through saveAndGetWords, whose request
 * fields getParams reads from Constants, TState and Book. A TYPE_NORMAL submission reads
 * Constants.saveParams and Constants.confirm and then resets them, so callers must set those
 * first.
 */
package com.brabevel.util;

import com.brabevel.book.Book;
import com.brabevel.db.BookWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.logs.TLog;
import com.brabevel.recite.OnlineTime;
import com.brabevel.recite.WordQueue;
import com.brabevel.schedule.Schedule;
import com.brabevel.state.TState;
import com.brabevel.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WordUtil {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_STATE_CHANGE = 1;
	
	/**
	 * Because the method is synchronized, only one response is parsed at a time. The text is
	 * parsed twice: json-simple builds the Map used for notify, words and errwords, and org.json
	 * reads state. The state and notify steps each have their own try, so a bad field in either
	 * still lets the words be parsed. If the whole string fails to parse, or the word lists have
	 * the wrong type, loginSymbol is left unchanged.
	 */
	public static synchronized void parseWord(String res) {
		TLog.d("在线", res);
		try {
			JSONParser jsonParser = new JSONParser();
			Map root = (Map) jsonParser.parse(res);

			// 状态转换信息
			JSONObject json = new JSONObject(res);
			try {
				if (json.has("state"))
					TState.setLocalState(json.getInt("state"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// json-simple returns integer values as Long, so the cast and the comparison with
				// 1 expect that type.
				if (root.get("notify") != null && ((Long) root.get("notify")).longValue() == 1) {
					String contentNotify = (String) root.get("message");
					// A notification is flagged and saved as a cookie only when it is non-empty
					// and differs from the last one stored. A repeated message therefore does not
					// set webNotify again. A missing message throws a NullPointerException here,
					// which the surrounding catch absorbs.
					if (!contentNotify.equals(Constants.notifyStr) && contentNotify.length() > 0) {
						Constants.notifyStr = contentNotify;
						Constants.webNotify = true;
						OfflineUtil.setCookie("notifyContent", Constants.notifyStr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			parseWordLists((ArrayList) root.get("words"), (List) root.get("errwords"));
			Constants.loginSymbol = false;// 登录状态置为假
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 解析登录返回的单词和错误单词
	 * 
	 * @param rightWords
	 *            正确单词
	 * @param wrongWords
	 *            错误单词
	 */
	private static void parseWordLists(ArrayList<Map> rightWords, List<List> wrongWords) {
		if (rightWords != null) {
			List<Map> newWordList = new ArrayList<Map>();
			// wordId is converted through toString before parseLong, so the server may send it as
			// either a number or a string.
			for (Map w : rightWords) {
				long wordId = Long.parseLong(w.get("wordId").toString());

				BookWord tmpBookWord = TowordsDB.Instance().getWordById(wordId);

				// A word found locally gets its display fields written into the server's own map.
				// rightWords therefore carries this text when it is handed to WordQueue below.
				// Words missing from the database keep only the server's fields.
				if (tmpBookWord != null) {
					w.put("body", tmpBookWord.getBody());
					w.put("bodyZh", tmpBookWord.getBodyZh());
					w.put("usageEn", tmpBookWord.getUsageEn());
					w.put("usageZh", tmpBookWord.getUsageZh());
					w.put("polyphone", tmpBookWord.getPolyphone());
					w.put("soundmark", tmpBookWord.getSoundmark());
					w.put("soundmark2", tmpBookWord.getSoundmark2());
					newWordList.add(w);
				}
			}
		}

		// The queue is filled only when errwords is present. It receives one option group per
		// errwords entry, in the same order.
		if (wrongWords != null) {
			WordQueue.Instant().addOnlineAll(rightWords, setErrorWords(wrongWords));
		}
	}

	/**
	 * 解析单词
	 * 
	 * @param errwordList
	 *            错误单词
	 * @return 错误单词的释义list
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<ArrayList<Map>> setErrorWords(List<List> errwordList) {
		ArrayList<ArrayList<Map>> optionGroups = new ArrayList<ArrayList<Map>>();
		// Each string becomes an option with body and bodyZh both set to that string. A null inner
		// list yields an empty group, so group positions still match errwordList. Example:
		// [["a","b"], null] gives [[{body:a, bodyZh:a}, {body:b, bodyZh:b}], []].
		for (int index = 0; index < errwordList.size(); index++) {
			List errWords = errwordList.get(index);

			ArrayList<Map> options = new ArrayList<Map>();
			for (int i = 0; errWords != null && i < errWords.size(); i++) {
				Map option = new HashMap();
				String text = (String) errWords.get(i);
				option.put("bodyZh", text);
				option.put("body", text);
				options.add(option);
			}
			optionGroups.add(options);
		}
		return optionGroups;
	}

	
	public static void enableAPI2(){
		Constants.isAPI2 = true;
	}
	/**
	 * 从拓词服务器上请求该词
	 * 
	 * @param wordId
	 *            词id
	 * @return BookWord
	 */
	public static BookWord getUserWordImpl(long wordId) {
		IRequestProxy requestProxy = new RequestProxy();

		// The query combines the current User.id and Book.id with the requested wordId.
		String urlparas = "API/getUserWord.jsp?userId=" + User.id + "&wordId=" + wordId + "&bookId=" + Book.id;

		String response = requestProxy.processTowordsRequest(Constants.GET_UserWord, urlparas, null);

		BookWord word = new BookWord();

		// Only ParseException is caught, and in that case the BookWord comes back with no fields
		// set. A missing userWord object or wordId fails when the null is unboxed or dereferenced,
		// and that exception propagates to the caller.
		try {
			Map root = (Map) Constants.mapper.parse(response);
			root = (Map) root.get("userWord");
			long userWordId = (Long) root.get("wordId");
			String userBody = (String) root.get("body");
			String userBodyZh = (String) root.get("bodyZh");
			String bodyEn = (String) root.get("bodyEn");
			String userUsageZh = (String) root.get("usageZh");
			String userUsageEn = (String) root.get("usageEn");
			String userSoundmark = (String) root.get("soundmark");
			String userSoundmark2 = (String) root.get("soundmark2");
			String userSoundEx = (String) root.get("soundEx");
			Date userModifyTime = DateUtil.getLongtoDate((Long) root.get("modifyTime"));
			Date userCreateTime = DateUtil.getLongtoDate((Long) root.get("createTime"));
			int userPolyphone;
			// A missing polyphone defaults to 0 rather than unboxing null.
			if ((Long) root.get("polyphone") == null) {
				userPolyphone = 0;
			} else {
				userPolyphone = ((Long) root.get("polyphone")).intValue();
			}

			word.setWordId(userWordId);
			word.setBody(userBody);
			word.setBodyZh(userBodyZh);
			word.setBodyEn(bodyEn);
			word.setUsageZh(userUsageZh);
			word.setUsageEn(userUsageEn);
			word.setSoundmark(userSoundmark);
			word.setSoundmark2(userSoundmark2);
			word.setSoundEx(userSoundEx);
			word.setModifyTime(userModifyTime);
			word.setCreateTime(userCreateTime);
			word.setPolyphone(userPolyphone);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return word;
	}
	
	public static String saveAndGetWords(){
		return saveAndGetWords(TYPE_NORMAL);
	}
	
	/**
	 * TYPE_NORMAL submits the progress, handles the reply and resets the pending flags. Any other
	 * type only posts the parameters and returns the raw response.
	 */
	public static String saveAndGetWords(int type){
		String res = null;
		IRequestProxy requestProxy = new RequestProxy();

		Map<String, String> paras = getParams(type);
		
		if(type == TYPE_NORMAL){
			TLog.d("TWA", "在线提交 " + paras.toString());
			try {
				// Online time is cleared after every reply that parses. scheduleInfo is stored
				// only when the message does not contain 获取下一词.
				res = requestProxy.processTowordsRequest(Constants.GET_SAVE, null, paras);
				
				JSONObject object = new JSONObject(res);
				if(object.has("message") && object.getString("message").contains("获取下一词")){
					OnlineTime.clear();
				}else{
					if(object.has("scheduleInfo")){
						Schedule.saveOnlineSchedule(object.get("scheduleInfo").toString());
					}
					OnlineTime.clear();
				}
			} catch (Exception e) {
				OnlineTime.saveToOffline();
			}
			
			// These flags are reset whether or not the request succeeded, so the pending
			// saveParams are dropped after a failure.
			Constants.getWords = false;
			Constants.saveParams = "";
			Constants.confirm = false;
		}else{
			res = requestProxy.processTowordsRequest(Constants.GET_SAVE, null, paras);
		}

		return res;
	}
	
	/**
	 * TYPE_STATE_CHANGE forces stateChanged=1 and close=false and sends no params. TYPE_NORMAL
	 * takes stateChanged from TState, close from Constants.confirm, and params from saveParams
	 * when it is non-null. Any other type gets only the common fields added below.
	 */
	public static Map<String, String> getParams(int type) {
		Map<String, String> paras = new HashMap<String, String>();

		switch (type) {
		case TYPE_STATE_CHANGE:
			paras.put("stateChanged", "1");
			paras.put("close", "false");
			break;
		case TYPE_NORMAL:
			paras.put("stateChanged", "" + TState.getStateChanged());
			paras.put("close", "" + Constants.confirm);

			if (Constants.saveParams != null) {
				paras.put("params", Constants.saveParams);
			}
			break;
		}
		paras.put("bookId", "" + Book.id);
		paras.put("version", "2.0");
		if(Constants.isAPI2)
			paras.put("isAPI2", "true");
		else
			paras.put("isAPI2", "false");
		return paras;
	}
}
