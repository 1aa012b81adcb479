package com.brabevel.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.setting.ThirdPartBindingActivity;
import com.brabevel.state.Fresh;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BindTest {

	/** Job 34: Settings → connect; QQ and Weibo bind through their sign-in, and a bound one unbinds after asking. */
	@Test
	public void bindAndUnbind() throws Exception {
		PunchTest.phoneOfItsOwn();
		Host h = Fresh.login("bind");
		Backend b = Servers.start();
		Fresh.sidebar(h, 4);
		h.tap("setting_item_connect");
		h.settle();
		assertEquals(ThirdPartBindingActivity.class, h.top().getClass());
		h.tap("binding_item_qq");
		h.settle();
		h.tap("binding_item_weibo");
		h.settle();
		assertTrue(Punch.qqBind && Punch.weiboBind);
		assertEquals(2, PunchTest.count(b.requests(), "POST /API/bind_user.jsp"));

		h.tap("binding_item_qq");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("解除与QQ的绑定"));
		h.tap("确定");
		h.settle();
		assertFalse(Punch.qqBind);
		assertTrue(Punch.weiboBind);
		assertTrue(b.requests().contains("POST /API/unbind_user.jsp"));
	}
}
