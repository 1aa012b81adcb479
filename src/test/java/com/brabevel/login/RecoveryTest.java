package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.http.TUrl;
import com.brabevel.util.TPop;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	/**
	 * Job 8: the forgot link opens the recovery page in its pop; on the phone recovery screen (which
	 * nothing in the app starts) a phone account resets its password by SMS code, and logs in with it.
	 */
	@Test
	public void resetByPhoneThenLogIn() throws Exception {
		Backend backend = Servers.start();
		Accounts.fresh();
		String phone = Accounts.phoneAccount("old123");
		Host host = Accounts.loginScreen();
		host.tap("fragment_login_btn");
		host.settle();
		host.tap("fragment_login_forgetpwd");
		host.settle();
		assertTrue(host.shownDialog() instanceof TPop);
		WebView page = web(host.shownDialog().getWindow().getDecorView());
		assertEquals(TUrl.serverAddress + "/register/mobileRequestModifyPassword.jsp", shadowOf(page).getLastLoadedUrl());
		host.back();

		host.start(FindPasswdActivity.class, new Intent());
		host.type("phonenum", phone);
		host.tap("pwdCodeCommit");
		host.settle();
		assertEquals(ResetPasswdActivity.class, host.top().getClass());
		host.type("regCode", backend.smsCode(phone));
		host.type("pwdtext", "new456");
		host.tap("pwdReCommit");
		host.settle();
		assertEquals(LoginActivity.class, host.top().getClass());

		Accounts.logIn(host, phone, "new456");
		Accounts.awaitLogin(host);
		assertEquals(Towords.class, host.top().getClass());
	}

	private static WebView web(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = web(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}
}
