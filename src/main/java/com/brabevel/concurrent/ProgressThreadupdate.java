package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.db.TowordsDB;
import com.brabevel.util.ActivityUtil;

/**
 * Forces a data sync of the active book: first builds the user's offline word table if it is not
 * there yet, then downloads the words' progress. "total": 100 synced, 102 the table could not be
 * initialised, 101 the sync failed.
 */
public class ProgressThreadupdate extends Thread {
	Handler mHandler;
	int total;

	public ProgressThreadupdate(Handler h) {
		mHandler = h;
	}

	@Override
	public void run() {
		total = 0;
		TowordsDB db = TowordsDB.Instance();
		if (!db.checkInit() && !db.initOfflineWordTable()) {
			total = 102;
		} else if (ActivityUtil.syncData()) {
			total = 100;
		} else {
			total = 101;
		}

		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
