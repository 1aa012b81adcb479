package com.brabevel.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Towords;
import com.brabevel.perference.LocalSetting;

@RunWith(RobolectricTestRunner.class)
public class StateTest {

	/** Job 31: the start button with a finished course offers the punch, then change course / word book / restart; in review, continuing review starts it. */
	@Test
	public void finishedCourseAndReviewOfferTheirChoices() throws Exception {
		Host h = Fresh.login("state");
		TState.setLocalState(TState.STUDY);
		TState.setStateChanged(1);
		h.tap("imb_title_right"); // the main screen's start button
		h.settle();
		assertTrue(h.texts(), h.texts().contains("全部掌握"));
		h.tap("昭告天下");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("我已搞定"));
		assertEquals("true", LocalSetting.getDefConf(LocalSetting.ConfigName.STATE_COMPLETE_SHOWN, false));
		h.back();
		h.settle();
		TState.shouldShow = true;

		h.tap("imb_title_right"); // the main screen's start button
		h.settle();
		String s = h.texts();
		assertTrue(s, s.contains("更换新课程") && s.contains("查看已掌握") && s.contains("踢回重背"));
		h.tap("查看已掌握");
		h.settle();
		assertTrue(((Towords) h.top()).mainContents.mGraspPageView.isShown());

		TState.setLocalState(TState.REVIEW);
		TState.shouldShow = true;
		h.tap("imb_title_right"); // the main screen's start button
		h.settle();
		s = h.texts();
		assertTrue(s, s.contains("踢回重背") && s.contains("选择新课程") && s.contains("继续总复习"));
		h.tap("继续总复习");
		h.settle();
		assertTrue(h.texts(), !h.texts().contains("继续总复习")); // review goes on, past the state check
	}
}
