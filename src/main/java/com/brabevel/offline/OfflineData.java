/*
 * Per-user, per-book front end to the offline word database TowordsDB, kept as one shared instance
 * that is replaced whenever the requested user or book changes. It merges server sync data into
 * local rows, throttles and starts uploads through WordUploader, saves answered words, and fills
 * the static rightWordList and wrongWordList (question words and their distractors) under
 * WordQueue.WordQueueLock. The count methods pass a start time and a TowordsDB count type to the
 * database.
 */
package com.brabevel.offline;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.concurrent.DownSingleSoundTask;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.db.Word;
import com.brabevel.db.WordFactory;
import com.brabevel.logs.TFeedback;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.WordQueue;
import com.brabevel.sound.Sound;
import com.brabevel.state.TState;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;
import com.brabevel.util.IFactory;
import com.brabevel.util.OfflineUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OfflineData {

    /**
     * Replaced, not reset, on a user or book change; the static word lists below are left as they
     * are.
     */
    private static OfflineData _instance;
    private TowordsDB _towordsdb;
    private WordUploader _uploader;
    /**
     * Busy flag: while it is false, getOfflineWords logs and returns without fetching.
     */
    public boolean _canGettingOfflineWords = true;
    private long _uid;
    private int _bookid;
    /**
     * getOfflineWords appends to both lists in one locked step with one distractor list per word,
     * so entries added there line up by index.
     */
    public static List rightWordList = null;
    public static ArrayList<ArrayList<Map>> wrongWordList = null;
    private long _nowCheckTime;

    public static OfflineData Instance() {
        return Instance(User.id, Book.id);
    }

    /**
     * Synchronized, so concurrent callers get one instance. Calling Instance(5, 12) after
     * Instance(5, 11) builds a new object with a new database handle.
     */
    public synchronized static OfflineData Instance(long uid, int bookid) {
        if (_instance == null || _instance._uid != uid || _instance._bookid != bookid) {
            _instance = new OfflineData(uid, bookid);
        }
        return _instance;
    }

    protected OfflineData(long uid, int bookid) {
        _uid = uid;
        _bookid = bookid;
        _towordsdb = TowordsDB.Instance(uid, bookid);
    }

    public boolean showUpdate() {
        return _towordsdb.showUpdate();
    }

    //初始化数据库
    public void initDB() {
        Log.d("TWA", "数据库初始化 开始");
        _towordsdb.openFile();
        _towordsdb.createOfflineWordTable();
        Log.d("TWA", "数据库初始化 结束");
        // The key is "data" + bookid + uid, so book 12 and user 345 give "data12345". It is set to
        // "false" once the table is created.
        OfflineUtil.setCookie(TowordsApp.AppContext, "data" + _bookid + _uid, "false");
    }

    //插入同步数据,List<Map>
    public void updateWordsByMap(List<Map> words) {
        ArrayList<ContentValues> sqlValues = new ArrayList<ContentValues>();
        for (Map word : words) {
            // Each sync map becomes a Word for this user through WordFactory, and all rows are
            // written in one call.
            sqlValues.add(new WordFactory(_uid).CreateByFristSyncMap(word).toContentValues(false));
        }
        _towordsdb.updateWordsByContent(sqlValues);
    }

    //插入同步数据,List<Word>
    public boolean updateWords(List<Word> words) {
        boolean result = false;
        try {
            Log.d("TWA", "插入同步数据 Words 开始");
            ArrayList<ContentValues> sqlValues = new ArrayList<ContentValues>();
            for (Word word : words) {
                // Only words that already have a local row are merged and written; server words
                // with no local row are skipped.
                Map m = _towordsdb.getWordByCondition("o.wordId=" + word.wordId);
                if (m != null) {
                    Word d = new WordFactory(_uid).CreateByMap(m);
                    // Merge rule: keep the earliest positive graspTime and the larger score, right
                    // and wrong. With a local graspTime of 100, a server value of 0 or 200 becomes
                    // 100, while 50 stays 50.
                    if (d.graspTime > 0 && (word.graspTime <= 0 || word.graspTime > d.graspTime))
                        word.graspTime = d.graspTime;
                    if (d.score > word.score)
                        word.score = d.score;
                    if (d.right > word.right)
                        word.right = d.right;
                    if (d.wrong > word.wrong)
                        word.wrong = d.wrong;
                    sqlValues.add(word.toContentValues(false));
                }
            }
            if (sqlValues.size() > 0)
                _towordsdb.updateWordsByContent(sqlValues);
            Log.d("TWA", "插入同步数据 Words 结束");
            // True only when the loop and the write both finish; any exception gives false.
            result = true;
        } catch (Exception e) {
            Log.e("TWA", "插入同步数据 Words 错误");
            e.printStackTrace();
        }

        return result;
    }

    public void updateWordsSyncTag(List<Word> words, List<Long> errorIds) {
        if (words == null)
            return;
        try {
            Log.d("TWA", "更新同步TAG 开始");
            ArrayList<ContentValues> sqlValues = new ArrayList<ContentValues>();
            for (Word word : words) {
                // Words whose ids are in errorIds keep their old sync tag. A null errorIds throws
                // inside the try, so nothing is written and only the error is logged.
                if (!errorIds.contains(word.wordId)) {
                    sqlValues.add(word.toSyncTageContentValues());
                }
            }
            _towordsdb.updateWordsByContent(sqlValues);
            Log.d("TWA", "更新同步TAG 结束");
        } catch (Exception e) {
            Log.e("TWA", "更新同步TAG 错误");
            e.printStackTrace();
        }
    }

    public long getLastUploadTime() {
        // Stored as a string. The default 0 means the first upload is never held back by the time
        // check.
        return Long.parseLong(LocalSetting.getDefConf(LocalSetting.ConfigName.LAST_UPLOAD_TIME, 0));
    }

    public static long getLocalVersion() {
        return Long.parseLong(LocalSetting.getDefConf(LocalSetting.ConfigName.LOCAL_SYNC_VERSION, 0));
    }

    public boolean uploadWordsToServer(boolean force) {
        return uploadWordsToServer(force, null);
    }

    //上传本地数据
    public boolean uploadWordsToServer(boolean force, IFactory.IWorkerP worker) {
        if (_uploader == null)
            _uploader = new WordUploader();
        if (worker != null)
            _uploader.setCompleteWorker(worker);

        // FINISHED falls through to PENDING because a used AsyncTask cannot run again, so a fresh
        // uploader is made first. RUNNING does nothing. Unless forced, an upload starts only when
        // more than 5 minutes (300000 ms) have passed since the last one, so a call 4 minutes
        // after the last upload does nothing. The method returns true in every case.
        switch (_uploader.getStatus()) {
            case FINISHED:
                _uploader = new WordUploader();
                _uploader.setCompleteWorker(worker);
            case PENDING:
                if (force ||
                        getLastUploadTime() + 5 * 60 * 1000 < new Date().getTime()) {
                    _uploader.execute(0L, getLocalVersion());
                    return true;
                }
                break;
        }
        return true;
    }

    public boolean uploadIsRunning() {
        return _uploader != null && _uploader.getStatus() == AsyncTask.Status.RUNNING;
    }

    //保存单词
    public void saveWordToDB(ReciteWord w) {
        try {
            // A score of 10 or more stamps graspTime with the current time, but only when the
            // stored value is below 1200000000000, so a later existing stamp is kept.
            if (w.score >= 10 && w.graspTime < 1200000000000L) {
                w.graspTime = new Date().getTime();
            }
            // modifyTime and today_time share one timestamp, and syncTag false marks the row as
            // changed since its sync tag was last set.
            w.modifyTime = new Date().getTime();
            w.today_time = w.modifyTime;
            w.syncTag = false;
            _towordsdb.updateWord(w);

        } catch (Exception e) {
            Log.e("TWA", "更新单词 失败 " + w.wordId);
            e.printStackTrace();
        }
    }

    //获取离线数据(其中包括获取单词和获取干扰单词)
    public void getOfflineWords() {
        getOfflineWords(10);
    }

    public void getOfflineWords(int length) {
        if (_canGettingOfflineWords) {
            Log.d("TWA", "离线取词 正常");
            // Cleared for the whole fetch and restored afterwards. The catch does not rethrow, so
            // the flag is restored even after a failure.
            _canGettingOfflineWords = false;
            try {
                ArrayList<Map> fetchedWords = getOfflineRightWords(length);
                // This handles the end of the book. When at most 3 words come back and the grasped
                // count plus 5 reaches the book's word count, the leftovers are marked grasped
                // instead of queued. For a book of 1000 with 996 grasped, 1001 >= 1000. A word never
                // answered (as a restart leaves the words it kicks back) is queued to be asked first.
                boolean asked = true;
                for (Map m : fetchedWords)
                    asked &= (Long) m.get("modifyTime") > 0;
                if (asked && fetchedWords.size() <= 3 && getTotalGraspNum() + 5 >= TowordsApp.dataMgr.getActivateBookShot().getWordCount()) {
                    for (Map m : fetchedWords) {
                        ReciteWord w = new WordFactory().CreateByReciteMap(m);
                        w.score = 10;
                        saveWordToDB(w);
                    }
                    // Runs only after the leftover words were saved as grasped, instead of queuing
                    // them.
                    TState.localStateChange();
                } else {
                    ArrayList<Map> newWords = new ArrayList<Map>();
                    // Fetched words whose wordId is already in rightWordList are dropped, so the
                    // same word is not queued twice; ids are compared with equals.
                    if (rightWordList != null) {
                        synchronized (WordQueue.WordQueueLock) {
                            for (Map m : fetchedWords) {
                                boolean exist = false;
                                for (Object mn : rightWordList) {
                                    if (m.get("wordId").equals(((Map) mn).get("wordId"))) {
                                        exist = true;
                                    }
                                }
                                if (!exist) {
                                    newWords.add(m);
                                }
                            }
                        }
                    } else {
                        newWords = fetchedWords;
                    }

                    //取得干扰项
                    ArrayList<ArrayList<Map>> newDistractors = getOfflineWrongWords(newWords);
                    synchronized (WordQueue.WordQueueLock) {
                        if (rightWordList == null)
                            rightWordList = newWords;
                        else
                            rightWordList.addAll(newWords);

                        if (wrongWordList == null)
                            wrongWordList = newDistractors;
                        else
                            wrongWordList.addAll(newDistractors);
                    }
                    // Sound downloads start only for the newly added words, after both lists are
                    // updated.
                    DownSingleSoundTask dst = new DownSingleSoundTask();
                    dst.execute(newWords);
                }
            } catch (Exception e) {
                TLog.d("TWA", "[离线取词 失败]" + Log.getStackTraceString(e));
                TFeedback.sendEvent("WORD_GET_FAIL", Log.getStackTraceString(e));
                e.printStackTrace();
            }

            _canGettingOfflineWords = true;
        } else {
            Log.d("TWA", "离线取词 繁忙");
        }
    }

    //获取离线单词
    public ArrayList<Map> getOfflineRightWords(int length) {
        Log.d("TWA", "离线取单词 开始");
        ArrayList<Map> maps = new ArrayList<Map>();
        // Starts from offset 0 with an empty list that the database call fills. Each word then
        // gets a random skill type that depends on whether sound is on.
        maps = _towordsdb.getOfflineWordsMap(0, maps, length);
        for (Map map : maps) {
            map.put("skillType", OfflineUtil.getRandomSkillType(Sound.soundOpen));
        }
        Log.d("TWA", "离线取单词 结束");
        return maps;
    }

    //获取干扰项
    public ArrayList<ArrayList<Map>> getOfflineWrongWords(List offlineWords) {
        Log.d("TWA", "离线取干扰项 开始");
        ArrayList<ArrayList<Map>> wrongList = new ArrayList<ArrayList<Map>>();
        for (final Map w : (ArrayList<Map>)offlineWords) {
            ArrayList<Map> m = new ArrayList<Map>();
            // The query repeats until a single result holds at least three distractors, or until a
            // result holds no more than the one before (the book has no more to give).
            for (int n = -1; m.size() < 3 && m.size() > n; n = m.size(), m = _towordsdb.getOfflineWrongWordMaps(w));
            // Traced: results of sizes 1, 2, 2 stop after the third query with two distractors; a
            // first result of 3 stops at once; a first empty result stops with none.
            wrongList.add(m);
        }
        Log.d("TWA", "离线取干扰项 结束");
        return wrongList;
    }

    //获取已学单词总数
    public int getTotalLeantNum() {
        // The only total here counted through getTotalLearnCount; the other counts use
        // countWordByTime or countGraspWordByTime.
        return _towordsdb.getTotalLearnCount(TowordsDB.COUNT_TOTAL_LEARN);
    }

    public int getTodayLeantNum() {
        // Today's counts pass the start of today as the time, while the totals pass 0 so every row
        // is counted.
        return _towordsdb.countWordByTime(DateUtil.getTodayTime().getTime(), TowordsDB.COUNT_TODAY_LEANT);
    }

    public int getLeantNumByDate(Date day) {
        return _towordsdb.countWordByTime(day.getTime(), TowordsDB.COUNT_TODAY_LEANT);
    }

    public int getTodayGraspNum() {
        return _towordsdb.countWordByTime(DateUtil.getTodayTime().getTime(), TowordsDB.COUNT_TODAY_GRASP);
    }

    public int getGraspNumByDate(Date day) {
        // Counts grasped words between the start of the given day and the next date.
        return _towordsdb.countGraspWordByTime(DateUtil.getBeginTimeByDate(day).getTime(), DateUtil.getNextDate(day).getTime());
    }

    public int getTodayPassNum() {
        return _towordsdb.countWordByTime(DateUtil.getTodayTime().getTime(), TowordsDB.COUNT_TODAY_PASS);
    }

    public int getTotalGraspNum() {
        return _towordsdb.countWordByTime(0, TowordsDB.COUNT_TOTAL_GRASP);
    }

    public int getTotalPassNum() {
        return _towordsdb.countWordByTime(0, TowordsDB.COUNT_TOTAL_PASS);
    }

    public ArrayList<Map> getWordsByCountType(long time, int type) {
        return _towordsdb.getWordsByTime(time, type);
    }

    public int getUnsyncNum() {
        return _towordsdb.countWordByTime(0, TowordsDB.COUNT_UNSYNC);
    }


    /**
     * Exposes the database handle; showNofitication reads the review count through it.
     */
    public TowordsDB getDB() {
        return _towordsdb;
    }

}
