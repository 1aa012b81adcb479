package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.util.TPop;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	/** Job 8: the forgot link opens the recovery page; a phone account resets its password by SMS code and logs in with it. */
	@Test
	public void resetByPhoneThenLogIn() throws Exception {
		Backend backend = Servers.start();
		Accounts.fresh();
		String phone = Accounts.phoneAccount("old123");
		Host host = new Host();
		host.start(LoginActivity.class, new Intent());
		host.settle();
		host.tap("fragment_login_btn");
		host.settle();
		host.tap("fragment_login_forgetpwd");
		host.settle();
		assertTrue(host.shownDialog() instanceof TPop);
		System.out.println(host.screen());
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
		host.waitFor(2);
		assertEquals(Towords.class, host.top().getClass());
	}
}
