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
