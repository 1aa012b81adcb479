package com.brabevel.state;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.login.data.tool.DataMgr;
import com.brabevel.setting.SignedIn;
import com.brabevel.user.User;
import com.brabevel.logs.TLog;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

/** Shared setup of the tests: a fresh user registered on the backend, logged in by the app's own auto-login. */
public class Fresh {
	public static final String PW = "secret12";
	public static String email;
	static int n;

	/** Clears the app statics that outlive a test. */
	public static void reset() throws Exception {
		OfflineUtil.sCacheMap.clear();
		set(OfflineUtil.class, "sp", null);
		set(TState.class, "sStateDialog", null);
		TState.shouldShow = true;
		TLog.Instant().clearHit();
		TowordsApp.dataMgr = new DataMgr();
		User.loginName = User.password = null;
		Punch.weiboPublish = Punch.renrenPublish = Punch.qzonePublish = Punch.qweiboPublish = false;
	}

	static void set(Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, v);
	}

	/** Registers a new e-mail user on the backend and returns its login name. */
	public static String register(String tag) throws Exception {
		Backend b = Servers.start();
		email = tag + System.nanoTime() + "_" + (++n) + "@t.local";
		HttpURLConnection c = (HttpURLConnection) new URL(b.address() + "/API/register.jsp").openConnection();
		c.setDoOutput(true);
		OutputStream o = c.getOutputStream();
		o.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + BaseUtil.MD5(PW).toLowerCase()
				+ "&username=" + tag).getBytes("UTF-8"));
		o.close();
		if (c.getResponseCode() != 200)
			throw new IllegalStateException("register " + c.getResponseCode());
		c.getInputStream().close();
		return email;
	}

	public static Host login(String tag) throws Exception {
		reset();
		register(tag);
		return login();
	}

	/** The last registered user, saved as the last login, started from the launcher until the main screen settles. */
	public static Host login() throws Exception {
		OfflineUtil.setCookie("FIST_LAUNCH", "1");
		OfflineUtil.setCookie("user", email);
		OfflineUtil.setCookie("pw", PW);
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		for (int i = 0; i < 20 && !(host.top() instanceof Towords); i++)
			host.waitFor(1);
		host.settle();
		if (host.tap("回头再说")) // the sound pack offer
			host.settle();
		return host;
	}

	/** Taps the sidebar's icon number i (0 progress ... 4 settings). */
	public static void sidebar(Host host, int i) {
		((Towords) host.top()).slidingPane.openPane();
		host.settle();
		((android.widget.ListView) host.top().findViewById(R.id.sidebar_list)).setSelection(i); // scrolled to, when the short list hides it
		host.settle();
		View icon = icon(host.top().getWindow().getDecorView(), i);
		icon.performClick();
		host.settle();
	}

	private static View icon(View v, int i) {
		if (v.getId() == R.id.sidebar_item_icon && Integer.valueOf(i).equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = icon(((ViewGroup) v).getChildAt(k), i);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Types into the (only) field of the dialog on top and confirms it. */
	public static void answerDialog(Host host, String text) {
		SignedIn.find(host.shownDialog().getWindow().getDecorView(), EditText.class).setText(text);
		host.tap("确定");
		host.settle();
	}
}
