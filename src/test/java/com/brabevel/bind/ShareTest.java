package com.brabevel.bind;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Towords;
import com.brabevel.state.Fresh;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Job 33: the day's punch share sends the server's clockOffMsg text to WeChat, QQ and QZone. */
	@Test
	public void punchShareGoesToWeChatQQAndQZone() throws Exception {
		Host h = Fresh.login("share");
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
	}
}
