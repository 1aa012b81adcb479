package com.brabevel.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.book.BookRestart;
import com.brabevel.db.WordFactory;
import com.brabevel.recite.Learner;
import com.brabevel.recite.ReciteViewBase;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@After
	public void forget() throws Exception {
		Learner.forget();
	}

	/** The same user's other phone, talking to the server with the session's id. */
	public static JSONObject otherPhone(String api, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Servers.start().address() + "/API/" + api).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("toWords_sId=" + TowordsApp.dataMgr.getLoginShot().getToWords_sId() + "&bookId=" + Book.id + "&" + form)
				.getBytes("UTF-8"));
		out.close();
		return (JSONObject) JSONValue.parse(IOUtils.toString(c.getInputStream(), "UTF-8"));
	}

	public static void sync(Host host) {
		OfflineData.Instance().uploadWordsToServer(true); // as pull-to-refresh does
		host.settle();
	}

	/** Job 22: the answered word is uploaded to dataSync.jsp, the server's newer progress is merged, the version kept. */
	@Test
	public void answersUploadAndServerProgressMerges() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		long id = Learner.answer(host, v, true);
		host.tap("recite_actionbar_back");
		host.settle();
		assertEquals(Towords.class, host.top().getClass());
		long now = System.currentTimeMillis();
		JSONObject r = otherPhone("dataSync.jsp", "v=0&data=" + URLEncoder.encode(id + "|10|0|3|" + now + "|" + now + "|0|1|0|0", "UTF-8"));
		long serverV = (Long) r.get("v");
		int before = Servers.start().requests().size();
		sync(host);
		assertTrue(Servers.start().requests().subList(before, Servers.start().requests().size()).contains("POST /API/dataSync.jsp"));
		assertEquals(10L, Learner.row(id).get("score"));
		assertEquals(1, Learner.row(id).get("favourite"));
		assertEquals(serverV + 1, OfflineData.getLocalVersion());
		assertEquals(0, BookRestart.getRestartCount());
		assertTrue(((String) otherPhone("dataSync.jsp", "v=0").get("data")).startsWith(id + "|"));
	}

	/** A restart count from the server above the local one restarts the book here: grasped words go back to 0. */
	@Test
	public void serverRestartRestartsLocally() throws Exception {
		Host host = Learner.reachMain();
		ReciteViewBase v = Learner.startRecite(host);
		long id = Learner.answer(host, v, true);
		host.tap("recite_actionbar_back");
		host.settle();
		long now = System.currentTimeMillis();
		otherPhone("dataSync.jsp", "v=0&data=" + URLEncoder.encode(id + "|10|0|3|" + now + "|" + now + "|0|0|0|0", "UTF-8"));
		sync(host);
		assertEquals(10L, Learner.row(id).get("score"));
		otherPhone("restart.jsp", "p2=" + Book.id + "&p3=9");
		sync(host);
		assertEquals(1, BookRestart.getRestartCount());
		// grasped here, reset by the local restart; the sync after it brings back the server's 2 (sent from here before)
		assertEquals(2L, Learner.row(id).get("score"));
	}

	/** Fifty answers wait and the server answers with an error page, not JSON: the upload sends them once and ends. */
	@Test
	public void pageReplyEndsTheUpload() throws Exception {
		Host host = Learner.reachMain();
		for (Map m : OfflineData.Instance().getOfflineRightWords(50))
			OfflineData.Instance().saveWordToDB(new WordFactory().CreateByReciteMap(m)); // as each answer saves its word
		int before = Servers.start().requests().size();
		Servers.start().setDownPage("<html><body>502 Bad Gateway</body></html>");
		try {
			sync(host);
		} finally {
			Servers.start().setDownPage(null);
		}
		List<String> requests = Servers.start().requests();
		assertEquals(1, Collections.frequency(requests.subList(before, requests.size()), "POST /API/dataSync.jsp"));
		assertFalse(OfflineData.Instance().uploadIsRunning());
	}
}
