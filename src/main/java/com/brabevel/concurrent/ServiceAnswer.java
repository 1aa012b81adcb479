/*
 * Handles each answer intent on the IntentService worker thread. It appends one pipe-delimited
 * record for the answered word to the comma-separated Constants.saveParams and counts it in
 * wordNum. When confirm or getWords is set, or the online queue holds fewer than 2 words or a
 * multiple of 5, it calls WordUtil.saveAndGetWords. A reply containing "message" goes to
 * parseWord, and otherwise a "scheduleInfo" entry is stored as the online schedule. An intent
 * without a "word" bundle is ignored.
 */
package com.brabevel.concurrent;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brabevel.db.ReciteWord;
import com.brabevel.recite.OnlineTime;
import com.brabevel.recite.WordQueue;
import com.brabevel.schedule.Schedule;
import com.brabevel.state.TState;
import com.brabevel.util.Constants;
import com.brabevel.util.WordUtil;

import java.net.URLEncoder;
import java.util.Map;

import org.json.simple.parser.JSONParser;

public class ServiceAnswer extends IntentService {

	public ServiceAnswer() {
		super("ServiceAnswer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (this) {
			String body = null;
			String correct = "0";
			long otime = 0;
			long atime = 0;
			String errorOrUnknow = "";
			Bundle wordToSave = intent.getBundleExtra("word");
			if (wordToSave == null)
				return;

			ReciteWord rw = null;

			try {
				try {
					rw = (ReciteWord) wordToSave.getSerializable("word");

					body = URLEncoder.encode(rw.body, "utf-8");
					correct = wordToSave.getString("correct");

					otime = (Long) wordToSave.get("otime");
					atime = (Long) wordToSave.get("atime");
					errorOrUnknow = (String) wordToSave.get("errorOrUnknow");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A comma is added only when records already exist, so the first record has no
				// leading separator.
				if ((Constants.saveParams != null)
						&& (Constants.saveParams.length() > 0)) {
					Constants.saveParams = Constants.saveParams + ",";
				}

				Constants.wordNum++;

				// The fields run correct, ref, state, signal, score, wrong, right, wordId,
				// URL-encoded body, a fixed 0, otime, atime and errorOrUnknow. URL-encoding the
				// body turns any pipe or comma in it into an escape, so the word cannot split the
				// record.
				Constants.saveParams = Constants.saveParams + correct + "|"
						+ rw.ref + "|" + TState.state + "|" + rw.signal + "|"
						+ rw.score + "|" + rw.wrong + "|" + rw.right + "|"
						+ rw.wordId + "|" + body + "|0|" + otime + "|" + atime
						+ "|" + errorOrUnknow;

				OnlineTime.saveUnCheck(otime, atime);
				
				// For example, with neither flag set and 7 online words no upload happens, while
				// 10 or 1 online words trigger one.
				if (Constants.confirm || Constants.getWords
						|| ((WordQueue.Instant().sizeOnline() < 2) || (WordQueue
								.Instant().sizeOnline() % 5 == 0))) 
				{
					String res = WordUtil.saveAndGetWords();

					if (res != null) {
						if (res.indexOf("message") > -1) {
							WordUtil.parseWord(res);
						} else {
							if (res.indexOf("scheduleInfo") > -1) {
								Map map = (Map) new JSONParser().parse(res);
								Schedule.saveOnlineSchedule(map.get("scheduleInfo")
										.toString());
							}
						}
					}
				}
			} catch (Exception e2) {
				Log.d("wing", "upload anwser fail!");
				e2.printStackTrace();
			}
			Log.d("wing", "upload anwser success!");
		}
	}
}
