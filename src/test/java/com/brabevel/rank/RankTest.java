/*
 * Robolectric tests of the ranking page, page 2 of the signed-in screen. Each test seeds a test
 * backend with users, study time and portraits, then signs in a new user. The day and week lists
 * are read back row by row as "name|place|change|time" strings, and a row is found by its name
 * prefix. The tests check the order by study time, the signed-in user's own last row, portrait
 * caching, the saved daily ranking, no repeat request on return, portraits on reused rows, and the
 * toast when the server is unreachable.
 */
package com.brabevel.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.Servers;
import com.brabevel.book.Book;
import com.brabevel.http.TUrl;
import com.brabevel.setting.SignedIn;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;
import com.brabevel.perference.TEnviroment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RankTest {

	/**
	 * Runs both before and after every test, so each test starts and ends from what SignedIn.reset
	 * leaves.
	 */
	@Before
	@After
	public void reset() throws Exception {
		SignedIn.reset();
	}

	/** Rows of a ranking list as "name|place|change|time". */
	static List<String> rows(SignedIn s, int listId) {
		ListView lv = (ListView) s.host.top().findViewById(listId);
		ListAdapter a = lv.getAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convert view asks the adapter for a new row, so each row is built as it would
			// be drawn.
			android.view.View v = a.getView(i, null, lv);
			l.add(text(v, R.id.txv_rank_name) + "|" + text(v, R.id.txv_rank_index) + "|" + text(v, R.id.txv_rank_count) + "|"
					+ text(v, R.id.txv_rank_time));
		}
		return l;
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A small JPEG, as a portrait the backend serves. */
	static byte[] jpeg() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	static int indexOf(List<String> rows, String name) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name + "|"))
				return i;
		return -1;
	}

	/** Job 25: the day and week lists are computed from study time, with my own place, portraits, and kept for the day. */
	@Test
	public void ranksFromStudyTime() throws Exception {
		Backend b = Servers.start();
		// The tag is a number below 100000 that keeps these users' names apart from those of other
		// runs.
		String tag = "" + System.nanoTime() % 100000;
		String first = SignedIn.newUser(b, "甲" + tag), second = SignedIn.newUser(b, "乙" + tag);
		// First gets 3000*1000 under 1, second 1200*1000 under 1 and 6000*1000 under 3, so second
		// is expected below first on the day list but above first on the week list.
		b.addStudy(first, 1, 3000 * 1000);
		b.addStudy(second, 1, 1200 * 1000);
		b.addStudy(second, 3, 6000 * 1000);
		b.setPortrait(first, jpeg());

		SignedIn s = new SignedIn("丙" + tag, 0);
		s.page(2);
		List<String> day = rows(s, R.id.slv_rank_week), week = rows(s, R.id.slv_rank_month);
		int f = indexOf(day, "甲" + tag), g = indexOf(day, "乙" + tag);
		// The check fails when either user is missing, because then f or g is -1.
		assertTrue(day.toString(), f >= 0 && f < g);
		assertTrue(day.get(f).contains("|新入榜|"));
		// The signed-in user, with no study, is the last row, at place 0.
		assertEquals("丙" + tag + "|0|没有名次|未学习", day.get(day.size() - 1));
		assertTrue(week.toString(), indexOf(week, "乙" + tag) < indexOf(week, "甲" + tag));

		// The regex takes the path after "GET /portrait/" in the request log, up to a space,
		// comma, "]" or "?"; the portrait must be cached under that name.
		assertTrue(new File(TEnviroment.getCacheDir(), b.requests().toString().replaceAll(".*GET /portrait/([^ ,\\]?]*).*", "$1")).exists());
		String key = Book.id + "_" + User.id + "_" + DateUtil.getDateString(System.currentTimeMillis()) + "_yestodayRank";
		assertTrue(OfflineUtil.getCookie(key).contains("userRanks"));

		// After leaving the page and coming back, the rank.jsp count must not grow and the first
		// user's place must stay the same.
		int asked = Collections.frequency(b.requests(), "GET /API/rank.jsp");
		s.page(0);
		s.page(2);
		assertEquals(asked, Collections.frequency(b.requests(), "GET /API/rank.jsp"));
		assertEquals(indexOf(day, "甲" + tag), indexOf(rows(s, R.id.slv_rank_week), "甲" + tag));
	}

	/** A row the list reuses shows its new user's portrait, downloaded for it, and never a portrait loaded for the row before. */
	@Test
	public void reusedRowShowsItsOwnPortrait() throws Exception {
		Backend b = Servers.start();
		String tag = "" + System.nanoTime() % 100000;
		String first = SignedIn.newUser(b, "甲" + tag), second = SignedIn.newUser(b, "乙" + tag);
		b.addStudy(first, 1, 3000 * 1000);
		b.addStudy(second, 1, 1200 * 1000);
		b.setPortrait(first, jpeg());
		b.setPortrait(second, jpeg());
		SignedIn s = new SignedIn("丙" + tag, 0);
		s.page(2);
		ListView lv = (ListView) s.host.top().findViewById(R.id.slv_rank_week);
		List<String> day = rows(s, R.id.slv_rank_week);
		int f = indexOf(day, "甲" + tag), g = indexOf(day, "乙" + tag), me = day.size() - 1;
		s.host.settle();
		RankItemView row = (RankItemView) lv.getAdapter().getView(f, null, lv);
		File pf = new File(TEnviroment.getCacheDir(), row.rankJson.getString("portrait"));
		File pg = new File(TEnviroment.getCacheDir(), ((RankItemView) lv.getAdapter().getView(g, null, lv)).rankJson.getString("portrait"));
		s.host.settle();
		// Both cached portraits are deleted, so the files exist again only after a new download.
		assertTrue(pf.delete() && pg.delete());
		row = (RankItemView) lv.getAdapter().getView(f, null, lv);
		s.host.settle();
		assertTrue(pf.exists());
		// Passing row as the convert view makes the adapter reuse it for the second user.
		lv.getAdapter().getView(g, row, lv);
		s.host.settle();
		assertTrue(pg.exists());

		row = (RankItemView) lv.getAdapter().getView(f, null, lv);
		lv.getAdapter().getView(me, row, lv); // reused for me, who has no portrait, before the first one's arrived
		android.graphics.drawable.Drawable mine = ((android.widget.ImageView) row.findViewById(R.id.imv_rank_portrait)).getDrawable();
		s.host.settle();
		// The drawable shown for "me" must still be there after settling, so the first user's late
		// portrait must not land on the reused row.
		assertTrue(mine == ((android.widget.ImageView) row.findViewById(R.id.imv_rank_portrait)).getDrawable());
	}

	/** Without the server the page says it got no ranking. */
	@Test
	public void unreachableServer() throws Exception {
		SignedIn s = new SignedIn();
		TUrl.serverAddress = "http://127.0.0.1:9";
		try {
			s.page(2);
			assertEquals("没有获得努力榜数据", ShadowToast.getTextOfLatestToast());
			// This passes when the list is hidden or empty.
			assertFalse(s.host.top().findViewById(R.id.slv_rank_week).isShown()
					&& ((ListView) s.host.top().findViewById(R.id.slv_rank_week)).getCount() > 0);
		} finally {
			// Servers.start runs in finally, so it follows this test even when an assertion fails.
			Servers.start();
		}
	}
}
