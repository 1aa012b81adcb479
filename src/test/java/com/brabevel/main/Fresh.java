package com.brabevel.main;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import android.content.Intent;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.book.Book;
import com.brabevel.book.BookUpdrade;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

/** Shared setup for the main-screen, book and user tests: a fresh account, saved on the phone, opened to Towords. */
public class Fresh {
	public static Backend backend;
	public static String email;

	/** Makes a new account on the backend, saves its login as the app does after a login, and clears the app's statics. */
	public static String account() throws Exception {
		backend = Servers.start();
		email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		HttpURLConnection c = (HttpURLConnection) new URL(backend.address() + "/API/register.jsp").openConnection();
		c.setDoOutput(true);
		String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ BaseUtil.MD5("secret1").toLowerCase() + "&username=" + URLEncoder.encode("新同学", "UTF-8");
		OutputStream o = c.getOutputStream();
		o.write(body.getBytes("UTF-8"));
		o.close();
		c.getInputStream().close();
		forget();
		return email;
	}

	/** Clears what the app keeps in statics between tests (saved login, cookie cache, guide and plan state). */
	public static void forget() throws Exception {
		OfflineUtil.sCacheMap.clear();
		java.lang.reflect.Field sp = OfflineUtil.class.getDeclaredField("sp");
		sp.setAccessible(true);
		sp.set(null, null);
		User.loginName = null;
		User.password = null;
		UserGuide.isOn = false;
		BookUpdrade.shouldUpgrade = false;
		Book.planDateText = "";
	}

	/** Saves the login and starts the app from its launcher, up to the main screen. */
	public static Towords open(Host host) throws Exception {
		OfflineUtil.setCookie(org.robolectric.RuntimeEnvironment.getApplication(), "FIST_LAUNCH", "1");
		OfflineUtil.setCookie(org.robolectric.RuntimeEnvironment.getApplication(), "user", email);
		OfflineUtil.setCookie(org.robolectric.RuntimeEnvironment.getApplication(), "pw", "secret1");
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		// the launch screen moves on at its countdown's next tick
		host.waitFor(1.5);
		host.settle();
		if (host.find("立即下载") != null) { // the sound pack offer, put off as a user would
			host.tap("回头再说");
			host.settle();
		}
		assertEquals(host.screen(), Towords.class, host.top().getClass());
		return (Towords) host.top();
	}
}
