package com.brabevel.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.http.TUrl;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	/**
	 * Job 8: from the login form's forgot link, a phone account's wrong SMS code is refused; with the
	 * code it resets its password, and logs in with it.
	 */
	@Test
	public void resetByPhoneThenLogIn() throws Exception {
		Backend backend = Servers.start();
		Accounts.fresh();
		String phone = Accounts.phoneAccount("old123");
		Host host = forgotPage();
		assertEquals(FindPasswdActivity.class, host.top().getClass());
		host.type("phonenum", phone);
		host.tap("pwdCodeCommit");
		host.settle();
		host.type("regCode", backend.smsCode(phone) + "0");
		host.type("pwdtext", "new456");
		host.tap("pwdReCommit");
		host.settle();
		assertEquals(FindPasswdActivity.class, host.top().getClass());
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

	/** Job 8: with the server unreachable, asking for the SMS code and resetting the password each end with the network error. */
	@Test
	public void unreachableServerIsReported() throws Exception {
		Backend backend = Servers.start();
		Accounts.fresh();
		String phone = Accounts.phoneAccount("old123");
		Host host = forgotPage();
		host.type("phonenum", phone);
		TUrl.serverAddress = "http://127.0.0.1:1";
		host.tap("pwdCodeCommit");
		host.settle();
		assertEquals(null, host.shownDialog());
		assertEquals("网络错误，请检查网络！", ShadowToast.getTextOfLatestToast());
		TUrl.serverAddress = backend.address();
		host.tap("pwdCodeCommit");
		host.settle();
		assertEquals(ResetPasswdActivity.class, host.top().getClass());
		host.type("regCode", backend.smsCode(phone));
		host.type("pwdtext", "new456");
		TUrl.serverAddress = "http://127.0.0.1:1";
		host.tap("pwdReCommit");
		host.settle();
		assertEquals(FindPasswdActivity.class, host.top().getClass());
		assertEquals("网络错误，请检查网络！", ShadowToast.getTextOfLatestToast());
	}

	/** The login form's forgot link, from the login screen. */
	private static Host forgotPage() throws Exception {
		Host host = Accounts.loginScreen();
		host.tap("fragment_login_btn");
		host.settle();
		host.tap("fragment_login_forgetpwd");
		host.settle();
		return host;
	}
}
