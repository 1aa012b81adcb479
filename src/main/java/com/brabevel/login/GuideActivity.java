/*
 * Welcome page. It adds itself to AppManager's stack on create and removes itself on destroy. It
 * writes the current time to the FIRST_LAUNCH cookie as soon as it is created. The First_launch
 * extra decides two things: whether the start button opens LoginActivity or just finishes, and
 * whether back asks to quit.
 */
package com.brabevel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brabevel.AppManager;
import com.brabevel.R;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.brabevel.view.DialogHelper;

import java.util.Date;

/**
 * 首次启动的欢迎页。LaunchActivity 带 First_launch 打开它，之后就进入 LoginActivity（登录和注册都在那里）；
 * LoginActivity 的“返回欢迎页”打开它时，按钮只是回到原来的 LoginActivity。
 */
public class GuideActivity extends Activity {

	/**
	 * Read from the First_launch extra, which is false when absent.
	 */
	private boolean mFirstLaunch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.guide_activity);

		mFirstLaunch = getIntent().getBooleanExtra("First_launch", false);
		// 欢迎页看过了，以后启动没有登录信息时直接进登录页（LaunchActivity 只看它是否为空）
		OfflineUtil.setCookie(Constants.FIRST_LAUNCH, new Date().getTime());

		((TextView) findViewById(R.id.guide_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		findViewById(R.id.guide_btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFirstLaunch) {
					startActivity(new Intent(GuideActivity.this, LoginActivity.class));
				}
				// This page finishes in both cases. On first launch LoginActivity has already been
				// started, so this page leaves the stack behind it.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// finishActivity does not call finish again on an activity that is already finishing, so
		// this call only removes the page from the stack.
		AppManager.getInstance().finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 首次启动时下面只有 LaunchActivity，返回键与登录页一样询问是否退出
		if (keyCode == KeyEvent.KEYCODE_BACK && mFirstLaunch) {
			DialogHelper.askShutdown(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
