package com.brabevel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Towords;
import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.http.TUrl;
import com.brabevel.main.Fresh;
import com.brabevel.perference.LocalSetting;
import com.brabevel.schedule.Schedule;
import com.brabevel.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class PlanDateTest {

	@After
	public void forget() throws Exception {
		Fresh.forget();
	}

	static String inDays(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Job 14: the date chosen in the settings is stored by the backend and its schedule is kept; the guide then suggests today's time. */
	@Test
	public void planDateIsSavedAndScheduleKept() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		EnduranceData.isOn = false; // a user without the endurance plan: the settings offer the plan date
		t.mainContents.setCurrentPage(4);
		host.settle();
		host.tap("setting_item_plan_date");
		host.settle();
		assertTrue(host.texts(), host.texts().contains("你想在哪天背完"));
		host.tap("确定");
		host.settle();
		assertEquals(inDays(30), Book.planDateText);
		assertTrue(Fresh.backend.requests().contains("POST /API/saveUserConfigCombination.jsp"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse(inDays(30)).getTime(), Schedule.getOnlineSchedule().getLong("planDate"));
		// the new user's guide goes on with the suggested time for that date; a nearer date asks for more time a day
		assertTrue(host.texts(), host.texts().contains("今天需要拓词"));
		long far = Schedule.getOnlineSchedule().getLong("suggestedTime");
		host.tap("调整日期");
		host.settle();
		host.tap("约定完成");
		host.settle();
		host.turn(inDays(2));
		host.tap("确定");
		host.settle();
		long near = Schedule.getOnlineSchedule().getLong("suggestedTime");
		assertTrue(far + " " + near, near > far);
		assertTrue(host.texts(), host.texts().contains("今天需要拓词" + DateUtil.getTimeString(near)));
	}

	/** Job 14 offline: the change is kept and sent when the main screen next gets focus with the backend reachable. */
	@Test
	public void offlinePlanDateIsSentLater() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		EnduranceData.isOn = false; // a user without the endurance plan: the settings offer the plan date
		String server = TUrl.serverAddress;
		TUrl.serverAddress = "http://127.0.0.1:9";
		t.mainContents.setCurrentPage(4);
		host.settle();
		host.tap("setting_item_plan_date");
		host.settle();
		host.tap("确定");
		host.settle();
		assertEquals(inDays(30), LocalSetting.getDefConf(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, ""));
		int before = Fresh.backend.requests().size();
		TUrl.serverAddress = server;
		t.onWindowFocusChanged(true);
		host.settle();
		assertTrue(Fresh.backend.requests().subList(before, Fresh.backend.requests().size())
				.contains("POST /API/saveUserConfigCombination.jsp"));
		assertEquals("", LocalSetting.getDefConf(LocalSetting.ConfigName.LOCAL_CHANGE_PLAN_DATE, ""));
		assertEquals(inDays(30), Book.planDateText);
	}
}
