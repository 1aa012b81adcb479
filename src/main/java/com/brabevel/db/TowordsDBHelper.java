/*
 * Shares one open SQLite database among query tasks and guards it with a read-write lock. A reopen
 * waits for running reads, and reads wait for a reopen.
 */
package com.brabevel.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TowordsDBHelper {

	private SQLiteDatabase mDB;
	/**
	 * Static, so every instance shares one lock even though each keeps its own database handle.
	 */
	private final static ReadWriteLock sRwlock = new ReentrantReadWriteLock();  

	public SQLiteDatabase openDB(String dbname){
		sRwlock.writeLock().lock();
		try {
			if (mDB!=null && mDB.isOpen()){
				mDB.close();
			}
			mDB = SQLiteDatabase.openDatabase(dbname, null, SQLiteDatabase.OPEN_READWRITE);
		} finally {
			sRwlock.writeLock().unlock();
		}
		return mDB;
	}

	public Object read(DBTask t){
		sRwlock.readLock().lock();
		try {
			return t.starQuery(mDB);
		} finally {
			sRwlock.readLock().unlock();
		}
	}
	
	
	/**
	 * Runs the task on the given database without taking the lock.
	 */
	public static Object read(DBTask t,SQLiteDatabase db){
		return t.starQuery(db);
	}

}
