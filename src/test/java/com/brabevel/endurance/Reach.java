package com.brabevel.endurance;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import android.content.Intent;
import android.view.View;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

/** A user made on the backend with a study history, logged in as a user does, on the progress page. */
class Reach {
	static Backend backend;

	/** metDays past days with the 10-minute plan met (3 a level: 12 give B1); todayMs studied today; the diamonds the user holds. */
	static Host towords(String email, int metDays, long todayMs, int diamonds) throws Exception {
		backend = Servers.start();
		forget();
		HttpURLConnection c = (HttpURLConnection) new URL(backend.address() + "/API/register.jsp").openConnection();
		c.setDoOutput(true);
		String pw = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("secret1".getBytes())));
		OutputStream out = c.getOutputStream();
		out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&username=tester&password=" + pw).getBytes());
		out.close();
		c.getInputStream().close();
		for (int d = 1; d <= metDays; d++)
			backend.addStudy(email, d, 10 * 60 * 1000);
		backend.addStudy(email, 0, todayMs);
		backend.setDiamonds(email, diamonds);

		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		for (String id : new String[] { "guide_btn_start", "fragment_login_btn" }) {
			host.tap(id);
			host.settle();
		}
		host.type("fragment_login_username", email);
		host.type("fragment_login_password", "secret1");
		host.tap("login_actionbar_login");
		host.settle();
		for (int i = 0; i < 10 && host.top().getClass() != Towords.class; i++)
			host.waitFor(1); // the boot screen counts down
		host.settle();
		if (host.find("立即下载") != null) { // the sound pack offer
			host.tap("回头再说");
			host.settle();
		}
		assertEquals(Towords.class, host.top().getClass());
		return host;
	}

	/** Drops the app statics a test in this JVM leaves behind (a logged-in user, cached cookies, the week). */
	static void forget() throws Exception {
		User.loginName = User.password = User.name = null;
		LocalSetting.offlineMode = false;
		OfflineUtil.sCacheMap.clear();
		Field sp = OfflineUtil.class.getDeclaredField("sp");
		sp.setAccessible(true);
		sp.set(null, null);
		WeekData.sInst = null;
		WeekData.shouldReload = false;
		RechargeUtils.mCurrentDiamondCount = -1;
	}

	static String text(Host host, String id) {
		View v = host.find(id);
		return v == null ? null : ((android.widget.TextView) v).getText().toString();
	}
}
