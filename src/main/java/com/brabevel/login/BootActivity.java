/*
 * Launch screen that runs a background login while a ten-second progress countdown plays.
 * LoginThread reports through handlerLogin with an int "total". Values below 100 are ignored, 101
 * and 105 are failures, and any other value means login finished. On success the screen either
 * waits for loginOk to be seen by the next countdown tick, which then redirects with type 0, or
 * redirects right away with type 1 when there is no activated book but book shots exist. The
 * countDownOver and loginOk flags are shared between the handler and the countdown callbacks.
 */
package com.brabevel.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import com.brabevel.AppManager;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.concurrent.LoginThread;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.CountDownTime;
import com.brabevel.util.IFactory.IWorker;
import com.umeng.analytics.MobclickAgent;

public class BootActivity extends FragmentActivity {

	//拆分注册的方式
	public static final int REGTYPE_EMAIL = 0;
	/**
	 * The register type is stored under Constants.REGISTER_TYPE. The fragments shown here store
	 * PHONE or EMAIL.
	 */
	public static final int REGTYPE_PHONE = 1;
	public static final int REGTYPE_ANONYMOUS = 2;
	public static final int REGTYPE_SNS = 3;

	/**
	 * Seconds. It serves as the ProgressBar maximum and, multiplied by 1000, as the countdown
	 * length.
	 */
	private final int countTime = 10;

	private CountDownTime mCDTLogin;
	private boolean loginOk;
	private boolean countDownOver;
	private ProgressBar timeprogress0;

	// 对话框handler
	final Handler handlerLogin = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// A "total" below 100 matches none of the branches' actions and is ignored.
			int total = msg.getData().getInt("total");
			if (total < 100) {

			} else if (total == 101) {
				// 提示登录失败 连接网络

				loginFail("登陆失败，请检查网络");
				if (mCDTLogin != null) {
					mCDTLogin.cancel();
				}
				finish();

			} else if (total == 105) {
				// 提示登录失败
				if (!countDownOver) {
					if (mCDTLogin != null) {
						mCDTLogin.cancel();
					}
					mCDTLogin = null;
					String mess = msg.getData().getString("mess");
					// Uses the thread's "mess" text when it is present, otherwise a default
					// email/password message.
					loginFail(mess == null || mess.length() == 0 ? "登录失败，请检查email、密码是否正确" : mess);
					finish();
				}

			} else {
				// 完成登录 ，获取头像
				User.downPortaint();

				LocalSetting.offlineMode = false;
				ActivateBookShot aBook = TowordsApp.dataMgr.getActivateBookShot();
				BookShot[] books = TowordsApp.dataMgr.getBookShots();
				// Only total == 100 sets loginOk. If there is no activated book and book shots
				// exist, the screen leaves at once. If the shot list is empty, nothing happens
				// here and the countdown's outcome decides.
				if (aBook != null || User.name == null) {
					if (total == 100) {
						loginOk = true;
					}
				} else {
					if (books != null && books.length > 0) {
						if (mCDTLogin != null) {
							mCDTLogin.cancel();
						}
						redirect(1);
					}
				}

			}

		}
	};

	public void loginFail(String msg) {
	
		ActivityUtil.toast(msg == null || msg.length() == 0 ? "登陆失败！" : msg);
		finish();
		// 统计
		Statistical("A003_LoginFail");
	}

	/**
	 * type is 0 after the countdown path and 1 from the book-shot path. isFromLogin is always true
	 * here.
	 */
	public void redirect(int type) {
		Intent intent = new Intent();

		intent.putExtra("type", type);
		intent.putExtra("isFromLogin", true);
		intent.setClass(this, Towords.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);

		// Without the extra, the splash shows by default. In offline mode no layout or countdown
		// is set up.
		boolean showBoot = getIntent().getBooleanExtra("IsShowBoot", true);

		if (showBoot && !LocalSetting.offlineMode) {
			setContentView(R.layout.activity_launch);
			timeprogress0 = (ProgressBar) findViewById(R.id.timeProgress0);
			timeprogress0.setMax(countTime);
			try {
				if (mCDTLogin != null) {
					mCDTLogin.cancel();
				}
				mCDTLogin = new CountDownTime(countTime * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// After login succeeds, the next one-second tick ends the splash, so
						// redirection lags success by at most about a second.
						if (loginOk && mCDTLogin != null) {
							timeprogress0.setProgress(0);
							countDownOver = true;
							if (mCDTLogin != null) {
								mCDTLogin.cancel();
							}
							if (mLoginCompleteWorker != null) {
								mLoginCompleteWorker.dowork();
							}
						} else {
							// Shows elapsed whole seconds. For example, millisUntilFinished 7400
							// gives 7400/1000 = 7, so progress is 3 of 10.
							timeprogress0.setProgress((int) (countTime - millisUntilFinished / 1000));
						}

					}

					@Override
					public void onFinish() {
						timeprogress0.setProgress(0);
						countDownOver = true;
						if (loginOk) {
							mLoginCompleteWorker.dowork();
						} else {
							loginFail("登陆失败，请连接网络");
						}

					}
				};
				mCDTLogin.start();
			} catch (Exception ex) {

			}

		}

		// Offline mode fails immediately and never starts the login thread.
		if (!LocalSetting.offlineMode) {
			MobclickAgent.onEvent(this, "loginAction");
			LoginThread progressThreadLogin = new LoginThread(handlerLogin);
			progressThreadLogin.start();
		} else {
			loginFail("登陆失败，请连接网络");
		}

	}

	/**
	 * A field initializer runs at construction, before onCreate, so this worker is already set
	 * when countdown callbacks use it.
	 */
	private IWorker mLoginCompleteWorker = new IWorker() {

		@Override
		public void dowork() {
			redirect(0);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the countdown here prevents ticks or onFinish from redirecting or toasting
		// after the activity is gone.
		if (mCDTLogin != null) {
			mCDTLogin.cancel();
		}
		AppManager.getInstance().finishActivity(this);
	}

	public void Statistical(String str){
		MobclickAgent.onEvent(this, str);
	}


}
