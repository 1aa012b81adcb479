package com.brabevel.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.TextView;
import android.webkit.WebViewClient;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.setting.ReportActivity;
import com.brabevel.setting.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	@After
	public void reset() throws Exception {
		SignedIn.reset();
	}

	/** Job 26: the forum page in the content area, its towords:// links (share, start) and the report page. */
	@Test
	public void forumLinksAndReport() throws Exception {
		SignedIn s = new SignedIn();
		s.page(3);
		Towords t = (Towords) s.host.top();
		WebView wv = t.mainContents.forum.forumView;
		assertTrue(wv.isShown());
		assertEquals(s.backend.address() + "/", shadowOf(wv).getLastLoadedUrl());
		WebViewClient c = shadowOf(wv).getWebViewClient();

		c.shouldOverrideUrlLoading(wv, "towords://share?title=%E6%B5%8B%E8%AF%95&url=http%3A%2F%2Fa.example%2Fp");
		s.host.settle();
		assertNotNull(s.host.shownDialog());
		s.host.back();

		c.shouldOverrideUrlLoading(wv, "towords://start");
		s.host.settle();
		assertEquals(ReciteActivity.class, s.host.top().getClass());
		s.host.back();
		s.host.settle();

		s.page(4);
		s.host.tap("setting_item_report"); // 帮助与反馈
		s.host.settle();
		assertEquals(ReportActivity.class, s.host.top().getClass());
	}

	/** Job 26: a feedback reply puts a red dot on the sidebar logo when the menu opens; towords://slide opens the menu. */
	@Test
	public void unreadReplyAndSlideLink() throws Exception {
		SignedIn s = new SignedIn();
		s.backend.addFeedbackReply(s.email);
		s.page(3); // the menu opened once: the unread count is fetched
		Towords t = (Towords) s.host.top();
		assertTrue(s.backend.requests().contains("GET /API/feedback/unread_count"));
		assertFalse(t.slidingPane.isOpen());
		WebView wv = t.mainContents.forum.forumView;
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "towords://slide");
		s.host.settle();
		assertTrue(t.slidingPane.isOpen());
		CharSequence logo = ((TextView) t.findViewById(R.id.sidebar_towords_logo)).getText();
		assertEquals(1, ((Spanned) logo).getSpans(0, logo.length(), ImageSpan.class).length);
	}

	/** A page that fails to load is replaced by the local blank page, with a message. */
	@Test
	public void errorPage() throws Exception {
		SignedIn s = new SignedIn();
		s.page(3);
		WebView wv = ((Towords) s.host.top()).mainContents.forum.forumView;
		shadowOf(wv).getWebViewClient().onReceivedError(wv, WebViewClient.ERROR_CONNECT, "x", s.backend.address() + "/");
		assertEquals("file:///android_asset/android/blank.html", shadowOf(wv).getLastLoadedUrl());
		assertEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
	}
}
