// Stand-in for the Umeng online update SDK: the listener of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
	/** status: 0 update available, 1 no update, 2 no network, 3 timeout. */
	void onUpdateReturned(int status, UpdateResponse response);
}
