package com.brabevel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import com.brabevel.Host;
import com.brabevel.main.Fresh;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.schedule.Schedule;

@RunWith(RobolectricTestRunner.class)
public class NewUserGuideTest {

	@After
	public void forget() throws Exception {
		Fresh.forget();
	}

	/** Job 13: a new user's first start runs the unknown-word test; missed words give the rate, then the suggested time. */
	@Test
	public void unknownWordTestGivesRate() throws Exception {
		Fresh.account();
		Host host = new Host();
		Fresh.open(host);
		assertTrue(host.screen(), UserGuide.isOn);
		host.tap("imb_title_right");
		host.settle();
		assertEquals(ReciteActivity.class, host.top().getClass());
		answerAll(host);
		host.settle();
		// the two missed words give the rate
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("生词率为(\\d+)%").matcher(host.texts());
		assertTrue(host.texts(), m.find());
		int rate = Integer.parseInt(m.group(1));
		assertTrue("rate " + rate, rate > 0 && rate < 10);
		// the share of users it beats: the backend's unknownRateMap, saved from the twLite replies to the test's answers
		double share = Schedule.getOnlineSchedule().getJSONArray("unknownRateMap").getDouble(rate);
		assertTrue(host.texts(), host.texts().contains("超过" + share + "%"));
		host.tap("我明白了");
		host.settle();
		assertTrue(host.texts().contains("刚才的测试"));
		host.tap("我明白了");
		host.settle();
		// with the endurance plan on, its introduction follows
		assertTrue(host.texts(), host.texts().contains("启动耐力计划"));
	}

	/** Job 30 in the first session (gate localTowords 0, no sound pack): 踢回重背 right after the test brings the test back with the kicked-back words, then twLite's words follow. */
	@Test
	public void restartAfterTestAsksKickedBackWords() throws Exception {
		Fresh.account();
		Host host = new Host();
		Fresh.open(host);
		host.tap("imb_title_right");
		host.settle();
		finishTest(host);
		com.brabevel.db.TowordsDB db = com.brabevel.db.TowordsDB.Instance();
		java.util.List<String> kicked = new java.util.ArrayList<String>();
		android.database.Cursor c = db.getDB().rawQuery("select wordId from " + db.getOfflineTableName() + " where score >= 10", null);
		while (c.moveToNext())
			kicked.add(c.getString(0));
		c.close();
		com.brabevel.state.Fresh.sidebar(host, 4);
		host.tap("踢回重背"); // the picker's default rule: every grasped word (none was missed)
		host.settle();
		host.tap("txv_btn");
		host.settle();
		host.tap("imb_title_right");
		host.settle();
		assertEquals(host.screen(), ReciteActivity.class, host.top().getClass());
		answerAll(host);
		db = com.brabevel.db.TowordsDB.Instance();
		long asked = 0;
		for (String id : kicked) // asked again: grasped again or missed
			asked += android.database.DatabaseUtils.longForQuery(db.getDB(), "select count(*) from " + db.getOfflineTableName()
					+ " where wordId = ? and (score >= 10 or wrong > 0)", new String[] { id });
		assertTrue(kicked.toString(), asked > 0);
		dismissResult(host);
		com.brabevel.recite.ReciteViewBase v = com.brabevel.recite.Learner.startRecite(host);
		for (int i = 0; i < 20; i++) {
			long id = com.brabevel.recite.Learner.answer(host, v, true);
			assertTrue("answer " + i + ": " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), v.nowWord.wordId != id);
		}
	}

	/** Job 12 after the test (no sound pack): once the backend has the rate from the timeline, a course chosen then is recited as usual, not as a new user's program with no online word. */
	@Test
	public void courseChosenAfterTestIsRecited() throws Exception {
		Fresh.account();
		Host host = new Host();
		com.brabevel.Towords t = Fresh.open(host);
		host.tap("imb_title_right");
		host.settle();
		finishTest(host);
		t.mainContents.mSchedule.endurance.getTimeLine(); // as the progress page does when it is built
		host.settle();
		com.brabevel.book.CourseTest.choose(host, t, 12);
		host.tap("回头再说");
		host.settle();
		t.mainContents.setCurrentPage(0);
		host.settle();
		host.tap("imb_title_right");
		host.settle();
		assertEquals(host.screen(), ReciteActivity.class, host.top().getClass());
		assertTrue(host.texts(), host.texts().contains("背单词") && !host.texts().contains("生词率测试中"));
	}

	/** Takes the test to its end and closes the result's dialogs. */
	static void finishTest(Host host) throws Exception {
		answerAll(host);
		dismissResult(host);
	}

	static void dismissResult(Host host) {
		for (String tap : new String[] { "我明白了", "我明白了", "知道了" }) {
			host.tap(tap);
			host.settle();
		}
	}

	/** Answers each question of the test with the right choice, but the first two with a wrong one, until a dialog shows or the test screen closes. */
	static int answerAll(Host host) throws Exception {
		int n = 0;
		for (int i = 0; i < 300 && host.shownDialog() == null && host.top() instanceof ReciteActivity && !host.top().isFinishing(); i++) {
			View items = host.find("recite_layout_items");
			if (items != null) {
				Object view = field(host.top(), "mReciteViewBase");
				int right = (Integer) field(view, "ansNumber");
				host.tap(new String[] { "recite_selected_a", "recite_selected_b", "recite_selected_c", "recite_selected_d" }[n < 2 ? (right + 1) % 4 : right]);
				n++;
			} else
				host.tap("recite_layout_detail");
			host.settle(); // the app's services (its answers to twLite) run meanwhile, as on a phone
		}
		return n;
	}

	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}
}
