/*
 * Opens the hidden log console from the settings page of a logged-in account and drives it by
 * typing commands. Each command's printed output is checked, and so is where a set value lands in
 * the app's shared preferences.
 */
package com.brabevel.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brabevel.Host;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.state.Fresh;
import com.brabevel.user.User;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

	/**
	 * Types the command and sends it with an Enter key-down, then returns the whole screen's text
	 * after settling, so callers match output with contains rather than by position.
	 */
	static String cmd(Host h, String c) {
		EditText et = (EditText) h.find("etxCmd");
		et.setText(c);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		h.settle();
		return h.texts();
	}

	/** Job 37: the 22nd tap on "check update" opens the console; its commands print and set/get settings. */
	@Test
	public void consoleOpensOnTheTwentySecondTapAndRunsCommands() throws Exception {
		Host h = Fresh.login("console");
		Fresh.sidebar(h, 4);
		// Twenty-one taps first, checked below, so the console must not open before the
		// twenty-second tap.
		for (int i = 0; i < 21; i++)
			h.tap("setting_item_check_update");
		h.settle();
		assertTrue(!(h.top() instanceof TLogPage));
		h.tap("setting_item_check_update");
		h.settle();
		assertEquals(TLogPage.class, h.top().getClass());
		assertTrue(cmd(h, "version").contains("Towords Version 481"));
		assertTrue(cmd(h, "user").contains("user_id: " + User.id));
		assertTrue(cmd(h, "set C_PROBE 7").contains("C_PROBE = 7"));
		assertTrue(cmd(h, "get C_PROBE").contains("C_PROBE = 7"));
		// A lower-case name is stored in the configs preferences under the name followed by the
		// user id and the book id, for example probe plus both ids.
		cmd(h, "set probe 8");
		assertEquals("8", TowordsApp.AppContext.getSharedPreferences("configs", Context.MODE_PRIVATE)
				.getString("probe" + User.id + Book.id, null));
		cmd(h, "exit");
		assertTrue(!(h.top() instanceof TLogPage));
	}
}
