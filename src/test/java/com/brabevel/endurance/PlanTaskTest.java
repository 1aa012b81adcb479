package com.brabevel.endurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.NumberPicker;

import com.brabevel.Host;

@RunWith(RobolectricTestRunner.class)
public class PlanTaskTest {

	@After
	public void forget() throws Exception {
		Reach.forget();
	}

	/**
	 * Job 16: a B1 user picks today's task on a wheel bounded by the level (15-30 minutes or rest); the
	 * backend keeps it and the page shows it. A rest day then makes start offer the plan pop (job 15).
	 */
	@Test
	public void todaysTaskIsSavedWithinLevelBounds() throws Exception {
		Host host = Reach.towords("plan1@x.com", 12, 0, 0);
		assertEquals("B1", Reach.text(host, "schedule_user_level"));
		host.tap("schedule_target_btn");
		host.settle();
		NumberPicker wheel = (NumberPicker) host.find("tmp_e_plan");
		assertArrayEquals(new String[] { "休息", "15分钟", "20分钟", "25分钟", "30分钟" }, wheel.getDisplayedValues());
		wheel.setValue(2);
		host.tap("txv_e_plan_set");
		host.settle();
		assertTrue(Reach.backend.requests().contains("POST /API/saveUserConfigCombination.jsp"));
		assertTrue(host.texts().contains("背完当前教材"));
		host.tap("知道了");
		host.settle();
		assertEquals("20", Reach.text(host, "schedult_target_min"));

		host.tap("schedule_target_btn");
		host.settle();
		((NumberPicker) host.find("tmp_e_plan")).setValue(0);
		host.tap("txv_e_plan_set");
		host.settle();
		host.tap("知道了");
		host.settle();
		assertEquals("0", Reach.text(host, "schedult_target_min"));
		host.tap("imb_title_right");
		host.settle();
		assertTrue(host.texts().contains("任务调整"));
	}
}
