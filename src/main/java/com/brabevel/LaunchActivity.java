/*
 * Runs the start-up screen: it settles where resources are stored, finds saved credentials, logs
 * in on a background thread or falls back to offline study, and then opens either Towords or a
 * login or guide screen. The flow runs checkSDCardMounted, then checkNetworkState, then
 * checkLastLogin, then waitLogining. Two paths meet through shared fields: handlerLogin sets
 * isLoginValided when login succeeds, and the countdown timer reads it on each tick to decide when
 * to leave. Missing or bad credentials, a failed login, or unusable offline data all lead to the
 * login screen.
 */
package com.brabevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.domob.android.ads.DomobRTSplashAd;
import cn.domob.android.ads.DomobRTSplashAdListener;
import cn.domob.android.ads.DomobSplashAd;
import cn.domob.android.ads.DomobSplashAdListener;

import com.brabevel.ad.AdHelper;
import com.brabevel.concurrent.LoginThread;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.http.MyHttpClient;
import com.brabevel.login.GuideActivity;
import com.brabevel.login.LoginActivity;
import com.brabevel.login.data.tool.DataMgr;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.recite.WordQueue;
import com.brabevel.sound.Sound;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.CountDownTime;
import com.brabevel.util.FileUtil;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.WordUtil;
import com.brabevel.view.TextUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;

public class LaunchActivity extends Activity {

	ProgressBar mProgress;
	/**
	 * Set by handlerLogin only when the login thread reports total 100; the countdown acts on it
	 * on its next tick or when it finishes.
	 */
	boolean isLoginValided = false;
	/**
	 * Set once the countdown ends or launches; after that a later login-failure message (105) no
	 * longer redirects to the login screen.
	 */
	boolean isTimeCountFinish = false;
	CountDownTime mLoginTimer = null;

	DomobSplashAd splashAd;
	DomobRTSplashAd rtSplashAd;

	TimingLogger logger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new TimingLogger("TWD", "launch");
		setContentView(R.layout.activity_launch);
		mProgress = (ProgressBar) findViewById(R.id.timeProgress0);
		String action = getIntent().getStringExtra("action");
		// A restart finishes every tracked activity before this one is registered, so this
		// activity is not closed along with the others.
		if ("restart".equals(action)) {
			AppManager.getInstance().finishAllActivity();
		}
		AppManager.getInstance().addActivity(this);
		TowordsApp.registNetworkStateReceiver(getApplicationContext());

