package com.brabevel.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.db.TowordsDB;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.Learner;
import com.brabevel.recite.ReciteViewBase;
import com.brabevel.user.User;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	/** Job 30: Settings → restart; grasped words wrong 3+ times go back to be learnt, here and on the server. */
	@Test
	public void graspedWordsWrongOftenGoBackToBeLearnt() throws Exception {
		Host h = Fresh.login("restart");
		// two grasped words answered wrong 3 times, one grasped word wrong once; not yet synced
		grasped(3, 0, "limit 2");
		grasped(1, 0, "limit 1 offset 5");
		Fresh.sidebar(h, 4);
		h.tap("setting_item_reset_lexicon");
		h.settle();
		h.tap("txv_btn");
		h.settle();
		assertTrue(Servers.start().requests().contains("POST /API/restart.jsp"));
		TowordsDB db = TowordsDB.Instance();
		assertEquals(1, db.countWordByTime(0, 11)); // only the word wrong once is still grasped
		assertEquals(0, db.countWordByTime(3, 11));
		assertEquals(1, TState.getLocalState());
		assertTrue(new File(db.getDataBaseFilename() + ".bak." + db.version() + ".r0").exists());
		assertEquals(1, com.brabevel.book.BookRestart.getRestartCount());
	}

	/** A course finished here, restarted from the state dialog by the picker's rule: 开始 asks the kicked-back word, and learning it finishes the course again. */
	@Test
	public void finishedCourseRestartAsksKickedBackWord() throws Exception {
		Servers.start().setNewbie(false); // a user past the new user's guide
		Host h = Fresh.login("restart3");
		TowordsDB db = TowordsDB.Instance();
		String t = db.getOfflineTableName(), p = db.getParaphraseTableName();
		long kicked = Long.parseLong(db.execSqlSingle("select min(WORD_ID) from " + p));
		// every word grasped, the first one wrong 7 times; the last one answered but not grasped
		db.getDB().execSQL("insert or replace into " + t + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, ?, (WORD_ID = ?) * 7, 10, 0, 1000, 1000, 0 from " + p, new Object[] { User.id, kicked });
		db.getDB().execSQL("update " + t + " set wrong=1, score=3, graspTime=0 where wordId=(select max(wordId) from " + t + ")");
		LocalSetting.setConfig(LocalSetting.ConfigName.STATE_COMPLETE_SHOWN, true);
		for (String tap : new String[] { "imb_title_right", "踢回重背", "txv_btn" }) { // 开始 finishes the course; the picker's default rule: wrong 7 times
			h.tap(tap);
			h.settle();
		}
		ReciteViewBase v = Learner.startRecite(h);
		assertEquals(kicked, v.nowWord.wordId);
		Learner.answer(h, v, true);
		h.tap("imb_title_right");
		h.settle();
		Servers.start().setNewbie(true);
		assertTrue(h.texts(), h.texts().contains("再次祝贺"));
	}

	/** With the server unreachable the restart fails with its message and changes nothing locally. */
	@Test
	public void unreachableServerKeepsLocalWords() throws Exception {
		Host h = Fresh.login("restart2");
		grasped(2, 1, "limit 2");
		com.brabevel.http.TUrl.serverAddress = "http://127.0.0.1:1";
		Fresh.sidebar(h, 4);
		h.tap("setting_item_reset_lexicon");
		h.settle();
		h.tap("txv_btn");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("踢回重背失败"));
		assertEquals(2, TowordsDB.Instance().countWordByTime(2, 11));
	}

	/** The words are uploaded but the restart itself finds the server gone: it fails and the course database stays open with its words. */
	@Test
	public void failedRestartKeepsDatabaseOpen() throws Exception {
		Host h = Fresh.login("restart4");
		grasped(3, 0, "limit 2");
		Fresh.sidebar(h, 4);
		h.tap("setting_item_reset_lexicon");
		h.settle();
		int sent = Servers.start().requests().size();
		h.find("txv_btn").performClick(); // the upload runs; the restart request waits for the main looper
		Servers.awaitRequest(sent, "POST /API/dataSync.jsp");
		com.brabevel.http.TUrl.serverAddress = "http://127.0.0.1:1";
		h.settle();
		assertTrue(h.texts(), h.texts().contains("踢回重背失败"));
		assertTrue(TowordsDB.Instance().isOpen());
		assertEquals(2, TowordsDB.Instance().countWordByTime(3, 11));
	}

	/** Grasped words of the course (score 10, met and grasped long ago), wrong so many times and synced (1) or not (0); range picks them ("limit 2"). */
	private static void grasped(int wrong, int syncTag, String range) {
		TowordsDB db = TowordsDB.Instance();
		db.getDB().execSQL("insert or replace into " + db.getOfflineTableName() + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, " + User.id + ", " + wrong + ", 10, 0, 1000, 1000, " + syncTag + " from " + db.getParaphraseTableName() + " " + range);
	}
}
