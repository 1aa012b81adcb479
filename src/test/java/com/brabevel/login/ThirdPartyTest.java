package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.bind.QQSSOHandler;
import com.brabevel.setting.RenRenVerifyActivity;
import com.brabevel.util.OfflineUtil;
import com.tencent.tauth.IUiListener;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {
	Backend backend;
	Host host;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		Accounts.fresh();
		host = Accounts.loginScreen();
	}

	private void assertLoggedIn(String loginPrefix) {
		assertEquals(Towords.class, host.top().getClass());
		assertTrue(OfflineUtil.getCookie("user"), OfflineUtil.getCookie("user").startsWith(loginPrefix));
		assertTrue(backend.requests().contains("POST /API/bind_user.jsp"));
	}

	/** Job 7: QQ sign-in binds (or makes) an account and logs in with it. */
	@Test
	public void qqLogin() throws Exception {
		host.tap("login_qq");
		Accounts.awaitLogin(host);
		assertLoggedIn("qq_");
	}

	/** Job 7: Weibo sign-in, then the user's Weibo profile, binds and logs in. */
	@Test
	public void weiboLogin() throws Exception {
		// a phone whose Weibo account no earlier test bound (the sign-in takes the account from the device)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Accounts.unique("dev"));
		host.tap("login_weibo");
		Accounts.awaitLogin(host);
		assertLoggedIn("weibo_");
		assertTrue(backend.requests().contains("GET /2/users/show.json"));
	}

	/** Job 7: a QQ sign-in result without openid, token or expiry fails once and asks for no user info. */
	@Test
	public void qqResultWithoutTokenFails() throws Exception {
		final List<String> calls = new ArrayList<String>();
		new QQSSOHandler(host.top(), true, new QQSSOHandler.AuthListener() {
			public void onSSOAuthFinish(JSONObject jo) {
				calls.add("finish");
			}

			public void onGetUserInfo(IUiListener listener) {
				calls.add("userInfo");
			}

			public void onGetUserInfoFinish(Map result) {
				calls.add("params");
			}

			public void onFailed() {
				calls.add("failed");
			}
		}).onComplete(new JSONObject()); // as the QQ SDK answers
		assertEquals(Arrays.asList("finish", "failed"), calls);
	}

	/** Job 7: RenRen's web sign-in page redirects back with a code, which binds and logs in. */
	@Test
	public void renrenLogin() throws Exception {
		host.tap("login_renren");
		host.settle();
		assertEquals(RenRenVerifyActivity.class, host.top().getClass());
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
		// the page the WebView shows: the user names the account and authorizes; the service redirects
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page + "&name=renuser" + Accounts.unique("")).openConnection();
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		Accounts.awaitLogin(host);
		assertLoggedIn("renren_");
	}
}
