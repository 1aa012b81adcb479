package com.brabevel.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.provider.Settings;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.http.TUrl;
import com.brabevel.perference.LocalSetting;
import com.brabevel.state.Fresh;
import com.brabevel.state.TState;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PunchTest {

	private static void completePunch(Host h) {
		LocalSetting.setConfig(LocalSetting.ConfigName.STATE_COMPLETE_SHOWN, false);
		TState.setLocalState(TState.STUDY);
		TState.setStateChanged(1);
		TState.shouldShow = true;
		((com.brabevel.Towords) h.top()).startQuestion(false);
		h.settle();
		h.tap("昭告天下");
		h.settle();
	}

	/** Job 32: the punch asks to bind an unbound network, publishes through send_feed (off the main thread) and gives the day's diamonds once. */
	@Test
	public void punchBindsPublishesAndGivesTheBonusOnce() throws Exception {
		phoneOfItsOwn();
		Host h = Fresh.login("punch");
		Backend b = Servers.start();
		List<String> fromMain = Servers.sentFromMainThread();
		completePunch(h);
		h.tap("btn_right");
		h.settle();
		assertEquals(0, Collections.frequency(b.requests(), "POST /API/send_feed.jsp")); // no network chosen, none bound
		h.tap("signWeibo"); // unbound: binds
		h.settle();
		assertTrue(Punch.weiboBind && Punch.weiboPublish);
		h.tap("btn_right");
		h.settle();
		assertEquals(1, Collections.frequency(b.requests(), "POST /API/send_feed.jsp"));
		int after = b.getDiamonds(Fresh.email);
		assertTrue("bonus " + after, after > 0);
		assertTrue(!Punch.isNotPunched());

		completePunch(h);
		h.tap("btn_right");
		h.settle();
		assertEquals(2, Collections.frequency(b.requests(), "POST /API/send_feed.jsp"));
		assertEquals(after, b.getDiamonds(Fresh.email));
		assertFalse(fromMain.toString(), fromMain.contains("POST /API/send_feed.jsp") || fromMain.contains("POST /API/checkDiamond.jsp"));
	}

	/** Job 32: RenRen's sign-in from the punch, whose token request fails (no network), says so and binds nothing. */
	@Test
	public void renrenTokenFailureSaysSo() throws Exception {
		phoneOfItsOwn();
		Host h = Fresh.login("punchrr");
		Backend b = Servers.start();
		completePunch(h);
		h.tap("signRenren"); // unbound: its sign-in page
		h.settle();
		int binds = Collections.frequency(b.requests(), "POST /API/bind_user.jsp");
		TUrl.serverAddress = "http://127.0.0.1:1"; // the network is gone: nothing listens on port 1
		h.link(ThirPartyData.getRedirectUri(ThirdPartyView.Type.RENREN) + "?code=abc");
		h.settle();
		Servers.start();
		assertTrue(ShadowToast.showedToast("获取信息失败，请重试"));
		assertFalse(Punch.renrenBind);
		assertEquals(binds, Collections.frequency(b.requests(), "POST /API/bind_user.jsp"));
	}

	/** Another phone: its Weibo and QQ sign-ins (made from the device id) are accounts no other test has bound. */
	static void phoneOfItsOwn() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(System.nanoTime()));
	}
}
