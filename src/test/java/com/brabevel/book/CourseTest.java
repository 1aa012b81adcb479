package com.brabevel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.main.Fresh;
import com.brabevel.perference.LocalSetting;
import com.brabevel.setting.RechargeActivity;
import com.brabevel.user.User;
import com.brabevel.util.OfflineUtil;
import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	@After
	public void forget() throws Exception {
		Fresh.forget();
	}

	/** Job 11: the first start unpacks the new user's course from the assets, makes its tables and pulls progress and word updates. */
	@Test
	public void firstStartPreparesCourseFiles() throws Exception {
		Fresh.account();
		Fresh.open(new Host());
		File db = new File(LocalSetting.getResourcePath() + "11/offline_11");
		assertTrue(db.exists());
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("select name from sqlite_master where name in ('PARAPHRASE_INFO_11','OfflineWords_11')", null);
		assertEquals(2, c.getCount());
		c.close();
		d.close();
		assertTrue(Fresh.backend.requests().contains("GET /API/getWordsForOffline.jsp"));
		assertTrue(Fresh.backend.requests().contains("POST /API/getModifyWords.jsp"));
	}

	/** Job 12: a free book chosen in the book list becomes the active one; its course files come down. */
	@Test
	public void choosingFreeBookChangesCourse() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		choose(host, t, 12);
		assertEquals(12, TowordsApp.dataMgr.getActivateBookShot().getBookId());
		assertTrue(new File(LocalSetting.getResourcePath() + "12/offline_12").exists());
	}

	/** Job 12: choosing a book while the server is unreachable fails and keeps the book's saved reply for offline use. */
	@Test
	public void unreachableChangeKeepsOfflineBookReply() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		long[] books = { 12, 11, 12 };
		for (int i = 0; i < books.length; i++) {
			if (i == 2) // book 12 again, with the server gone
				com.brabevel.http.TUrl.serverAddress = "http://127.0.0.1:1";
			choose(host, t, books[i]);
			host.tap("回头再说"); // the sound pack offer
			host.settle();
		}
		String saved = OfflineUtil.getCookie("offline_bookInfo_" + User.id + "_12");
		assertTrue(saved, saved.contains("userConfigResult"));
	}

	/** Job 12: a chosen book whose course cannot come down (the server gone after the change) is not marked set up. */
	@Test
	public void unreachableCourseStopsItsSetUp() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		select(host, t, 12);
		host.tap("bs_txv_learn");
		host.settle();
		int sent = Fresh.backend.requests().size();
		((android.app.AlertDialog) host.shownDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // 立即选择
		for (int i = 0; i < 50 && !(host.shownDialog() instanceof android.app.ProgressDialog); i++)
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the change is sent; the course download waits for the main looper
		Servers.awaitRequest(sent, "POST /API/saveUserConfigCombination.jsp");
		com.brabevel.http.TUrl.serverAddress = "http://127.0.0.1:1";
		host.settle();
		assertTrue(host.texts(), com.brabevel.db.TowordsDB.Instance(User.id, 12).showUpdate());
	}

	/** Job 12: a priced book with too few diamonds sends the user to recharge and keeps the course. */
	@Test
	public void pricedBookWithoutDiamondsGoesToRecharge() throws Exception {
		Fresh.account();
		Fresh.backend.setDiamonds(Fresh.email, 10);
		Host host = new Host();
		Towords t = Fresh.open(host);
		select(host, t, 114);
		host.tap("bs_txv_learn");
		host.settle();
		host.tap("立即购买");
		host.settle();
		assertEquals(RechargeActivity.class, host.top().getClass());
		assertEquals(11, TowordsApp.dataMgr.getActivateBookShot().getBookId());
		assertEquals(10, Fresh.backend.getDiamonds(Fresh.email));
	}

	/** Job 11: a course upgrade the login offers is prompted at start; taken, the course is fetched again and no longer offered. */
	@Test
	public void offeredUpgradeIsTaken() throws Exception {
		Fresh.account();
		Fresh.backend.offerUpgrade(Fresh.email, "新版词库已上线");
		Host host = new Host();
		Fresh.open(host);
		assertTrue(host.texts().contains("新版词库已上线"));
		host.tap("立即升级");
		host.settle();
		assertTrue(Fresh.backend.requests().contains("POST /API/bookUpgrade.jsp"));
		assertEquals(null, host.find("课程升级"));
		assertEquals(false, BookUpdrade.shouldUpgrade);
	}

	/** Picks a book in the book list and takes it to learn (学习本课程, then 立即选择). */
	public static void choose(Host host, Towords t, long bid) throws Exception {
		select(host, t, bid);
		host.tap("bs_txv_learn");
		host.settle();
		host.tap("立即选择");
		host.settle();
	}

	/** Opens the book list from the settings page and picks a book as its page does through the bridge. */
	public static void select(Host host, Towords t, long bid) throws Exception {
		t.mainContents.setCurrentPage(4);
		host.settle();
		host.tap("setting_item_lexicon");
		host.settle();
		Dialog list = host.shownDialog();
		Field f = list.getClass().getDeclaredField("mWebView");
		f.setAccessible(true);
		// the bridge the app gave its page, under the name the page calls
		Object bridge = org.robolectric.Shadows.shadowOf((android.webkit.WebView) f.get(list)).getJavascriptInterface("Android");
		Method getBooks = bridge.getClass().getMethod("getBooks");
		getBooks.setAccessible(true);
		String books = (String) getBooks.invoke(bridge);
		for (BookShot b : new Gson().fromJson(books, BookShot[].class))
			if (b.getId() == bid) {
				Method m = bridge.getClass().getMethod("showSelect", String.class);
				m.setAccessible(true);
				m.invoke(bridge, new Gson().toJson(b));
			}
		host.settle();
	}
}
