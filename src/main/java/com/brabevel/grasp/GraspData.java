/*
 * Holds the word book's tab data as static lists that the page adapters read. Loading happens in
 * two steps. load runs on a worker thread, queries TowordsDB for one tab and publishes a private
 * Loaded snapshot through the volatile sLoaded. updateListDatas runs on the main thread, moves
 * that snapshot into the public fields and clears it. A group is kept only when it has words. Its
 * extra value (date, head or tag) is added only when a title was added, which keeps the parallel
 * lists aligned. reset drops both the pending snapshot and the data on screen.
 */
package com.brabevel.grasp;

import com.brabevel.book.Book;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.user.User;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 单词本各标签页的数据。ProgressThreadGrasp 在线程里用 load 查好当前标签页的数据，
 * 主线程再用 updateListDatas 换上，GraspPageView 的两个 adapter 只读这里的静态字段。
 * mDataTitleList 与 allWords 一一对应（每组一个标题）；复习、掌握页 graspDate 与它们等长，
 * 首字母页 mWordHeads、收藏页 mFavWordHeads 与它们等长；错词、新学页每组一个 WRONG_TAGS 里的标签，
 * 按 WRONG_TAGS 的顺序记在 mWrongWordsMenuTag / mTodayWrongWordsMenuTag 里。
 */
public class GraspData {

	public static boolean firstGetGrasp = true;

	// 错误次数标签，从多到少；最后一个之外的次数 >= WRONG_TAGS.length-1 都归到第一个
	public static final String[] WRONG_TAGS = { "9+", "8", "7", "6", "5", "4", "3", "2", "1", "0" };

	public static CopyOnWriteArrayList<String> mWrongWordsMenuTag = new CopyOnWriteArrayList<String>();
	public static CopyOnWriteArrayList<String> mTodayWrongWordsMenuTag = new CopyOnWriteArrayList<String>();

	public static List<String> mDataTitleList = new ArrayList<String>();
	public static List<String> mWordHeads = new ArrayList<String>();
	public static List<String> mFavWordHeads = new ArrayList<String>();
	public static List<Long> graspDate = new ArrayList<Long>();
	public static ArrayList<ArrayList<ReciteWord>> allWords = new ArrayList<ArrayList<ReciteWord>>();

	// 复习快照（复习表）生成的日期，按用户和课程记
	private static final String REVIEW_LOAD_DATE = "Review_Load_Date";

	/**
	 * TowordsDB 把分组后的单词和组标题追加到这里
	 */
	public static class DataHolder {
		public ArrayList<ArrayList<ReciteWord>> dataList = new ArrayList<ArrayList<ReciteWord>>();
		public ArrayList<String> titleList = new ArrayList<String>();
	}

	// 线程查好、还没换上的数据
	private static class Loaded {
		DataHolder holder = new DataHolder();
		ArrayList<Long> dates = new ArrayList<Long>();
		List<String> heads = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		int selected;
	}

	/**
	 * This is the latest snapshot not yet shown. A newer load overwrites a snapshot that was never
	 * taken, and updateListDatas takes each snapshot only once.
	 */
	private static volatile Loaded sLoaded;

	public static void reset() {
		sLoaded = null;
		mWrongWordsMenuTag = new CopyOnWriteArrayList<String>();
		mTodayWrongWordsMenuTag = new CopyOnWriteArrayList<String>();
		mDataTitleList = new ArrayList<String>();
		mWordHeads = new ArrayList<String>();
		mFavWordHeads = new ArrayList<String>();
		graspDate = new ArrayList<Long>();
		allWords = new ArrayList<ArrayList<ReciteWord>>();
	}

	/**
	 * 在主线程调用：换上 load 查好的数据
	 */
	public static void updateListDatas() {
		// The volatile field is read once, so the null check and the swap use the same snapshot
		// even if a worker publishes another one in between.
		Loaded l = sLoaded;
		if (l == null)
			return;
		sLoaded = null;

		allWords = l.holder.dataList;
		mDataTitleList = l.holder.titleList;
		graspDate = l.dates;
		// Both head lists are emptied on every swap, so a tab never shows another tab's heads next
		// to its groups. The wrong-count tag lists instead keep their old contents until their own
		// tab loads again.
		mWordHeads = new ArrayList<String>();
		mFavWordHeads = new ArrayList<String>();
		if (l.selected == WordsBookResParser.WORDS_ITEM_CHAR) {
			mWordHeads = l.heads;
		} else if (l.selected == WordsBookResParser.WORDS_ITEM_FAVOURITE) {
			mFavWordHeads = l.heads;
		} else if (l.selected == WordsBookResParser.WORDS_ITEM_WRONG) {
			mWrongWordsMenuTag = new CopyOnWriteArrayList<String>(l.tags);
		} else if (l.selected == WordsBookResParser.WORDS_ITEM_LEARN) {
			mTodayWrongWordsMenuTag = new CopyOnWriteArrayList<String>(l.tags);
		}
	}

