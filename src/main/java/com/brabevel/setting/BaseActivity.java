package com.brabevel.setting;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the setting-side activities (find password, report, third-party binding): reports their
 * sessions to the analytics agent, as the main activities do themselves.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
