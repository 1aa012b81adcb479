/*
 * Tests that the settings' connect page binds and unbinds third-party sign-ins. Each test gives
 * the phone a new device id, logs a new user in, opens the connect page from the settings entry,
 * then checks the Punch bind flags and how many bind or unbind requests the backend logged. The
 * RenRen test plays the web sign-in itself: it requests the URL the WebView was told to load and
 * hands the redirect's Location to the page's WebViewClient.
 */
package com.brabevel.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.setting.RenRenVerifyActivity;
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
		// Counted before the taps, since the backend's request log also holds binds from earlier
		// tests; two taps must add exactly two.
		int binds = Collections.frequency(b.requests(), "POST /API/bind_user.jsp");
		h.tap("binding_item_qq");
		h.settle();
		h.tap("binding_item_weibo");
		h.settle();
		assertTrue(Punch.qqBind && Punch.weiboBind);
		assertEquals(binds + 2, Collections.frequency(b.requests(), "POST /API/bind_user.jsp"));

		// Tapping an item that is already bound asks first, and only the confirm below unbinds it.
		h.tap("binding_item_qq");
		h.settle();
		assertTrue(h.texts(), h.texts().contains("解除与QQ的绑定"));
		h.tap("确定");
		h.settle();
		assertFalse(Punch.qqBind);
		assertTrue(Punch.weiboBind);
		assertTrue(b.requests().contains("POST /API/unbind_user.jsp"));
	}

	/** Job 34: RenRen binds through its web sign-in page, whose redirect the app's page takes up. */
	@Test
	public void bindRenRen() throws Exception {
		PunchTest.phoneOfItsOwn();
		Host h = Fresh.login("bindrr");
		Backend b = Servers.start();
		Fresh.sidebar(h, 4);
		h.tap("setting_item_connect");
		h.settle();
		assertFalse(Punch.renrenBind);
		int binds = Collections.frequency(b.requests(), "POST /API/bind_user.jsp");
		h.tap("binding_item_renren");
		h.settle();
		assertEquals(RenRenVerifyActivity.class, h.top().getClass());
		WebView web = (WebView) ((ViewGroup) h.top().findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's WebView loads nothing: the user authorizes on the page, which redirects with a code
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&name=rr" + System.nanoTime())
				.openConnection();
		// If redirects were followed, the headers would come from the final response, and Location
		// would not be the redirect.
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		h.settle();
		assertEquals(ThirdPartBindingActivity.class, h.top().getClass());
		assertTrue(Punch.renrenBind);
		assertEquals(binds + 1, Collections.frequency(b.requests(), "POST /API/bind_user.jsp"));
	}
}
