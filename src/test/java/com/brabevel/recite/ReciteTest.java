package com.brabevel.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.db.ReciteWord;
import com.brabevel.http.TUrl;
import com.brabevel.perference.LocalSetting;
import com.brabevel.state.TState;

@RunWith(RobolectricTestRunner.class)
public class ReciteTest {

	@After
	public void gateBack() throws Exception {
		Servers.start().setLocalTowords(1);
		Learner.forget();
	}

	/** Job 20, local queue (gate localTowords 1): four choices from the book DB; a right answer is stored with score 2. */
	@Test
	public void answersFromLocalQueueAreStored() throws Exception {
		int before = Servers.start().requests().size();
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		assertTrue(host.screen(), v instanceof ReciteViewNormal);
		assertNotNull(host.find("recite_selected_d"));
		java.io.File mp3 = new java.io.File(com.brabevel.perference.TEnviroment.getExternalFilesDir(),
				com.brabevel.sound.Sound.getFullFileName(v.nowWord.body, false));
		assertTrue("its sound is fetched alone without a pack", mp3.length() > 0);
		long first = Learner.answer(host, v, true);
		Map row = Learner.row(first);
		assertEquals(2L, row.get("score"));
		assertEquals(0L, row.get("syncTag"));
		assertTrue(host.texts(), host.texts().contains("答对了"));
		List<String> requests = Servers.start().requests();
		assertFalse(requests.subList(before, requests.size()).contains("POST /API/twLite.jsp"));
	}

	/** A wrong answer shows the word and asks it again; passing it then stores a wrong, the score stays. */
	@Test
	public void wrongAnswerCountsWrongNotScore() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		long id = Learner.answer(host, v, false);
		assertTrue(host.texts(), host.texts().contains("答错了"));
		host.tap("recite_layout_detail");
		host.settle();
		assertEquals(id, v.nowWord.wordId);
		Learner.answer(host, v, true);
		assertTrue(id != v.nowWord.wordId);
		Map row = Learner.row(id);
		assertEquals(0L, row.get("score"));
		assertEquals(1L, row.get("errortimes"));
		// a fetch of ten words takes the failed word and nine new ones, no more
		assertEquals(10, com.brabevel.offline.OfflineData.Instance().getOfflineRightWords(10).size());
	}

	/** Job 20 online (gate localTowords 0): answers go to twLite.jsp, whose words are asked next. */
	@Test
	public void onlineAnswersGoThroughTwLite() throws Exception {
		Servers.start().setLocalTowords(0);
		Host host = Learner.reachMainWithPrompt();
		com.brabevel.sound.SoundPackTest.download(host);
		ReciteViewBase v = Learner.startRecite(host);
		long first = Learner.answer(host, v, true);
		assertTrue(Servers.start().requests().contains("POST /API/twLite.jsp"));
		Learner.answer(host, v, true);
		assertFalse(LocalSetting.offlineMode);
		assertTrue(WordQueue.Instant().sizeOnline() > 0);
		long before = v.nowWord.score; // the server may give back a word already answered
		long online = Learner.answer(host, v, true);
		assertEquals(before == 0 ? 2L : before + 1, Learner.row(online).get("score"));
		assertEquals(online == first ? 3L : 2L, Learner.row(first).get("score"));
	}

	/** Jobs 20, 31 online: the course's last words, from twLite then the local queue, end the screen; 开始 gives the completion dialog. */
	@Test
	public void onlineCourseEndGivesCompletion() throws Exception {
		Servers.start().setLocalTowords(0);
		Host host = Learner.reachMainWithPrompt();
		com.brabevel.sound.SoundPackTest.download(host);
		com.brabevel.db.TowordsDB db = com.brabevel.db.TowordsDB.Instance();
		long now = System.currentTimeMillis();
		// every word grasped today but six at score 9, on the phone and (uploaded) on the server
		db.getDB().execSQL("insert or replace into " + db.getOfflineTableName() + "(wordId, userId, wrong, score, signal, modifyTime, graspTime, syncTag)"
				+ " select WORD_ID, ?, 0, 10 - (WORD_ID % 12 = 0), 0, ?, (WORD_ID % 12 > 0) * ?, 0 from " + db.getParaphraseTableName(),
				new Object[] { com.brabevel.user.User.id, now, now });
		com.brabevel.offline.OfflineData.Instance(com.brabevel.user.User.id, com.brabevel.book.Book.id).uploadWordsToServer(true);
		host.settle();
		ReciteViewBase v = Learner.startRecite(host);
		for (int i = 0; i < 40 && host.top() instanceof ReciteActivity; i++)
			Learner.answer(host, v, true);
		assertEquals(Towords.class, host.top().getClass());
		host.tap("imb_title_right");
		host.settle();
		assertTrue(host.texts(), host.texts().contains("昭告天下"));
	}

	/** Offline with the gate off and no sound pack: no new word, the screen closes with the notice. */
	@Test
	public void offlineWithoutSoundPackGivesNoWord() throws Exception {
		Servers.start().setLocalTowords(0);
		Host host = Learner.reachMain();
		TUrl.serverAddress = "http://127.0.0.1:1";
		try {
			Learner.startRecite(host);
		} finally {
			Servers.start();
		}
		assertEquals(Towords.class, host.top().getClass());
		assertEquals("稍等再答，下一个词还在路上。如长时间无法出新词，请退出检查网络", ShadowToast.getTextOfLatestToast());
	}

	/** The review rule: from state 3 a right answer keeps the score and sets signal 1 (0 after a wrong), a wrong one sets 2. */
	@Test
	public void reviewMovesSignalNotScore() {
		int state = TState.state;
		try {
			TState.state = 3;
			ReciteWord w = new ReciteWord();
			w.score = 10;
			ReciteViewUnknow.scoreCalcMethod(w, true);
			assertEquals(10, w.score);
			assertEquals(1, w.signal);
			ReciteViewUnknow.scoreCalcMethod(w, false);
			assertEquals(2, w.signal);
			assertEquals(1, w.wrong);
			ReciteViewUnknow.scoreCalcMethod(w, true);
			assertEquals(0, w.signal);
			assertEquals(10, w.score);
			TState.state = 1;
			w.score = 2;
			w.wrong = 0;
			ReciteViewUnknow.scoreCalcMethod(w, true);
			assertEquals(10, w.score);
		} finally {
			TState.state = state;
		}
	}
}
