/*
 * Drives the launcher activity for a user with nothing saved and checks the screen order on a
 * first start: the guide comes first, and its start button leads to the login screen.
 */
package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.text.TextUtils;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	/** Job 3: a new user with nothing saved sees the welcome, which sets the first-launch cookie. */
	@Test
	public void newUserSeesWelcomeThenLogin() throws Exception {
		Servers.start();
		Accounts.fresh();
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		assertEquals(GuideActivity.class, host.top().getClass());
		// This check runs while the guide is still on top, so the cookie must already be written
		// when the guide appears, not only after the start tap.
		assertFalse(TextUtils.isEmpty(OfflineUtil.getCookie(Constants.FIRST_LAUNCH)));
		host.tap("guide_btn_start");
		host.settle();
		assertEquals(LoginActivity.class, host.top().getClass());
	}
}
