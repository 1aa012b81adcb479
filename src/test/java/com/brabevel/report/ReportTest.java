package com.brabevel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.db.TowordsDB;
import com.brabevel.perference.LocalSetting;
import com.brabevel.setting.ReportActivity;
import com.brabevel.state.Fresh;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/** Job 39: the report screen's pages and WeChat fallback, and reset of local data for an account that may. */
	@Test
	public void pagesFollowAndResetLocalData() throws Exception {
		Fresh.reset();
		Fresh.register("report");
		Servers.start().setUserType(Fresh.email, 2);
		Host h = Fresh.login();
		String db = TowordsDB.Instance().getDataBaseFilename();
		h.start(ReportActivity.class, new Intent()); // nothing in the app opens it
		h.settle();
		h.tap("item_report_bug");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("Bug反馈"));
		h.back();
		h.tap("item_report_follow_weichat");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("请在微信里搜索"));
		h.tap("知道了");
		h.tap("回头再说"); // the sound pack offer of the main screen below
		h.tap("item_report_reset_data");
		h.settle();
		h.tap("立即同步");
		h.settle();
		h.tap("重置本地数据");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("重置本地数据成功"));
		assertFalse(new File(db).exists());
		assertEquals("0", LocalSetting.getDefConf(LocalSetting.ConfigName.LOCAL_SYNC_VERSION, -1));
	}

	/** An ordinary account is not offered the reset. */
	@Test
	public void ordinaryAccountHasNoReset() throws Exception {
		Host h = Fresh.login("report2");
		h.start(ReportActivity.class, new Intent());
		h.settle();
		assertEquals(View.INVISIBLE, h.top().findViewById(com.brabevel.R.id.item_report_reset_data).getVisibility());
	}
}