	/**
	 * 在线程里调用：从本地词库查出 selected（WordsBookResParser.WORDS_ITEM_*）标签页的数据。
	 * 查询出错时得到空的列表。
	 */
	static void load(int selected) {
		Loaded l = new Loaded();
		l.selected = selected;
		try {
			TowordsDB db = TowordsDB.Instance();
			switch (selected) {
			case WordsBookResParser.WORDS_ITEM_REVIEW:
				loadReview(db, l);
				break;
			case WordsBookResParser.WORDS_ITEM_GRASP:
				for (Long date : db.getGraspDate()) {
					addGroup(l, db.getGraspWordsByTime(date), DateUtil.getFullDate(new Date(date)));
					// The date is recorded only when addGroup actually added a group, so
					// graspDate.get(i) stays the date of allWords.get(i). A date with no words
					// adds neither.
					if (l.holder.titleList.size() > l.dates.size())
						l.dates.add(date);
				}
				break;
			case WordsBookResParser.WORDS_ITEM_WRONG:
				loadWrong(db, l, false);
				break;
			case WordsBookResParser.WORDS_ITEM_LEARN:
				loadWrong(db, l, true);
				break;
			case WordsBookResParser.WORDS_ITEM_FAVOURITE:
			case WordsBookResParser.WORDS_ITEM_CHAR:
				boolean fav = selected == WordsBookResParser.WORDS_ITEM_FAVOURITE;
				ArrayList<String> heads = fav ? db.getGraspFavWordsHeads() : db.getGraspWordsHeads();
				if (heads != null) {
					// Sorting ignores case, so heads "B" and "a" order as a, B instead of B, a.
					Collections.sort(heads, String.CASE_INSENSITIVE_ORDER);
					for (String head : heads) {
						addGroup(l, fav ? db.getGraspFavWordsByHead(head) : db.getGraspWordsByHead(head), head);
						if (l.holder.titleList.size() > l.heads.size())
							l.heads.add(head);
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the partly filled snapshot is dropped and an empty one for the same
			// tab is published, so the tab shows no groups instead of only some of them.
			l = new Loaded();
			l.selected = selected;
		}
		sLoaded = l;
	}

	/**
	 * A null or empty word list adds nothing, so every title belongs to a non-empty group.
	 */
	private static void addGroup(Loaded l, ArrayList<ReciteWord> words, String title) {
		if (words != null && words.size() > 0) {
			l.holder.dataList.add(words);
			l.holder.titleList.add(title);
		}
	}

	/**
	 * 待复习的词每天（或复习规则 Review_Wrong_Count 改了以后）重新算一次并存进复习表，
	 * 当天其余时候从复习表读，这样今天复习过的词还留在列表里。
	 */
	private static void loadReview(TowordsDB db, Loaded l) {
		// The key is per user and per book, so a switch of either recomputes the review list on
		// its first load of the day.
		String dateKey = REVIEW_LOAD_DATE + "_" + User.id + "_" + Book.id;
		String today = DateUtil.getDateString(new Date().getTime());
		// The reload flag wins over the date check. Both values are reset after recomputing, so
		// later loads on the same day read the stored review table.
		if (OfflineUtil.getBoolCookie(Constants.REVIEW_SHOULD_RELOAD, false)
				|| !today.equals(OfflineUtil.getCookie(dateKey))) {
			db.getGraspReviewsWords(l.holder, l.dates);
			OfflineUtil.setCookie(Constants.REVIEW_SHOULD_RELOAD, false);
			OfflineUtil.setCookie(dateKey, today);
		} else {
			db.getReviewWordsFromReviewTable(l.holder, l.dates);
		}
	}

	/**
	 * 按错误次数分组，组的顺序与 WRONG_TAGS 相同；today 为新学（今天背过的词），否则为错词（不含没错过的）。
	 */
	private static void loadWrong(TowordsDB db, Loaded l, boolean today) {
		// max is 9 with ten tags. Counts 0 to 8 each get WRONG_TAGS[9 - count], for example count
		// 3 gives index 6, which is "3".
		int max = WRONG_TAGS.length - 1;
		boolean maxAdded = false;
		for (Integer count : today ? db.getTodayWrongCounts() : db.getGraspWrongCounts()) {
			ArrayList<ReciteWord> words;
			String tag;
			String title;
			// Every count of 9 or more shares one "9+" group, fetched once with the at-least
			// query. maxAdded skips the later counts of that range.
			if (count >= max) {
				if (maxAdded)
					continue;
				maxAdded = true;
				words = today ? db.getTodayWrongByWrongScoreLargeThanCount(max) : db.getGraspWrongWordNoLessThanCount(max);
				tag = WRONG_TAGS[0];
				title = "错" + max + "次及以上";
			} else {
				// A count of 0 forms a group only on the newly learned tab.
				if (count == 0 && !today)
					continue;
				words = today ? db.getTodayWrongWordByCount(count) : db.getGraspWrongWordByCount(count);
				tag = WRONG_TAGS[max - count];
				title = count == 0 ? "没有错过" : "错" + count + "次";
			}
			addGroup(l, words, title);
			if (l.holder.titleList.size() > l.tags.size())
				l.tags.add(tag);
		}
	}
}
