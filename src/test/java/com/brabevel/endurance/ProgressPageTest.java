package com.brabevel.endurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class ProgressPageTest {

	@After
	public void forget() throws Exception {
		Reach.forget();
	}

	/** Job 15: the page shows today's task, level and free time from the timeline; a pull uploads; start recites. */
	@Test
	public void pageShowsTodayPullUploadsStartRecites() throws Exception {
		Host host = Reach.towords("prog1@x.com", 0, 0, 0);
		assertTrue(Reach.backend.requests().contains("GET /API/getTimeLine.jsp"));
		assertEquals("A1", Reach.text(host, "schedule_user_level"));
		assertEquals("10", Reach.text(host, "schedult_target_min"));
		assertEquals("30", Reach.text(host, "schedule_towords_time"));
		int syncs = Collections.frequency(Reach.backend.requests(), "POST /API/dataSync.jsp");
		// last uploaded at 8:05 today: the pull's header shows that time
		LocalSetting.setConfig(LocalSetting.ConfigName.LAST_UPLOAD_TIME, DateUtil.getTodayTime().getTime() + (8 * 60 + 5) * 60000L);
		host.drag("< 上周", "down"); // a pull that starts on the last-week button: it uploads and leaves the button unpressed
		host.settle();
		assertEquals(syncs + 1, Collections.frequency(Reach.backend.requests(), "POST /API/dataSync.jsp"));
		assertEquals("今天 8:05", Reach.text(host, "head_update_tips"));
		assertFalse(((android.view.View) host.find("< 上周").getParent()).isPressed());
		// an A level may not change its task
		host.tap("schedule_target_btn");
		host.settle();
		assertTrue(host.texts().contains("升到B级以后，将获得自定义任务权限。"));
		host.tap("知道了");
		host.settle();
		host.tap("imb_title_right");
		host.settle();
		assertEquals(ReciteActivity.class, host.top().getClass());
	}

	/**
	 * Jobs 15 and 17: with the day's time used up and no free time, start shows the no-time pop; 60 minutes
	 * bought there for 50 diamonds add 60 minutes (not 50), and the pop then offers the free time.
	 */
	@Test
	public void noTimePopBuysMinutes() throws Exception {
		Host host = Reach.towords("prog2@x.com", 0, 40 * 60 * 1000, 100);
		host.tap("imb_title_right");
		host.settle();
		assertTrue(host.texts().contains("今日任务已完成"));
		host.tap("iv_freetime_charge_60");
		host.settle();
		assertTrue(host.texts().contains("确认使用50钻石兑换60分钟"));
		host.tap("确认");
		host.settle();
		assertEquals(50, Reach.backend.getDiamonds("prog2@x.com"));
		assertEquals(60, EnduranceData.getFreetimeMinutes());
		assertTrue(Reach.text(host, "tv_userfree_hint").contains("60"));
		assertTrue(host.find("txv_e_usefree").isShown());
	}

}
