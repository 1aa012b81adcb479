/*
 * Logs a newly made account into the main screen and walks the sliding sidebar. Items 1 to 4 must
 * each put their own page view first in the pager, and the avatar must open the account page.
 */
package com.brabevel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.ViewGroup;
import android.widget.ListView;

import com.brabevel.Host;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.setting.InfoPageActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Fresh keeps the login and other app statics; clearing them after each test keeps the next
	 * test from starting logged in.
	 */
	@After
	public void forget() throws Exception {
		Fresh.forget();
	}

	/** Job 10: the menu slides open, each of its items shows its page, the avatar opens the account page. */
	@Test
	public void menuShowsEachPage() throws Exception {
		Fresh.account();
		Host host = new Host();
		Towords t = Fresh.open(host);
		host.tap("sp_title_leftview");
		host.settle();
		assertTrue(t.slidingPane.isOpen());
		String[] pages = { "GraspPageView", "LinearLayout", "WebView", "SettingView" };
		for (int i = 1; i <= 4; i++) {
			ListView list = (ListView) t.findViewById(R.id.sidebar_list);
			// The item view is built from the adapter rather than taken from the visible rows, so
			// a row scrolled off screen still gets clicked; item 0 is never tried.
			list.getAdapter().getView(i, null, list).findViewById(R.id.sidebar_item_icon).performClick();
			host.settle();
			// Item i is checked against pages[i - 1], so item 1 expects GraspPageView and item 4
			// expects SettingView.
			assertEquals(pages[i - 1], ((ViewGroup) t.findViewById(R.id.vPager)).getChildAt(0).getClass().getSimpleName());
			if (i == 2)
				assertTrue(host.texts().contains("txv_rank_name: 新同学"));
			host.tap("sp_title_leftview");
			host.settle();
		}
		host.tap("sidebar_head_avatar");
		host.settle();
		assertEquals(InfoPageActivity.class, host.top().getClass());
		// The rank request is checked at the end, after item 2's page has shown the account's
		// name.
		assertTrue(Fresh.backend.requests().contains("GET /API/rank.jsp"));
	}
}
