package com.brabevel.setting;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

/** A fresh user, registered on the backend replacement, whom the app logs in automatically and takes to the main screen. */
public class SignedIn {
	static int n;
	public final Backend backend;
	public final String email;
	public final Host host = new Host();

	public SignedIn() throws Exception {
		this(null, 0);
	}

	/** name: the user name, or null for one made up; diamonds: the balance the server holds for the user. */
	public SignedIn(String name, int diamonds) throws Exception {
		backend = Servers.start();
		email = newUser(backend, name == null ? "用户" + n : name);
		backend.setDiamonds(email, diamonds);
		User.loginName = null;
		LocalSetting.offlineMode = false;
		RechargeUtils.mCurrentDiamondCount = -1;
		OfflineUtil.setCookie("FIST_LAUNCH", "1");
		OfflineUtil.setCookie("user", email);
		OfflineUtil.setCookie("pw", "secret1");
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		for (int i = 0; i < 30 && !(host.top() instanceof Towords); i++)
			host.waitFor(1);
		if (!(host.top() instanceof Towords))
			throw new IllegalStateException("not logged in: " + host.screen());
		host.settle();
		if (host.find("立即下载") != null) { // the sound pack offer
			host.tap("回头再说");
			host.settle();
		}
	}

	/** Forgets the login and cookies a test leaves in the app's statics (Robolectric resets only the prefs files). */
	public static void reset() throws Exception {
		User.loginName = null;
		User.password = null;
		LocalSetting.offlineMode = false;
		OfflineUtil.sCacheMap.clear();
		java.lang.reflect.Field sp = OfflineUtil.class.getDeclaredField("sp");
		sp.setAccessible(true);
		sp.set(null, null);
	}

	/** Taps the sidebar item at the position (0 progress, 1 word book, 2 ranks, 3 forum, 4 settings). */
	public void page(int position) {
		((Towords) host.top()).slidingPane.openPane();
		host.settle();
		ListView list = (ListView) host.top().findViewById(R.id.sidebar_list);
		list.setSelection(position); // scrolled to, when the short list hides it
		host.settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View icon = list.getChildAt(i).findViewById(R.id.sidebar_item_icon);
			if (Integer.valueOf(position).equals(icon.getTag()))
				icon.performClick();
		}
		host.settle();
	}

	/** Sets the number picker of the dialog on top and confirms. */
	public void pick(int value) {
		Dialog d = host.shownDialog();
		find(d.getWindow().getDecorView(), NumberPicker.class).setValue(value);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Registers a user with the server (as the app's e-mail registration does); returns the login name. */
	public static String newUser(Backend b, String name) throws Exception {
		String email = "u" + System.nanoTime() + "x" + (++n) + "@test.local";
		register(b, email, "secret1", name);
		return email;
	}

	static void register(Backend b, String email, String pw, String name) throws Exception {
		StringBuilder md5 = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(pw.getBytes("UTF-8")))
			md5.append(String.format("%02x", x));
		HttpURLConnection c = (HttpURLConnection) new URL(b.address() + "/API/register.jsp").openConnection();
		c.setDoOutput(true);
		OutputStream o = c.getOutputStream();
		o.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + md5 + "&username="
				+ URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		o.close();
		if (c.getResponseCode() != 200)
			throw new IllegalStateException("register: " + c.getResponseCode());
		c.getInputStream().close();
	}
}
