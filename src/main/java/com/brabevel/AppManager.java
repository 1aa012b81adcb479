package com.brabevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Stack;

/**
 * The stack of live activities, so that a restart or an exit can finish them all.
 */
public class AppManager {

	private static AppManager sInstance;
	private final Stack<Activity> mActivityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (sInstance == null) {
			sInstance = new AppManager();
		}
		return sInstance;
	}

	public synchronized void addActivity(Activity activity) {
		mActivityStack.add(activity);
	}

	/**
	 * Removes the activity from the stack and finishes it unless it is already finishing, so
	 * calling this from onDestroy is harmless.
	 */
	public synchronized void finishActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		mActivityStack.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	public synchronized void finishAllActivity() {
		while (!mActivityStack.isEmpty()) {
			finishActivity(mActivityStack.peek());
		}
	}

	/** Finishes every activity and ends the process. */
	public void exit() {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * An activity re-created from a saved state has lost the process' static data (login, book,
	 * user), so the app restarts through LaunchActivity and this activity finishes. Returns true in
	 * that case; the caller then skips its own setup.
	 */
	public boolean detectReCreate(Activity activity, Bundle savedState) {
		if (savedState == null) {
			return false;
		}
		Intent intent = new Intent(activity, LaunchActivity.class);
		intent.putExtra("action", "restart");
		activity.startActivity(intent);
		finishActivity(activity);
		return true;
	}
}
