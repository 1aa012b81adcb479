package com.brabevel.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.perference.LocalSetting;
import com.brabevel.state.Fresh;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@After
	public void noMoreNotices() throws Exception {
		Servers.start().clearNotices();
	}

	/** Job 36: a new notice shows once at start; Settings "new notice" shows it again. */
	@Test
	public void newNoticeShowsOnceAndAgainFromSettings() throws Exception {
		Fresh.reset();
		Fresh.register("notice");
		Servers.start().addNotice("明天维护");
		Host h = Fresh.login();
		assertTrue(h.texts(), h.texts().contains("拓词公告"));
		h.back();
		h.settle();
		assertEquals("1", LocalSetting.getDefConf(LocalSetting.ConfigName.U_LOCAL_NOTE_VERSION, 0));
		h.tap("回头再说"); // the sound pack offer, under the notice until now
		Fresh.sidebar(h, 4);
		assertTrue(!h.texts().contains("拓词公告"));
		h.tap("setting_item_new_notice");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("拓词公告"));
	}
}
