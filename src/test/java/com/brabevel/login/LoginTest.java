package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		Servers.start();
		Accounts.fresh();
	}

	/** Job 4: an email and password typed on the login screen log in and reach the main screen. */
	@Test
	public void emailLogin() throws Exception {
		String email = Accounts.emailAccount("secret1");
		Host host = Accounts.loginScreen();
		Accounts.logIn(host, email, "secret1");
		Accounts.awaitLogin(host);
		assertEquals(Towords.class, host.top().getClass());
		assertEquals(email, OfflineUtil.getCookie("user"));
		assertTrue(OfflineUtil.getCookie("Info_Login").contains("登陆成功"));
	}

	/** A wrong password: the login fails with the server's message and the login screen stays. */
	@Test
	public void wrongPassword() throws Exception {
		String email = Accounts.emailAccount("secret1");
		Host host = Accounts.loginScreen();
		Accounts.logIn(host, email, "wrong99");
		Accounts.awaitLogin(host);
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", OfflineUtil.getCookie("pw"));
	}

	/** An empty password is refused on the form: no login request is made. */
	@Test
	public void emptyPassword() throws Exception {
		Host host = Accounts.loginScreen();
		int before = Servers.start().requests().size();
		Accounts.logIn(host, "nobody@mail.example", "");
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals("密码不能空\n", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Servers.start().requests().size());
	}
}
