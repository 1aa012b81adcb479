/*
 * Hosts a recitation screen whose behavior lives in a ReciteViewBase chosen from the "type" intent
 * extra: "normal" selects ReciteViewNormal, and any other value selects ReciteViewUnknow. The
 * activity uses window focus changes to pause or resume the view's countdown and routes the back
 * key to the view. It also shows a Punch prompt on request, and that prompt later receives bind
 * callbacks.
 */
package com.brabevel.recite;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brabevel.AppManager;
import com.brabevel.bind.IPunch;
import com.brabevel.bind.Punch;
import com.brabevel.bind.ThirdPartyView;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 背词Activity
 * 
 */
public class ReciteActivity extends Activity implements IPunch {
	ReciteViewBase mReciteViewBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);// 控制音量键控制音乐音量

		// When recreated from saved state the activity finishes at once, so the view is only ever
		// built from a fresh intent.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		AppManager.getInstance().addActivity(this);

		if (getIntent().getStringExtra("type").equals("normal")) {
			mReciteViewBase = new ReciteViewNormal(this);
		} else {
			mReciteViewBase = new ReciteViewUnknow(this);
		}
		mReciteViewBase.onCreate();
	}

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The countdown resumes only when focus returns and the settings layout is closed; losing
		// focus or having settings open pauses it.
		if (hasFocus && !mReciteViewBase.layoutSetting.isOpen()) {
			mReciteViewBase.resumeCountDown();
		} else {
			mReciteViewBase.pauseCountDown();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled, so the default back behavior never runs.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mReciteViewBase.onBtnBack();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private Punch mPunch;

	protected void punch() {
		// The Punch is created on the first punch and reused after that; onGetBind depends on it
		// already existing.
		if (mPunch == null) {
			mPunch = new Punch(this).setContext(this);
		}
		mPunch.showPunch();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ThirdPartyView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPushComplete(boolean success) {
	}

	@Override
	public void onGetBind(Map paras) {
		mPunch.goSNS(paras);
	}

	@Override
	public void onBindComplete() {

	}
}
