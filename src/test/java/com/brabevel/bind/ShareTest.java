package com.brabevel.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.webkit.WebView;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.book.CourseTest;
import com.brabevel.state.Fresh;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Job 33: the day's punch share sends the server's clockOffMsg text (fetched off the main thread) to WeChat, QQ and QZone. */
	@Test
	public void punchShareGoesToWeChatQQAndQZone() throws Exception {
		Host h = Fresh.login("share");
		List<String> fromMain = Servers.sentFromMainThread();
		((Towords) h.top()).punch.showDayPunch(); // the punch circle's action
		h.settle();
		h.tap("微信");
		h.settle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent;
		assertTrue(req.message.title, req.message.title.startsWith("我在背单词坚持了"));
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains("/go.html?u="));
		h.tap("QQ");
		h.settle();
		assertTrue(Tencent.shared.getString("title").startsWith("我在背单词坚持了"));
		Tencent.shared = null;
		h.tap("QQ空间");
		h.settle();
		assertTrue(Tencent.shared.getString("targetUrl").contains("/go.html?u="));
		assertFalse(fromMain.toString(), fromMain.contains("POST /API/clockOffMsg.jsp"));
	}

	/** Job 33: the forum's share link and a course's share icon in the course list publish to a bound Weibo. */
	@Test
	public void forumAndCourseSharesReachBoundWeibo() throws Exception {
		Host h = weiboBound("sharewb");
		h.back();
		h.settle();
		Towords t = (Towords) h.top();
		t.mainContents.setCurrentPage(3);
		h.settle();
		WebView wv = t.mainContents.forum.forumView;
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "towords://share?title=%E5%A5%BD%E5%B8%96&url=http%3A%2F%2Fa.example%2Fp");
		h.settle();
		h.tap("微博");
		h.settle();
		assertTrue(ShadowToast.showedToast("分享成功"));
		h.back(); // the share dialog
		CourseTest.select(h, t, 12);
		h.tap("pop_left"); // the pop's share icon
		h.settle();
		h.tap("微博");
		h.settle();
		List<String> feeds = Servers.start().feeds(Fresh.email);
		assertEquals("好帖http://a.example/p", feeds.get(0));
		assertTrue(feeds.get(1), feeds.get(1).contains("日常高频词汇") && feeds.get(1).endsWith("/go.html?bId=12"));
	}

	/** Job 33: the notice's share icon publishes the notice with the backend's share page to a bound Weibo. */
	@Test
	public void noticeShareLinksTheSharePage() throws Exception {
		Host h = weiboBound("sharenote");
		Servers.start().addNotice("新课程上线");
		try {
			h = Fresh.login(); // the notice shows at the next start
			h.tap("btn_right");
			h.settle();
			h.tap("微博");
			h.settle();
		} finally {
			Servers.start().clearNotices();
		}
		String feed = Servers.start().feeds(Fresh.email).get(0);
		assertTrue(feed, feed.startsWith("新课程上线http://") && feed.contains("/go.html?id="));
	}

	/** A new user on a phone of its own, signed in, with Weibo bound on the settings' connect page. */
	private static Host weiboBound(String tag) throws Exception {
		PunchTest.phoneOfItsOwn();
		Host h = Fresh.login(tag);
		Fresh.sidebar(h, 4);
		h.tap("setting_item_connect");
		h.settle();
		h.tap("binding_item_weibo");
		h.settle();
		return h;
	}
}
