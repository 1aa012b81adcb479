package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import android.app.AlertDialog;
import android.widget.ListView;

import com.brabevel.Host;
import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		Servers.start();
		Accounts.fresh();
		String email = Accounts.emailAccount("secret1");
		host = Accounts.loginScreen();
		Accounts.logIn(host, email, "secret1");
		Accounts.awaitLogin(host);
		assertEquals(Towords.class, host.top().getClass());
	}

	/** Job 9: log out in Settings clears the saved password and returns to the login screen. */
	@Test
	public void logOutFromSettings() throws Exception {
		host.tap("sp_title_leftview");
		host.settle();
		ListView sidebar = (ListView) host.find("sidebar_list");
		sidebar.setSelection(4); // a small screen: the user scrolls down to the settings item
		host.settle();
		sidebar.getChildAt(4 - sidebar.getFirstVisiblePosition()).findViewById(R.id.sidebar_item_icon).performClick();
		host.settle();
		host.tap("logout");
		host.settle();
		host.tap("确认注销");
		host.settle();
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals("", OfflineUtil.getCookie("pw"));
	}

	/** Job 9: back on the main screen asks, and confirming ends the app. */
	@Test
	public void quitFromMain() throws Exception {
		host.back();
		host.settle();
		assertTrue(host.shownDialog() instanceof AlertDialog);
		host.tap("确定");
		host.settle();
		assertEquals(null, host.top());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
