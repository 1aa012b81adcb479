/*
 * Handles offline word intents on the IntentService worker thread. The "sign" value in the
 * "wordInfo" bundle chooses the work. "update" saves the serialized word through the OfflineData
 * instance for the current user and book, and "getwords" loads offline words through it. Any other
 * sign does nothing.
 */
package com.brabevel.concurrent;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.brabevel.book.Book;
import com.brabevel.db.ReciteWord;
import com.brabevel.offline.OfflineData;
import com.brabevel.user.User;

public class ServiceofflineAnswer extends IntentService {

	public ServiceofflineAnswer() {
		super("ServiceofflineAnswer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (this) {
			Bundle wordToSave = intent.getBundleExtra("wordInfo");
			
			if ( wordToSave.get("sign").equals("update")) {
				// 用户离线更新单词信息
				ReciteWord rw = (ReciteWord) wordToSave.getSerializable("word");
				OfflineData.Instance(User.id, Book.id).saveWordToDB(rw);
			}
			if ( wordToSave.get("sign").equals("getwords")) {
				// 用户离线获取单词信息
				try {
					OfflineData.Instance(User.id, Book.id).getOfflineWords();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
