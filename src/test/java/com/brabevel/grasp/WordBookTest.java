package com.brabevel.grasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.brabevel.Host;
import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.SyncTest;
import com.brabevel.recite.Learner;
import com.brabevel.recite.ReciteViewBase;
import com.brabevel.view.GraspItem;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {

	@After
	public void forget() throws Exception {
		Learner.forget();
	}

	/** The menu button slides the sidebar open; its second icon is the word book. */
	static void openWordBook(Host host) {
		host.tap("sp_title_leftview");
		host.settle();
		ListView menu = (ListView) host.find("sidebar_list");
		menu.getChildAt(1).findViewById(R.id.sidebar_item_icon).performClick();
		host.settle();
	}

	static GraspItem item(Host host, String body) {
		for (View v = host.find(body); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v instanceof GraspItem)
				return (GraspItem) v;
		return null;
	}

	/** Job 24: the tabs list the words from the DB; opening a due word plays it and marks it reviewed; favourite and reset change the DB. */
	@Test
	public void tabsListWordsAndOpeningReviews() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		String due = v.nowWord.body;
		long dueId = Learner.answer(host, v, true);
		String missed = v.nowWord.body;
		long missedId = Learner.answer(host, v, false);
		host.tap("recite_layout_detail");
		host.settle();
		Learner.answer(host, v, true);
		host.tap("recite_actionbar_back");
		host.settle();
		assertEquals(Towords.class, host.top().getClass());
		// grasped with 3 wrongs, last met five days ago (on the other phone): due for review
		long old = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L;
		SyncTest.otherPhone("dataSync.jsp", "v=0&data=" + URLEncoder.encode(dueId + "|10|3|5|" + old + "|" + old + "|0|0|0|0", "UTF-8"));
		SyncTest.sync(host);

		openWordBook(host);
		assertNotNull(host.texts(), host.find(due));
		// its sound, fetched alone while reciting, is gone: opening the word fetches it again to play it
		new java.io.File(com.brabevel.perference.TEnviroment.getExternalFilesDir(), com.brabevel.sound.Sound.getFullFileName(due, false)).delete();
		int before = Servers.start().requests().size();
		GraspItem row = item(host, due);
		row.clickListener.onClick(row); // a single tap on the row
		host.settle();
		assertEquals(11L, Learner.row(dueId).get("score"));
		assertEquals(0L, Learner.row(dueId).get("syncTag"));
		assertTrue(Servers.start().requests().subList(before, Servers.start().requests().size()).contains("GET /sound/" + com.brabevel.sound.Sound.getFullFileName(due, false)));
		row.findViewById(R.id.grasp_item_favourited).performClick();
		host.settle();
		assertEquals(1, Learner.row(dueId).get("favourite"));

		host.tap("rbt_g_star");
		host.settle();
		assertNotNull(host.texts(), host.find(due));
		host.tap("rbt_g_review"); // opened again the same day: the day's review list is kept, the reviewed word too
		host.settle();
		assertNotNull(host.texts(), host.find(due));
		row = item(host, due);
		row.showDelView(true); // a left fling on the row
		row.findViewById(R.id.grasp_item_del).performClick();
		host.settle();
		assertEquals(0L, Learner.row(dueId).get("score"));
		assertEquals(1, Learner.row(dueId).get("roundNum"));
		host.tap("rbt_g_wrong");
		host.settle();
		assertNotNull(host.texts(), host.find("错1次"));
		host.tap("rbt_g_learn");
		host.settle();
		assertNotNull(host.texts(), host.find(missed));
		assertNotNull(host.texts(), host.find("错1次"));
		assertEquals(1L, Learner.row(missedId).get("errortimes"));
	}

	/** Due words are listed under the day they were grasped, each day once, whatever the days they were last met. */
	@Test
	public void reviewListsEachGraspDayOnce() throws Exception {
		Host host = Learner.reachMain();
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		List<Map> w = OfflineData.Instance().getOfflineRightWords(3);
		String data = "";
		// last met 5, 6 and 7 days ago; grasped 20, 30 and 20 days ago (on the other phone)
		for (int i = 0; i < 3; i++)
			data += (i > 0 ? "," : "") + w.get(i).get("wordId") + "|10|3|5|" + (now - (5 + i) * day) + "|" + (now - (i == 1 ? 30 : 20) * day) + "|0|0|0|0";
		SyncTest.otherPhone("dataSync.jsp", "v=0&data=" + URLEncoder.encode(data, "UTF-8"));
		SyncTest.sync(host);

		openWordBook(host);
		String texts = host.texts();
		// two days, each with its header once: 共2词 (20 days ago), 共1词 (30 days ago)
		assertEquals(texts, 2, texts.split("grasp_header_lefttext").length - 1);
		assertTrue(texts, texts.indexOf("共2词") < texts.indexOf("共1词"));
	}

	/** A row the list reuses for another word deletes that word: in the learn tab a row first shown as its group's last is reused for the group's first word. */
	@Test
	public void reusedRowDeletesItsOwnWord() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		Learner.answer(host, v, true);
		Learner.answer(host, v, true);
		host.tap("recite_actionbar_back");
		host.settle();
		openWordBook(host);
		host.tap("rbt_g_learn");
		host.settle();
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) host.find("expandList");
		int g = GraspData.allWords.size() - 1, n = GraspData.allWords.get(g).size();
		assertTrue(n >= 2);
		String first = GraspData.allWords.get(g).get(0).body, last = GraspData.allWords.get(g).get(n - 1).body;
		android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
		GraspItem row = (GraspItem) a.getChildView(g, n - 1, true, null, list);
		a.getChildView(g, 0, false, row, list);
		row.showDelView(true);
		row.findViewById(R.id.grasp_item_del).performClick();
		assertEquals(first + "学习进度已被清零", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(n - 1, GraspData.allWords.get(g).size());
		assertEquals(last, GraspData.allWords.get(g).get(n - 2).body);
		assertFalse(first.equals(GraspData.allWords.get(g).get(0).body));
	}
}