		checkSDCardMounted(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	/** 检查是否已经插入sd卡 */
	private void checkSDCardMounted(boolean isSkip) {
		if (FileUtil.isSDCardMounted())
			LocalSetting.setResourcePath(true);
		else
			LocalSetting.setResourcePath(false);
		// isSkip lets the user go on without a card after the prompt; otherwise a missing card
		// leads to the prompt.
		if (isSkip || FileUtil.isSDCardMounted()) {
			FileUtil.hideAudioFiles();
			logger.addSplit("check sd");
			checkNetworkState();
		} else
			inquireLoadSDCard();
	}

	private void checkNetworkState() {
		Sound.initSoundState();
		if (LocalSetting.offlineMode)
			checkLastLogin();
		else
			checkLogin();
	}

	/** 询问是否读取外置sd卡 */
	private void inquireLoadSDCard() {
		LocalSetting.setResourcePath(false);
		TEnviroment.setContext(this);
		// The first callback checks again and may show the prompt again if the card is still
		// missing; the second goes on without the card.
		TEnviroment.askLoadSdcard(new TEnviroment.IWork() {
			@Override
			public void doWork() {
				checkSDCardMounted(false);
			}
		}, new TEnviroment.IWork() {
			@Override
			public void doWork() {
				checkSDCardMounted(true);
			}
		});
	}

	private void checkLogin() {
		Constants.client = new MyHttpClient();
		checkLastLogin();
	}

	private void checkLastLogin() {
		// Saved cookies fill the credentials only when no login name is held yet, so a name
		// already in User is kept.
		if (User.loginName == null || User.loginName.trim().length() < 1) {
			User.loginName = OfflineUtil.getCookie("user");
			User.password = OfflineUtil.getCookie("pw");
		}

		if (isUserValided()) {
			logger.addSplit("check login");
			waitLogining(true);
		} else
			launchLoginView();

	}

	private boolean isUserValided() {
		return !(TextUtil.isEmpty(User.loginName) || TextUtil
				.isEmpty(User.password));
	}

	private void launchLoginView() {
		String firstLaunch = OfflineUtil.getCookie(Constants.FIRST_LAUNCH);
		Intent intent;
		// With no first-launch cookie stored, the guide screen opens with First_launch set;
		// otherwise the login screen opens.
		if (TextUtil.isEmpty(firstLaunch)) {
			intent = new Intent(this, GuideActivity.class);
			intent.putExtra("First_launch", true);
		} else
			intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * countTime is in seconds and sets the progress bar's maximum; adTime is in milliseconds and
	 * becomes 3000 once a cached ad is shown.
	 */
	private final int countTime = 10;
	private int adTime = 0;

	private void waitLogining(boolean showBoot) {
		// relogin passes false, so a retry starts no new countdown; offline mode never starts one.
		if (showBoot && !LocalSetting.offlineMode)
			startCountDown();
		showAd();
		if (!LocalSetting.offlineMode) {
			statistical("loginAction");
			LoginThread loginThread = new LoginThread(handlerLogin);
			loginThread.start();
		} else
			notConnetLogin();
	}

	private void startCountDown() {
		mProgress.setMax(countTime);
		try {
			stopTimer();
			// A 10000 ms countdown ticking each 1000 ms; onTick reads adTime when it runs, so
			// setting adTime later in showAd still counts.
			mLoginTimer = new CountDownTime(countTime * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Once login is valid, a tick launches only while at least adTime ms remain.
					// With an ad (3000), a success seen at 2500 ms left waits for onFinish; with
					// no ad (0), the next tick launches.
					if (isLoginValided && mLoginTimer != null
							&& millisUntilFinished >= adTime) {
						mProgress.setProgress(0);
						isTimeCountFinish = true;
						stopTimer();
						launchTowords(0);
					} else
						mProgress.setProgress((int) (countTime - millisUntilFinished / 1000));
				}

				@Override
				public void onFinish() {
					mProgress.setProgress(0);
					isTimeCountFinish = true;
					if (isLoginValided)
						launchTowords(0);
					else
						notConnetLogin();

				}
			};
			mLoginTimer.start();
		} catch (Exception ex) {
		}
	}

	/** 显示开机广告 */
	private void showAd() {
		File adFile = AdHelper.getCachedAdFile();
		// A cached ad image replaces the boot picture, and adTime changes how the countdown
		// launches.
		if (adFile.exists()) {
			try {
				ImageView imv = (ImageView) this.findViewById(R.id.bootLogin);
				imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imv.setBackgroundResource(0);
				imv.setImageBitmap(BitmapFactory.decodeFile(adFile
						.getAbsolutePath()));
				adTime = 3000;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final Handler handlerLogin = new Handler() {
		public void handleMessage(Message msg) {
			logger.addSplit("login complete");
			Bundle b = msg.getData();
			// Values below 100 are skipped; only the final result, 100 or more, is handled.
			int total = b.getInt("total");
			// total>=100表示登录过程结束
			if (total >= 100) {
				if (total == 101)// 未连接上服务器，检查是否在离线组
				{
					notConnetLogin();
					stopTimer();
				} else if (total == 105) // 登陆失败
				{
					if (!isTimeCountFinish) {
						stopTimer();
						mLoginTimer = null;
						ActivityUtil.toast("登录失败，请检查email、密码是否正确");
						launchLoginView();
					}
				} else {
					// Any other final value counts as a successful online login: the portrait is
					// fetched, sound files are checked, and offline mode is cleared.
					User.downPortaint();
					logger.addSplit("down portatin");
					WordQueue.Instant().checkSoundFile(3);
					logger.addSplit("check sound file");
					LocalSetting.offlineMode = false;
					ActivateBookShot bookShot = TowordsApp.dataMgr
							.getActivateBookShot();
					BookShot[] bookShots = TowordsApp.dataMgr.getBookShots();
					// A user with a name but no activated book goes straight to Towords with type
					// 1 when book shots exist, without waiting for the countdown.
					if (bookShot == null && User.name != null)// 老用户&没有激活，得到去激活
					{
						if (bookShots != null && bookShots.length > 0) {
							stopTimer();
							launchTowords(1);
						}
					} else {
						if (total == 100)
							isLoginValided = true;
					}
				}

			}
		}
	};

	private void launchTowords(final int type) {
		logger.addSplit("start towords");
		// The Domob splash is used only when bit 0 of the ad mark is set and the ad type is 1. Its
		// listener then starts Towords when the splash closes or fails to load.
		if ((AdHelper.getAdMark() & 1) == 1 && AdHelper.getAdType() == 1)
			initDomobSplashAd(new DomobJumpListener() {

				@Override
				public void onJump() {
					// A failed ad may still report its dismissal; the first of the two moves on.
					if (isFinishing())
						return;
					Intent aIntent = new Intent();
					aIntent.putExtra("type", type);
					aIntent.setClass(LaunchActivity.this, Towords.class);
					startActivity(aIntent);
					logger.addSplit("complete towords 1");
					logger.dumpToLog();
					finish();
				}
			});
		else {
			Handler handler = new Handler();
			// Posting with no delay runs the launch after the current message, such as the timer
			// tick or handler call that got here.
			handler.postDelayed(new Runnable() {
				public void run() {
					Intent aIntent = new Intent();
					aIntent.putExtra("type", type);
					aIntent.setClass(LaunchActivity.this, Towords.class);
					startActivity(aIntent);
					logger.addSplit("complete towords 2");
					logger.dumpToLog();
					finish();
				}
			}, 0);
		}
	}

	public void stopTimer() {
		if (mLoginTimer != null)
			mLoginTimer.cancel();
	}

	public void relogin() {
		waitLogining(false);
	}

	// 登陆失败返回登录界面
	public void loginFail(String msg) {
		ActivityUtil.toast((msg == null || msg.length() == 0) ? "登陆失败！"
				: msg);
		launchLoginView();
		statistical("A003_LoginFail");
	}

	public void statistical(String eventID) {
		MobclickAgent.onEvent(this, eventID);
	}

	/** 未连接网络情况下可以启动离线背诵 */
	public void notConnetLogin() {
		try {
			// Loads saved login data before the password check; goOffline loads it again before
			// launching.
			initOfflineData();
			// 离线背诵模式
			LocalSetting.offlineMode = true;
			// An empty stored password means offline study cannot go on; otherwise goOffline
			// checks the database version, the sound pack and the saved data, in that order.
			String passswd = OfflineUtil.getCookie(TowordsApp.AppContext, "pw");
			if (passswd == null || passswd.trim().length() == 0)
				loginFail("登陆失败，请连接网络");
			else
				goOffline();
		} catch (Exception ex) {
			ex.printStackTrace();
			loginFail("登陆失败，请连接网络");
		}
	}

	private void goOffline() {
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		long userId = userShot.getId();
		// The book id is narrowed to int for OfflineData.
		long bookId = TowordsApp.dataMgr.getActivateBookShot().getBookId();
		if (OfflineData.Instance(userId, (int) bookId).showUpdate()) {
			loginFail("离线数据库需要更新，请在线升级！");
		} else if (!SoundZipDownloader.checkSoundZipDown()) {
			loginFail("离线背诵需要语音包支持！");
		} else {
			if (initOfflineData()) {
				launchTowords(0);
				statistical("A018_LoginOffline");
			} else {
				loginFail("离线背诵所需数据不完整，请重新登陆");
			}
		}
	}

	private boolean initOfflineData() {
		// The login snapshot saved under the cookie Info_Login is what makes offline study
		// possible; with no login shot the method changes nothing else and returns false.
		String offlineLoginData = OfflineUtil.getCookie("Info_Login");
		DataMgr dataMgr = TowordsApp.dataMgr;
		dataMgr.initLoginData(offlineLoginData);
		if (dataMgr.getLoginShot() != null) {
			EnduranceData.setData(dataMgr.getLoginShot().getLevelInfo());
			User.initUserData();
			WordUtil.enableAPI2();
			// Records the time of this start as lastOnline, with month and hour unpadded, e.g.
			// "yyyy-M-d H:mm".
			OfflineUtil.setCookie(TowordsApp.AppContext, "lastOnline",
					OfflineUtil.getDateString(
							new Date(System.currentTimeMillis()),
							"yyyy-M-d H:mm"));
			return true;
		} else
			return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the user cannot leave the launch screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)// 点击back键不执行返回键动作
		{
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager am = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// Volume keys change the music stream by one step, kept between 0 and the stream
			// maximum, and FLAG_SHOW_UI shows the system volume panel.
			int small = am.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
			if (small < 0)
				small = 0;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, small,
					AudioManager.FLAG_SHOW_UI);

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager am = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int large = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
			if (large > max)
				large = max;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, large,
					AudioManager.FLAG_SHOW_UI);

		} else {
			return super.onKeyDown(keyCode, event);
		}

		// True marks the back and volume keys as handled.
		return true;
	}

	/**
	 * Callback that continues from the splash ad to Towords.
	 */
	public interface DomobJumpListener {
		public void onJump();
	}

	private boolean isSplash = false;

	private void initDomobSplashAd(final DomobJumpListener listener) {

		if (isSplash) {
			splashAd = new DomobSplashAd(this, "YOUR_DOMOB_PUBLISHER_ID",
					"YOUR_DOMOB_PLACEMENT_ID",
					DomobSplashAd.DomobSplashMode.DomobSplashModeFullScreen);
			splashAd.setSplashAdListener(new DomobSplashAdListener() {

				@Override
				public void onSplashPresent() {
					Log.i("DomobSDK", "onSplashStart");
				}

				@Override
				public void onSplashDismiss() {
					// In this mode only closing the ad continues; a load failure only logs, and
					// the ready check below covers an ad that never loads.
					Log.i("DomobSDK", "onSplashClosed");
					listener.onJump();
				}

				@Override
				public void onSplashLoadFailed() {
					Log.i("DomobSDK", "onSplashLoadFailed");
				}
			});

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 判断广告是否准备载入
					if (splashAd.isSplashAdReady()) {
						splashAd.splash(LaunchActivity.this,
								findViewById(R.id.splash_holder));
					} else {
						Toast.makeText(LaunchActivity.this,
								"Splash ad is NOT ready.", Toast.LENGTH_SHORT)
								.show();
						listener.onJump();
					}
				}
			}, 1);
		} else {
			rtSplashAd = new DomobRTSplashAd(this, "YOUR_DOMOB_PUBLISHER_ID",
					"YOUR_DOMOB_PLACEMENT_ID",
					DomobSplashAd.DomobSplashMode.DomobSplashModeFullScreen);
			rtSplashAd.setRTSplashAdListener(new DomobRTSplashAdListener() {

				@Override
				public void onRTSplashDismiss() {
					Log.i("DomobSDKDemo", "onRTSplashClosed");
					// In real-time mode both dismissal and load failure continue, so the listener
					// may be called twice.
					listener.onJump();
				}

				@Override
				public void onRTSplashLoadFailed() {
					Log.i("DomobSDKDemo", "onRTSplashLoadFailed");
					listener.onJump();
				}

				@Override
				public void onRTSplashPresent() {
					Log.i("DomobSDKDemo", "onRTSplashStart");
				}
			});

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					rtSplashAd
							.splash(LaunchActivity.this, findViewById(R.id.splash_holder));
				}
			}, 1);

		}

	}
}
