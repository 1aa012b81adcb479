/*
 * A background thread that fetches one ranking type from the server and stores the raw reply as a
 * cookie, keyed by book id, user id, today's date and type. RankPage.getLocalRank reads the same
 * keys. When it finishes it sends its handler a total code: 100 when the reply contains
 * "userRanks", and 101 otherwise or when an exception is thrown.
 */
package com.brabevel.rank;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.user.User;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;

/**
 * 排行榜获取及处理线程
 *
 */
public class ThreadRank extends Thread {
	/**
	 * Each thread creates its own request proxy.
	 */
	IRequestProxy requestProxy = new RequestProxy();
	
	int rankType; // 排名类型
	int total; // 更新结果
	Handler mHandler; // 消息管道

	/**
	 * 输入构造方法
	 * @param handler
	 * @param type
	 */
	public ThreadRank(Handler handler, int type){
		rankType = type;
		mHandler = handler;
	}
	public ThreadRank() {
		
	}
	/**
	 *  通过网络获取rank，并保存到cookie中
	 */
	public void run() {
		String json = null;
		try {
			String today = DateUtil.getDateString(System.currentTimeMillis());
			// The ranking type is sent as the rankType query parameter.
			json = requestProxy.processTowordsRequest(Constants.TOPRANK, "API/rank.jsp?rankType="+rankType, null);
			// 以"_"为分隔符保存：单词本id_用户id_日期_排名类型，202为yestodayRank，201为lastWeekRank
			if(rankType == RankPage.TYPE_DAY){
				OfflineUtil.setCookie(TowordsApp.AppContext,  Book.id+"_"+User.id+"_"+today+"_yestodayRank", json);
			} else if(rankType == RankPage.TYPE_WEEK){
				OfflineUtil.setCookie(TowordsApp.AppContext, Book.id+"_"+User.id+"_"+today+"_lastWeekRank", json);
			}
			// The reply is cached before this check. A null reply throws here and ends as 101.
			if (json.contains("userRanks")) { // 获取正常
				total = 100;
			} else { // 排行榜数据有误
				total = 101;
			}
		} catch (Exception e) {
			e.printStackTrace();
			total = 101;
		}
	
		// 调用handler，返回获取的结果
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		msg.setData(b);
		
		// Sent on failure as well, so the page always dismisses its spinner.
		mHandler.sendMessage(msg);
	}
}
