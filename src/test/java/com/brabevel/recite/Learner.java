package com.brabevel.recite;

import java.util.Map;

import android.content.Intent;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.db.TowordsDB;
import com.brabevel.perference.LocalSetting;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

/** A fresh user registered by email through the app, on the main screen; and the reciting steps the tests share. */
public class Learner {
	static int n;
	public static String name;

	/** The app's statics outlive a test: no saved login, no sound pack opened, empty queues, no guide. */
	public static void forget() throws Exception {
		Servers.start().setNewbie(true);
		com.brabevel.user.UserGuide.isOn = false;
		OfflineUtil.sCacheMap.clear();
		for (java.lang.reflect.Field f : new java.lang.reflect.Field[] { OfflineUtil.class.getDeclaredField("sp"),
				com.brabevel.sound.Sound.class.getDeclaredField("_sound") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		com.brabevel.user.User.loginName = null;
		WordQueue.Instant().clear();
		LocalSetting.offlineMode = false;
		Constants.getWords = false;
		Constants.saveParams = "";
	}

	/** A fresh user on the main screen, having declined the sound pack the main screen offers at its start. */
	public static Host reachMain() throws Exception {
		Host host = reachMainWithPrompt();
		host.tap("回头再说");
		host.settle();
		return host;
	}

	public static Host reachMainWithPrompt() throws Exception {
		forget();
		Servers.start().setNewbie(false); // past the new user's guide and its unknown-word test
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		host.settle();
		host.tap("guide_btn_start");
		host.settle();
		host.tap("fragment_register_btn");
		host.settle();
		host.tap("register_switch_email");
		host.settle();
		name = "lrn" + (System.nanoTime() / 1000 % 1000000) + n++;
		host.type("fragment_register_address", name + "@a.cn");
		host.type("fragment_register_nickname", name);
		host.type("fragment_register_password", "abc123");
		host.tap("register_actionbar_register");
		host.settle();
		// the boot screen moves on at its countdown's next tick
		for (int i = 0; i < 20 && !(host.top() instanceof com.brabevel.Towords); i++)
			host.waitFor(1);
		return host;
	}

	/** The main screen's start button. */
	public static ReciteViewBase startRecite(Host host) {
		host.tap("imb_title_right");
		host.settle();
		return host.top() instanceof ReciteActivity ? ((ReciteActivity) host.top()).mReciteViewBase : null;
	}

	/** Taps the right choice, or a wrong one; returns the word asked. */
	public static long answer(Host host, ReciteViewBase v, boolean right) {
		long id = v.nowWord.wordId;
		host.tap("recite_selected_" + "abcd".charAt(right ? v.ansNumber : (v.ansNumber + 1) % 4));
		host.settle();
		return id;
	}

	/** The word's row in the book DB (offline table). */
	public static Map row(long wordId) {
		return TowordsDB.Instance().getWordByCondition("o.wordId=" + wordId);
	}
}
