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

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	Backend backend;
	Host host;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		Accounts.fresh();
		host = Accounts.loginScreen();
		host.tap("fragment_register_btn");
		host.settle();
	}

	/** Asks for the SMS code for a phone and fills the phone form. */
	private void phoneForm(String phone, String code) {
		host.type("fragment_register_phonenum", phone);
		host.tap("register_actionbar_next");
		host.settle();
		host.type("fragment_register_authcode", code == null ? backend.smsCode(phone) : code);
		host.type("fragment_register_nickname", Accounts.unique("ph"));
		host.type("fragment_register_password", "phone123");
		host.tap("register_actionbar_register");
		host.settle();
	}

	/** Job 5: the SMS code, a nickname and a password make a phone account, which logs in. */
	@Test
	public void registerByPhone() throws Exception {
		String phone = Accounts.phone();
		phoneForm(phone, null);
		Accounts.awaitLogin(host);
		assertEquals(Towords.class, host.top().getClass());
		assertEquals("86-" + phone, OfflineUtil.getCookie("user"));
		assertTrue(backend.requests().contains("POST /API/sms/getCode.jsp"));
	}

	/** An SMS code that does not match: the server's message shows and no account is made. */
	@Test
	public void wrongSmsCode() throws Exception {
		String phone = Accounts.phone();
		phoneForm(phone, "000000");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals("", OfflineUtil.getCookie("pw"));
	}

	/** Job 6: an email, a nickname and a password make an email account, which logs in. */
	@Test
	public void registerByEmail() throws Exception {
		host.tap("register_switch_email");
		host.settle();
		String email = Accounts.unique("reg") + "@mail.example";
		host.type("fragment_register_address", email);
		host.type("fragment_register_nickname", Accounts.unique("em"));
		host.type("fragment_register_password", "mail123");
		host.tap("register_actionbar_register");
		Accounts.awaitLogin(host);
		assertEquals(Towords.class, host.top().getClass());
		assertEquals(email, OfflineUtil.getCookie("user"));
	}

	/** registerValidate: a short nickname and password are refused before any request. */
	@Test
	public void emailFormRules() throws Exception {
		host.tap("register_switch_email");
		host.settle();
		host.type("fragment_register_address", "bad@mail.example");
		host.type("fragment_register_nickname", "ab");
		host.type("fragment_register_password", "12345");
		int before = backend.requests().size();
		host.tap("register_actionbar_register");
		host.settle();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains("密码必须6-50字符") && toast.contains("名号必须4-12字符"));
		assertEquals(before, backend.requests().size());
	}
}
