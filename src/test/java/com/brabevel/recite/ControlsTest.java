package com.brabevel.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brabevel.Host;
import com.brabevel.perference.LocalSetting;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@After
	public void forget() throws Exception {
		Learner.forget();
	}

	/** Job 21: pass grasps the word; regret forgets a wrong answer for one chance; the settings panel sets left hand and night mode. */
	@Test
	public void passRegretAndSettings() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		ReciteViewBase.regretMillisecond = 180000 * 2;
		long passed = v.nowWord.wordId;
		host.tap("recite_btn_pass_regret");
		host.settle();
		host.tap("确认");
		host.settle();
		assertEquals(10L, Learner.row(passed).get("score"));

		long missed = Learner.answer(host, v, false);
		assertEquals("2", ((TextView) host.find("recite_regret_times")).getText().toString());
		host.tap("recite_btn_pass_regret");
		host.settle();
		host.tap("确认");
		host.settle();
		assertEquals(missed, v.nowWord.wordId);
		assertNotNull(host.find("recite_selected_a"));
		assertEquals(1, ReciteViewBase.regretMillisecond / 180000);
		Learner.answer(host, v, true);
		Map row = Learner.row(missed);
		assertEquals(0L, row.get("errortimes"));
		assertEquals(2L, row.get("score"));

		boolean left = LocalSetting.lefthand;
		host.tap("recite_actionbar_setting");
		host.settle();
		press(host, "recite_setting_switch_bg_direct");
		assertEquals(!left, LocalSetting.lefthand);
		press(host, "imv_night_bg");
		assertEquals("1", OfflineUtil.getCookie("nightMode"));
	}

	/** A finger put on a switch of the settings panel (they act on touch, not click). */
	static void press(Host host, String id) {
		View v = host.top().findViewById(host.top().getResources().getIdentifier(id, "id", "com.brabevel"));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		host.settle();
	}

	/** With no regret chance left the wrong answer stays, and the limit is told. */
	@Test
	public void noRegretLeftKeepsWrongAnswer() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		ReciteViewBase.regretMillisecond = 0;
		Learner.answer(host, v, false);
		host.tap("recite_btn_pass_regret");
		host.settle();
		assertTrue(host.texts(), host.texts().contains("反悔机会已用完，每学3分钟获得1次，上限为5次"));
	}
	/** The panel's sound switch asks before going silent and saves C_HAS_SOUND; three-wrong mode puts "all three wrong" as the fourth choice of a word's first question. */
	@Test
	public void soundSwitchAndThreeWrongMode() throws Exception {
		Host host = Learner.reachMain();
		LocalSetting.changeThreeWrongMode(0);
		LocalSetting.setThreeWrongMode(true);
		ReciteViewBase v = Learner.startRecite(host);
		host.tap("recite_actionbar_setting");
		host.settle();
		press(host, "recite_setting_switch_bg_sound");
		assertTrue(host.texts(), host.texts().contains("真的关闭声音?"));
		host.tap("确认");
		host.settle();
		assertEquals("false", LocalSetting.getDefConf(LocalSetting.ConfigName.C_HAS_SOUND, true));
		assertEquals("无声", ((TextView) host.find("recite_setting_sound_hint")).getText().toString());
		press(host, "recite_setting_switch_bg_sound");
		assertEquals("true", LocalSetting.getDefConf(LocalSetting.ConfigName.C_HAS_SOUND, true));
		assertEquals("有声", ((TextView) host.find("recite_setting_sound_hint")).getText().toString());
		host.tap("recite_actionbar_setting");
		host.settle();

		assertEquals("以上三个选项都不对", choiceD(host));
		long first = v.nowWord.wordId;
		boolean lastSlot = v.ansNumber == 3;
		Learner.answer(host, v, true);
		if (lastSlot) { // "all three wrong" was right: the same word again, with a fourth real choice
			assertEquals(first, v.nowWord.wordId);
			assertTrue(!"以上三个选项都不对".equals(choiceD(host)));
			Learner.answer(host, v, true);
		}
		LocalSetting.setThreeWrongMode(false);
		Learner.answer(host, v, true);
		assertTrue(!"以上三个选项都不对".equals(choiceD(host)));
	}

	static String choiceD(Host host) {
		return ((TextView) host.find("recite_selected_text_d")).getText().toString();
	}

	/** A word answered wrong more than three times cannot be passed. */
	@Test
	public void passRefusedAfterThreeWrongs() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		v.nowWord.wrong = 4;
		long id = v.nowWord.wordId;
		host.tap("recite_btn_pass_regret");
		host.settle();
		assertTrue(host.texts(), host.texts().contains("本词已经答错超过3次，不再允许直接判定为掌握"));
		host.tap("知道了");
		host.settle();
		assertEquals(id, v.nowWord.wordId);
		assertTrue(!Long.valueOf(10L).equals(Learner.row(id).get("score")));
	}
}
