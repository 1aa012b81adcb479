package com.brabevel.login;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import android.content.Intent;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.http.TUrl;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.umeng.update.UmengUpdateAgent;

/** Shared setup of the account tests: fresh names, an account made on the backend, the app's user statics cleared. */
class Accounts {
	static int seq = (int) (System.nanoTime() % 1000000);

	static String unique(String prefix) {
		return prefix + (++seq);
	}

	/** An 11-digit mobile number not used before in this JVM. */
	static String phone() {
		return "139" + String.format("%08d", (++seq) % 100000000);
	}

	/** Makes an email account on the backend through its register API, and returns the email. */
	static String emailAccount(String password) throws Exception {
		String email = unique("u") + "@mail.example";
		post("/API/register.jsp", "email=" + URLEncoder.encode(email, "UTF-8") + "&phoneNum=&username=" + unique("nick")
				+ "&password=" + BaseUtil.MD5(password).toLowerCase(), "注册成功");
		return email;
	}

	/** Makes a phone account on the backend (SMS code, then register), and returns the 11-digit number. */
	static String phoneAccount(String password) throws Exception {
		String phone = phone();
		post("/API/sms/getCode.jsp", "token=t&phoneNum=" + phone, "验证码已发送");
		post("/API/register.jsp", "email=&phoneNum=86-" + phone + "&username=" + unique("nick") + "&captcha="
				+ Servers.start().smsCode(phone) + "&password=" + BaseUtil.MD5(password).toLowerCase(), "注册成功");
		return phone;
	}

	private static void post(String path, String body, String expect) throws Exception {
		Servers.start();
		HttpURLConnection c = (HttpURLConnection) new URL(TUrl.serverAddress + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		if (!reply.contains(expect))
			throw new IllegalStateException(reply);
	}

	/** Forgets the user the app holds in memory (these statics outlive a test). */
	static void forgetUser() {
		User.loginName = null;
		User.password = null;
		User.name = null;
	}

	/** Before a test: no user in memory, online, and the cookie cache, prefs handle and update listener of an earlier test dropped. */
	static void fresh() throws Exception {
		forgetUser();
		LocalSetting.offlineMode = false;
		OfflineUtil.sCacheMap.clear();
		UmengUpdateAgent.setUpdateListener(null); // the update check's answer a settings page of an earlier test still takes
		Field sp = OfflineUtil.class.getDeclaredField("sp");
		sp.setAccessible(true);
		sp.set(null, null);
	}

	/** The login screen as the app opens it once the welcome was seen: from the launcher, no login saved. */
	static Host loginScreen() {
		OfflineUtil.setCookie(Constants.FIRST_LAUNCH, System.currentTimeMillis());
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		if (!(host.top() instanceof LoginActivity))
			throw new IllegalStateException(host.screen());
		return host;
	}

	/** Lets a login run on: the launch and boot screens wait for the reply and their countdown's next tick; the main screen's sound pack offer is put off. */
	static void awaitLogin(Host host) {
		host.settle();
		for (int i = 0; i < 20 && (host.top() instanceof LaunchActivity || host.top() instanceof BootActivity); i++)
			host.waitFor(1);
		if (host.top() instanceof Towords && host.find("立即下载") != null) { // the sound pack offer, put off
			host.tap("回头再说");
			host.settle();
		}
	}

	/** From the login screen: opens the login form, types the account and taps log in. */
	static void logIn(Host host, String name, String password) {
		host.tap("fragment_login_btn");
		host.settle();
		host.type("fragment_login_username", name);
		host.type("fragment_login_password", password);
		host.tap("login_actionbar_login");
		host.settle();
	}
}
