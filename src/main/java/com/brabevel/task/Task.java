package com.brabevel.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Work that TaskManager runs on its executors, with AsyncTask's steps: onPreExecute on the thread
 * that hands the task over, doInBackground on the executor, and onProgressUpdate / onPostExecute
 * on the main thread.
 */
public abstract class Task<Params, Progress, Result> {

	/** null until setParams; doInBackground then gets null. */
	private Params[] mParams;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	/** Hands the values to onProgressUpdate on the main thread (later, even when called there). */
	protected final void publishProgress(final Progress... values) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	public Task<Params, Progress, Result> setParams(Params... params) {
		mParams = params;
		return this;
	}

	/** Runs the task on TaskManager's pool, concurrently with others. */
	public void executeOnMutile(Params... params) {
		TaskManager.runOnMutile(setParams(params));
	}

	/** Called by TaskManager as it hands the task to an executor. */
	Runnable doWork() {
		onPreExecute();
		return new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(mParams);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		};
	}
}
