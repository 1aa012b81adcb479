/*
 * Runs tasks in the background through one shared instance created at class load: a single-thread
 * executor for work that must keep submission order, and a cached pool for work that may run in
 * parallel.
 */
package com.brabevel.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {

	private final ExecutorService mSingleThreadExecutor;//单线程
	private final ExecutorService mMutileThreadExecutor;//多线程
	private static TaskManager sInstant = new TaskManager();
	
	/**
	 * 使用单线程执行，顺序性能保持
	 * @param task
	 */
	public static void runOnSingle(Task task){
		// doWork() runs on the caller's thread, and only the Runnable it returns runs on the
		// executor.
		sInstant.mSingleThreadExecutor.execute(task.doWork());
	}
	/**
	 * 使用多线程执行
	 * @param task
	 */
	public static void runOnMutile(Task task){
		sInstant.mMutileThreadExecutor.execute(task.doWork());
	}
	
	public TaskManager(){
		mSingleThreadExecutor = Executors.newSingleThreadExecutor();
		mMutileThreadExecutor = Executors.newCachedThreadPool();
	}
}
