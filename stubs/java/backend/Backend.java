/*
 * Stand-in for the app's own server (and the few pages of the sign-in services the app fetches), on the JDK's
 * com.sun.net.httpserver. All state lives in memory; every reply is computed from it. Billing is a stand-in that
 * never credits. Data: stubs/data (system property backend.data). Encrypted values use the app's DesUtil, whose
 * AES/ECB/PKCS7Padding needs BouncyCastle on the class path (it is registered here when present).
 * Alone: java -cp <classes>:bcprov.jar:json-simple.jar backend.Backend [port]
 */
package backend;

import com.brabevel.util.DesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Backend {
	static final String[] LEVELS = { "A1", "A2", "A3", "A4", "B1", "B2", "B3", "B4", "C1", "C2", "C3", "C4", "D1", "D2",
			"D3", "D4" };
	static final long NEW_USER_BOOK = 11;
	static final int DAILY_FREE_SEC = 30 * 60;
	static final int PUNCH_BONUS = 2;
	static final String WORDS_DATE = "20140101"; // MODIFY_TIME of every word in the book DB zips

	static class Word {
		long id;
		String body, mark, mark2, zh, usageEn, usageZh;
	}

	static class BookInfo {
		long id;
		String name, category, booktype, publisher, intro;
		int price, discount, difficulty;
		List<Word> words = new ArrayList<Word>();
		byte[] dbZip, ukZip, usZip;
		String ukMd5, usMd5;
	}

	static class User {
		long id, bookId = NEW_USER_BOOK, createTime = System.currentTimeMillis();
		String loginName, pw, userName, email = "", mobile = "", portrait = "";
		int diamonds, soundType = 2, freeBoughtSec, unread, type = 1;
		int[] ad = { 0, 0, 0 }; // adType, adPos, itb
		float unknownRate = -1;
		String lastPunch = "";
		String upgradeDes; // a course upgrade offered at login until the user takes it; null: none
		int[] week = { 600, 600, 600, 600, 600, 600, 600 }; // Monday first, seconds, 0 = rest
		Map<String, Integer> dayPlan = new HashMap<String, Integer>(); // yyyyMMdd -> seconds (one day only)
		Map<Long, String> planDate = new HashMap<Long, String>();
		Map<Long, Integer> restart = new HashMap<Long, Integer>();
		Map<Long, Boolean> owned = new HashMap<Long, Boolean>();
		Map<String, String[]> binds = new HashMap<String, String[]>(); // bindFrom -> {bindId, token, name}
		TreeMap<String, Long> studyMs = new TreeMap<String, Long>(); // yyyyMMdd -> ms
		List<String> feeds = new ArrayList<String>();
		List<Long> handed = new ArrayList<Long>(); // twLite words in the app's online queue: handed out, not answered yet
	}

	/** Progress of one word: score, wrong, right, modifyTime, graspTime, signal, favourite, todayParam, roundNum, version, firstTime */
	static final int SCORE = 0, WRONG = 1, RIGHT = 2, MODIFY = 3, GRASP = 4, SIGNAL = 5, FAV = 6, TODAY = 7, ROUND = 8,
			VER = 9, FIRST = 10;

	private HttpServer server;
	private final File dataDir = new File(System.getProperty("backend.data", "stubs/data"));
	private final Map<Long, Word> words = new LinkedHashMap<Long, Word>();
	private final Map<Long, BookInfo> books = new LinkedHashMap<Long, BookInfo>();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Map<Long, long[]>> progress = new HashMap<String, Map<Long, long[]>>(); // uid:bid
	private final Map<String, Long> versions = new HashMap<String, Long>();
	private final Map<String, String> smsCodes = new HashMap<String, String>(); // 11-digit phone -> code
	private final Map<String, byte[]> portraits = new HashMap<String, byte[]>();
	private final Map<String, String[]> snsCodes = new HashMap<String, String[]>(); // code/token -> {from, id, name}
	private final List<String> notices = new ArrayList<String>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** A test's probe: given "METHOD /path" on the server's thread as each request arrives, while its sender waits. */
	public volatile java.util.function.Consumer<String> onRequest;
	private final SecureRandom random = new SecureRandom();
	private int localTowords = 1; // the gate sent to users past the new-user program: 1 local queue, 0 answers through twLite
	private boolean newbie = true; // false: users with no progress get no new-user guide either
	private String downPage; // while set, every API call is answered with this page, as by a proxy in front of a server that is down

	public static Backend start(int port) throws Exception {
		if (Security.getProvider("BC") == null) {
			try {
				Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
			} catch (Exception e) {
				System.err.println("backend: BouncyCastle missing, encrypted values will be empty");
			}
		}
		Backend b = new Backend();
		b.load();
		b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) {
				b.serve(ex);
			}
		});
		b.server.setExecutor(Executors.newCachedThreadPool());
		b.server.start();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String address() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend listening on " + b.address());
	}

	// ---- for tests (no HTTP endpoint sets a balance) ----
	public synchronized void setDiamonds(String loginName, int n) {
		findUser(loginName).diamonds = n;
	}

	public synchronized int getDiamonds(String loginName) {
		return findUser(loginName).diamonds;
	}

	/** Study time of a user's day, daysAgo days before today (the app's own uploads add it the same way). */
	public synchronized void addStudy(String loginName, int daysAgo, long ms) {
		addStudy(findUser(loginName), addDays(today(), -daysAgo), ms);
	}

	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone11(phone));
	}

	public synchronized void setLocalTowords(int v) {
		localTowords = v;
	}

	public synchronized void offerUpgrade(String loginName, String des) {
		findUser(loginName).upgradeDes = des;
	}

	public synchronized void setDownPage(String page) {
		downPage = page;
	}

	public synchronized void setNewbie(boolean v) {
		newbie = v;
	}

	public synchronized void addNotice(String text) {
		notices.add(text);
	}

	public synchronized void clearNotices() {
		notices.clear();
	}

	/** The ad reply this user gets at login: ad type (1 Domob, 2 own), position bits (1 splash, 2 popup, 4 banner), Taobao button. */
	public synchronized void setAd(String loginName, int adType, int adPos, int itb) {
		findUser(loginName).ad = new int[] { adType, adPos, itb };
	}

	public synchronized void setUserType(String loginName, int type) {
		findUser(loginName).type = type;
	}

	public synchronized void addFeedbackReply(String loginName) {
		findUser(loginName).unread++;
	}

	/** A portrait, as the app's upload would store it. */
	public synchronized void setPortrait(String loginName, byte[] jpeg) {
		User u = findUser(loginName);
		u.portrait = u.id + "_" + System.currentTimeMillis() + ".jpg";
		portraits.put(u.portrait, jpeg);
	}

	/** What the user published through send_feed. */
	public synchronized List<String> feeds(String loginName) {
		return new ArrayList<String>(findUser(loginName).feeds);
	}

	/** "METHOD /path" of every request so far. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public List<String> events() {
		return new ArrayList<String>(events);
	}

	// ---- data ----
	private void load() throws Exception {
		for (String[] f : tsv("words.tsv")) {
			Word w = new Word();
			w.id = Long.parseLong(f[0]);
			w.body = f[1];
			w.mark = f[2];
			w.mark2 = f[3];
			w.zh = f[4];
			w.usageEn = f[5];
			w.usageZh = f[6];
			words.put(w.id, w);
		}
		for (String[] f : tsv("books.tsv")) {
			BookInfo b = new BookInfo();
			b.id = Long.parseLong(f[0]);
			b.name = f[1];
			b.category = f[2];
			b.price = Integer.parseInt(f[3]);
			b.discount = Integer.parseInt(f[4]);
			b.booktype = f[5];
			b.publisher = f[6];
			b.difficulty = Integer.parseInt(f[7]);
			for (Word w : words.values())
				if (w.id >= Long.parseLong(f[8]) && w.id <= Long.parseLong(f[9]))
					b.words.add(w);
			b.intro = f[10];
			b.dbZip = Files.readAllBytes(new File(dataDir, "offline_" + b.id + ".zip").toPath());
			b.ukZip = soundZip(b, false);
			b.usZip = soundZip(b, true);
			b.ukMd5 = md5(b.ukZip);
			b.usMd5 = md5(b.usZip);
			books.put(b.id, b);
		}
	}

	private List<String[]> tsv(String name) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
			if (line.length() > 0 && !line.startsWith("#"))
				rows.add(line.split("\t"));
		return rows;
	}

	/** Placeholder mp3: one silent MPEG-1 layer 3 frame plus an ID3v1 tag naming the word. */
	static byte[] mp3(String word) {
		byte[] b = new byte[417 + 128];
		b[0] = (byte) 0xFF;
		b[1] = (byte) 0xFB;
		b[2] = (byte) 0x90;
		b[3] = (byte) 0x64;
		byte[] tag = ("TAG" + word).getBytes(StandardCharsets.UTF_8);
		System.arraycopy(tag, 0, b, 417, Math.min(tag.length, 33));
		return b;
	}

	/** Inverse of Sound.decrypt: XOR with the key, then swap the byte pairs. */
	static byte[] scramble(byte[] d) {
		byte[] x = { 28, 76, 93, 79, -1 };
		int[] swap = { 0, 100, 1, 200, 2, 300, 3, 400, 4, 500, 5, 123, 6, 432, 7, 456, 8, 643, 9, 765 };
		byte[] r = d.clone();
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (r[i] ^ x[i % x.length]);
		for (int i = 0; i < swap.length; i += 2)
			if (swap[i] < r.length && swap[i + 1] < r.length) {
				byte t = r[swap[i]];
				r[swap[i]] = r[swap[i + 1]];
				r[swap[i + 1]] = t;
			}
		return r;
	}

	private byte[] soundZip(BookInfo b, boolean us) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (Word w : b.words) {
			String word = w.body.toLowerCase();
			ZipEntry e = new ZipEntry(word.charAt(0) + "/" + (us ? "-$-" : "") + word + ".mp3");
			e.setTime(0);
			zos.putNextEntry(e);
			zos.write(us ? scramble(mp3(word)) : mp3(word));
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}

	static String md5(byte[] b) {
		try {
			return DesUtil.HexEncode(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			return "";
		}
	}

	// ---- helpers ----
	static String day(long ms) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(ms));
	}

	static String today() {
		return day(System.currentTimeMillis());
	}

	static String addDays(String d, int n) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyyMMdd").parse(d));
			c.add(Calendar.DATE, n);
			return day(c.getTimeInMillis());
		} catch (Exception e) {
			return d;
		}
	}

	static String enc(Object o) {
		return DesUtil.encryptK1(String.valueOf(o));
	}

	static String phone11(String p) {
		return p == null ? "" : p.startsWith("86-") ? p.substring(3) : p;
	}

	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return DesUtil.HexEncode(b);
	}

	private User findUser(String loginName) {
		for (User u : loginName == null ? new ArrayList<User>() : users)
			if (u.loginName.equals(loginName.toLowerCase()))
				return u;
		return null;
	}

	private User newUser(String loginName, String pw, String userName) {
		User u = new User();
		u.id = 1000 + users.size() + 1;
		u.loginName = loginName.toLowerCase();
		u.pw = pw;
		u.userName = userName == null || userName.length() == 0 ? "拓客" + u.id : userName;
		users.add(u);
		return u;
	}

	private Map<Long, long[]> prog(User u, long bid) {
		Map<Long, long[]> m = progress.get(u.id + ":" + bid);
		if (m == null)
			progress.put(u.id + ":" + bid, m = new HashMap<Long, long[]>());
		return m;
	}

	private long nextVersion(User u, long bid) {
		Long v = versions.get(u.id + ":" + bid);
		v = v == null ? 1 : v + 1;
		versions.put(u.id + ":" + bid, v);
		return v;
	}

	private long version(User u, long bid) {
		Long v = versions.get(u.id + ":" + bid);
		return v == null ? 0 : v;
	}

	private BookInfo book(long id) {
		BookInfo b = books.get(id);
		return b == null ? books.get(NEW_USER_BOOK) : b;
	}

	private int grasped(User u, long bid) {
		int n = 0;
		for (long[] r : prog(u, bid).values())
			if (r[SCORE] >= 10)
				n++;
		return n;
	}

	private void addStudy(User u, String d, long ms) {
		if (ms > 0) {
			Long t = u.studyMs.get(d);
			u.studyMs.put(d, (t == null ? 0 : t) + ms);
		}
	}

	private long studySec(User u, String from, String to) { // days from..to inclusive
		long ms = 0;
		for (Map.Entry<String, Long> e : u.studyMs.subMap(from, true, to, true).entrySet())
			ms += e.getValue();
		return ms / 1000;
	}

	private int planSec(User u, String d) {
		if (u.dayPlan.containsKey(d))
			return u.dayPlan.get(d);
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyyMMdd").parse(d));
			return u.week[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7];
		} catch (Exception e) {
			return 0;
		}
	}

	/** One level up for every three days on which the plan was met, up to d (exclusive). */
	private String level(User u, String d) {
		int met = 0;
		for (Map.Entry<String, Long> e : u.studyMs.headMap(d, false).entrySet()) {
			int p = planSec(u, e.getKey());
			if (p > 0 && e.getValue() / 1000 >= p)
				met++;
		}
		return LEVELS[Math.min(LEVELS.length - 1, met / 3)];
	}

	private long freeSec(User u) {
		return Math.max(0, DAILY_FREE_SEC + u.freeBoughtSec - studySec(u, today(), today()));
	}

	/** The planned end day: the user's plan date for the book, else the day the remaining words are learnt at 20 s a word. */
	private String endDay(User u) {
		String pd = u.planDate.get(u.bookId);
		if (pd != null && pd.length() == 10)
			return pd.replace("-", "");
		int left = book(u.bookId).words.size() - grasped(u, u.bookId);
		String d = today();
		for (int i = 0; i < 365 && left > 0; i++, d = addDays(d, 1))
			left -= planSec(u, d) / 20;
		return d;
	}

	private String firstDay(User u) {
		String created = day(u.createTime);
		return u.studyMs.isEmpty() || u.studyMs.firstKey().compareTo(created) > 0 ? created : u.studyMs.firstKey();
	}

	private JSONArray timeline(User u, String from) {
		JSONArray r = new JSONArray();
		String first = firstDay(u), end = endDay(u), prev = null;
		if (end.compareTo(today()) < 0)
			end = today();
		for (String d = first; d.compareTo(end) <= 0; d = addDays(d, 1)) {
			String lv = level(u, d.compareTo(today()) > 0 ? addDays(today(), 1) : d);
			String hint = d.equals(first) ? "q" : d.equals(end) ? "r"
					: prev != null && !prev.equals(lv) ? "a-" + lv : "";
			prev = lv;
			int learnt = 0, grasped = 0;
			for (long[] w : prog(u, u.bookId).values()) {
				if (w[FIRST] > 0 && day(w[FIRST]).equals(d))
					learnt++;
				if (w[GRASP] > 0 && day(w[GRASP]).equals(d))
					grasped++;
			}
			if (d.compareTo(from) >= 0)
				r.add(d + "|" + lv + "|" + studySec(u, d, d) + "|" + planSec(u, d) + "|" + hint + "|" + learnt + "|" + grasped);
		}
		return r;
	}

	private String weekPlan(User u) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 7; i++)
			s.append(i > 0 ? "," : "").append(u.week[i]);
		return s.toString();
	}

	private JSONObject levelInfo(User u) {
		JSONObject r1 = new JSONObject();
		String lv = level(u, today());
		r1.put("r1a", enc(lv));
		r1.put("r1b", enc(freeSec(u)));
		String before = level(u, addDays(today(), -1));
		r1.put("r1c", enc(before.equals(lv) ? "" : "a-" + lv));
		JSONObject msg = new JSONObject();
		msg.put("a", "恭喜升级到%s级");
		msg.put("b", "降级到%s级");
		msg.put("c", "坚持下去，明天可升到%s级");
		msg.put("q", "开始背单词的第一天");
		msg.put("r", "预计背完本书的日子");
		msg.put("f", "今日任务已完成，继续加油");
		r1.put("r1d", msg);
		r1.put("r1e", 0);
		r1.put("r1f", null);
		r1.put("r1g", enc("f"));
		r1.put("r1h", 0);
		r1.put("r1i", weekPlan(u));
		r1.put("r1j", u.unknownRate);
		return r1;
	}

	private JSONObject activeBook(User u) {
		BookInfo b = book(u.bookId);
		JSONObject o = new JSONObject();
		o.put("bookId", b.id);
		o.put("userId", u.id);
		o.put("nameZh", b.name);
		o.put("wordCount", b.words.size());
		o.put("reviews", String.valueOf(grasped(u, b.id)));
		String pd = u.planDate.get(b.id);
		o.put("planDate", pd == null ? "" : pd);
		o.put("state", state(u));
		o.put("ref", 0);
		o.put("skillType", 1);
		o.put("modifyTime", System.currentTimeMillis());
		o.put("createTime", u.createTime);
		o.put("classNo", 0);
		o.put("reviewTime", "");
		o.put("onceTimeElapsed", "0");
		o.put("unknowRate", String.valueOf(Math.max(0, u.unknownRate)));
		o.put("unknowTimes", 0);
		o.put("helperA", "");
		return o;
	}

	/** 1 study, 2 rush (all mastered); review (3, 4) is the removed 总复习, which the app's state dialog only continues. */
	private int state(User u) {
		BookInfo b = book(u.bookId);
		return grasped(u, b.id) >= b.words.size() ? 2 : 1;
	}

	private JSONArray bookShots(User u) {
		JSONArray a = new JSONArray();
		int sort = 0;
		for (BookInfo b : books.values()) {
			JSONObject o = new JSONObject();
			o.put("id", b.id);
			o.put("nameZh", b.name);
			o.put("des", b.intro);
			o.put("intro", b.intro);
			o.put("category", b.category);
			o.put("logo", "");
			o.put("classSize", 1);
			o.put("wordCount", b.words.size());
			o.put("grasped", grasped(u, b.id));
			o.put("difficulty", b.difficulty);
			o.put("state", b.id == u.bookId ? 1 : 0);
			o.put("sort", sort++);
			o.put("soundtype", u.soundType);
			String pd = u.planDate.get(b.id);
			o.put("planDate", pd == null ? "" : pd);
			o.put("price", b.price);
			o.put("discount", b.discount);
			o.put("buy", b.price == 0 || u.owned.containsKey(b.id) ? 365 : 0);
			o.put("booktype", b.booktype);
			o.put("publisher", b.publisher);
			o.put("shareInfo", "我在背单词学习《" + b.name + "》：" + b.intro + "，");
			o.put("shareUrl", address() + "/go.html");
			o.put("sharePic", address() + "/bookpic/" + b.id + ".png");
			a.add(o);
		}
		return a;
	}

	private JSONObject gate(User u) {
		JSONObject g = new JSONObject();
		// no progress on the book and no unknown-word rate yet: a course chosen after the test is recited as usual
		boolean fresh = newbie && prog(u, u.bookId).isEmpty() && u.unknownRate < 0;
		g.put("newbiePrompt", fresh ? 1 : 0);
		g.put("newbieProgram", fresh ? 1 : 0);
		g.put("localTowords", fresh ? 0 : localTowords); // the new-user program (its unknown-word test) runs online
		return g;
	}

	private boolean isUS(User u) {
		long b = u.bookId;
		return u.soundType == 1 || b == 114 || b == 1001 || b == 1042 || b == 1061 || b == 1141;
	}

	private JSONObject schedule(User u) {
		JSONObject s = new JSONObject();
		s.put("suggestedTime", u.planDate.get(u.bookId) == null ? (long) planSec(u, today()) : suggestedSec(u));
		s.put("T", 20000L);
		s.put("state", state(u));
		try { // only a date the user agreed on; without one the app asks for it (or runs the new-user guide)
			if (u.planDate.get(u.bookId) != null)
				s.put("planDate", new SimpleDateFormat("yyyyMMdd").parse(endDay(u)).getTime());
		} catch (Exception e) {
			s.put("planDate", 0L);
		}
		s.put("createTime", u.createTime);
		JSONArray map = new JSONArray();
		for (int r = 0; r <= 100; r++) { // percent of users whose unknown rate is above r
			int n = 0, above = 0;
			for (User o : users)
				if (o.unknownRate >= 0) {
					n++;
					if (o.unknownRate > r)
						above++;
				}
			map.add(n == 0 ? 100 - r : 100 * above / n);
		}
		s.put("unknownRateMap", map);
		return s;
	}

	/**
	 * The day's time (s) to finish the book by the agreed date, reckoned as the app's SuggestTime.calcLocal does: words
	 * left × T (20 s) × (2 + (answers per grasped word once missed − 2) × unknown rate) over the days left, at least 15 minutes.
	 */
	private long suggestedSec(User u) {
		int days = 0, missed = 0, left = book(u.bookId).words.size() - grasped(u, u.bookId);
		for (String d = today(), end = endDay(u); d.compareTo(end) < 0; d = addDays(d, 1))
			days++;
		if (days <= 0 || left <= 0)
			return planSec(u, today());
		double answers = 0;
		for (long[] w : prog(u, u.bookId).values())
			if (w[SCORE] >= 10 && w[WRONG] > 0 && w[GRASP] > 1000) {
				missed++;
				answers += w[WRONG] + w[RIGHT];
			}
		double times = missed == 0 ? 15 : answers / missed;
		return Math.max(900, Math.round(left * 20 * (2 + (times - 2) * (u.unknownRate < 0 ? 60 : u.unknownRate) / 100) / days));
	}

	private JSONObject bookReply(User u) {
		JSONObject r = new JSONObject();
		BookInfo b = book(u.bookId);
		r.put("books", bookShots(u));
		JSONObject uc = new JSONObject();
		uc.put("book", activeBook(u));
		uc.put("isUS", isUS(u));
		r.put("userConfigResult", uc);
		r.put("gate", gate(u));
		r.put("scheduleInfo", schedule(u));
		r.put("bookUpgrade", 0);
		r.put("bookUpgradeDes", "");
		if (u.unknownRate >= 0)
			r.put("r1j", u.unknownRate);
		JSONObject f = new JSONObject();
		f.put("bookFileSize", (long) (isUS(u) ? b.usZip : b.ukZip).length);
		f.put("bookFileUrl", "");
		f.put("fileMD5_collins", b.usMd5);
		f.put("fileMD5_uk", b.ukMd5);
		r.put("bookFile", f);
		r.put("remain", enc(u.diamonds));
		return r;
	}

	private String[] newSession(User u) {
		String[] s = { hex(), hex() };
		sessions.put(s[0], u);
		sessions.put(s[1], u);
		u.handed.clear(); // the app starts with an empty online queue
		return s;
	}

	private void setSession(HttpExchange ex, JSONObject r, String[] s) {
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s[0] + "; Path=/");
		ex.getResponseHeaders().add("Set-Cookie", "toWords_sId=" + s[1] + "; Path=/");
		r.put("mySessionId", s[0]);
		r.put("toWords_sId", s[1]);
	}

	private User sessionUser(HttpExchange ex, Map<String, String> p) {
		for (String k : new String[] { "toWords_sId", "mySessionId" })
			if (p.get(k) != null && sessions.containsKey(p.get(k)))
				return sessions.get(p.get(k));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && (kv[0].equals("toWords_sId") || kv[0].equalsIgnoreCase("JSESSIONID"))
						&& sessions.containsKey(kv[1]))
					return sessions.get(kv[1]);
			}
		return null;
	}

	private JSONObject loginReply(User u) {
		JSONObject r = new JSONObject();
		r.put("loginMessage", "登陆成功");
		JSONObject us = new JSONObject();
		us.put("id", u.id);
		us.put("userName", u.userName);
		us.put("email", u.email);
		us.put("mobile", u.mobile);
		us.put("password", u.pw);
		us.put("portrait", u.portrait);
		us.put("type", u.type);
		r.put("user", us);
		r.put("remain", enc(u.diamonds));
		r.put("r1", levelInfo(u));
		JSONObject st = new JSONObject();
		st.put("value", u.soundType);
		JSONObject cf = new JSONObject();
		cf.put("SOUND_TYPE", st);
		r.put("configs", cf);
		for (String from : new String[] { "qq", "weibo", "renren" }) {
			String[] b = u.binds.get(from + ".com");
			r.put("bind_" + from, b == null ? "" : b[0]);
		}
		r.put("book", activeBook(u));
		r.put("books", bookShots(u));
		JSONArray cats = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (BookInfo b : books.values())
			if (!seen.contains(b.category)) {
				seen.add(b.category);
				JSONObject c = new JSONObject();
				c.put("category", b.category);
				c.put("logo", "");
				cats.add(c);
			}
		r.put("bookCategories", cats);
		r.put("gate", gate(u));
		BookInfo b = book(u.bookId);
		r.put("bookFileSize", (long) (isUS(u) ? b.usZip : b.ukZip).length);
		r.put("fileMD5_collins", b.usMd5);
		r.put("fileMD5_uk", b.ukMd5);
		r.put("bookUpgrade", u.upgradeDes == null ? 0 : 1);
		r.put("bookUpgradeDes", u.upgradeDes == null ? "" : u.upgradeDes);
		r.put("noteVersion", notices.size());
		if (!notices.isEmpty()) {
			r.put("noteUrl", address() + "/notice.html?id=" + notices.size());
			r.put("noteText", notices.get(notices.size() - 1));
			r.put("noteIcon", "");
			r.put("noteLink", address() + "/go.html");
		}
		r.put("adUrl", u.ad[1] == 0 ? "" : address() + "/ad/splash.jsp?ver=ad" + u.id);
		r.put("adType", u.ad[0]);
		r.put("adPos", u.ad[1]);
		r.put("itb", u.ad[2]);
		return r;
	}

	// ---- HTTP ----
	private void serve(HttpExchange ex) {
		try {
			String raw = ex.getRequestURI().toString(); // "//API/x.jsp" is no authority here
			int q = raw.indexOf('?');
			String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
			String request = ex.getRequestMethod() + " " + path;
			requests.add(request);
			if (onRequest != null)
				onRequest.accept(request);
			Map<String, String> p = new HashMap<String, String>();
			parseForm(q < 0 ? null : raw.substring(q + 1), p);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/"))
				p.put("@file", new String(part(body, type), StandardCharsets.ISO_8859_1));
			else
				parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
			synchronized (this) {
				route(ex, path, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e2) {
			}
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		User u = sessionUser(ex, p);
		if (alipay(ex, path, p) || snsPage(ex, path, p))
			return;
		if (path.startsWith("/API/") && path.endsWith(".jsp") || path.startsWith("/actions/") || path.startsWith("/API/event/")
				|| path.startsWith("/API/feedback/")) {
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".jsp", "");
			if (path.startsWith("/API/event/add/")) {
				events.add(name + " " + p);
				json(ex, ok("result", "OK"));
				return;
			}
			if (downPage != null) {
				send(ex, 200, "text/html", downPage.getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject r = api(ex, name, p, u);
			if (r == null)
				send(ex, 404, "text/plain", "no such API".getBytes(StandardCharsets.UTF_8));
			else
				json(ex, r);
		} else if (path.startsWith("/soundZipFiles/") || path.startsWith("/sound/") || path.startsWith("/portrait/")) {
			byte[] data = file(path);
			if (data == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				ranged(ex, data);
		} else
			page(ex, path, p);
	}

	private JSONObject api(HttpExchange ex, String name, Map<String, String> p, User u) throws Exception {
		if (name.equals("userLoginAndTowords") || name.equals("userLogin2")) {
			User f = findUser(p.get("email") == null ? "" : p.get("email"));
			if (f == null || !f.pw.equals(p.get("passwd")))
				return ok("loginMessage", f == null ? "用户不存在" : "密码错误");
			JSONObject r = loginReply(f);
			setSession(ex, r, newSession(f));
			return r;
		}
		if (name.equals("register"))
			return register(ex, p);
		if (name.equals("getCode") || name.equals("getModifyPwdCode")) {
			String phone = phone11(p.get("phoneNum"));
			boolean known = findUser("86-" + phone) != null;
			if (!phone.matches("1\\d{10}"))
				return result(false, "手机号码不正确");
			if (name.equals("getCode") ? known : !known)
				return result(false, known ? "该手机号已注册" : "该手机号未注册");
			String code = String.valueOf(100000 + random.nextInt(900000));
			smsCodes.put(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return result(true, "验证码已发送");
		}
		if (name.equals("modifyPwdByPhone")) {
			String phone = phone11(p.get("phoneNum"));
			User f = findUser("86-" + phone);
			if (f == null || p.get("captcha") == null || !p.get("captcha").equals(smsCodes.get(phone)))
				return result(false, "验证码错误");
			smsCodes.remove(phone);
			f.pw = p.get("newPwd");
			return result(true, "密码已重置");
		}
		if (name.equals("getUserWord")) {
			Word w = words.get(Long.parseLong(p.get("wordId")));
			JSONObject o = new JSONObject();
			if (w != null) {
				o.put("wordId", w.id);
				o.put("body", w.body);
				o.put("bodyZh", w.zh);
				o.put("bodyEn", "");
				o.put("usageZh", w.usageZh);
				o.put("usageEn", w.usageEn);
				o.put("soundmark", w.mark);
				o.put("soundmark2", w.mark2);
				o.put("soundEx", "");
				o.put("modifyTime", u == null ? 0L : u.createTime);
				o.put("createTime", u == null ? 0L : u.createTime);
				o.put("polyphone", 0);
			}
			return ok("userWord", w == null ? null : o);
		}
		if (name.equals("getProductInfo")) {
			JSONArray a = new JSONArray();
			for (int n : new int[] { 60, 300, 1000 }) {
				JSONObject o = new JSONObject();
				o.put("id", n + "DM");
				o.put("diamonds", n);
				o.put("price", n / 10);
				a.add(o);
			}
			JSONObject r = ok("msg", "OK");
			r.put("products", a);
			r.put("payed", false);
			return r;
		}
		if (name.equals("bind_user") && "true".equals(p.get("isReg")))
			return bind(p, null);
		if (u == null)
			return ok("message", "会话信息丢失，请重新登录").append("msg", "会话信息丢失").append("success", false);
		return userApi(ex, name, p, u);
	}

	private JSONObject register(HttpExchange ex, Map<String, String> p) {
		String email = p.get("email") == null ? "" : p.get("email").trim().toLowerCase();
		String phone = p.get("phoneNum") == null ? "" : p.get("phoneNum").trim();
		String pw = p.get("password");
		if (pw == null || pw.length() != 32)
			return ok("message", "密码格式不正确");
		User u;
		if ("-1".equals(p.get("type"))) {
			u = newUser("guest" + (users.size() + 1) + "@towords.local", pw, p.get("username"));
		} else if (phone.length() > 0) {
			String ph = phone11(phone);
			if (findUser("86-" + ph) != null)
				return ok("message", "该手机号已注册");
			if (p.get("captcha") == null || !p.get("captcha").equals(smsCodes.get(ph)))
				return ok("message", "验证码错误");
			smsCodes.remove(ph);
			u = newUser("86-" + ph, pw, p.get("username"));
			u.mobile = ph;
		} else {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return ok("message", "邮箱格式不正确");
			if (findUser(email) != null)
				return ok("message", "该邮箱已注册");
			u = newUser(email, pw, p.get("username"));
			u.email = email;
		}
		JSONObject r = ok("message", "注册成功");
		r.put("loginName", u.loginName);
		setSession(ex, r, newSession(u));
		return r;
	}

	private JSONObject userApi(HttpExchange ex, String name, Map<String, String> p, User u) throws Exception {
		if (name.equals("updateAnonymousUserInfo")) {
			if (p.get("email") == null || p.get("password") == null)
				return ok("message", "邮箱和密码不能为空");
			if (findUser(p.get("email")) != null)
				return ok("message", "该邮箱已注册");
			u.loginName = u.email = p.get("email").toLowerCase();
			u.pw = p.get("password");
			u.userName = p.get("username");
			return ok("message", "更新成功");
		}
		if (name.equals("saveUserInfo")) {
			J r = ok("OK", false);
			if (!u.pw.equals(p.get("oldPassword")))
				return r.append("message", "原密码错误");
			if (p.containsKey("userName"))
				u.userName = p.get("userName");
			else if (p.containsKey("password"))
				u.pw = p.get("password");
			else if (p.containsKey("email")) {
				if (findUser(p.get("email")) != null)
					return r.append("message", "该邮箱已被使用");
				u.email = p.get("email").toLowerCase();
				if (u.loginName.contains("@"))
					u.loginName = u.email;
			} else if (p.containsKey("phoneNum")) {
				String ph = phone11(p.get("phoneNum"));
				if (p.get("verifyCode") == null || !p.get("verifyCode").equals(smsCodes.get(ph)))
					return r.append("message", "验证码错误");
				smsCodes.remove(ph);
				u.mobile = ph;
			} else
				return r.append("message", "没有要修改的信息");
			return r.append("OK", true).append("message", "保存成功");
		}
		if (name.equals("savePortrait")) {
			String f = p.get("@file");
			if (f == null || f.length() == 0)
				return ok("message", "上传失败");
			u.portrait = u.id + "_" + System.currentTimeMillis() + ".jpg";
			portraits.put(u.portrait, f.getBytes(StandardCharsets.ISO_8859_1));
			return ok("message", "上传成功");
		}
		if (name.equals("bind_user"))
			return bind(p, u);
		if (name.equals("unbind_user")) {
			String from = p.get("bindFrom");
			if (from == null || u.binds.remove(from) == null)
				return ok("unbinded", 0).append("error_code", 1).append("msg", "尚未绑定");
			return ok("unbinded", 1).append("error_code", 0).append("msg", "解除绑定成功");
		}
		if (name.equals("get_binding_info")) {
			JSONObject r = new JSONObject();
			for (Map.Entry<String, String[]> e : u.binds.entrySet())
				r.put(e.getKey(), e.getValue()[0]);
			return r;
		}
		if (name.equals("send_feed")) {
			String from = p.get("bindFrom") == null ? "" : p.get("bindFrom");
			for (String f : from.split(","))
				if (f.length() > 0 && !u.binds.containsKey(f.equals("qzone.com") ? "qq.com" : f))
					return ok("msg", "尚未绑定" + f);
			u.feeds.add(URLDecoder.decode(p.get("msg") == null ? "" : p.get("msg"), "UTF-8"));
			System.out.println("backend: feed to " + from + " from " + u.loginName + ": " + u.feeds.get(u.feeds.size() - 1));
			return ok("msg", "OK");
		}
		if (name.equals("saveUserConfigCombination"))
			return userConfig(p, u);
		if (name.equals("bookUpgrade")) {
			u.upgradeDes = null;
			return bookReply(u);
		}
		if (name.equals("restart")) {
			long bid = Long.parseLong(p.get("p2"));
			int th = Integer.parseInt(p.get("p3"));
			for (long[] w : prog(u, bid).values())
				if (w[SCORE] >= 10 && w[WRONG] >= th) {
					w[SCORE] = w[WRONG] = w[RIGHT] = w[GRASP] = 0;
					w[VER] = nextVersion(u, bid);
				}
			Integer n = u.restart.get(bid);
			u.restart.put(bid, n = n == null ? 1 : n + 1);
			u.handed.clear(); // the restarted app empties its online queue
			JSONObject r = ok("restartMsg", "ok").append("restart", n);
			if (u.unknownRate >= 0)
				r.put("r2", u.unknownRate);
			return r;
		}
		if (name.equals("getModifyWords")) {
			JSONArray a = new JSONArray();
			String since = p.get("updateDate") == null ? "" : p.get("updateDate");
			for (Word w : book(u.bookId).words)
				if (WORDS_DATE.compareTo(since) > 0)
					a.add(ok("wordId", w.id).append("body", w.body).append("bodyZh", w.zh).append("usageEn", w.usageEn)
							.append("usageZh", w.usageZh).append("polyphone", 0).append("soundmark", w.mark).append("soundmark2", w.mark2));
			return ok("updateWords", a);
		}
		if (name.equals("getWordsForOffline")) {
			long bid = p.get("bookId") == null ? u.bookId : Long.parseLong(p.get("bookId"));
			JSONArray a = new JSONArray();
			for (Map.Entry<Long, long[]> e : prog(u, bid).entrySet()) {
				long[] w = e.getValue();
				JSONObject o = new JSONObject();
				o.put("wordId", e.getKey());
				o.put("errortimes", w[WRONG]);
				o.put("righttimes", w[RIGHT]);
				o.put("score", w[SCORE]);
				o.put("modifyTime", w[MODIFY]);
				o.put("graspTime", w[GRASP]);
				o.put("correct", w[SIGNAL]);
				o.put("stage", w[FAV]);
				a.add(o);
			}
			return ok("words", a);
		}
		if (name.equals("dataSync"))
			return dataSync(p, u);
		if (name.equals("twLite"))
			return twLite(p, u);
		if (name.equals("saveUserConfig")) {
			if ("SOUND_TYPE".equals(p.get("paramName")))
				u.soundType = "1".equals(p.get("value")) ? 1 : 2;
			BookInfo b = book(u.bookId);
			return ok("message", "OK").append("bookFileSize", (long) (isUS(u) ? b.usZip : b.ukZip).length);
		}
		if (name.equals("rank"))
			return rank(p, u);
		if (name.equals("getTimeLine")) {
			try {
				float rate = Float.parseFloat(p.get("p2"));
				// until 50 answered words give the app a rate (SuggestTime.getRealUnknowRate), p2 is its fallback: not kept
				if (rate >= 0 && sample(u, u.bookId) >= 50)
					u.unknownRate = rate;
			} catch (Exception e) {
			}
			return ok("r", timeline(u, ""));
		}
		if (name.equals("consumeMoney")) {
			if ("5".equals(p.get("p1"))) {
				int cost, minutes;
				try {
					cost = Integer.parseInt(DesUtil.decryptK1(p.get("p2")));
					minutes = Integer.parseInt(p.get("p3"));
				} catch (Exception e) {
					return ok("msg", "参数错误");
				}
				if (cost <= 0 || cost > u.diamonds)
					return ok("msg", "钻石不足").append("r", enc(u.diamonds));
				u.diamonds -= cost;
				u.freeBoughtSec += minutes * 60;
			}
			return ok("msg", "OK").append("r", enc(u.diamonds));
		}
		if (name.equals("checkDiamond")) {
			int bonus = 0;
			if ("1".equals(p.get("k4")) && !today().equals(u.lastPunch)) {
				u.lastPunch = today();
				bonus = PUNCH_BONUS;
			}
			u.diamonds += bonus;
			return ok("message", "OK").append("r", enc(u.diamonds)).append("q", enc(bonus));
		}
		if (name.equals("clockOffMsg")) {
			JSONObject info = (JSONObject) JSONValue.parse(p.get("info") == null ? "{}" : p.get("info"));
			Object days = info == null ? null : info.get("l"), grasped = info == null ? null : info.get("f");
			JSONObject r = ok("message", String.format("我在背单词坚持了%s天，已掌握%s个单词，", days == null ? u.studyMs.size() : days,
					grasped == null ? grasped(u, u.bookId) : grasped));
			r.put("link", address() + "/go.html");
			r.put("params", "u=" + u.id + "&d=" + today());
			r.put("icon", u.portrait.length() == 0 ? "" : address() + "/portrait/" + u.portrait);
			return r;
		}
		if (name.equals("unread_count"))
			return ok("count", u.unread);
		return null;
	}

	private JSONObject bind(Map<String, String> p, User u) {
		JSONObject ub = (JSONObject) JSONValue.parse(p.get("userBind") == null ? "" : p.get("userBind"));
		String from = ub == null ? null : (String) ub.get("bindFrom");
		Object id = ub == null ? null : ub.get("bindId");
		if (from == null || id == null || String.valueOf(id).length() == 0 || String.valueOf(id).equals("null"))
			return ok("binded", 0).append("msg", "授权信息不完整").append("error_code", "20001");
		String bindId = String.valueOf(id), token = String.valueOf(ub.get(ub.containsKey("mAccessToken") ? "mAccessToken" : "accessToken"));
		User owner = null;
		for (User o : users)
			if (o.binds.containsKey(from) && o.binds.get(from)[0].equals(bindId))
				owner = o;
		if ("true".equals(p.get("isReg"))) {
			if (owner == null) {
				owner = newUser(from.replace(".com", "") + "_" + bindId, hex(), p.get("userName"));
				owner.binds.put(from, new String[] { bindId, token, owner.userName });
			}
			return ok("binded", 1).append("msg", "登录成功").append("loginName", owner.loginName).append("password", owner.pw);
		}
		if (owner != null && owner != u)
			return ok("binded", 0).append("msg", "该账号已绑定其他用户").append("error_code", "20099");
		u.binds.put(from, new String[] { bindId, token, u.userName });
		return ok("binded", 1).append("msg", "绑定成功");
	}

	private JSONObject userConfig(Map<String, String> p, User u) {
		if (p.containsKey("p1")) { // endurance plan
			int sec = Integer.parseInt(p.get("p1"));
			String d = p.get("p3") == null ? today() : p.get("p3");
			if ("1".equals(p.get("p2")))
				u.dayPlan.put(d, sec);
			else if ("2".equals(p.get("p2")))
				u.week[(dow(d) + 5) % 7] = sec;
			else
				for (int i = 0; i < 7; i++)
					u.week[i] = sec;
			return ok("msg", "OK").append("r", timeline(u, today())).append("r1i", weekPlan(u)).append("r1c", enc(""));
		}
		if (p.containsKey("value") || p.containsKey("bookId") && p.containsKey("paramName")) {
			long bid = Long.parseLong(p.get("value") != null ? p.get("value") : p.get("bookId"));
			BookInfo b = books.get(bid);
			if (b == null)
				return ok("message", "没有这本书");
			if (b.price > 0 && !u.owned.containsKey(bid)) {
				if (u.diamonds < b.discount)
					return ok("message", "钻石不足");
				u.diamonds -= b.discount;
				u.owned.put(bid, true);
			}
			u.bookId = bid;
			if (p.get("planDate") != null && p.get("planDate").length() == 10)
				u.planDate.put(bid, p.get("planDate"));
			return bookReply(u);
		}
		if (p.containsKey("planDate")) {
			u.planDate.put(u.bookId, p.get("planDate"));
			return ok("scheduleInfo", schedule(u));
		}
		return ok("message", "参数错误");
	}

	static int dow(String d) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyyMMdd").parse(d));
			return c.get(Calendar.DAY_OF_WEEK);
		} catch (Exception e) {
			return Calendar.MONDAY;
		}
	}

	private static String syncLine(long id, long[] w) {
		return id + "|" + w[SCORE] + "|" + w[WRONG] + "|" + w[RIGHT] + "|" + w[MODIFY] + "|" + w[GRASP] + "|" + w[SIGNAL] + "|"
				+ w[FAV] + "|" + w[TODAY] + "|" + w[ROUND];
	}

	private JSONObject dataSync(Map<String, String> p, User u) {
		long bid = Long.parseLong(p.get("bookId"));
		long since = p.get("v") == null ? 0 : Long.parseLong(p.get("v"));
		Map<Long, long[]> prog = prog(u, bid);
		StringBuilder changes = new StringBuilder(), errs = new StringBuilder();
		for (Map.Entry<Long, long[]> e : prog.entrySet())
			if (e.getValue()[VER] > since)
				changes.append(changes.length() > 0 ? "," : "").append(syncLine(e.getKey(), e.getValue()));
		String data = p.get("data") == null ? "" : p.get("data");
		for (String line : data.split(",")) {
			if (line.length() == 0)
				continue;
			String[] f = line.split("\\|");
			try {
				long id = Long.parseLong(f[0]);
				if (!book(bid).words.contains(words.get(id)) || f.length < 10)
					throw new IllegalArgumentException();
				long[] w = prog.get(id);
				if (w == null)
					prog.put(id, w = new long[11]);
				long now = System.currentTimeMillis();
				for (int i = 0; i < 9; i++)
					w[i] = Long.parseLong(f[i + 1]);
				if (w[FIRST] == 0)
					w[FIRST] = now;
				w[VER] = nextVersion(u, bid);
			} catch (Exception e) {
				errs.append(errs.length() > 0 ? "," : "").append(f[0]);
			}
		}
		JSONObject r = ok("message", "OK");
		try {
			String[] ot = DesUtil.decryptK1(p.get("ot")).split("\\|");
			addStudy(u, today(), Long.parseLong(ot[0]) + Long.parseLong(ot[1]));
			r.put("timeMsg", "OK");
		} catch (Exception e) {
		}
		if (p.get("ot2") != null)
			try {
				addStudy(u, addDays(today(), -1), Long.parseLong(DesUtil.decryptK1(p.get("ot2"))));
				r.put("time2Msg", "OK");
			} catch (Exception e) {
			}
		r.put("allTime", studySec(u, today(), today()) * 1000);
		r.put("v", version(u, bid));
		r.put("data", changes.toString());
		r.put("saveErr", errs.toString());
		Integer restart = u.restart.get(bid);
		r.put("restart", restart == null ? 0 : restart);
		r.put("r1", enc(freeSec(u)));
		if (u.unknownRate >= 0)
			r.put("r2", u.unknownRate);
		return r;
	}

	/** Words answered known or unknown: wrong once, or grasped. */
	private int sample(User u, long bid) {
		int n = 0;
		for (long[] w : prog(u, bid).values())
			if (w[WRONG] > 0 || w[SCORE] >= 10 && w[GRASP] > 0)
				n++;
		return n;
	}

	private JSONObject twLite(Map<String, String> p, User u) throws Exception {
		long bid = p.get("bookId") == null ? u.bookId : Long.parseLong(p.get("bookId"));
		Map<Long, long[]> prog = prog(u, bid);
		String params = p.get("params") == null ? "" : p.get("params");
		long now = System.currentTimeMillis();
		// correct|ref|state|signal|score|wrong|right|wordId|urlenc(body)|0|qMs|aMs|errorOrUnknow
		for (String line : params.split(",")) {
			String[] f = line.split("\\|");
			if (f.length < 12)
				continue;
			long id = Long.parseLong(f[7]);
			long[] w = prog.get(id);
			if (w == null)
				prog.put(id, w = new long[11]);
			w[SIGNAL] = Long.parseLong(f[3]);
			w[SCORE] = Long.parseLong(f[4]);
			w[WRONG] = Long.parseLong(f[5]);
			w[RIGHT] = Long.parseLong(f[6]);
			w[MODIFY] = now;
			if (w[FIRST] == 0)
				w[FIRST] = now;
			if (w[SCORE] >= 10 && w[GRASP] == 0)
				w[GRASP] = now;
			w[VER] = nextVersion(u, bid);
			addStudy(u, today(), Long.parseLong(f[10]) + Long.parseLong(f[11]));
			u.handed.remove((Long) id);
		}
		JSONArray ws = new JSONArray(), errs = new JSONArray();
		// more words when the app's queue runs short; in a new user's unknown-word test (its own 50 words, all met
		// before the test asks any again) only words the test has not met, as the test changes the others
		boolean test = newbie && sample(u, bid) < 50;
		int met = 0; // words answered since they were new or kicked back (the restart clears their counts)
		for (long[] w : prog.values())
			if (w[RIGHT] + w[WRONG] > 0)
				met++;
		// once the app has found the course's end (stateChanged) with every word mastered, the words go back out:
		// the app drops those grasped today, which ends its online queue
		boolean end = "1".equals(p.get("stateChanged")) && state(u) == 2;
		if (!"true".equals(p.get("close")) && u.handed.size() < 2 && (!test || met >= 50)) {
			List<Word> pool = new ArrayList<Word>(book(bid).words);
			for (Word w : pool) {
				long[] pr = prog.get(w.id);
				if (ws.size() >= 10 || u.handed.contains(w.id) || pr != null && (test || pr[SCORE] >= 10 && !end))
					continue;
				u.handed.add(w.id);
				long score = pr == null ? 0 : pr[SCORE];
				int skill = score < 3 ? 1 : score < 6 ? 2 : 3;
				JSONObject o = new JSONObject();
				o.put("wordId", w.id);
				o.put("errortimes", pr == null ? 0L : pr[WRONG]);
				o.put("righttimes", pr == null ? 0L : pr[RIGHT]);
				o.put("score", score);
				o.put("skillType", (long) skill);
				o.put("ref", 0L);
				o.put("correct", pr == null ? 0L : pr[SIGNAL]);
				o.put("stage", pr == null ? 0L : pr[FAV]);
				o.put("modifyTime", pr == null ? 0L : pr[MODIFY]);
				o.put("graspTime", pr == null ? 0L : pr[GRASP]);
				ws.add(o);
				JSONArray opts = new JSONArray();
				String pos = w.zh.substring(0, w.zh.indexOf('.') + 1);
				List<Word> others = new ArrayList<Word>(pool);
				Collections.shuffle(others, random);
				for (int pass = 0; pass < 2 && opts.size() < 6; pass++)
					for (Word x : others) {
						String t = skill == 3 ? x.body : x.zh;
						if (opts.size() < 6 && x != w && !opts.contains(t) && !t.equals(skill == 3 ? w.body : w.zh)
								&& (pass == 1 || x.zh.startsWith(pos)))
							opts.add(t);
					}
				errs.add(opts);
			}
		}
		JSONObject r = ok("message", !ws.isEmpty() ? "获取下一词" : state(u) == 2 ? "本书单词已全部掌握" : "答案已保存");
		r.put("words", ws);
		r.put("errwords", errs);
		r.put("state", state(u));
		r.put("notify", 0);
		r.put("scheduleInfo", schedule(u));
		System.out.println("backend: twLite " + u.loginName + ", " + (params.length() == 0 ? 0 : params.split(",").length) + " answers, "
				+ ws.size() + " words handed out");
		return r;
	}

	private JSONObject rank(Map<String, String> p, User u) {
		boolean week = "201".equals(p.get("rankType"));
		String end = addDays(today(), -1), start = week ? addDays(end, -6) : end;
		String pEnd = addDays(start, -1), pStart = week ? addDays(pEnd, -6) : pEnd;
		List<long[]> now = ranking(start, end), before = ranking(pStart, pEnd);
		JSONArray a = new JSONArray();
		boolean self = false;
		for (int i = 0; i < now.size(); i++) {
			User o = users.get((int) now.get(i)[0]);
			Integer prev = null;
			for (int j = 0; j < before.size(); j++)
				if (before.get(j)[0] == now.get(i)[0])
					prev = j + 1;
			a.add(rankRow(o, i + 1, now.get(i)[1], prev));
			self |= o == u;
		}
		if (!self)
			a.add(rankRow(u, 0, 0, null));
		return ok("userRanks", a);
	}

	/** {index in users, seconds} of the users who studied between the two days, most first. */
	private List<long[]> ranking(String from, String to) {
		List<long[]> l = new ArrayList<long[]>();
		for (int i = 0; i < users.size(); i++) {
			long s = studySec(users.get(i), from, to);
			if (s > 0)
				l.add(new long[] { i, s });
		}
		Collections.sort(l, new java.util.Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				return Long.compare(b[1], a[1]);
			}
		});
		return l;
	}

	private JSONObject rankRow(User o, int rank, long sec, Integer prev) {
		JSONObject r = new JSONObject();
		r.put("userId", o.id);
		r.put("rank", rank);
		r.put("userName", o.userName);
		r.put("rankValue", sec);
		r.put("contrast", prev);
		r.put("portrait", o.portrait.length() == 0 ? null : o.portrait);
		return r;
	}

	// ---- files ----
	private byte[] file(String path) throws Exception {
		String[] s = path.split("/");
		String name = s[s.length - 1];
		if (path.startsWith("/portrait/"))
			return portraits.get(name);
		if (path.startsWith("/sound/")) {
			boolean us = path.startsWith("/sound/collins/");
			String word = URLDecoder.decode(name, "UTF-8").replace("-$-", "").replace(".mp3", "");
			for (Word w : words.values())
				if (w.body.equalsIgnoreCase(word))
					return us ? scramble(mp3(word)) : mp3(word);
			return null;
		}
		if (name.startsWith("offline_")) {
			BookInfo b = books.get(Long.parseLong(name.substring(8, name.indexOf('.'))));
			return b == null ? null : b.dbZip;
		}
		String[] f = name.replace(".zip", "").split("_"); // <bid>_UK[_md5] / <bid>_US[_md5]
		BookInfo b = f.length > 1 && f[0].matches("\\d+") ? books.get(Long.parseLong(f[0])) : null;
		if (b == null)
			return null;
		boolean us = f[1].equals("US");
		if (f.length > 2 && !f[2].equals(us ? b.usMd5 : b.ukMd5))
			return null;
		return us ? b.usZip : b.ukZip;
	}

	private void ranged(HttpExchange ex, byte[] data) throws Exception {
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			// Only the forms "from-to" and "from-" are read here. A suffix range such as
			// bytes=-500 or a list of ranges, both of which HTTP allows, gets no partial reply
			// from this stub. Its empty start makes the parse throw, and serve answers 500.
			String[] r = range.substring(6).split("-", 2);
			int from = Integer.parseInt(r[0].trim());
			int to = r.length > 1 && r[1].trim().length() > 0 ? Integer.parseInt(r[1].trim()) : data.length - 1;
			if (from >= data.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
				send(ex, 416, "application/octet-stream", new byte[0]);
				return;
			}
			to = Math.min(to, data.length - 1);
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(data, from, part, 0, part.length);
			send(ex, 206, "application/octet-stream", part);
		} else
			send(ex, 200, "application/octet-stream", data);
	}

	// ---- sign-in services (stand-ins) and web pages ----
	private boolean snsPage(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		if (path.equals("/oauth2/authorize") || path.equals("/oauth2.0/authorize") || path.equals("/oauth/authorize")) {
			String from = path.equals("/oauth2/authorize") ? "weibo.com" : path.equals("/oauth/authorize") ? "renren.com" : "qq.com";
			String name = p.get("name");
			if (name == null || name.trim().length() == 0) {
				StringBuilder hidden = new StringBuilder();
				for (Map.Entry<String, String> e : p.entrySet())
					hidden.append("<input type=hidden name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
				html(ex, "授权登录", "<form method=get action=\"" + path + "\">" + hidden + from + " 账号：<input name=name>"
						+ "<input type=submit value=授权></form>");
				return true;
			}
			// Any name is accepted without a password, and client_id and redirect_uri are not
			// checked. The OAuth 2.0 services authenticate the user and match the redirect against
			// the registered client. Here the same service and name always yield the same id.
			String id = String.valueOf(Math.abs((long) (from + ":" + name).hashCode()));
			String code = hex();
			snsCodes.put(code, new String[] { from, id, name });
			String redirect = p.get("redirect_uri") == null ? "/" : p.get("redirect_uri");
			// The redirect never carries the request's state parameter. The token form also omits
			// token_type. OAuth 2.0 requires the server to return state unchanged when the client
			// sent it, and to give token_type with every access token.
			String to = "token".equals(p.get("response_type")) ? redirect + "?#access_token=" + code + "&expires_in=7776000"
					: redirect + "?code=" + code;
			ex.getResponseHeaders().add("Location", to);
			send(ex, 302, "text/html", new byte[0]);
			return true;
		}
		if (path.equals("/oauth2/access_token") || path.equals("/oauth/token")) {
			// An authorization code stays in snsCodes after the exchange, so it can be redeemed
			// again. No client secret is checked. OAuth 2.0 lets a code be used only once and
			// authenticates the client at this endpoint.
			String[] s = snsCodes.get(p.get("code"));
			if (s == null) {
				// This unknown-code error comes back with HTTP 200, since json always sends 200.
				// OAuth 2.0 answers invalid_grant with 400 Bad Request.
				json(ex, ok("error", "invalid_grant"));
				return true;
			}
			String token = hex();
			snsCodes.put(token, s);
			// The token never expires, even though the reply announces expires_in, and the
			// refresh_token given here is never stored or accepted anywhere. This reply also has
			// no token_type, which OAuth 2.0 requires.
			JSONObject r = ok("access_token", token).append("expires_in", 7776000L).append("refresh_token", hex());
			if (s[0].equals("weibo.com"))
				r.put("uid", s[1]);
			else
				r.put("user", ok("id", Long.parseLong(s[1])).append("name", s[2]));
			json(ex, r);
			return true;
		}
		if (path.equals("/oauth2.0/me")) {
			String[] s = snsCodes.get(p.get("access_token"));
			json(ex, s == null ? ok("error", 100016L) : ok("client_id", p.get("client_id")).append("openid", s[1]));
			return true;
		}
		if (path.equals("/2/users/show.json")) {
			String uid = p.get("uid") == null ? "" : p.get("uid");
			String[] s = snsCodes.get(p.get("access_token"));
			String name = s != null ? s[2] : null;
			for (User o : users)
				if (name == null && o.binds.containsKey("weibo.com") && o.binds.get("weibo.com")[0].equals(uid))
					name = o.binds.get("weibo.com")[2];
			json(ex, ok("id", uid).append("idstr", uid).append("screen_name", name == null ? "微博用户" + uid : name)
					.append("name", name == null ? "微博用户" + uid : name));
			return true;
		}
		return false;
	}

	private boolean alipay(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		if (path.equals("/API/alipay/alipayapi.jsp")) {
			html(ex, "支付", "<p>订单：" + esc(p.get("srvLevel") == null ? "" : p.get("srvLevel")) + "</p><p>支付服务不可用（替身），不会扣款，也不会到账。</p>"
					+ "<a href=\"/API/alipay/call_back_url.jsp?result=unpaid\">返回</a>");
			return true;
		}
		if (path.equals("/API/alipay/call_back_url.jsp")) {
			html(ex, "支付结果", "<p>未支付</p>");
			return true;
		}
		return false;
	}

	private void page(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String[][] pages = { { "/about.jsp", "关于背单词", "背单词：一款背单词的应用。" }, { "/joinus.html", "加入我们", "欢迎加入。" },
				{ "/register/mobileRequestModifyPassword.jsp", "找回密码", "请在应用中用手机号找回密码。" }, { "/", "使用帮助", "常见问题。" },
				{ "/go.html", "背单词", "一起来背单词。" }, { "/f/bug-report", "Bug反馈", "<form method=post><textarea name=text></textarea><input type=submit></form>" },
				{ "/f/suggestion", "需求建议", "<form method=post><textarea name=text></textarea><input type=file name=file><input type=submit></form>" },
				{ "/connect/renren_connect.jsp", "背单词", "授权完成。" }, { "/app", "应用商店", "背单词标准版的下载页（替身，不提供下载）。" },
				{ "/channel/chn/mobile/tejia_taoke.php", "天天特价", "淘宝特价页（替身，不提供商品）。" }, { "/go/act/mobile/itaobao.htm", "爱淘宝", "淘宝活动页（替身，不提供商品）。" } };
		for (String[] pg : pages)
			if (pg[0].equals(path)) {
				html(ex, pg[1], pg[2]);
				return;
			}
		if (path.startsWith("/post/")) {
			html(ex, "第三方绑定问题", "该第三方账号已绑定其他背单词账号，请先解除绑定。");
		} else if (path.equals("/ad/splash.jsp") || path.startsWith("/bookpic/")) {
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else if (path.equals("/notice.html")) {
			int id = p.get("id") == null ? notices.size() : Integer.parseInt(p.get("id"));
			html(ex, "背单词公告", id >= 1 && id <= notices.size() ? esc(notices.get(id - 1)) : "没有公告");
		} else
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void html(HttpExchange ex, String title, String body) throws Exception {
		send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=utf-8><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON object that can be filled in one expression. */
	static class J extends JSONObject {
		J append(String k, Object v) {
			put(k, v);
			return this;
		}
	}

	static J ok(String k, Object v) {
		return new J().append(k, v);
	}

	static J result(boolean success, String msg) {
		return ok("success", success).append("msg", msg);
	}

	private void json(HttpExchange ex, JSONObject o) throws Exception {
		send(ex, 200, "application/json; charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}

	static void parseForm(String s, Map<String, String> p) throws Exception {
		if (s == null || s.length() == 0)
			return;
		for (String kv : s.split("&")) {
			String[] f = kv.split("=", 2);
			if (f[0].length() > 0)
				p.put(URLDecoder.decode(f[0], "UTF-8"), f.length > 1 ? URLDecoder.decode(f[1], "UTF-8") : "");
		}
	}

	/** The content of the first file part of a multipart body. */
	static byte[] part(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int start = s.indexOf("\r\n\r\n", s.indexOf("filename="));
		int end = s.indexOf("\r\n" + boundary, start);
		if (start < 0 || end < 0)
			return new byte[0];
		return s.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}
}
