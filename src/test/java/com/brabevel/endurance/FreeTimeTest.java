package com.brabevel.endurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.app.Activity;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.recite.Learner;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.recite.ReciteViewBase;
import com.brabevel.setting.RechargeActivity;

@RunWith(RobolectricTestRunner.class)
public class FreeTimeTest {

	@After
	public void forget() throws Exception {
		Reach.forget();
		Learner.forget();
		EnduranceData.isOn = false;
	}

	/** Job 17: 30 minutes bought in the free-time pop spend 30 diamonds on the backend and add 30 minutes. */
	@Test
	public void buyThirtyMinutes() throws Exception {
		Host host = Reach.towords("free1@x.com", 0, 0, 100);
		host.tap("schedule_btn_towords_time_add");
		host.settle();
		assertTrue(host.texts().contains("当前钻石余额：100"));
		host.tap("iv_freetime_charge_30");
		host.settle();
		host.tap("确认");
		host.settle();
		assertTrue(Reach.backend.requests().contains("POST /API/consumeMoney.jsp"));
		assertEquals(70, Reach.backend.getDiamonds("free1@x.com"));
		assertEquals("60", Reach.text(host, "txv_e_freetime"));
	}

	/**
	 * Jobs 18, 17 and 19: the level guide marks the user's level; its jump button opens the free-time pop;
	 * too few diamonds lead to recharge, which lists the server's packs; its pay page answers unpaid, so the balance stays.
	 */
	@Test
	public void levelGuideTooFewDiamondsRechargeUnpaid() throws Exception {
		Host host = Reach.towords("free2@x.com", 0, 0, 20);
		host.tap("schedule_btn_level_update");
		host.settle();
		assertEquals(ChargeGuideActivity.class, host.top().getClass());
		assertTrue(host.find("charge_level_a_1").getBackground() != null);
		host.tap("btn_jump_b1");
		host.settle();
		assertTrue(host.texts().contains("当前钻石余额：20"));
		host.tap("iv_freetime_charge_30");
		host.settle();
		assertEquals(RechargeActivity.class, host.top().getClass());
		assertEquals("20", Reach.text(host, "recharge_balance"));
		assertTrue(host.texts().contains("  60钻石 ￥6\n  300钻石 ￥30\n  1000钻石 ￥100\n"));
		host.tap("300钻石 ￥30");
		host.settle();
		assertTrue(host.texts().contains("付费购买"));
		host.back();
		host.settle();
		assertEquals(20, Reach.backend.getDiamonds("free2@x.com"));
		assertEquals("20", Reach.text(host, "recharge_balance"));
	}

	/**
	 * Job 17: with the day's task done and 4 s of free time, the no-time pop's use button starts reciting; the first
	 * question ends it for the day's punch (10), the next start spends the free time and ends reciting when it runs out (12).
	 */
	@Test
	public void freeTimeRunsOutWhileReciting() throws Exception {
		Learner.forget(); // recite statics a former test leaves
		Servers.start().setNewbie(false);
		Host host = Reach.towords("free3@x.com", 0, 30 * 60 * 1000 - 4000, 0);
		assertEquals(1, EnduranceData.getFreetimeMinutes());
		for (int start = 0; start < 2; start++) {
			if (start == 1) // the day's task is done: its punch offer is put off
				host.tap("回头再说");
			host.tap("imb_title_right");
			host.settle();
			host.tap("使用自由拓时");
			host.settle();
		}
		Activity recite = host.top();
		Field f = ReciteActivity.class.getDeclaredField("mReciteViewBase");
		f.setAccessible(true);
		Learner.answer(host, (ReciteViewBase) f.get(recite), true);
		assertEquals(12, Shadows.shadowOf(recite).getResultCode());
		assertEquals(Towords.class, host.top().getClass());
		assertTrue(EnduranceData.isNoFreetime());
		assertEquals(0, EnduranceData.getFreetimeMinutes());
	}
}
