/*
 * Counts down by time using a Handler message chain. start() fixes an end time on the
 * elapsedRealtime clock and posts the first message. Each message then calls onTick, waits out a
 * final partial interval, calls onFinish, or simply re-polls while paused. pause() records when
 * the pause began, and resume() pushes the end time back by the paused span, so paused time is not
 * counted. The Handler is built with the no-argument constructor, so the object must be created on
 * a thread with a Looper, and callbacks run on that thread.
 */
package com.brabevel.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTime {
	private final long mMillisInFuture;
	private long mStopTimeInFuture;
	private final long mCountdownInterval;
	private static final int MSG = 1;
	private long mPausedTime;
	private long mResumeTime;
	private boolean mPaused = false;
	private boolean mCancelled = false;

	/**
	 * Both values are in milliseconds: the total duration and the spacing between onTick calls.
	 */
	public CountDownTime(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public final void cancel() {
		mHandler.removeMessages(MSG);
		mCancelled = true;
	}

	/**
	 * A non-positive duration calls onFinish at once on the calling thread and posts nothing.
	 * Otherwise the flags are reset, so a cancelled or paused timer can be restarted.
	 */
	public final synchronized CountDownTime start() {
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
			mCancelled = false;
			mPaused = false;
		}
		return this;
	}

	/**
	 * Ticks stop while paused, and the handler keeps polling once per interval until resume.
	 */
	public synchronized void pause() {
		if (!mPaused) {
			mPausedTime = SystemClock.elapsedRealtime();
			mPaused = true;
		}
	}

	/**
	 * Paused at 10,000 and resumed at 13,000, the end time moves 3,000 ms later.
	 */
	public synchronized void resume() {
		if (mPaused) {
			mResumeTime = SystemClock.elapsedRealtime();
			long pauseTimeMillis = mResumeTime - mPausedTime;
			mStopTimeInFuture += pauseTimeMillis;
			mPaused = false;
		}
	}

	public synchronized boolean isPaused() {
		return mPaused;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	/**
	 * Runs under the same lock as start, pause and resume, so the timing fields are never read
	 * halfway through a change.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTime.this) {
				if (mPaused) {
					sendMessageDelayed(obtainMessage(MSG), mCountdownInterval);
				} else {
					final long millisLeft = mStopTimeInFuture
							- SystemClock.elapsedRealtime();

					if (millisLeft <= 0) {
						onFinish();
					} else if (millisLeft < mCountdownInterval) {
						sendMessageDelayed(obtainMessage(MSG), millisLeft);
					} else {
						long lastTickStart = SystemClock.elapsedRealtime();
						onTick(millisLeft);

						// take into account user's onTick taking time to
						// execute
						long delay = lastTickStart + mCountdownInterval
								- SystemClock.elapsedRealtime();

						// special case: user's onTick took more than interval
						// to
						// complete, skip to next interval
						while (delay < 0)
							delay += mCountdownInterval;

						// cancel() called from inside onTick finds no queued message to remove, so
						// this flag is what stops the repost. A 2,300 ms onTick with a 1,000 ms
						// interval gives a delay of -1,300, which becomes 700 ms after the loop
						// above.
						if (!mCancelled) {
							sendMessageDelayed(obtainMessage(MSG), delay);
						}
					}
				}
			}
		}
	};
}
