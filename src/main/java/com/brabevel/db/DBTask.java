/*
 * Base for one read-only query: subclasses turn the cursor into a result in onQuery, and may
 * override onFailed, which by default yields null.
 */
package com.brabevel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DBTask {
	private String mSql;
	private Cursor mCursor;
	protected Object[] params;
	
	public DBTask(String query,Object... pms) {
		mSql = query;
		params = pms;
		
	}
	
	protected Object starQuery(SQLiteDatabase db){
		try {
			// The finally block closes the cursor once onQuery returns, so onQuery must copy out
			// every value it needs. params reach only the callbacks, not the SQL.
			mCursor = db.rawQuery(mSql, null);
			return onQuery(mCursor, params);
		}catch (Exception e) {
			e.printStackTrace();
			return onFailed(e, params);
		}finally {
			if ((null != mCursor) && !mCursor.isClosed())	mCursor.close();
		}
	}
	
	protected abstract Object onQuery(Cursor c, Object... params);
	
	protected  Object onFailed(Exception ex,Object... params){
		return null;
	}
}
