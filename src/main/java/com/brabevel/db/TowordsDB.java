/*
 * Stores and queries one user's progress through one book's word list, kept in a per-book SQLite
 * file alongside that book's paraphrase table of word texts. Instance hands out a single shared
 * object and rebuilds it whenever the user or book id changes; its constructor opens the file.
 * Most reads go through the static helper's read with a DBTask: its onQuery turns the cursor into
 * a result, and its onFailed, where overridden, supplies a fallback value. Progress rows live in
 * OfflineWords_<bookid>, keyed by word and user, and the study, review and statistics methods
 * filter on their score, wrong, right, signal, favourite and timestamp columns.
 * getGraspReviewsWords saves due words into a review table that getReviewWordsFromReviewTable
 * reads back later.
 */
package com.brabevel.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.grasp.GraspData;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.logs.TLog;
import com.brabevel.logs.TLogDB;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.WordUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class TowordsDB
{
    /**
     * Schema level written by setUpdate. showUpdate compares the stored level against this value,
     * so raising it makes showUpdate true again for any file stored at a lower level.
     */
    public static final int DB_VERSION = 5;
    /**
     * Created by the first Instance call and then shared by every instance; it opens files and
     * runs the DBTask reads.
     */
    private static TowordsDBHelper sHelper = null;
    /**
     * Null until openFile finds the book file on disk; the methods that call it directly assume it
     * has been opened.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * Cache for whether the paraphrase table has an OTHER_BODY column: -1 means not checked yet, 1
     * present, 0 absent. openFile sets it back to -1 because a newly opened file may differ.
     */
    private int mHasOtherBodyColoumn = -1;

    /**
     * Only one instance is kept; asking for a different user or book replaces it in this slot.
     */
    private static TowordsDB sInstance;

    /**
     * Type codes read by the switch in getWordSql, each selecting one WHERE clause. The value 8 is
     * taken by SQL_BY_ID, which is used in the row-query branch instead.
     */
    public static final int COUNT_TODAY_GRASP = 1;
    public static final int COUNT_TODAY_LEANT = 0;
    public static final int COUNT_TOTAL_GRASP = 2;
    public static final int COUNT_TODAY_PASS = 3;
    public static final int COUNT_TOTAL_PASS = 4;
    public static final int COUNT_GRASP_UNKNOW = 5;
    public static final int COUNT_UNKNOW = 6;
    public static final int COUNT_NOTREVIEW = 7;
    public static final int COUNT_FAVORITE = 9;
    public static final int COUNT_TOTAL_LEARN = 10;
    public static final int COUNT_GRASP_GE_WRONG = 11;
    public static final int COUNT_UNSYNC = 12;

    public static final int SQL_BY_ID = 8; // 按单词ID获取单词信息

    public static final int REVIEW_INDEX = 10; // 复习

    /**
     * Adds 28800000 ms (eight hours) to graspTime and rounds down to a multiple of 86400000 ms, so
     * there is one value per day. Example: graspTime 232800000 and graspTime 300000000 both map to
     * 259200000, while graspTime 200000000 maps to 172800000.
     */
    public static final String GRASP_TIME_SQL = "(graspTime+28800000-(graspTime+28800000)%(24*60*60*1000))";

    /**
     * Every progress query filters on _uid, so each instance sees only one user's rows; _bookid
     * chooses the file and the table-name suffixes.
     */
    private long _uid;

    private int _bookid;

    /**
     * Reads User.id and Book.id when called, so the instance follows whichever user and book are
     * active at that moment.
     */
    public static TowordsDB Instance()
    {
        return Instance(User.id, Book.id);
    }

    /**
     * Builds a new instance, which opens the matching file, only when none exists or the cached
     * one has a different user or book. Example: calling Instance(5, 12) twice returns the same
     * object; a following Instance(5, 13) creates a new one bound to OfflineWords_13 and
     * PARAPHRASE_INFO_13.
     */
    public static TowordsDB Instance(long userid, int bookid)
    {
        if (sHelper == null)
            sHelper = new TowordsDBHelper();

        if (sInstance == null || sInstance._uid != userid || sInstance._bookid != bookid)
            sInstance = new TowordsDB(userid, bookid);

        return sInstance;
    }

    /**
     * Private, so instances come only from Instance. The file is opened at once; if it does not
     * exist, mDatabase stays null.
     */
    private TowordsDB(long userid, int bookid)
    {
        _uid = userid;
        _bookid = bookid;

        openFile();
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String s)
    {
        // Doubles each single quote so the value can be placed inside a quoted SQL literal, e.g.
        // o'clock becomes o''clock. A null value is returned as null.
        return s == null ? null : s.replace("'", "''");
    }

    public SQLiteDatabase getDB()
    {
        return mDatabase;
    }

    /**
     * True only when both the paraphrase table and word_info hold a row with this id; each query
     * counts its matches and the two results are combined with AND. With no open database the
     * method answers false without querying.
     */
    public boolean existWord(long wordId)
    {
        boolean isExist = true;
        String parShortBodySQL = "select count(word_id) count from " + this.getParaphraseTableName() + " where word_id=" + wordId;
        String wordInfoShortBodySQL = "select count(id) count from word_info where id=" + wordId;
        String[] sqls = new String[] {parShortBodySQL, wordInfoShortBodySQL};

        if (mDatabase == null)
            isExist = false;
        else
        {
            for (String sql : sqls)
            {
                isExist &=
                        (Boolean)sHelper.read(new DBTask(sql)
                        {
                            @Override
                            protected Object onQuery(Cursor cursor, Object... objs)
                            {
                                int count = 0;
                                // A count query returns a single row, so this loop reads that row
                                // once; a count of zero marks the word as absent.
                                while (!cursor.isAfterLast())
                                {
                                    cursor.moveToFirst();
                                    count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                                    cursor.moveToNext();
                                }
                                if (count == 0)
                                {
                                    return false;
                                }
                                return true;
                            }
                        });
            }
        }
        return isExist;
    }

    /**
     * Words missing from either table are looked up through WordUtil instead. Otherwise one row is
     * read by joining the book's paraphrase row to WORD_INFO, which supplies SOUND_EX; the method
     * returns null when the join finds no row.
     */
    public BookWord getWordById(long wordId)
    {
        BookWord word = null;
        if (!existWord(wordId))
        {
            word = WordUtil.getUserWordImpl(wordId);
        }
        else
        {
            String sql =
                    String.format(
                            " select t.WORD_ID,t.BODY,t.BODY_ZH,t.BODY_EN,t.USAGE_ZH,t.USAGE_EN,t.SOUNDMARK,t.SOUNDMARK2,w.SOUND_EX,t.POLYPHONE,t.MODIFY_TIME from %s t,WORD_INFO w where t.WORD_ID=w.ID and t.WORD_ID=%d",
                            this.getParaphraseTableName(), wordId);

            final BookWord[] words = (BookWord[])sHelper.read(new DBTask(sql) {
                @Override
                protected BookWord[] onQuery(Cursor rstWord, Object... args)
                {
                    // A one-element array is returned so that its null default comes back when the
                    // cursor yields no row.
                    BookWord[] word = new BookWord[]{null};
                    while (!rstWord.isAfterLast())
                    {
                        rstWord.moveToFirst();
                        word[0] = new BookWord();
                        word[0].setWordId(rstWord.getLong(rstWord.getColumnIndexOrThrow("WORD_ID")));
                        word[0].setBody(rstWord.getString(rstWord.getColumnIndexOrThrow("BODY")));
                        word[0].setBodyZh(rstWord.getString(rstWord.getColumnIndexOrThrow("BODY_ZH")));
                        word[0].setBodyEn(rstWord.getString(rstWord.getColumnIndexOrThrow("BODY_EN")));
                        word[0].setUsageZh(rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_ZH")));
                        word[0].setUsageEn(rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_EN")));
                        word[0].setSoundmark(rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK")));
                        word[0].setSoundmark2(rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK2")));
                        word[0].setSoundEx(rstWord.getString(rstWord.getColumnIndexOrThrow("SOUND_EX")));
                        word[0].setPolyphone(rstWord.getInt(rstWord.getColumnIndexOrThrow("POLYPHONE")));
                        // A MODIFY_TIME value that fails to parse is printed and leaves the modify
                        // time unset; the word is still returned.
                        try
                        {
                            word[0].setModifyTime(BaseUtil.stringToDateTime(rstWord.getString(rstWord.getColumnIndexOrThrow("MODIFY_TIME"))));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        rstWord.moveToNext();
                    }
                    return word;
                }
            });

            word = words[0];
        }
        return word;
    }

    /**
     * Example: a stored version of 3 gives true because 3 < DB_VERSION 5; after setUpdate stores 5
     * it gives false.
     */
    public boolean showUpdate()
    {
        return version() < DB_VERSION;
    }

    /**
     * Reads the saved schema level from local settings, with 0 when none was saved;
     * Integer.parseInt throws NumberFormatException if the stored text is not a number.
     */
    public int version()
    {
        return Integer.parseInt(LocalSetting.getDefConf(
                LocalSetting.ConfigName.B_DB_VERSION, 0));
    }

    public void setUpdate()
    {
        LocalSetting.setConfig(LocalSetting.ConfigName.B_DB_VERSION, DB_VERSION);
    }

    public boolean exist()
    {
        File f = new File(getDataBaseFilename());
        return f.exists();
    }

    /**
     * Returns the first column of the first row as text, which suits single-value queries such as
     * avg or count.
     */
    public String execSqlSingle(String sql)
    {
        return (String)sHelper.read(new DBTask(sql) {
            @Override
            protected String onQuery(Cursor cursor, Object... args)
            {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
        });
    }

    /**
     * Table names carry the book id, so each book's file holds its own progress, paraphrase and
     * review tables; book 12 gives OfflineWords_12.
     */
    public String getOfflineTableName()
    {
        return "OfflineWords_" + _bookid;
    }

    public String getParaphraseTableName()
    {
        return "PARAPHRASE_INFO_" + _bookid;
    }

    public String getOfflineReviewTableName()
    {
        return "OfflineReviewWords_" + _bookid;
    }

    /**
     * Example: book id 12 gives the resource path followed by 12/offline_12, which is one file per
     * book.
     */
    public String getDataBaseFilename()
    {
        return LocalSetting.getResourcePath() + _bookid
                + "/offline_" + _bookid;
    }

    /**
     * Does nothing when the file is missing, leaving mDatabase as it was. The opened database is
     * also handed to TLogDB.
     */
    public void openFile()
    {
        if (exist())
        {
            mDatabase = sHelper.openDB(getDataBaseFilename());

            TLogDB.Inst().loadDB(mDatabase);

            mHasOtherBodyColoumn = -1;
        }
    }

    /**
     * Closes only when a database is open, so a null or already closed handle is skipped.
     */
    public void close()
    {
        if (isOpen())
            mDatabase.close();
    }

    public boolean isOpen()
    {
        return mDatabase == null ? false : mDatabase.isOpen();
    }

    /**
     * Closes the file before copying it, and names the copy after the stored version, e.g.
     * offline_12.bak.3. On success it calls openFile again, which also resets the OTHER_BODY
     * cache.
     */
    public boolean backup()
    {
        close();

        File bk = new File(getDataBaseFilename() + ".bak." + version());
        try
        {
            FileUtils.copyFile(new File(getDataBaseFilename()), bk);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        openFile();

        return true;
    }

    /**
     * Creates the progress table if it is absent. Its key (wordId, userId) gives each user at most
     * one row per word. The daily counters, roundNum and favourite start at 0 and syncTag starts
     * at 1. Indexes are added on the word id of both tables, and then the review table is created
     * as well.
     */
    public void createOfflineWordTable()
    {
        String sql = String.format("CREATE TABLE IF NOT EXISTS " +
                        "%s(wordId INTEGER NOT NULL, wrong INTEGER, score INTEGER, signal INTEGER, userId INTEGER, " +
                        "modifyTime INTEGER, graspTime INTEGER, right INTEGER DEFAULT 0, today_right INTEGER DEFAULT 0, " +
                        "today_wrong INTEGER DEFAULT 0, today_score INTEGER DEFAULT 0, today_time INTEGER DEFAULT 0, " +
                        "syncTag INTEGER DEFAULT 1 , roundNum INTEGER DEFAULT 0, favourite INTEGER DEFAULT 0, " +
                        "PRIMARY KEY(wordId, userId));",
                this.getOfflineTableName());

        mDatabase.execSQL(sql);
        sql = " create index  if not exists " + " idxT1 on " + this.getOfflineTableName() + "(wordId);";
        mDatabase.execSQL(sql);
        sql = " create index  if not exists " + "idxT2 on " + this.getParaphraseTableName() + "(word_id);";
        mDatabase.execSQL(sql);

        // 验证复习表
        createReviewWordsTable();
    }


    /**
     * Adds roundNum to progress tables that lack it. If the table itself is missing, the column
     * check answers false, the ALTER then throws, and the method returns false.
     */
    public boolean updateDB()
    {
        try
        {
            boolean roundNumColumnExist = checkColumnExist(this.getOfflineTableName(), "roundNum");
            if (!roundNumColumnExist)
            {
                String sql = String.format("ALTER TABLE %s ADD COLUMN roundNum INTEGER DEFAULT 0", this.getOfflineTableName());
                mDatabase.execSQL(sql);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears the counters and times of this user's grasped words (score 10 or more) whose wrong
     * count is at least wrongScore, and sets syncTag=1; favourite and roundNum are kept. Example:
     * with wrongScore 3, a score-10 word with wrong=4 is reset but one with wrong=2 is not.
     */
    public void resetOfflineWordTable(int wrongScore)
    {
        String sql = "update " + this.getOfflineTableName() +
                " set wrong=0, score=0, signal=0, modifyTime=0," +
                "graspTime=0, right=0, today_right=0, today_wrong=0, today_score=0, today_time=0, syncTag=1" +
                " where userId=" + _uid + " and score>=10 and wrong>=" + wrongScore;
        mDatabase.execSQL(sql);
    }

    /**
     * Reads every word id in the paraphrase table and inserts one progress row per id for this
     * user.
     */
    public boolean initOfflineWordTable()
    {
        ArrayList<ContentValues> words = getWords();
        return insertWordsByContent(words);
    }

    /**
     * True only when this user's row count has reached the word count of the active book snapshot;
     * with no snapshot the answer is false.
     */
    public boolean checkInit()
    {
        String sql = "select count(wordId) from " + this.getOfflineTableName() + " where userId=" + _uid;
        return (Boolean)sHelper.read(new DBTask(sql) {
            @Override
            protected Boolean onQuery(Cursor cursor, Object... args)
            {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                boolean result = false;

                ActivateBookShot shot = TowordsApp.dataMgr.getActivateBookShot();

                if (shot == null)
                    result = false;
                else
                {
                    long wordsNum = shot.getWordCount();
                    result = count >= wordsNum;
                }
                return result;
            }

            // A missing progress table is created here and the answer is still false, so the table
            // exists for initOfflineWordTable to fill.
            @Override
            protected Object onFailed(Exception ex, Object... args)
            {
                if (ex instanceof SQLException && ex.getMessage().startsWith("no such table"))
                {
                    createOfflineWordTable();
                }
                return false;
            }
        });
    }

    /**
     * Reads only word_id; each id becomes a Word for the current user, converted with
     * toContentValues(false).
     */
    private ArrayList<ContentValues> getWords()
    {
        String sql = "select word_id from " + this.getParaphraseTableName();
        return (ArrayList<ContentValues>)sHelper.read(new DBTask(sql) {

            @Override
            protected ArrayList<ContentValues> onQuery(Cursor cursor, Object... args)
            {
                ArrayList<ContentValues> resultArrayList = new ArrayList<ContentValues>();
                while (cursor.moveToNext())
                {
                    Word wordToSave = new Word(cursor.getLong(0), _uid);
                    resultArrayList.add(wordToSave.toContentValues(false));
                }
                return resultArrayList;
            }
        });

    }

    /**
     * Inserts all rows inside one transaction. A row that fails, such as one whose (wordId,
     * userId) already exists, is printed and skipped, and the rest are still committed. Returns
     * false only when the database is not open or the list is null.
     */
    private boolean insertWordsByContent(ArrayList<ContentValues> vs)
    {
        boolean isSuccess = false;
        if (mDatabase != null && vs != null)
        {
            mDatabase.beginTransaction();
            for (ContentValues val : vs)
            {
                try
                {
                    mDatabase.insertOrThrow(this.getOfflineTableName(), null, val);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Each ContentValues must hold wordId and userId, which form the WHERE clause for its own row.
     * An exception ends the loop before setTransactionSuccessful, so endTransaction then rolls
     * back every update in the batch.
     */
    public void updateWordsByContent(ArrayList<ContentValues> vs)
    {
        mDatabase.beginTransaction();
        try
        {
            for (ContentValues val : vs)
            {
                mDatabase.update(this.getOfflineTableName(), val, String.format("wordId=%d and userId=%d", val.getAsLong("wordId"), val.getAsLong("userId")),
                        null);
            }
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            mDatabase.endTransaction();
        }

    }

    /**
     * Writes every counter of the Word back to its row, matching on the Word's own userId rather
     * than _uid; a syncTag of true is stored as 1.
     */
    public void updateWord(Word w)
    {
        String sqlWord =
                String.format(
                        "update %s set score=%d, wrong=%d, right=%d, signal=%d, modifyTime=%d, graspTime=%d, syncTag=%d, today_right=%d, today_wrong=%d, today_score=%d, today_time=%d " +
                                "where userId=%d and wordId=%d",
                        this.getOfflineTableName(), w.score, w.wrong, w.right, w.signal, w.modifyTime, w.graspTime,
                        w.syncTag? 1 : 0, w.today_right, w.today_wrong, w.today_score, w.today_time, w.userId, w.wordId);
        mDatabase.execSQL(sqlWord);
        TLog.d("TWA",
                String.format("更新单词 %d; score=%d; errortimes=%d; righttimes=%d", w.wordId, w.score,
                        w.wrong, w.right));
    }

    /**
     * LIMIT 0 returns no rows, but the cursor still lists the table's columns, so the name lookup
     * works without reading any data. A failed query, for instance on a missing table, answers
     * false.
     */
    private boolean checkColumnExist(String tableName, String columnName)
    {
        String sql = "SELECT * FROM " + tableName + " LIMIT 0";
       return (Boolean)sHelper.read(new DBTask(sql, columnName) {
           @Override
           protected Boolean onQuery(Cursor cursor, Object... args)
           {
               return ( cursor != null && cursor.getColumnIndex((String) args[0]) != -1 );
           }

           @Override
           protected Boolean onFailed(Exception ex, Object... args)
           {
               return false;
           }
       });
    }

    /**
     * Fills alreadyHaveMap, which is also the returned list, up to requestCount words. It tries
     * the clauses in sqlWhereNew from sqlIndex onward, each picking random rows not chosen yet.
     * sqlIndex must lie in 0 to 6.
     */
    public ArrayList<Map> getOfflineWordsMap(final int sqlIndex, ArrayList<Map> alreadyHaveMap, final int requestCount)
    {
        long time = DateUtil.getTodayTime().getTime();
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        String sqlS = String.format("SELECT off.*," +
                        "pra.BODY,pra.BODY_ZH,pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE" +
                        ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+ " , pra.CREATE_USER_ID" +
                        " from %s off JOIN %s pra on off.wordId=pra.WORD_ID WHERE off.userId=%d ",
                this.getOfflineTableName(),
                this.getParaphraseTableName(),
                _uid);

        // The clauses run in this order: scores 8 to 9 not yet scored today; scores 4 to 7 with
        // fewer than 2 points today; scores 1 to 3; score-0 words failed today; score-0 words
        // failed earlier; unseen words; and finally anything below 10.
        String[] sqlWhereNew = new String[]
                {
                String.format("and (off.score=8 or off.score=9) and not (today_time>=%d and today_score>0)", time),
                String.format("and (off.score>3 and off.score<8) and not (today_time>=%d and today_score>=2)", time),
                "and score>0 and score<4",
                String.format("and score=0 and wrong>0 and modifyTime>=%d", time), // 今天fail了的生词
                "and score=0 and wrong>0", // fail过的生词
                "and score=0 and wrong=0", // 其他没见过的生词
                "and score<10"};
        String sqlOrdLimt = "";
        String notInArray = "";
        // Every map already held must have a wordId. These ids become a NOT IN list so that later
        // tiers never return a word twice. Example: ids 7 and 9 give " and off.wordId NOT IN
        // (7,9)" once the trailing comma is cut; an empty list adds no clause.
        if (alreadyHaveMap.size() > 0)
        {
            notInArray = " and off.wordId NOT IN (";
            for (Map m : alreadyHaveMap)
                notInArray += m.get("wordId").toString() + ",";
            notInArray = notInArray.substring(0, notInArray.length() - 1) + ")";
        }

        sqlOrdLimt = " ORDER BY random() LIMIT " + requestCount;
        String sql = sqlS + sqlWhereNew[sqlIndex] + notInArray + sqlOrdLimt;

        final ArrayList<Map> offMap = alreadyHaveMap;
        final int off_len = requestCount;

        // The current list size is passed as the starting count, so the cursor loop stops once
        // requestCount words are held in total. Example: with requestCount 10 and 3 words already
        // held, at most 7 rows are kept from this tier.
        ArrayList<Map> tierWords = (ArrayList<Map>)sHelper.read(new DBTask(sql, offMap.size()) {
            @Override
            protected ArrayList<Map> onQuery(Cursor cursor, Object... args)
            {
                int wordsCount = (Integer)args[0];
                ArrayList<Map> map = new ArrayList<Map>();
                while (cursor.moveToNext() && wordsCount < off_len)
                {
                    map.add(offlineCursorToMap(cursor,false));
                    wordsCount++;
                }
                return map;
            }

            @Override
            protected ArrayList<Map> onFailed(Exception ex, Object... args)
            {
                return new ArrayList<Map>();
            }
        });
        // Appends to the caller's own list, since offMap is the same object as alreadyHaveMap.
        offMap.addAll(tierWords);
        TLog.d("离线取词", "条件 " + (sqlIndex + 1) + " " + tierWords.toString());
        // Moves on to the next clause only while the list is short of requestCount and a later
        // clause remains; after the last clause it returns whatever was found.
        if (offMap.size() < off_len && sqlIndex < (sqlWhereNew.length - 1))
            return getOfflineWordsMap(sqlIndex + 1, offMap, off_len);
        else
            return offMap;
    }

    /**
     * 将Cursor记录转换成map集合
     *
     * @param c 游标
     * @return 返回填充了{@link Word}对象数据的集合
     */
    public static Map offlineCursorToMap(Cursor c, boolean isShort)
    {
        // Map keys differ from the column names: wrong is stored as errortimes and right as
        // righttimes. A null graspTime is stored as 0.
        Map map = new HashMap();
        map.put("wordId", c.getLong(c.getColumnIndexOrThrow("wordId")));
        map.put("errortimes", c.getLong(c.getColumnIndexOrThrow("wrong")));
        map.put("score", c.getLong(c.getColumnIndexOrThrow("score")));
        map.put("signal", c.getInt(c.getColumnIndexOrThrow("signal")));
        map.put("modifyTime", c.getLong(c.getColumnIndexOrThrow("modifyTime")));

        if (!c.isNull(c.getColumnIndexOrThrow("graspTime")))
            map.put("graspTime", c.getLong(c.getColumnIndexOrThrow("graspTime")));
        else
            map.put("graspTime", 0);

        map.put("righttimes", c.getLong(c.getColumnIndexOrThrow("right")));
        map.put("favourite", c.getInt(c.getColumnIndex("favourite")));
        map.put("syncTag", c.getLong(c.getColumnIndexOrThrow("syncTag")));
        map.put("roundNum", c.getInt(c.getColumnIndex("roundNum")));

        map.put("today_right", c.getInt(c.getColumnIndexOrThrow("today_right")));
        map.put("today_wrong", c.getInt(c.getColumnIndexOrThrow("today_wrong")));
        map.put("today_score", c.getInt(c.getColumnIndexOrThrow("today_score")));
        map.put("today_time", c.getLong(c.getColumnIndexOrThrow("today_time")));

        // A progress table built by createOfflineWordTable has 15 columns, and the joins in
        // getOfflineWordsMap and getWordSql add 8 more, or 9 with OTHER_BODY. This test therefore
        // separates joined rows (23 or 24 columns) from o.* rows such as those of
        // getWordByCondition, which carry no word text.
        if (c.getColumnCount() > 18)
        {

            map.put("body", c.getString(c.getColumnIndexOrThrow("BODY")));

            // With isShort only body and soundType are added. getWordsByTime and
            // getWordByCondition pass true; getOfflineWordsMap passes false.
            if (!isShort)
            {
                map.put("bodyZh", c.getString(c.getColumnIndexOrThrow("BODY_ZH")));
                map.put("soundmark", c.getString(c.getColumnIndexOrThrow("SOUNDMARK")));
                map.put("soundmark2", c.getString(c.getColumnIndexOrThrow("SOUNDMARK2")));
                map.put("usageEn", c.getString(c.getColumnIndexOrThrow("USAGE_EN")));
                map.put("usageZh", c.getString(c.getColumnIndexOrThrow("USAGE_ZH")));
                map.put("polyphone", c.getInt(c.getColumnIndexOrThrow("POLYPHONE")));
                int obi = c.getColumnIndex("OTHER_BODY");
                // OTHER_BODY is looked up without throwing, so a row without that column gets an
                // empty string.
                map.put("otherBody", obi == -1 ? "" :  c.getString(obi));
            }

            // soundType holds the raw CREATE_USER_ID value, read as an int.
            map.put("soundType", c.getInt(c.getColumnIndexOrThrow("CREATE_USER_ID")));
        }
        return map;
    }

    /**
     * 获取错词map
     */
    public ArrayList<Map> getOfflineWrongWordMaps(Map rightWord)
    {
        // Picks six distractor options for rightWord, which must hold a Long wordId and a Long
        // skillType. For skills 1 and 2 the options share the part-of-speech tag of the meaning;
        // otherwise they share a sound_ex prefix. The padding loop ends once six options exist, or
        // as many as the table's other words have distinct texts.
        long wordId = (Long)rightWord.get("wordId");
        long skill = (Long)rightWord.get("skillType");
        ArrayList<Map> wrongWords = new ArrayList<Map>();

        // Skills 1 and 2 work on meanings: options are drawn by body_zh, and getWrongWords stores
        // that text under both keys.
        if (skill == 1 || skill == 2)
        {
            String sql;
            String tagging = "";
            String bodyZh = (String)rightWord.get("bodyZh");
            try
            {
                // The tag is the text before the first dot. It is kept only if it is 1 to 5
                // characters long, and its dot is then put back. Example: "v. to run" gives "v.";
                // with no dot or a longer prefix the tag is empty, and like '%%' then matches any
                // non-null body_zh.
                if (bodyZh != null && bodyZh.indexOf(".") > -1)
                    tagging = bodyZh.substring(0, bodyZh.indexOf("."));
                if (!"".equals(tagging) && tagging != null && tagging.length() <= 5)
                    tagging = tagging + ".";
                else
                    tagging = "";
            }
            catch (Exception e)
            {
                tagging = "";
            }

            // Leaves out the word itself and any word with the same meaning text, then takes up to
            // six words at random.
            sql =
                    "select body, body_zh from " + this.getParaphraseTableName() + " where body_zh like '%" + escapeSql(tagging)
                            + "%' and word_id !=" + wordId + " and body_zh !='" + escapeSql(bodyZh)
                            + "' ORDER BY RANDOM() limit 6";
            wrongWords.addAll(getWrongWords(sql, 6, skill, wrongWords.size()));

        }
        else
        {
            // Without a SOUND_EX column this branch adds nothing, and the padding loop below
            // supplies every option.
            if (checkColumnExist(this.getParaphraseTableName(), "SOUND_EX"))
            {
                String sql1 = "select sound_ex from " + this.getParaphraseTableName() + " where word_id=" + wordId;
                String soundEx = (String)sHelper.read(new DBTask(sql1) {
                    @Override
                    protected String onQuery(Cursor cursor, Object... args)
                    {
                        return cursor.moveToNext() ? cursor.getString(0) : "";
                    }

                    @Override
                    protected Object onFailed(Exception ex, Object... args)
                    {
                        return "";
                    }
                });
                // An empty sound code, or none found for this word, skips the search by sound.
                int length = soundEx.length();
                if (length > 0)
                {
                    String sql;
                    // Shortens the code by one character from the end on each pass, and each piece
                    // is matched anywhere in sound_ex, so words sharing longer pieces are taken
                    // first. Example: code B625 tries B625, B62, B6 and then B; once six options
                    // are held, getWrongWords adds nothing more.
                    for (int i = length; i > 0; i--)
                    {
                        // 查询发音同类别词
                        sql =
                                "select body, body_zh from " + this.getParaphraseTableName()
                                        + " where sound_ex like '%" + escapeSql(soundEx.substring(0, i)) + "%' and word_id!="
                                        + wordId + " ORDER BY RANDOM() limit 6";
                        wrongWords.addAll(getWrongWords(sql, 6, skill, wrongWords.size()));
                        removeDupWrongWords(wrongWords);
                    }
                }
            }
        }
        // Pads with random words until six distinct options exist, or all the table has (counted
        // only when padding is needed).
        long distinct = wrongWords.size() >= 6 ? 6 : DatabaseUtils.longForQuery(mDatabase, "select count(distinct " + (skill == 1 || skill == 2 ? "body_zh" : "body")
                + ") from " + this.getParaphraseTableName() + " where word_id!=?", new String[] {String.valueOf(wordId)});
        // Each pass adds random rows up to the missing number and then drops repeated texts, so
        // several passes can be needed. Example: holding 4 options with distinct 10, a pass may
        // add 2; if one repeats an earlier text, the size falls back to 5 and the loop runs again.
        while (wrongWords.size() < 6 && wrongWords.size() < distinct)
        {
            // 重复，补齐
            Log.d("TWA", "选项不足");
            String sql =
                    "select body, body_zh from " + this.getParaphraseTableName() + " where word_id!=" + wordId
                            + " ORDER BY RANDOM() limit 6";
            wrongWords.addAll(getWrongWords(sql, 6, skill, wrongWords.size()));
            removeDupWrongWords(wrongWords);
        }
        return wrongWords;
    }

    /**
     * Keeps at most wnum - wsize rows, so one batch never lifts the caller's list past wnum.
     * Example: wnum 6 and wsize 4 keep 2 rows. Column 1 (body_zh) is used for skills 1 and 2 and
     * column 0 (body) otherwise, and the same text goes under both body and bodyZh.
     */
    private ArrayList<Map> getWrongWords(String sql, final int wnum, final long skill, final int wsize)
    {
        return (ArrayList<Map>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<Map> onQuery(Cursor cursor, Object... args)
            {
                ArrayList<Map> maps = new ArrayList<Map>();
                while (wsize + maps.size() < wnum && cursor.moveToNext())
                {

                    Map m = new HashMap();
                    if (skill == 1 || skill == 2)
                    {
                        m.put("body", cursor.getString(1));
                        m.put("bodyZh", cursor.getString(1));
                    }
                    else
                    {
                        m.put("body", cursor.getString(0));
                        m.put("bodyZh", cursor.getString(0));
                    }
                    maps.add(m);
                }
                return maps;
            }

            @Override
            protected ArrayList<Map> onFailed(Exception ex, Object... args)
            {
                return new ArrayList<Map>();
            }
        });
    }

    /**
     * Compares each entry's body text with every earlier entry and removes the later copy, so the
     * first occurrence stays. Indices are collected from the end backwards and removed in that
     * order, so a removal never moves a lower index that is still listed.
     */
    private void removeDupWrongWords(ArrayList<Map> maps)
    {
        ArrayList<Integer> dupIndex = new ArrayList<Integer>();
        for (int i = maps.size() - 1; i >= 0; i--)
        {
            String s = maps.get(i).get("body").toString();
            for (int j = i - 1; j >= 0; j--)
                if (s.equals(maps.get(j).get("body").toString()))
                    dupIndex.add(i);
        }
        for (int i : dupIndex)
        {
            maps.remove(i);
        }
    }

    /**
     * type is one of the COUNT_ codes. timestamp fills the threshold of the time-based codes, and
     * COUNT_GRASP_GE_WRONG reads it as a minimum wrong count.
     */
    public int countWordByTime(long timestamp, final int type)
    {
        String sql = getWordSql(timestamp, type, true);
        return getFirstInt(sql);
    }

    /**
     * Counts this user's rows whose modifyTime lies in the half-open range from startTime up to,
     * but not including, endTime.
     */
    public int countWordByTime(long startTime, long endTime)
    {
        String sql = String.format("select count(wordId) from %s where userId=%d and ", this.getOfflineTableName(), _uid);
        sql += "modifyTime>=" + startTime + " and modifyTime<" + endTime;
        return getFirstInt(sql);
    }

    /**
     * Uses the same half-open range on modifyTime, not graspTime, and keeps only rows with score
     * 10 or more.
     */
    public int countGraspWordByTime(long startTime, long endTime)
    {
        String sql = String.format("select count(wordId) from %s where userId=%d and ", this.getOfflineTableName(), _uid);
        sql += " modifyTime>=" + startTime + " and modifyTime<" + endTime;
        sql += " and score>=10";
        return getFirstInt(sql);
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query fails.
     */
    private int getFirstInt(String sql)
    {
        return (Integer)sHelper.read(new DBTask(sql) {
            @Override
            protected Integer onQuery(Cursor cursor, Object... args)
            {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }

            @Override
            protected Object onFailed(Exception ex, Object... args)
            {
                return 0;
            }
        });
    }

    /**
     * Passes 0 as the threshold, so a time-based code such as COUNT_TODAY_GRASP counts across all
     * time instead of from a given day.
     */
    public int getTotalLearnCount(int type)
    {
        String sql = this.getWordSql(0, type, true);
        return getFirstInt(sql);
    }

    /**
     * Averages wrong + right over grasped words that were ever wrong. When no word qualifies, avg
     * is null and 15 is returned; 15 is also returned for an average at or below zero. Example:
     * two words with 3+5 and 2+4 give 7.0.
     */
    public double getUnknowTime()
    {
        String s = this.execSqlSingle("select avg(wrong + right) from " + this.getOfflineTableName() + " where graspTime >1000 and score>=10 and wrong>0");
        return s == null || Double.valueOf(s) <= 0 ? 15 : Double.valueOf(s);
    }

    /**
     * With isCount true it builds a count query whose clause is chosen by type. With false it
     * builds a joined row query, where only COUNT_TODAY_GRASP and SQL_BY_ID have clauses, and
     * SQL_BY_ID reads timestamp as the word id.
     */
    public String getWordSql(long timestamp, final int type, final boolean isCount)
    {
        String sql = "";
        if (isCount)
        {
            sql = String.format("select count(wordId) from %s where userId=%d and ", this.getOfflineTableName(), this._uid);
            String logString = "获取";
            switch (type)
            {
                case COUNT_TODAY_GRASP: // 今日学会的数目
                    sql += "score>=10 and graspTime>=" + timestamp;
                    logString += "今日掌握数";
                    break;
                case COUNT_TOTAL_GRASP: // 总共学会的数目
                    sql += "score>=10 and graspTime>0";
                    logString += "总掌握数";
                    break;
                case COUNT_TODAY_LEANT: // 今日学过多少个单词
                    sql += "modifyTime>=" + timestamp;
                    logString += "今日学习数";
                    break;
                case COUNT_TODAY_PASS: // 今日通过的数目
                    sql += "signal=1 and modifyTime>=" + timestamp;
                    logString += "今日通过数";
                    break;
                case COUNT_TOTAL_PASS: // 总共通过的数目
                    sql += "signal=1";
                    logString += "总通过数";
                    break;
                case COUNT_GRASP_UNKNOW: // 掌握了但原来错过
                    sql += "score>=10 and graspTime>0 and wrong>0";
                    break;
                case COUNT_UNKNOW: // 原来错过
                    sql += "wrong>0";
                    break;
                case COUNT_NOTREVIEW: // 掌握了但没过
                    sql += "graspTime >1000 and score>=10 and signal!=1";
                    break;
                case COUNT_GRASP_GE_WRONG: // 错误次数不少于给定值的掌握词
                    sql += "score>= 10 and wrong>=" + timestamp;
                    break;
                case COUNT_FAVORITE: // 收藏
                    sql += " favourite=1";
                    break;
                case COUNT_TOTAL_LEARN: // 总共学习的数目
                    sql += " (wrong>0 or score>0 or right > 0)";
                    logString += "总学习数";
                    break;
                // syncTag=0 is counted as a change not yet synced. modifyTime>10000 leaves out
                // rows whose modifyTime was set back to 0, as resetWord does.
                case COUNT_UNSYNC: // 未同步的更新数
                    sql += "syncTag=0 and modifyTime>10000";
                    break;
            }
        }
        else
        {
            sql = String.format("SELECT off.*,pra.BODY,pra.BODY_ZH,pra.SOUNDMARK,pra.SOUNDMARK2," +
                            "pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE,pra.CREATE_USER_ID from %s off JOIN %s pra on off.wordId=pra.WORD_ID WHERE " +
                            "off.userId=%d and ", this.getOfflineTableName(),
                    this.getParaphraseTableName(), this._uid);
            switch (type)
            {
                case COUNT_TODAY_GRASP: // 今日学会的数目
                    sql += "off.score>=10 and off.graspTime>=" + timestamp;
                    break;
                case SQL_BY_ID: // 获得单词
                    sql += "off.wordId=" + timestamp;
                    break;
            }
        }

        return sql;
    }

    /**
     * Each row goes through offlineCursorToMap in short form, so every map holds body and
     * soundType but none of the other word fields.
     */
    public ArrayList<Map> getWordsByTime(long timestamp, final int type)
    {
        String sql = getWordSql(timestamp, type, false);

        return (ArrayList<Map>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<Map> onQuery(Cursor results, Object... args)
            {
                ArrayList<Map> arrayList = new ArrayList<Map>();
                while (results.moveToNext())
                {
                    arrayList.add(offlineCursorToMap(results, true));
                }
                return arrayList;
            }
        });
    }

    /**
     * condition is appended as raw SQL after the user filter, so it must be a complete expression
     * with its own quoting. Returns the first match or null. Only progress columns are selected,
     * so the map carries no word text.
     */
    public Map getWordByCondition(String condition)
    {
        final String sql = String.format("SELECT o.* FROM %s o WHERE o.userId=%d and %s", this.getOfflineTableName(), this._uid, condition);

        return (Map)sHelper.read(new DBTask(sql) {
            @Override
            protected Map onQuery(Cursor results, Object... args)
            {
                return results.moveToFirst() ? offlineCursorToMap(results, true) : null;
            }
        });
    }

    /**
     * timestamp must be a day value produced by GRASP_TIME_SQL, such as one from getGraspDate,
     * because it is compared for equality. Returns null, not an empty array, when no word matches.
     */
    public long[] getGraspWords(final long timestamp)
    {
        String sql = "select wordId from " + this.getOfflineTableName() + " where score>=10 and "
                + GRASP_TIME_SQL
                + "="
                + timestamp + " and userId=" + this._uid;

        return (long[])sHelper.read(new DBTask(sql) {
            @Override
            protected long[] onQuery(Cursor wordsCursor, Object... args)
            {
                long[] wordsId = null;
                if (wordsCursor.getCount() > 0)
                {
                    wordsId = new long[wordsCursor.getCount()];
                    int i = 0;
                    while (wordsCursor.moveToNext())
                    {
                        Long wid = wordsCursor.getLong(wordsCursor.getColumnIndexOrThrow("wordId"));
                        wordsId[i] = wid;
                        i++;
                    }
                }
                return wordsId;
            }
        });
    }

    /**
     * Returns each distinct day value of this user's words with a positive graspTime, newest
     * first, as GRASP_TIME_SQL computes it; a failed query gives an empty list.
     */
    public ArrayList<Long> getGraspDate()
    {
        String sql = "select " + GRASP_TIME_SQL + " from " + this.getOfflineTableName()
                + " where grasptime is not null and grasptime>0 and userId= " + this._uid
                + "  group by " + GRASP_TIME_SQL + " order by grasptime desc";

        return (ArrayList<Long>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<Long> onQuery(Cursor results, Object... args)
            {
                ArrayList<Long> glist = new ArrayList<Long>();
                if (results.getCount() > 0)
                    while (results.moveToNext())
                    {
                        Long time = results.getLong(0);
                        if (time != null)
                            glist.add(time);
                    }
                return glist;
            }

            @Override
            protected ArrayList<Long> onFailed(Exception ex, Object... args)
            {
                return new ArrayList<Long>();
            }
        });
    }

    /**
     * Sets signal on every row of this user and returns how many rows changed, or 0 with no
     * database.
     */
    public int refreshReview(boolean allpass)
    {
        String sql = "UPDATE " + this.getOfflineTableName() + " SET signal=" + (allpass ? 1 : 0)
                + " WHERE userId=" + this._uid;
        ContentValues cv = new ContentValues();
        cv.put("signal", allpass ? 1 : 0);

        return mDatabase != null ? mDatabase.update(this.getOfflineTableName(), cv, "userId=" + this._uid, null) : 0;
    }

    /**
     * Returns up to len of this user's rows that have syncTag=0 and a modifyTime of at least from.
     */
    public ArrayList<Word> getUnSyncWords(long from, int len)
    {
        String sql = "select * from " + this.getOfflineTableName() + " where modifyTime>=" + from + " and userId=" + this._uid + " and syncTag=0 limit " + len;

        return (ArrayList<Word>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<Word> onQuery(Cursor rst, Object... args)
            {

                ArrayList<Word> wordlists = new ArrayList<Word>();
                while (rst.moveToNext())
                {
                    Word word = new Word();
                    word.wordId = rst.getLong(rst.getColumnIndexOrThrow("wordId"));
                    word.wrong = rst.getInt(rst.getColumnIndexOrThrow("wrong"));
                    word.score = rst.getInt(rst.getColumnIndexOrThrow("score"));
                    word.signal = rst.getInt(rst.getColumnIndexOrThrow("signal"));
                    word.userId = rst.getLong(rst.getColumnIndexOrThrow("userId"));
                    word.modifyTime = rst.getLong(rst.getColumnIndexOrThrow("modifyTime"));
                    word.graspTime = rst.getLong(rst.getColumnIndexOrThrow("graspTime"));
                    word.right = rst.getInt(rst.getColumnIndexOrThrow("right"));

                    word.favourite = rst.getInt(rst.getColumnIndex("favourite"));

                    word.today_wrong = rst.getInt(rst.getColumnIndex("today_wrong"));
                    word.today_score = rst.getInt(rst.getColumnIndex("today_score"));
                    word.roundNum = rst.getInt(rst.getColumnIndex("roundNum"));

                    wordlists.add(word);
                }

                return wordlists;
            }
        });
    }


    /**
     * Counts this user's rows with favourite=1.
     */
    public int getFavoriteWordsCounts()
    {
        String sql = getWordSql(0, TowordsDB.COUNT_FAVORITE, true);
        return getFirstInt(sql);
    }

    /**
     * head is compared exactly with the first character of BODY, so its case must match; results
     * are sorted ignoring case. OTHER_BODY is selected only when the cached check found it.
     */
    public ArrayList<ReciteWord> getGraspFavWordsByHead(String head)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                "SELECT off.wordId, off.wrong, off.score, off.favourite," +
                        "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                        ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                        " from " + this.getOfflineTableName() + " off " + "JOIN " + this.getParaphraseTableName()
                        + " pra on off.wordId=pra.WORD_ID " + " where substr(pra.BODY,1,1)='"
                        + escapeSql(head) + "' and favourite=1 and userId=" + this._uid + " order by upper(pra.BODY)";
        return this.convertToReciteWords(sql);
    }

    /**
     * Lists all of this user's words starting with head, with no score filter, unlike
     * getGraspFavWords.
     */
    public ArrayList<ReciteWord> getGraspWordsByHead(String head)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.userId=%d  and substr(pra.BODY,1,1)='" + escapeSql(head)
                                + "' order by upper(pra.BODY) ", this.getOfflineTableName(),
                        this.getParaphraseTableName(), this._uid);
        return this.convertToReciteWords(sql);
    }

    /**
     * The SQL must select every column read below, with OTHER_BODY optional. hasSound is true
     * unless CREATE_USER_ID is -1.
     */
    private ArrayList<ReciteWord> convertToReciteWords(final String sql)
    {
        return (ArrayList<ReciteWord>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<ReciteWord> onQuery(Cursor c, Object... args)
            {
                ArrayList<ReciteWord> list = new ArrayList<ReciteWord>();
                new WordFactory();
                while (c.moveToNext())
                {
                    ReciteWord word = new ReciteWord();
                    word.wordId = c.getLong(c.getColumnIndexOrThrow("wordId"));
                    word.wrong = c.getInt(c.getColumnIndexOrThrow("wrong"));
                    word.score = c.getInt(c.getColumnIndexOrThrow("score"));
                    word.favourite = c.getInt(c.getColumnIndexOrThrow("favourite"));
                    word.body = c.getString(c.getColumnIndexOrThrow("BODY"));
                    word.bodyZh = c.getString(c.getColumnIndexOrThrow("BODY_ZH"));
                    word.soundmark = c.getString(c.getColumnIndexOrThrow("SOUNDMARK"));
                    word.soundmark2 = c.getString(c.getColumnIndexOrThrow("SOUNDMARK2"));
                    word.usageEn = c.getString(c.getColumnIndexOrThrow("USAGE_EN"));
                    word.usageZh = c.getString(c.getColumnIndexOrThrow("USAGE_ZH"));
                    word.polyphone = c.getInt(c.getColumnIndexOrThrow("POLYPHONE"));
                    word.hasSound = c.getInt(c.getColumnIndexOrThrow("CREATE_USER_ID")) != -1;
                    int obi = c.getColumnIndex("OTHER_BODY");
                    if (obi != -1)
                    {
                        word.otherBody = c.getString(obi);
                    }

                    list.add(word);
                }
                return list;
            }
        });
    }

    /**
     * Returns only favourite words with score 10 or more, sorted by text ignoring case.
     */
    public ArrayList<ReciteWord> getGraspFavWords()
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off " +
                                "JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.userId=%d  and off.score>=10 "
                                + " and favourite=1 order by upper(pra.BODY)", this.getOfflineTableName(),
                        this.getParaphraseTableName(), this._uid);
        return this.convertToReciteWords(sql);
    }

    /**
     * Returns words ever answered wrong, plus words never wrong that have a positive score;
     * untouched words (wrong 0, score 0) are left out.
     */
    public ArrayList<ReciteWord> getWrongWords()
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.userId=%d " +
                                " and (off.wrong>0 or (off.wrong=0 and score>0)) " + " "
                                + " order by upper(pra.BODY)", this.getOfflineTableName(),
                        this.getParaphraseTableName(), this._uid);
        return this.convertToReciteWords(sql);
    }

    /**
     * timestamp must be a GRASP_TIME_SQL day value, e.g. one from getGraspDate; only words with
     * score 10 or more whose grasp time falls on that day are returned.
     */
    public ArrayList<ReciteWord> getGraspWordsByTime(Long timestamp)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                "SELECT off.wordId, off.wrong, off.score, off.favourite," +
                        "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK, pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH," +
                        "pra.POLYPHONE, pra.CREATE_USER_ID " +
                        ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                        " from " + this.getOfflineTableName() + " off "
                        + "JOIN " + this.getParaphraseTableName()
                        + " pra on off.wordId=pra.WORD_ID " + " WHERE off.userId=" + _uid + "  and "
                        + " off.score>=10  and " + GRASP_TIME_SQL + "=" + timestamp
                        + " order by upper(pra.BODY)";
        return this.convertToReciteWords(sql);
    }

    /**
     * Returns words whose wrong count equals count exactly, among words with any recorded
     * activity; each value from getGraspWrongCounts can be passed here.
     */
    public ArrayList<ReciteWord> getGraspWrongWordByCount(int count)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.userId=%d and off.wrong=%d "
                                + " and (wrong>0 or score>0  or right > 0) "
                                + " order by upper(pra.BODY)", this.getOfflineTableName(),
                        this.getParaphraseTableName(), this._uid, count);
        return this.convertToReciteWords(sql);
    }

    /**
     * Uses wrong at least count instead of an exact match; e.g. count 3 returns words answered
     * wrong 3 or more times.
     */
    public ArrayList<ReciteWord> getGraspWrongWordNoLessThanCount(int count)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.userId=%d and off.wrong>=%d "
                                + " and (wrong>0 or score>0  or right > 0) "
                                + " order by upper(pra.BODY)", this.getOfflineTableName(),
                        this.getParaphraseTableName(), this._uid, count);
        return this.convertToReciteWords(sql);
    }

    /**
     * Finds grasped words due for review, groups them by grasp day and saves them to the review
     * table. Results are appended to holder.dataList, holder.titleList and dateList, so the
     * caller's lists must start empty if they are to hold only this result.
     */
    public ArrayList<ArrayList<ReciteWord>> getGraspReviewsWords(final GraspData.DataHolder holder, final ArrayList<Long> dateList)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        // The minimum wrong count comes from a saved setting, falling back to
        // Constants.REVIEW_DEFAULT_COUNT.
        final int defaultWrongCount = OfflineUtil.getIntCookie(Constants.REVIEW_WRONG_COUNT, Constants.REVIEW_DEFAULT_COUNT);
        // A word is due when its time since modification fits its score: score 10 after 4 days, 11
        // after 7 and 12 after 15, each counted back from the start of today. Example: if today
        // starts at T, a score-11 word is due when modifyTime < T - 604800000.
        final String sql =
                "SELECT off.wordId, off.wrong, off.score, off.favourite,off.modifyTime, "
                        + "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,"
                        + "pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID, off.graspTime"
                        + (mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")
                        + " from " + this.getOfflineTableName() + " off JOIN "
                        + this.getParaphraseTableName() + " pra on off.wordId=pra.WORD_ID "
                        + " WHERE off.userId=" + _uid + " and ("
                        + " (score=10 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 4*24*3600*1000) + ")"
                        + " or (score=11 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 7*24*3600*1000) + ")"
                        + " or (score=12 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 15*24*3600*1000) + ")"
                        + " ) and wrong>=" + defaultWrongCount
                        + " order by (off.graspTime+28800000-(off.graspTime+28800000)%(24*60*60*1000)) desc, upper(pra.BODY)";

        try
        {
            // This user's earlier review rows are cleared first. If the delete throws, the table
            // is taken as missing and created.
            mDatabase.execSQL("delete from "+this.getOfflineReviewTableName() + " where userId="+_uid);
        }
        catch (Exception exception)
        {
            // 表不存在，重新创建表
            createReviewWordsTable();
        }

        return (ArrayList<ArrayList<ReciteWord>>)sHelper.read(
                new DBTask(sql)
                {
                    @Override
                    protected ArrayList<ArrayList<ReciteWord>> onQuery(Cursor rstWord, Object... args)
                    {
                        // list is the holder's own list, so the groups are added to the caller's
                        // object, which is then returned.
                        ArrayList<ArrayList<ReciteWord>> list = holder.dataList;
                        ArrayList<ContentValues> reviewLists = new ArrayList<ContentValues>();
                        ArrayList<ReciteWord> childList = null;
                        long curDateTime = -1;
                        while (rstWord.moveToNext())
                        {
                            ReciteWord word = new ReciteWord();
                            word.wordId = rstWord.getLong(rstWord.getColumnIndexOrThrow("wordId"));
                            word.body = rstWord.getString(rstWord.getColumnIndexOrThrow("BODY"));
                            word.bodyZh = rstWord.getString(rstWord.getColumnIndexOrThrow("BODY_ZH"));
                            word.usageZh = rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_ZH"));
                            word.usageEn = rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_EN"));
                            word.soundmark = rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK"));
                            word.soundmark2 = rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK2"));
                            word.polyphone = rstWord.getInt(rstWord.getColumnIndexOrThrow("POLYPHONE"));
                            word.favourite = rstWord.getInt(rstWord.getColumnIndexOrThrow("favourite"));
                            word.wrong = rstWord.getInt(rstWord.getColumnIndexOrThrow("wrong"));
                            word.score = rstWord.getInt(rstWord.getColumnIndexOrThrow("score"));
                            long modifyTime  = rstWord.getLong(rstWord.getColumnIndexOrThrow("modifyTime"));
                            long graspTime  = rstWord.getLong(rstWord.getColumnIndexOrThrow("graspTime"));
                            word.hasSound = rstWord.getInt(rstWord.getColumnIndexOrThrow("CREATE_USER_ID")) != -1;
                            word.modifyTime = modifyTime;
                            // identifyTime is the same day value that GRASP_TIME_SQL computes.
                            // Rows are sorted by it, so a change of value starts a new group with
                            // its own date and title.
                            long identifyTime = graspTime + 28800000L - (graspTime + 28800000L) % (24*60*60*1000);
                            if (curDateTime != identifyTime)
                            {
                                childList = new ArrayList<ReciteWord>();
                                list.add(childList);
                                dateList.add(identifyTime);
                                holder.titleList.add(DateUtil.getFullDate(new Date(identifyTime)));
                                curDateTime = identifyTime;
                            }


                            Log.e("words", "[" + word.body + " " + new Date(graspTime).toString() + " " +
                                    new Date(word.modifyTime).toString() + " " + word.score +" "+
                                    identifyTime + " " + (modifyTime + 28800000L - (modifyTime + 28800000L) % (24*60*60*1000)) + " ]\r");

                            int obi = rstWord.getColumnIndex("OTHER_BODY");
                            if (obi != -1)
                                word.otherBody = rstWord.getString(obi);
                            childList.add(word);

                            // Each listed word is saved with its modify time so that
                            // getReviewWordsFromReviewTable can list the same set later.
                            ContentValues reviewValues = new ContentValues();
                            reviewValues.put("rWordId", word.wordId);
                            reviewValues.put("userId", _uid);
                            reviewValues.put("rmodifyTime", modifyTime);
                            reviewLists.add(reviewValues);
                        }
                        // All review rows are written in one transaction; an exception rolls them
                        // all back, but the grouped list is still returned.
                        mDatabase.beginTransaction();
                        try
                        {
                            for (ContentValues values : reviewLists)
                            {
                                mDatabase.insert(getOfflineReviewTableName(), null, values);
                            }
                            mDatabase.setTransactionSuccessful();
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        finally
                        {
                            mDatabase.endTransaction();
                        }
                        return list;
                    }
                }
        );
    }

    /**
     * Counts with the same due rules and wrong threshold as getGraspReviewsWords but writes
     * nothing to the review table.
     */
    public int getReviewCount()
    {
        int defaultWrongCount = OfflineUtil.getIntCookie(Constants.REVIEW_WRONG_COUNT, Constants.REVIEW_DEFAULT_COUNT);
        String countSql = " select count(wordId) "
                + " from " + this.getParaphraseTableName() + " t, " + this.getOfflineTableName() + " ot"
                + " where  t.WORD_ID=ot.wordId and ot.userId=" + _uid + " and ( "
                + " (score=10 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 4*24*3600*1000) + ")"
                + " or (score=11 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 7*24*3600*1000) + ")"
                + " or (score=12 and modifyTime< " + (DateUtil.getTodayTime().getTime() - 15*24*3600*1000) + ")"
                + " ) and wrong>=" + defaultWrongCount;
        return getFirstInt(countSql);
    }

    /**
     * 创建复习表，从中获取词数据。
     */
    private void createReviewWordsTable()
    {
        // The key (rWordId, userId) allows one saved review row per word and user.
        String reviewTableSql = String.format("CREATE TABLE IF NOT EXISTS " +
                        "%s( rWordId INTEGER,  userId INTEGER,  rmodifyTime INTEGER,  PRIMARY KEY(rWordId, userId));",
                        this.getOfflineReviewTableName());
        mDatabase.execSQL(reviewTableSql);
    }

    /**
     * Lists the words last saved to the review table, grouped by grasp day as in
     * getGraspReviewsWords and appended to the same holder lists. The only score filter is 10 or
     * more, so a word whose score was raised by updateReviewState stays listed until
     * getGraspReviewsWords runs again.
     */
    public ArrayList<ArrayList<ReciteWord>> getReviewWordsFromReviewTable(final GraspData.DataHolder holder, final ArrayList<Long> dateList)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        String sql =
                "SELECT off.wordId, off.wrong, off.score, off.favourite, off.modifyTime, "
                        + "pra.BODY, pra.BODY_ZH, pra.SOUNDMARK, pra.SOUNDMARK2, pra.USAGE_EN, "
                        + "pra.USAGE_ZH, pra.POLYPHONE, pra.CREATE_USER_ID, off.graspTime "
                        + (mHasOtherBodyColoumn == 1 ? ", pra.OTHER_BODY" : "")
                        + " from " + this.getOfflineTableName() + " off, " + this.getParaphraseTableName() +
                        " pra, " + this.getOfflineReviewTableName() + " roff "
                        + " WHERE off.userId=" + _uid + " and off.wordId=pra.WORD_ID " + " and off.wordId=roff.rWordId and score>=10"
                        + " order by (off.graspTime+28800000-(off.graspTime+28800000)%(24*60*60*1000)) desc, upper(pra.BODY)";

        return (ArrayList<ArrayList<ReciteWord>>)sHelper.read(
                new DBTask(sql)
                {
                    @Override
                    protected ArrayList<ArrayList<ReciteWord>> onQuery(Cursor rstWord, Object... args)
                    {
                        ArrayList<ArrayList<ReciteWord>> list = holder.dataList;
                        ArrayList<ContentValues> reviewLists = new ArrayList<ContentValues>();
                        ArrayList<ReciteWord> childList = null;
                        long curDateTime = -1;
                        while (rstWord.moveToNext())
                        {
                            ReciteWord word = new ReciteWord();
                            word.wordId = rstWord.getLong(rstWord.getColumnIndexOrThrow("wordId"));
                            word.body = rstWord.getString(rstWord.getColumnIndexOrThrow("BODY"));
                            word.bodyZh = rstWord.getString(rstWord.getColumnIndexOrThrow("BODY_ZH"));
                            word.usageZh = rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_ZH"));
                            word.usageEn = rstWord.getString(rstWord.getColumnIndexOrThrow("USAGE_EN"));
                            word.soundmark = rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK"));
                            word.soundmark2 = rstWord.getString(rstWord.getColumnIndexOrThrow("SOUNDMARK2"));
                            word.polyphone = rstWord.getInt(rstWord.getColumnIndexOrThrow("POLYPHONE"));
                            word.favourite = rstWord.getInt(rstWord.getColumnIndexOrThrow("favourite"));
                            word.wrong = rstWord.getInt(rstWord.getColumnIndexOrThrow("wrong"));
                            word.score = rstWord.getInt(rstWord.getColumnIndexOrThrow("score"));
                            long modifyTime  = rstWord.getLong(rstWord.getColumnIndexOrThrow("modifyTime"));

                            word.hasSound = rstWord.getInt(rstWord.getColumnIndexOrThrow("CREATE_USER_ID")) != -1;
                            word.modifyTime = modifyTime;
                            long graspTime  = rstWord.getLong(rstWord.getColumnIndexOrThrow("graspTime"));
                            long identifyTime = graspTime + 28800000L - (graspTime + 28800000L) % (24*60*60*1000);
                            if (curDateTime != identifyTime)
                            {
                                childList = new ArrayList<ReciteWord>();
                                list.add(childList);
                                dateList.add(identifyTime);
                                holder.titleList.add(DateUtil.getFullDate(new Date(identifyTime)));
                                curDateTime = identifyTime;
                            }

                            childList.add(word);
                        }
                        return list;
                    }
                }
        );
    }

    /**
     * Returns words modified since the start of today whose wrong count equals count exactly,
     * among words with any activity; each value from getTodayWrongCounts can be passed here.
     */
    public ArrayList<ReciteWord> getTodayWrongWordByCount(int count)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID" +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.wrong=%d and off.userId=%d "
                                + " and off.modifyTime>="
                                + DateUtil.getTodayTime().getTime()
                                + " and (wrong>0 or score>0  or right > 0) order by upper(pra.BODY)",
                        this.getOfflineTableName(), this.getParaphraseTableName(), count, _uid);
        return this.convertToReciteWords(sql);
    }

    /**
     * Same as getTodayWrongWordByCount, but with wrong at least count.
     */
    public ArrayList<ReciteWord> getTodayWrongByWrongScoreLargeThanCount(int count)
    {
        if (mHasOtherBodyColoumn == -1)
            mHasOtherBodyColoumn = checkColumnExist(this.getParaphraseTableName(), "OTHER_BODY") ? 1 : 0;
        final String sql =
                String.format("SELECT off.wordId, off.wrong, off.score, off.favourite," +
                                "pra.BODY,pra.BODY_ZH, pra.SOUNDMARK,pra.SOUNDMARK2,pra.USAGE_EN,pra.USAGE_ZH,pra.POLYPHONE, pra.CREATE_USER_ID " +
                                ( mHasOtherBodyColoumn == 1 ? ",pra.OTHER_BODY" : "")+
                                " from %s off JOIN %s pra on off.wordId=pra.WORD_ID " +
                                " WHERE off.wrong>=%d and off.userId=%d "
                                + " and off.modifyTime>="
                                + DateUtil.getTodayTime().getTime()
                                + " and (wrong>0 or score>0 "
                                + " or right > 0) order by upper(pra.BODY)",
                        this.getOfflineTableName(), this.getParaphraseTableName(), count, _uid);
        return this.convertToReciteWords(sql);
    }

    /**
     * Collects column 0 of every row as text, skipping nulls such as the first character of a null
     * BODY.
     */
    private ArrayList<String> getFirstStrings(final String sql)
    {
        return (ArrayList<String>)sHelper.read(new DBTask(sql) {
            @Override
            protected ArrayList<String> onQuery(Cursor cursor, Object... args)
            {
                ArrayList<String> list = new ArrayList<String>();
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext())
                    {
                        String head = cursor.getString(0);
                        if (head != null)
                            list.add(head);
                    }
                return list;
            }
        });
    }

    /**
     * Collects column 0 of every row as an int; a failed query gives an empty list.
     */
    private ArrayList<Integer> getFirstIntegers(String sql)
    {
        return (ArrayList<Integer>) sHelper.read(new DBTask(sql) {
            @Override
            protected Object onQuery(Cursor cursor, Object... args)
            {
                ArrayList<Integer> list = new ArrayList<Integer>();
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext())
                    {
                        Integer head = cursor.getInt(0);
                        if (head != null)
                            list.add(head);
                    }
                return list;
            }

            @Override
            protected Object onFailed(Exception ex, Object... args)
            {
                return new ArrayList<Integer>();
            }
        });
    }

    /**
     * Returns the distinct first characters of this user's favourite words, with no score filter;
     * each can be passed to getGraspFavWordsByHead.
     */
    public ArrayList<String> getGraspFavWordsHeads()
    {
        String sql = "select distinct substr(pt.BODY,1,1) from " + this.getOfflineTableName()
                + " ot, " + this.getParaphraseTableName() + " pt " + " where ot.wordId=pt.WORD_ID "
                + " and" + " userId=" + this._uid + " and ot.favourite=1";
        return this.getFirstStrings(sql);
    }

    /**
     * Returns the distinct first characters of all this user's words, matching what
     * getGraspWordsByHead can return.
     */
    public ArrayList<String> getGraspWordsHeads()
    {
        String sql = "select distinct substr(pt.BODY,1,1) from " + this.getOfflineTableName()
                + " ot, " + this.getParaphraseTableName() + " pt " + " where ot.wordId=pt.WORD_ID "
                + " and" + " userId=" + this._uid;
        return this.getFirstStrings(sql);
    }

    /**
     * Returns the distinct wrong counts of words with any activity, highest first. This includes 0
     * for words that have a score or right answers but no wrong ones.
     */
    public ArrayList<Integer> getGraspWrongCounts()
    {
        String sql = "select distinct wrong from " + this.getOfflineTableName() + " where " + " userId="
                + this._uid
                + "  and (wrong>0 or score>0 or right > 0)"
                + " order by wrong desc";
        return this.getFirstIntegers(sql);
    }

    /**
     * Same as getGraspWrongCounts, limited to rows modified since the start of today.
     */
    public ArrayList<Integer> getTodayWrongCounts()
    {
        String sql = "select distinct wrong from " + this.getOfflineTableName() + " where " + " userId="
                + this._uid + " "
                + " and (wrong>0 or score>0  or right > 0)" + " and modifyTime>="
                + DateUtil.getTodayTime().getTime() + " order by wrong desc";
        return this.getFirstIntegers(sql);
    }

    /**
     * 更新单词 favorite 状态
     */
    public void updateWordFavState(long wordId, boolean state)
    {
        // syncTag=0 marks the change as unsynced; modifyTime is left unchanged, and getUnSyncWords
        // also filters on it.
        String sql =
                String.format("update %s set favourite=%d, syncTag=0  where wordId=%d and userId=%d", this.getOfflineTableName(),
                        state ? 1 : 0, wordId, this._uid);
        mDatabase.execSQL(sql);
        Log.d("TWA", "更新单词喜好状态 " + wordId);
    }

    /**
     * Raises score by one, so a score-10 word next falls under the 7-day rule of
     * getGraspReviewsWords. modifyTime is taken from word.modifyTime, which the caller sets
     * beforehand.
     */
    public void updateReviewState(ReciteWord word)
    {
        // 只要score++, wrong保持不变，日期更新
        String sql = String.format("update %s set score=score+1, modifyTime=%d, syncTag=0 where "
                + " wordId=%d and userId=%d", this.getOfflineTableName(), word.modifyTime,
                word.wordId, this._uid);
        mDatabase.execSQL(sql);

        Log.d("TWA", "更新单词复习状态" + word.wordId);
    }


    /**
     * Puts the word back to score 0 and clears its grasp and daily data, keeping wrong, right and
     * favourite. roundNum counts how many times this has happened. Setting modifyTime=0 keeps the
     * row out of COUNT_UNSYNC, which needs modifyTime > 10000.
     */
    public void resetWord(long wordid)
    {
        // 踢回重背
        String sql = String.format("update %s set score=0, signal=0, graspTime=0, today_right=0, today_wrong=0, today_score=0, today_time=0, modifyTime=0, roundNum=roundNum+1, syncTag=0 "
                + "where wordId=%d and userId=%d", this.getOfflineTableName(), wordid, this._uid);
        mDatabase.execSQL(sql);

        Log.d("TWA", "踢回重背"+wordid);
    }
}
