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
import com.brabevel.user.User;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	/** Job 30: Settings → restart; grasped words wrong 3+ times go back to be learnt, here and on the server. */
	@Test
	public void graspedWordsWrongOftenGoBackToBeLearnt() throws Exception {
		Host h = Fresh.login("restart");
		TowordsDB db = TowordsDB.Instance();
		String t = db.getOfflineTableName(), p = db.getParaphraseTableName();
		// two grasped words answered wrong 3 times, one grasped word wrong once; not yet synced
		db.getDB().execSQL("insert or replace into " + t + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, " + User.id + ", 3, 10, 0, 1000, 1000, 0 from " + p + " limit 2");
		db.getDB().execSQL("insert or replace into " + t + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, " + User.id + ", 1, 10, 0, 1000, 1000, 0 from " + p + " limit 1 offset 5");
		Fresh.sidebar(h, 4);
		h.tap("setting_item_reset_lexicon");
		h.settle();
		h.tap("txv_btn");
		h.settle();
		assertTrue(Servers.start().requests().contains("POST /API/restart.jsp"));
		db = TowordsDB.Instance();
		assertEquals(1, db.countWordByTime(0, 11)); // only the word wrong once is still grasped
		assertEquals(0, db.countWordByTime(3, 11));
		assertEquals(1, TState.getLocalState());
		assertTrue(new File(db.getDataBaseFilename() + ".bak." + db.version() + ".r0").exists());
		assertEquals(1, com.brabevel.book.BookRestart.getRestartCount());
	}

	/** With the server unreachable the restart fails with its message and changes nothing locally. */
	@Test
	public void unreachableServerKeepsLocalWords() throws Exception {
		Host h = Fresh.login("restart2");
		TowordsDB db = TowordsDB.Instance();
		String t = db.getOfflineTableName(), p = db.getParaphraseTableName();
		db.getDB().execSQL("insert or replace into " + t + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, " + User.id + ", 2, 10, 0, 1000, 1000, 1 from " + p + " limit 2");
		com.brabevel.http.TUrl.serverAddress = "http://127.0.0.1:1";
		Fresh.sidebar(h, 4);
		h.tap("setting_item_reset_lexicon");
		h.settle();
		h.tap("txv_btn");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("踢回重背失败"));
		assertEquals(2, TowordsDB.Instance().countWordByTime(2, 11));
	}
}
