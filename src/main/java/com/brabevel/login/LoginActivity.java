/*
 * Hosts the login and registration screens: one container swaps five fragments, a cover panel
 * slides over them, and buttons start third-party login. Fragments drive the flow by calling
 * public methods here. SMS-code and registration requests run on threads started from
 * onPrepareDialog when the matching progress dialog is shown. They report back on Handlers that
 * remove the dialog and then forward or act on the result. On success, credentials are stored in
 * User and in cookies, and checkLastLogin starts BootActivity. State passes through static fields
 * of User and Constants and through the REGISTER_TYPE cookie.
 */
package com.brabevel.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.brabevel.AppManager;
import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.bind.ThirdPartyView;
import com.brabevel.concurrent.ProgressThreadBindSNS;
import com.brabevel.concurrent.ProgressThreadCode;
import com.brabevel.concurrent.ProgressThreadRegister;
import com.brabevel.perference.LocalSetting;
import com.brabevel.setting.RenRenVerifyActivity;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.brabevel.view.DialogHelper;
import com.brabevel.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Map;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
	public static final int TYPE_MAIN = 0;
	public static final int TYPE_CHOOSE_BOOK = 1;
	public static final int TYPE_SETTING = 2;

	// 使用的注册方式
	public static final int REGTYPE_EMAIL = 0;
	/**
	 * Values stored under the REGISTER_TYPE cookie. waitLogin depends on their order: anything
	 * below REGTYPE_ANONYMOUS (email 0, phone 1) counts as an account with its own login name.
	 */
	public static final int REGTYPE_PHONE = 1;
	public static final int REGTYPE_ANONYMOUS = 2;
	public static final int REGTYPE_SNS = 3;

	/**
	 * Dialog id for the SMS-code request; showing this dialog also starts the request thread in
	 * onPrepareDialog.
	 */
	static final int PROGRESS_DIALOG_CODE = 28;
	/**
	 * Handler from the latest goGetCode call; handlerCode forwards each result to whichever
	 * handler was stored last.
	 */
	private Handler mExtralCodeHandler;
	static ProgressDialog pgDialogCode;
	static ProgressThreadCode pgThreadCode;

	private FrameLogin mLoginFrame;
	private FrameLoginMain mMainFrame;
	private FrameRegisterGuide mRegisterGuideFrame;
	private FrameRegisterByPhone mRegisterFrame;
	private FrameRegisterByEmail mRegisterByEmail;

	private View mBtnLoginQQ;
	private View mBtnLoginRenRen;
	private View mBtnLoginWeibo;
	private View mBtnBackWelcome;
	private View mCoverLayout;
	/**
	 * The cover's measured height minus its bottom margin is the distance toggleCover slides it
	 * up.
	 */
	private int mCoverHeight;
	private int mCoverMarginBottom;
	ProgressDialog pgDialogRegister;
	static ProgressThreadRegister pgThreadRegister;
	static ProgressDialog progressDialogBindSNS;
	static final int PROGRESS_DIALOG_REGISTER = 10;
	static final int PROGRESS_DIALOG_BindandLogin = 31;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean result = AppManager.getInstance().detectReCreate(this,
				savedInstanceState);
		// The rest of the setup runs only when detectReCreate returns false.
		if (!result) {
			AppManager.getInstance().addActivity(this);
			this.setContentView(R.layout.activity_login_main);
			UmengUpdateAgent.update(this);

			// Each fragment is created once and reused; transactionFrame always swaps these same
			// instances into the container.
			mMainFrame = new FrameLoginMain();
			mLoginFrame = new FrameLogin();
			mRegisterGuideFrame = new FrameRegisterGuide();
			mRegisterFrame = new FrameRegisterByPhone();
			mRegisterByEmail = new FrameRegisterByEmail();

			mBtnBackWelcome = findViewById(R.id.btn_login_back_welcome);
			mCoverLayout = findViewById(R.id.login_cover_layout);
			mBtnLoginQQ = findViewById(R.id.login_qq);
			mBtnLoginRenRen = findViewById(R.id.login_renren);
			mBtnLoginWeibo = findViewById(R.id.login_weibo);
			mBtnLoginQQ.setOnClickListener(this);
			mBtnLoginRenRen.setOnClickListener(this);
			mBtnLoginWeibo.setOnClickListener(this);
			mBtnBackWelcome.setOnClickListener(this);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fragment_content, mMainFrame);
			transaction.commit();

			// onCreate runs before layout, so the cover is measured here by hand to have a height
			// to work with.
			ViewHelper.measureView(mCoverLayout);
			mCoverHeight = mCoverLayout.getMeasuredHeight();
			mCoverMarginBottom = ((RelativeLayout.LayoutParams) mCoverLayout
					.getLayoutParams()).bottomMargin;
		}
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

	/**
	 * Slides the cover up and swaps in the login fragment only once the animation has ended.
	 */
	public void onBtnLogin() {
		toggleCover(false, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				transactionFrame(mLoginFrame);
			}
		});
	}

	public void onBtnRegister() {
		toggleCover(false, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				transactionFrame(mRegisterGuideFrame);
			}
		});
	}

	/**
	 * The reverse slide: the main fragment is swapped in as the animation starts, so it is already
	 * in place while the cover comes down.
	 */
	public void returnMainView() {
		toggleCover(true, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				transactionFrame(mMainFrame);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
	}

	public void onRegisterByPhone() {
		transactionFrame(mRegisterFrame);
	}

	public void onRegisterByEmail() {
		transactionFrame(mRegisterByEmail);
	}

	public void onRegisterGuide() {
		transactionFrame(mRegisterGuideFrame);
	}

	public void transactionFrame(Fragment frame) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fragment_content, frame);
		// commitAllowingStateLoss lets this run from handler and animation callbacks even after
		// the activity's state is saved.
		transaction.commitAllowingStateLoss();
		// The back-to-welcome button is visible only while the main fragment is shown.
		if (frame == mMainFrame) {
			mBtnBackWelcome.setVisibility(View.VISIBLE);
		} else {
			mBtnBackWelcome.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// Runs on every click, including the back-to-welcome button, before the branches below.
		OfflineUtil.setCookie(Constants.REGISTER_TYPE, REGTYPE_SNS);

		if (v == mBtnLoginQQ) {
			MobclickAgent.onEvent(this, "A005_QQLogin");
			new ThirdPartyView(this, ThirdPartyView.Type.QQ, true);
		} else if (v == mBtnLoginRenRen) {
			MobclickAgent.onEvent(this, "A006_RenrenLogin");
			Intent intent = new Intent(this, RenRenVerifyActivity.class);
			RenRenVerifyActivity.setVerifyListener(new RenRenVerifyActivity.VerifyListener() {
				@Override
				public void onResult() {
					checkLastLogin(LoginActivity.this);
				}
			});
			// Request code 3 is matched in onActivityResult, which calls checkLastLogin when
			// Punch.renrenBind is set.
			startActivityForResult(intent, 3);
		} else if (v == mBtnLoginWeibo) {
			MobclickAgent.onEvent(this, "A004_WeiboLogin");
			new ThirdPartyView(this, ThirdPartyView.Type.WEIBO, true);
		} else if (v == mBtnBackWelcome) {
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly: DialogHelper asks to confirm shutdown, and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogHelper.askShutdown(LoginActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Receives goSNS results: a total of 100 records the SNS register type and logs in; otherwise
	 * the text under the msg key is toasted. The third-party wait dialog is dismissed in both
	 * cases.
	 */
	final Handler handlerBindandLogin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getInt("total") == 100) {
				OfflineUtil.setCookie(Constants.REGISTER_TYPE, REGTYPE_SNS);
				checkLastLogin(LoginActivity.this);
			} else {
				ActivityUtil.toast(msg.getData().getString("msg"));
			}
			ThirdPartyView.dismissWaitDialog();
		}
	};

	public void goSNS(Map paras) {
		new Thread(new ProgressThreadBindSNS(handlerBindandLogin, paras))
				.start();
	}

	/**
	 * 准备登录：检测是否存在上次用户登录信息，存在则直接登录
	 */
	public void checkLastLogin(Context context) {
		// The user and pw cookies are read only when no login name is held in memory.
		if (User.loginName == null || User.loginName.trim().length() < 1) {
			User.loginName = OfflineUtil.getCookie(TowordsApp.AppContext,
					"user");
			User.password = OfflineUtil.getCookie(TowordsApp.AppContext,
					"pw");
		}

		try {
			// Login goes ahead only when both name and password are non-empty; otherwise nothing
			// happens.
			if (User.loginName != null && User.loginName.length() > 0
					&& User.password != null && User.password.length() > 0) {
				waitLogin(context, true, User.loginName, User.password);
			}
		} catch (Exception e) {
			// Any exception from waitLogin is printed and swallowed, so the user stays on this
			// screen.
			e.printStackTrace();
		}
	}

	/**
	 * 进入BootActivity
	 * 
	 * showBoot--是否显示启动项, emailOrPhone--使用的帐号,passwd--对应的密码
	 */
	public void waitLogin(Context context, boolean showBoot,
			String emailOrPhone, String passwd) {
		// 仅邮箱或手机注册方式时记录用户账号
		int regType = OfflineUtil.getIntCookie(Constants.REGISTER_TYPE);
		// Only email and phone registrations overwrite User; anonymous and SNS keep the current
		// values. Both strings must be non-null.
		if (regType < REGTYPE_ANONYMOUS && emailOrPhone.length() > 0
				&& passwd.length() > 0) {

			User.loginName = emailOrPhone;
			User.password = passwd;
		}

		Intent intent = new Intent(context, BootActivity.class);
		// The IsShowBoot extra is added only when requested and not in offline mode, so otherwise
		// BootActivity receives no such extra.
		if (showBoot && !LocalSetting.offlineMode) {
			intent.putExtra("IsShowBoot", showBoot);
		}
		context.startActivity(intent);
	}

	public void goGetCode(Handler handler) {
		// The request itself is not sent here; it starts in onPrepareDialog when the dialog
		// appears.
		this.mExtralCodeHandler = handler;
		showDialog(PROGRESS_DIALOG_CODE);
	}

	/**
	 * Runs on the main thread when the code thread reports back. The dialog is removed, not just
	 * dismissed, so the next showDialog goes through onCreateDialog again; then the result goes to
	 * the stored caller handler.
	 */
	final Handler handlerCode = new Handler() {
		public void handleMessage(android.os.Message msg) {
			removeDialog(PROGRESS_DIALOG_CODE);
			mExtralCodeHandler.handleMessage(msg);
		}
	};

	final Handler handlerRegister = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int total = msg.getData().getInt("total");
			String mess = msg.getData().getString("mess");

			// Totals below 100 leave the dialog open; exactly 100 is success and anything higher
			// is failure. For example, 101 removes the dialog, logs A016_RegFailed and toasts
			// mess.
			if (total >= 100) {
				removeDialog(PROGRESS_DIALOG_REGISTER);

				if (total == 100) {
					/**
					 * 注册成功后自动跳到启动界面
					 */
					int regType = OfflineUtil
							.getIntCookie(Constants.REGISTER_TYPE);
					// A phone registration copies the 86-prefixed number and the password set by
					// the two phone fragments into User; other types leave User unchanged.
					if (regType == REGTYPE_PHONE) {
						User.loginName = Constants.regUser;
						User.password = Constants.regPw;
						Constants.unText = Constants.regUn;
					}
					// 标示某些账号属性
					if (regType == REGTYPE_EMAIL || regType == REGTYPE_PHONE
							|| regType == REGTYPE_SNS)
						LocalSetting.setConfig(
								LocalSetting.ConfigName.C_CAN_ANONYMOUS_REGIST, false);

					// Saving to cookies lets checkLastLogin, here and on later launches, log in
					// from stored values when both are non-empty.
					OfflineUtil.setCookie(TowordsApp.AppContext,
							"user", User.loginName);
					OfflineUtil.setCookie(TowordsApp.AppContext,
							"pw", User.password);

					checkLastLogin(LoginActivity.this);
				} else {
					Statistical("A016_RegFailed");
					ActivityUtil.toast(mess);// 注册失败
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called the first time each id is shown after a removal; any id besides the two progress
		// dialogs returns null.
		switch (id) {
		case PROGRESS_DIALOG_CODE:
			pgDialogCode = new ProgressDialog(this);
			pgDialogCode.setMessage("发送中...");
			return pgDialogCode;
		case PROGRESS_DIALOG_REGISTER:
			pgDialogRegister = new ProgressDialog(this);
			pgDialogRegister.setMessage("注册...");
			return pgDialogRegister;
		default:
			;
		}
		return null;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so each showing starts one new worker thread; the code thread
		// gets Constants.phoneNum as it is at that moment.
		switch (id) {
		case PROGRESS_DIALOG_CODE:
			pgThreadCode = new ProgressThreadCode(handlerCode,
					Constants.phoneNum);
			pgThreadCode.start();
			break;
		case PROGRESS_DIALOG_REGISTER:
			pgThreadRegister = new ProgressThreadRegister(handlerRegister);
			pgThreadRegister.start();
			break;
		}
	}

	public void goRegister() {
		showDialog(PROGRESS_DIALOG_REGISTER);
	}

	public void Statistical(String event) {
		MobclickAgent.onEvent(this, event);
	}

	/**
	 * 第三方账号绑定回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ThirdPartyView receives every result first, whatever the request code or result.
		ThirdPartyView.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				if (Punch.renrenBind) {
					checkLastLogin(LoginActivity.this);
				}
				break;
			}
		}

	}

	public void toggleCover(boolean state, Animation.AnimationListener listener) {
		// Ignored while the cover is still animating, so an overlapping slide never starts and
		// that call's listener never runs.
		if (mCoverLayout.getAnimation() == null) {
			// Shown means a top margin of 0; hidden slides up by height minus bottom margin, so
			// height 400 with margin 100 gives -300.
			ResetAnimation anim = new ResetAnimation(mCoverLayout, state ? 0
					: -(mCoverHeight - mCoverMarginBottom));
			anim.setDuration(500);
			if (listener != null) {
				anim.setAnimationListener(listener);
			}
			mCoverLayout.startAnimation(anim);
		}
	}

	/**
	 * Moves the cover's top margin from its current top to the target, and moves the bottom margin
	 * the opposite way so the cover keeps its height.
	 */
	public class ResetAnimation extends Animation {
		private View mView;
		private int mTargetHeight;
		private int extralHeight;
		private int mOriginalHeight;

		public ResetAnimation(View view, int targetHeight) {
			mView = view;
			mTargetHeight = targetHeight;
			mOriginalHeight = view.getTop();
			// Signed distance to travel, taken once from the top at construction; for example,
			// from 0 to -300 it is -300.
			extralHeight = mTargetHeight - mOriginalHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// Equals the starting top at time 0 and the target at time 1; going from 0 to -300,
			// halfway gives -300 - (-300 × 0.5) = -150.
			int newHeight = (int) (mTargetHeight - extralHeight
					* (1 - interpolatedTime));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mView.getLayoutParams();
			params.topMargin = newHeight;
			// Mirrors the top margin so the view shifts instead of stretching; with
			// mCoverMarginBottom 100 and a top of -150, the bottom margin becomes 250.
			params.bottomMargin = -newHeight + mCoverMarginBottom;
			mView.requestLayout();
		}
	}
}
