/*
 * Manages a "wordlog" SQLite table that records each answered word. loadDB stores the database
 * handle in the lazily created singleton and creates the table when an existence probe reports it
 * missing. addLog then inserts one row per answer inside its own transaction. addLog reads the
 * handle through the static instance, so Inst and loadDB must have run before it.
 */
package com.brabevel.logs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabevel.db.DBTask;
import com.brabevel.db.TowordsDBHelper;

public class TLogDB {

    private SQLiteDatabase mDB;

    private static TLogDB mLogDB;

    public static TLogDB Inst() {
        if (mLogDB == null)
            mLogDB = new TLogDB();
        return mLogDB;
    }

    public void loadDB(SQLiteDatabase db) {
        mDB = db;
        checkTable();
    }

    /**
     * A failing existence check counts as a missing table. A failed create is printed and logged
     * through TLog instead of being thrown.
     */
    public void checkTable() {
        boolean isTableExist = false;
        try {
            isTableExist = tabbleIsExist("wordlog", mDB);
        } catch (Exception ignored) {

        }

        if (!isTableExist) {
            try {
                mDB.execSQL("create table wordlog (userId INTEGER,body TEXT,wordId INTEGER," +
                        "answerTime INTEGER,spentTime INTEGER,skill INTEGER,answerRight INTEGER," +
                        "scoreBefore INTEGER,scoreAfter INTEGER,errorTimes INTEGER)");
            } catch (Exception e) {
                e.printStackTrace();
                TLog.d("Exception", e.getMessage());
            }
        }
    }


    public static void addLog(long userid, String body, long wordid,
                              long answerTime, long spentTime, int skill, boolean isRight,
                              int scoreBefore, int scoreAfter, int errorTimes) {
        // Values are formatted straight into the SQL text. Double quotes in body are doubled for
        // the double-quoted literal, so say "hi" becomes say ""hi"", and a null body is written as
        // the text null. The insert names no columns, so the value order must follow the create
        // statement.
        final String sql = String.format("insert into wordlog values(%d,\"%s\",%d,%d,%d,%d,%d,%d,%d,%d)",
                userid, body == null ? null : body.replace("\"", "\"\""), wordid, answerTime, spentTime, skill, (isRight ? 1 : 0),
                scoreBefore, scoreAfter, errorTimes);

        // If execSQL throws, endTransaction in the finally block runs without the success mark, so
        // the transaction is rolled back and the exception reaches the caller.
        mLogDB.mDB.beginTransaction();
        try {
            mLogDB.mDB.execSQL(sql);
            mLogDB.mDB.setTransactionSuccessful();
        } finally {
            mLogDB.mDB.endTransaction();
        }
    }

    public static boolean tabbleIsExist(String tableName, SQLiteDatabase db) {
        boolean result = false;
        if (tableName == null) {
            return false;
        } else {
            // "limit 0" returns no rows but still fails when the table is absent. The anonymous
            // DBTask answers true from onQuery and false from onFailed.
            String sql = "select 0 from " + tableName.trim() + " limit 0";
            result = (Boolean) TowordsDBHelper.read(new DBTask(sql) {

                @Override
                protected Object onQuery(Cursor cur, Object... params) {
                    return true;
                }

                @Override
                protected Object onFailed(Exception e, Object... params) {
                    return false;
                }

            }, db);
        }

        return result;
    }

}
