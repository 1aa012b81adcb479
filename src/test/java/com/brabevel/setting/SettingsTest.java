package com.brabevel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.webkit.WebView;

import android.widget.TextView;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	@After
	public void reset() throws Exception {
		SignedIn.reset();
	}

	/** Job 27: the settings page's controls change the countdown, review rule and three-wrong mode; the balance row shows the diamonds; about and recharge open. */
	@Test
	public void controlsChangeTheirSettings() throws Exception {
		SignedIn s = new SignedIn(null, 25);
		s.page(4);
		assertEquals("25", ((TextView) s.host.find("tv_recharge_remain_sum")).getText().toString());

		s.host.tap("setting_item_countdown");
		s.pick(8);
		assertEquals(8, TowordsApp.dataMgr.getCountDownTime());
		assertTrue(s.host.texts().contains("作答8秒(查看详情18秒)"));

		s.host.tap("setting_review_condition");
		s.pick(5);
		assertEquals(5, OfflineUtil.getIntCookie("Review_Wrong_Count", 3));
		assertTrue(s.host.texts().contains("答错5次以上(含5次)"));

		// three-wrong mode starts on, at its default score of 7; a tap turns it off, the next asks the score
		assertTrue(s.host.texts().contains("7分以上"));
		s.host.tap("setting_recite_choice_model_switch");
		assertFalse(LocalSetting.checkThreeWrongMode());
		s.host.tap("setting_recite_choice_model_switch");
		s.pick(6);
		assertTrue(LocalSetting.checkThreeWrongMode());
		assertEquals(6, LocalSetting.getThreeWrongCount());
		assertTrue(s.host.texts().contains("6分以上"));
		s.host.tap("setting_recite_choice_model_switch");
		assertFalse(LocalSetting.checkThreeWrongMode());

		s.host.tap("setting_item_about_towords");
		s.host.settle();
		assertEquals(AboutActivity.class, s.host.top().getClass());
		s.host.back();
		s.host.settle();
		s.host.tap("setting_item_recharge");
		s.host.settle();
		assertEquals(RechargeActivity.class, s.host.top().getClass());
	}

	/** The join-us and standard-version items open their pages from the server (the store page answers); update check answers "latest". */
	@Test
	public void pagesAndUpdateCheck() throws Exception {
		SignedIn s = new SignedIn();
		s.page(4);
		s.host.tap("setting_item_favorite");
		s.host.settle();
		assertEquals(s.backend.address() + "/joinus.html", loaded(s));
		s.host.back();
		s.host.tap("setting_item_standard_version");
		s.host.settle();
		assertTrue(loaded(s).startsWith(s.backend.address() + "/app?action=content"));
		assertEquals(200, ((HttpURLConnection) new URL(loaded(s)).openConnection()).getResponseCode());
		s.host.back();
		s.host.tap("setting_item_check_update");
		s.host.settle();
		assertEquals("已是最新版", ShadowToast.getTextOfLatestToast());
	}

	/** Job 28: online, the switch stores the accent on the server, the cookie follows and the new accent's pack is offered. */
	@Test
	public void accentSwitchOnline() throws Exception {
		SignedIn s = new SignedIn();
		s.page(4);
		assertEquals(2, TowordsApp.dataMgr.getSoundType());
		int before = s.backend.requests().size();
		s.host.tap("setting_recite_choice_sound_switch");
		s.host.settle();
		assertTrue(s.backend.requests().subList(before, s.backend.requests().size()).contains("GET /actions/saveUserConfig.jsp"));
		assertEquals("1", OfflineUtil.getCookie("accent"));
		assertTrue(s.host.texts().contains("下载语音包"));
		s.host.tap("回头再说");
		s.host.tap("setting_recite_choice_sound_switch");
		s.host.settle();
		assertEquals("2", OfflineUtil.getCookie("accent"));
	}

	/** Offline, the accent changes only when the new accent's pack is on the phone. */
	@Test
	public void accentSwitchOfflineNeedsThePack() throws Exception {
		SignedIn s = new SignedIn();
		s.page(4);
		LocalSetting.offlineMode = true;
		int before = s.backend.requests().size();
		s.host.tap("setting_recite_choice_sound_switch");
		s.host.settle();
		assertEquals(2, TowordsApp.dataMgr.getSoundType());
		assertEquals("需要下载语音包才能在网络不稳时更换口音", ShadowToast.getTextOfLatestToast());

		File us = SoundZipDownloader.getZipFile(Book.id, true);
		us.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(us);
		o.write(new byte[] { 1, 2, 3 });
		o.close();
		s.host.tap("setting_recite_choice_sound_switch");
		s.host.settle();
		assertEquals(1, TowordsApp.dataMgr.getSoundType());
		assertEquals("口音改为美音", ShadowToast.getTextOfLatestToast());
		assertFalse(s.backend.requests().subList(before, s.backend.requests().size()).contains("GET /actions/saveUserConfig.jsp"));
	}

	String loaded(SignedIn s) {
		WebView wv = SignedIn.find(s.host.shownDialog().getWindow().getDecorView(), WebView.class);
		return shadowOf(wv).getLastLoadedUrl();
	}
}
