/*
 * Builds and runs the app's settings screen, a LinearLayout that inflates its own layout and
 * doubles as the click handler for most rows. Construction runs findView, then bindListener, then
 * the refresh methods, so every widget is looked up before any listener or text uses it. Values
 * live in several stores: OfflineUtil cookies (review reminder time, switch state, wrong-answer
 * count), LocalSetting (the all-wrong choice mode), and TowordsApp.dataMgr (countdown, accent,
 * user and book snapshots). Pickers and dialogs write their result back to those stores and then
 * redraw the matching hint. Accent changes made online go to a background ProgressThreadSet, which
 * reports a status code to handlerSaveConfig.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.book.BookRestart;
import com.brabevel.concurrent.ProgressThreadSet;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.TUrl;
import com.brabevel.login.LoginActivity;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.logs.TLog;
import com.brabevel.notification.TAlarm;
import com.brabevel.notification.TNotify;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.RedEye;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.recite.WordQueue;
import com.brabevel.sound.Sound;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;
import com.brabevel.view.CustomTimePickerDialog;
import com.brabevel.view.RoundAvatarDrawable;
import com.brabevel.view.SwitchButton;
import com.brabevel.view.ToastHelper;
import com.brabevel.view.numpicker.NumberPicker;
import com.brabevel.view.numpicker.NumberPickerDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Date;

/**
 * 设置界面
 */
public class SettingView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Request codes passed to startActivityForResult, so the host activity can tell which child
	 * screen returned.
	 */
	public static final int TYPE_ACCOUNT = 1;
	public static final int TYPE_CONNECT = 2;
	public static final int TYPE_RENREN = 3;

	/**
	 * Minimum wrong-answer count for the review rule, loaded from the "Review_Wrong_Count" cookie
	 * with a default of 3 and shown by setReviewCountHint.
	 */
	protected int mReviewCount;
	private View mLogoutView;
	private View mItemRecharge;
	private TextView mTextRechargeDiamondSum;
	private View mReviewCondition;
	private TextView mReviewCountText;
	private View mItemCountDown;
	private TextView mSeekBarText;
	private View mItemLexicon;
	private TextView mPlanDateHint;
	private TextView mReviewNoticeText;
	private View mItemDownloadStandard;
	private SwitchButton mReviewNoticeSwitch;
	private View mItemPlanDate;
	private TextView mLexiconName;
	private ImageView mLexiconRedDot;
	private View mItemConnect;
	private ImageView mIconRenRen;
	private ImageView mIconWeibo;
	private ImageView mIconQQ;
	private View mAccountLayout;
	private ImageView mAccountAvatar;
	private TextView mAccountName;
	private TextView mAccountEmail;
	private RedEye mUserInfoEye;
	private ImageView mAccountRedEye;
	// 父窗口
	public static Towords mTowords = null;
	private View mItemNewNotice;
	private View mItemResetLexicon;
	private View mItemFavorite;
	private View mItemCheckUpdate;
	private View mItemContactUs;
	private View mItemAboutUs;
	private TextView mVersionHint;
	private SwitchButton mSoundSwitch;
	private SwitchButton mReciteChoiceSwitch;
	private TextView mReciteChoiceHint;
	private View mLayoutSoundSwitch;

	/**
	 * Used for inflation from XML; the context must be a Towords activity, because it is cast here
	 * and later cast to Activity to start screens.
	 */
	public SettingView(Context context, AttributeSet atr)
	{
		super(context, atr);
		// The static reference is overwritten by each new instance, so it always points at the
		// activity of the most recently built view.
		mTowords = (Towords) context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view must happen before initResource, since every
		// findViewById there searches these children.
		inflater.inflate(R.layout.activity_setting, this);
		initResource();
	}

	public SettingView(Context context)
	{
		this(context, null);
	}

	private void initResource()
	{
		findView();
		bindListener();
		String notifyTime = OfflineUtil.getCookie(mTowords, "orderTime");
		// The reminder time is shown only when a time is stored and the reminder switch cookie is
		// on. This runs after bindListener, which on a first run has already stored "09:00" and
		// turned the switch on.
		setReviewNotifyText(!TextUtils.isEmpty(notifyTime) && OfflineUtil.getBoolCookie("Review_Notice_Switch", false));
		updateAccountInfo();
		updateConnectInfo();
		updateGeneralInfo();
	}

	
	private void findView()
	{
		findAccountView();
		findConnectView();
		mItemRecharge = findViewById(R.id.setting_item_recharge);
		mTextRechargeDiamondSum = (TextView) findViewById(R.id.tv_recharge_remain_sum);
		mReviewNoticeText = (TextView) findViewById(R.id.setting_review_notice_text);
		mReviewNoticeSwitch = (SwitchButton) findViewById(R.id.setting_review_notice_switch);
		mReviewCondition = findViewById(R.id.setting_review_condition);
		mReviewCountText = (TextView) findViewById(R.id.condition_count);
		mLayoutSoundSwitch = findViewById(R.id.ly_setting_item_recite_sound);
		mSoundSwitch = (SwitchButton) findViewById(R.id.setting_recite_choice_sound_switch);
		// Called only after mLayoutSoundSwitch is assigned, because it changes that row's
		// visibility.
		setAccentItemVisibility();
		mReciteChoiceSwitch = (SwitchButton) findViewById(R.id.setting_recite_choice_model_switch);
		mReciteChoiceHint = (TextView) findViewById(R.id.setting_recite_choice_text);
		mItemDownloadStandard = findViewById(R.id.setting_item_standard_version);
		mItemLexicon = findViewById(R.id.setting_item_lexicon);
		mLexiconName = (TextView) findViewById(R.id.setting_lexicon_name);
		mLexiconRedDot = (ImageView) findViewById(R.id.setting_lexicon_redeye);
		mItemPlanDate = findViewById(R.id.setting_item_plan_date);
		mPlanDateHint = (TextView) findViewById(R.id.setting_plan_date_text);
		mItemResetLexicon = findViewById(R.id.setting_item_reset_lexicon);
		mItemNewNotice = findViewById(R.id.setting_item_new_notice);
		mItemFavorite = findViewById(R.id.setting_item_favorite);
		mItemCheckUpdate = findViewById(R.id.setting_item_check_update);
		mItemContactUs = findViewById(R.id.setting_item_report);
		mItemAboutUs = findViewById(R.id.setting_item_about_towords);
		mLogoutView = findViewById(R.id.logout);
		mSeekBarText = (TextView) findViewById(R.id.seekbarText);
		mItemCountDown = findViewById(R.id.setting_item_countdown);
		mVersionHint = (TextView) findViewById(R.id.setting_item_version_hint);
		// Shows the installed version name inside the check-update row label.
		mVersionHint.setText("检查更新 （当前版本" + TowordsApp.getAppVerName()
				+ "）");
		
		// The plan-date row is hidden whenever EnduranceData.isOn is set, so it is reachable only
		// when that flag is off.
		if(EnduranceData.isOn){
			mItemPlanDate.setVisibility(View.GONE);
		}else{
			mItemPlanDate.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkLexiconRedEye(){
		if(mLexiconRedDot != null){
			// The new-book dot follows the static Book.mHasNewBook flag, and the null check lets
			// the method run safely before findView.
			mLexiconRedDot.setVisibility(Book.mHasNewBook ? View.VISIBLE : View.GONE);
		}
	}
	private void findAccountView()
	{
		mAccountLayout = findViewById(R.id.setting_item_account);
		mAccountAvatar = (ImageView) findViewById(R.id.setting_account_avatar);
		mAccountName = (TextView) findViewById(R.id.setting_account_username);
		mAccountEmail = (TextView) findViewById(R.id.setting_account_email);
		mAccountRedEye = (ImageView) findViewById(R.id.userinfo_redeye);
		setAccountRedEye();
	}
	
	private void setAccountRedEye()
	{
		boolean isShowRedEye = true;
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		String mobile = userShot.getMobile();
		String email = userShot.getEmail();
		// The account dot stays visible only when both mobile and email are empty; either one
		// filled hides it.
		if(!TextUtils.isEmpty(mobile) || !TextUtils.isEmpty(email))
		{
			isShowRedEye = false;
		}
		mAccountRedEye.setVisibility( isShowRedEye ? VISIBLE : GONE);
	}
	
	private void findConnectView()
	{
		mItemConnect = findViewById(R.id.setting_item_connect);
		mIconQQ = (ImageView) findViewById(R.id.setting_connect_icon_qq);
		mIconWeibo = (ImageView) findViewById(R.id.setting_connect_icon_weibo);
		mIconRenRen = (ImageView) findViewById(R.id.setting_connect_icon_renren);
	}

	private void bindListener()
	{
		// Removes the eye from any earlier RedEye before a new one is attached to the account row,
		// so a repeated bind leaves one eye.
		if(mUserInfoEye != null){ // 防止重复
			mUserInfoEye.removeEye();
		}
		mUserInfoEye = new RedEye(RedEye.Type.USER_INFO).setEye(mAccountLayout, this);

		mAccountLayout.setOnClickListener(this);
		mItemConnect.setOnClickListener(this);
		// Needs mSeekBarText, which findView has already found.
		updateCountDownHint();
		mItemCountDown.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View view)
			{
				showCountDownDialog();
			}
		});
		boolean isReviewNoticeOn =  OfflineUtil.getBoolCookie("Review_Notice_Switch",false);
		// The switch starts on the side matching the stored reminder state and uses the labels
		// 关闭/开启.
		mReviewNoticeSwitch.initSwitchPoint(isReviewNoticeOn,
				true, new String[] { "关闭", "开启" });
		mReviewNoticeSwitch.setOnSwitchListener(new SwitchButton.OnSwitchListener()
		{
			@Override
			public boolean onSwitch(SwitchButton v, boolean isRight)
			{
				onSwitchReviewNotice(v,isRight);
				return true;
			}
		});
		String cookieTimeString = OfflineUtil.getCookie("orderTime");
		// A missing or empty stored time means no reminder was ever set. In that case a 9:00
		// reminder for today is stored, the alarm is opened and the switch is turned on.
		if(cookieTimeString == null || cookieTimeString.length() == 0)
		{
			// 未设置时默认9点提醒
			Date futureDate = new Date();
			futureDate.setHours(9);
			futureDate.setMinutes(0);
			futureDate.setSeconds(0);
			setReviewNoticeAlarm(futureDate, "09:00");
		}
		mReviewCount = OfflineUtil.getIntCookie("Review_Wrong_Count",
				3);
		setReviewCountHint();
		mReviewCondition.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				showReviewCountDialog();
			}
		});
		int accent = TowordsApp.dataMgr.getSoundType();
		// Accent 2 puts the switch on its right side; any other value puts it on the left.
		mSoundSwitch.initSwitchPoint(accent == 2,false, new String[] { "美音", "英音" });
		mSoundSwitch.setOnSwitchListener( new SwitchButton.OnSwitchListener()
		{
			@Override
			public boolean onSwitch(SwitchButton v, boolean isRight)
			{
				onSwitchAccent();
				return true;
			}
		});
		setReciteChoiceHint();
		// The all-wrong choice switch starts from the stored mode, and its hint is filled just
		// before.
		mReciteChoiceSwitch.initSwitchPoint( LocalSetting.checkThreeWrongMode(), true, new String[] { "关闭", "开启" } );
		mReciteChoiceSwitch.setOnSwitchListener( new SwitchButton.OnSwitchListener()
		{
			@Override
			public boolean onSwitch(SwitchButton v, boolean isRight)
			{
				changThreeWrong();
				return true;
			}
		});
		mItemRecharge.setOnClickListener(this);
		mItemDownloadStandard.setOnClickListener(this);
		mItemConnect.setOnClickListener(this);
		mItemLexicon.setOnClickListener(this);
		mItemPlanDate.setOnClickListener(this);
		
		mItemResetLexicon.setOnClickListener(this);
		mItemNewNotice.setOnClickListener(this);
		mItemFavorite.setOnClickListener(this);
		mItemCheckUpdate.setOnClickListener(this);
		mItemContactUs.setOnClickListener(this);
		mItemAboutUs.setOnClickListener(this);
		mLogoutView.setOnClickListener(this);
	}
	
	private void changeSound()
	{
	}

	private void showCountDownDialog()
	{
		// The dialog opens at Constants.countDown and not at the stored countdown, offering 5 to
		// 15 seconds.
		int defValue = Constants.countDown;
		showNumberPickerDialog(
				R.array.array_countdown_counts,
				"快速重复是高效记忆的关键，倒计时引导你不断挑战速度，"
						+ "形成节奏避免走神，请设置倒计时" + "（注意：查看详情耗时超过倒计时的部分，认定为走神，不计入拓词时间）",
						5,
						15,defValue,new NumberPickerDialog.OnNumberSetListener()
						{
							@Override
							public void onNumberSet(NumberPicker view, int num)
							{
								int countDown = TowordsApp.dataMgr.getCountDownTime();
								
								// Nothing is written or redrawn when the user confirms the value
								// already stored.
								if (num != countDown)
								{
									TowordsApp.dataMgr.setCountDownTime(num);
									saveCountTime("" + num);
									updateCountDownHint();
								}
							}
						}
						);
	}

	private void updateCountDownHint()
	{
		int countDown = TowordsApp.dataMgr.getCountDownTime();
		// The detail time is always 10 seconds more than the answer time; a countdown of 8 shows
		// "作答8秒(查看详情18秒)".
		String hint = String.format("作答%d秒(查看详情%d秒)", countDown,(countDown + 10));
		mSeekBarText.setText(hint);
	}

	private void saveCountTime(String noteTime)
	{
		try
		{
			// A string that is not an integer is caught and printed, and the stored countdown is
			// left unchanged.
			TowordsApp.dataMgr.setCountDownTime(Integer.valueOf(noteTime));
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}

	private void setReviewCountHint()
	{
		// The same count fills both placeholders; a count of 3 gives "答错3次以上(含3次)".
		mReviewCountText.setText(String.format("答错%d次以上(含%d次)", mReviewCount,mReviewCount));
	}
	
	private void setReciteChoiceHint()
	{
		int defValue = LocalSetting.getThreeWrongCount();
		boolean isOn = LocalSetting.checkThreeWrongMode();
		if(isOn)
		{
			// With the mode on and a stored count of 6, the hint reads "6分以上"; with the mode off
			// the hint is empty.
			mReciteChoiceHint.setText(String.format("%d分以上", defValue));
		}else{
			mReciteChoiceHint.setText("");
		}
	}
	
	protected void onSwitchReviewNotice(SwitchButton v, boolean isSwitchOn)
	{
		// Turning the reminder off takes effect at once. Turning it on only opens the time picker,
		// and the switch moves to on later, inside setReviewNoticeAlarm, once a time is chosen.
		if (!isSwitchOn)
		{
			CloseReviewPlan();
			v.setSwitch(isSwitchOn);
			ActivityUtil.toast("已关闭复习提醒");
		} else
		{
			OpenReviewPlan();
		}
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reloads the diamond balance each time the window's visibility changes, for example after
        // returning from the recharge screen.
        mTextRechargeDiamondSum.setText( String.valueOf(RechargeUtils.getCurrentDiamondCount()) );
    }
	
	private void setAccentItemVisibility()
	{
		// The accent row is hidden while Book.isKaoYan() is true. updateGeneralInfo calls this
		// again, so the row follows book changes.
		if(Book.isKaoYan())
		{
			mLayoutSoundSwitch.setVisibility(View.GONE);
		}
		else
		{
			mLayoutSoundSwitch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Rows are matched by identity against the stored views; a view not listed here does
		// nothing.
		if (v == mLogoutView)
		{
			statistical("A017_Logout");
			askLogout();
		}
		else if (v == mItemConnect)
		{
			startActivityForResult(ThirdPartBindingActivity.class, TYPE_CONNECT);
		}else if ( v == mAccountLayout){
			startActivityForResult(InfoPageActivity.class, TYPE_ACCOUNT);
		}else if (v == mItemLexicon)
		{
			new BookListPop((Activity)getContext(), Towords.Inst().mChangeBookListener).show();
		}else if (v == mItemPlanDate )
		{
			ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
			String name = bookShot.getNameZh();
			// Opens the plan-date pop-up with the current Book.planDateText and the Chinese name
			// of the active book.
			new PlanChangePop((Activity)getContext()).setCancelable(true).dialogDate(Book.planDateText, name , true) ;
		}
		else if (v == mItemResetLexicon )
		{
			resetLexicon();
		}
		else if (v == mItemFavorite)
		{
			showJoinUs();
		}
		else if (v == mItemCheckUpdate)
		{
			MobclickAgent.onEvent(getContext(), "CheckUpdate");
			checkNewVer();
			// After starting the update check, TLog's page is also shown.
			TLog.Instant().showPage(getContext());
		}
		else if (v == mItemContactUs)
		{
			problemReport();
		}
		else if (v == mItemAboutUs)
		{
			menuAbout();
		}
		else if (v == mItemDownloadStandard)
		{
			downloadStandard();
		}
		else if (v == mItemNewNotice)
		{
			checkNewNotice();
		}
		else if (v == mItemRecharge)
		{
			launchRechargeActivity();
		}
	}

	private void launchRechargeActivity(){
		Intent intent = new Intent(mTowords, RechargeActivity.class);
		mTowords.startActivity(intent);
	}
	
	private void checkNewNotice()
	{
		// The local notice version is set to 0 before TNotify.show runs. A false return from show
		// leads to the "暂无公告" toast.
		LocalSetting.setConfig(LocalSetting.ConfigName.U_LOCAL_NOTE_VERSION,0);
		if(!TNotify.show(mTowords))
		{
			ToastHelper.show("暂无公告");
		}
	}


	private void downloadStandard()
    {
        // Shows a page in a TPop whose content is a JavaScript-enabled WebView. The address is
        // passed through TUrl.toServer, and NoChoiceWebView is used as the client.
        TPop tp = TPop.make(getContext(), 0);
        tp.setTitle("下载标准版");
        WebView wv = new WebView(getContext());
        wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new NoChoiceWebView(getContext()));
        wv.loadUrl(TUrl.toServer("hhp://m.baidu.com/app?action=content#docid=4495011"));//标准版下载地址
        tp.setView(wv);
        tp.show();
    }


	private void problemReport()
	{
        mTowords.loadReportView();
	}
	
	private void resetLexicon()
	{
		new BookRestart(mTowords).showPop();
	}

	private void startActivityForResult(Class<?> cls, int code)
	{
		// Requires the view to sit in an Activity, because the result comes back to that
		// activity's onActivityResult with the given code.
		Intent intent = new Intent(getContext(), cls);
		((Activity) getContext()).startActivityForResult(intent, code);
	}

	/**
	 * 更新用户数据
	 */
	public void updateAccountInfo()
	{
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		// A type of -1 means the user snapshot is not loaded yet, so the name, email and avatar
		// keep their current contents.
		int userType = userShot.getType();

		// 用户信息未初始化时不刷新界面
		if (userType != -1)
		{
			mAccountName.setText(userShot.getUserName());
			mAccountEmail.setText(userShot.getEmail());
			setAccountRedEye();

			try
			{
				// 设置头像
				Bitmap roundBitmap = null;
				File portraitFile = User.getPortaint();
				// An existing portrait file is decoded. If decoding returns null, the current
				// avatar stays. A missing file falls back to the bundled default avatar.
				if (portraitFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(User.getPortaint().toString());
					if (bitmap != null)
					{
						roundBitmap = bitmap;
					}
				} else
				{
					roundBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				}
				if (roundBitmap != null)
				{
					// Both paths pass through RoundAvatarDrawable. Any failure in this block is
					// caught and printed, so a bad image never stops the screen from refreshing.
					mAccountAvatar.setImageDrawable(new RoundAvatarDrawable(roundBitmap));
				}

				mAccountAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置第三方登录界面信息
	 */
	public void updateConnectInfo()
	{
		// 设置人人网绑定信息
		if (Punch.renrenBind)
		{
			mIconRenRen.setImageResource( R.drawable.setting_icon_renren_light );
		} else
		{
			mIconRenRen.setImageResource( R.drawable.setting_icon_renren );
		}
		// 设置新浪微博绑定信息
		if (Punch.weiboBind)
		{
			mIconWeibo.setImageResource( R.drawable.setting_icon_weibo_light );
		} else
		{
			mIconWeibo.setImageResource( R.drawable.setting_icon_weibo );
		}
		// 设置QQ空间绑定信息
		if (Punch.qqBind)
		{
			mIconQQ.setImageResource( R.drawable.setting_icon_qq_light );
		} else
		{
			mIconQQ.setImageResource( R.drawable.setting_icon_qq );
		}
	}

	/**
	 * 设置普通设置项的界面
	 */
	public void updateGeneralInfo()
	{
	    checkLexiconRedEye();
	    setAccentItemVisibility();
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		// With no active book snapshot, the book name and plan-date hint keep their previous text.
		if (bookShot != null)
		{
			mLexiconName.setText( bookShot.getNameZh() );
			mPlanDateHint.setText(Book.planDateText);
		}

	}

	/**
	 * 切换“以上三个选项都不对”模式，开启时弹窗选择掌握程度
	 */
	private void changThreeWrong()
	{
		// Turning the mode off happens at once. Turning it on goes through the picker, and the
		// mode is stored as on only when a value is confirmed.
		if( LocalSetting.checkThreeWrongMode() ) 
		{
			mReciteChoiceSwitch.setSwitch( false );
			LocalSetting.setThreeWrongMode( false );
			setReciteChoiceHint();
		}else{
			showThreeWrongpop();
		}
	}
	
	public void showThreeWrongpop()
	{
		int defValue = LocalSetting.getThreeWrongCount();
		// Offers values 0 to 9, labelled by array_allwrong_items, starting at the stored count.
		showNumberPickerDialog(
				R.array.array_allwrong_items,
				"符合所选规则的单词，第四个选项将自动替换为“以上三个选项都不对”，以提高选择难度，强化记忆效果，请设置启动单词的掌握程度。",
				0,
				9,defValue,new NumberPickerDialog.OnNumberSetListener()
				{
					@Override
					public void onNumberSet(NumberPicker view, int num)
					{
						// Saves the chosen count before setting the mode on, then moves the switch
						// and redraws the hint from LocalSetting.
						LocalSetting.changeThreeWrongMode( num );
						LocalSetting.setThreeWrongMode( true );
						mReciteChoiceSwitch.setSwitch( true );
						setReciteChoiceHint();
					}
				}
				);
	}
	private void showNumberPickerDialog(int displayArrayId,String title,int min,int max,int defValue,NumberPickerDialog.OnNumberSetListener l)
	{
		// Display labels come from the given string array resource, so each array is expected to
		// hold one label per value from min to max.
		String[] displayValues = getResources().getStringArray(displayArrayId);
		Dialog dialog = new NumberPickerDialog(getContext(),title
						,l,defValue,min,max,displayValues);
		// Back-key cancelling is disabled, so the dialog closes only through its own controls.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 统计
	 * 
	 * @param eventId 事件ID
	 */
	public void statistical(String eventId)
	{
		MobclickAgent.onEvent(getContext(), eventId);
	}

	/**
	 * 跳转手机注册页面
	 */
	public void toPhoneReg()
	{
		// Type "2" sends the login screen to phone registration, while askLogout passes "1".
		enterMain("2");
	}

	/**
	 * 返回登录页面
	 */
	public void enterMain(String type)
	{
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.setClass(getContext(), LoginActivity.class);
		getContext().startActivity(intent);
		((Activity)getContext()).finish();
	}

	/**
	 * 询问注销
	 */
	private void askLogout()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
		String title = "真的注销？";
		ad.setTitle(title);
		String mes = "注销后下次将无法自动登录";
		ad.setMessage(mes);
		ad.setPositiveButton("确认注销", new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirming clears the in-memory password and the stored "pw" cookie.
				User.password = "";
				OfflineUtil.setCookie(TowordsApp.AppContext, "pw", ""); // 清除账号密码
				int userType = TowordsApp.dataMgr.getUserShot().getType();
				// For user types 0 or below, the stored "user" cookie is cleared as well.
				if (userType <= 0)
				{
					OfflineUtil.setCookie(TowordsApp.AppContext, "user", ""); // 清除离线数据
				}
				statistical("Logout");
				enterMain("1");
				// Also finishes the static Towords reference, which can be a different instance
				// from the one finished in enterMain.
				if(mTowords != null)
				{
					mTowords.finish();
				}
			}
		});

		ad.setNegativeButton("否", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		ad.show();
	}

	private void onSwitchAccent()
	{
		int accent = TowordsApp.dataMgr.getSoundType();
		// When online, the accent flips between 1 and 2 through saveConfig and the switch moves at
		// once. For example, with accent 2, "1" is sent and the switch goes left. The stored
		// cookie is written later in handlerSaveConfig.
		if (!LocalSetting.offlineMode)
		{
			if (accent == 2)
			{
				saveConfig("SOUND_TYPE", "1");
			}
			else if (accent == 1)
			{
				saveConfig("SOUND_TYPE", "2");
			}
			mSoundSwitch.setSwitch(accent == 2 ? false : true);
		}
		else
		{
			if (accent == 2)
			{
				// When offline, a switch is allowed only if the sound pack for the target accent
				// is already downloaded. The second argument is true when moving to accent 1 and
				// false when moving to accent 2. If the pack is missing, the accent stays and the
				// switch is set back to it.
				if (SoundZipDownloader.checkDownload(Book.id, true))
				{
					accent = 1;
					TowordsApp.dataMgr.setSoundType(accent);
					ActivityUtil.toast("口音改为美音");
				} else
				{
					accent = 2;
					ActivityUtil.toast("需要下载语音包才能在网络不稳时更换口音");
				}
			} else if (accent == 1)
			{
				if (SoundZipDownloader.checkDownload(Book.id, false))
				{
					accent = 2;
					TowordsApp.dataMgr.setSoundType(accent);
					ActivityUtil.toast("口音改为英音");
				} else
				{
					accent = 1;
					ActivityUtil.toast("需要下载语音包才能在网络不稳时更换口音");
				}
			}
			mSoundSwitch.setSwitch(accent == 2 ? true : false);
			// 记录日志
			MobclickAgent.onEvent(getContext(), "SetAccent");
		}
		// Runs after either branch, so the word queue checks its sound files for the accent now in
		// effect.
		WordQueue.Instant().checkSoundFile(3);
	}
	
	private void onSwitchSound()
	{
		if(Sound.soundOpen)
		{
			SettingHelper.askSoundNo(getContext(), new SettingHelper.AlertDialogListener()
			{
				@Override
				public void onConfirm(boolean isConfirm)
				{
					if(isConfirm)
					{
						mSoundSwitch.setSwitch(Sound.soundOpen);
					}
				}
			});
		}
		else
		{
			LocalSetting.setConfig(LocalSetting.ConfigName.C_HAS_SOUND, true);
			Sound.soundOpen = true;
			mSoundSwitch.setSwitch(Sound.soundOpen);
			MobclickAgent.onEvent(getContext(), "silentModeOn");
		}
	}

	private void saveConfig(String key, String value)
	{
		// The key and value reach ProgressThreadSet through the static Constants fields. The
		// thread reports its result through handlerSaveConfig.
		Constants.setKey = key;
		Constants.setValue = value;
		ProgressThreadSet progressThreadSet = new ProgressThreadSet(handlerSaveConfig);
		progressThreadSet.start();
	}

	/**
	 * Created with the no-argument constructor while the view is built, so it is tied to that
	 * thread's Looper and its toasts run there.
	 */
	public final Handler handlerSaveConfig = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The outcome arrives as the "total" int in the message's data bundle. 10 and the 300s
			// are failures, 101/102 are sound on/off, and 201/202 are US/UK accent.
			int total = msg.getData().getInt("total");
			String mess = "";

			boolean changeSound = false;
			Context context = getContext();
			switch (total)
			{
			case 10:
				mess = "保存设置失败";
				break;
			case 101:
				// Only the success codes write local cookies, so a failed save leaves the stored
				// values untouched.
				OfflineUtil.setCookie(context, "sound", "1");
				mess = "声音已打开";
				break;
			case 102:
				OfflineUtil.setCookie(context, "sound", "0");
				mess = "声音已关闭";
				break;
			case 201:
				changeSound = true;
				OfflineUtil.setCookie(context, "accent", "1");
				mess = "口音改为美音";
				break;
			case 202:
				changeSound = true;
				OfflineUtil.setCookie(context, "accent", "2");
				mess = "口音改为英音";
				break;
			case 301:
				mess = "口音切换失败，网络不太稳定或已断开，请检查网络或重新尝试";
				break;
			case 302:
				mess = "无声模式修改失败，网络不太稳定或已断开，请检查网络或重新尝试";
				break;
			case 303:
				mess = "保存" + Constants.setKey + "设置失败！请重试";
				break;
			}

			if (changeSound)
			{
				// After an accent change, if the sound zip is not downloaded, the download-size
				// prompt is shown instead of the success toast.
				if (!SoundZipDownloader.checkSoundZipDown())
				{
					SoundZipDownloader.showFileSize(Towords.Inst());
				} else
				{
					ActivityUtil.toast(mess);
				}
			} else
			{
				ActivityUtil.toast(mess);
			}
		}
	};

	private void CloseReviewPlan()
	{
		//取消闹钟
		OfflineUtil.setCookie("Review_Notice_Switch", false);
		new TAlarm(getContext()).closeAlarm();
		setReviewNotifyText(false);
	}
	
	private void setReviewNotifyText(boolean isVisible)
	{
		if(isVisible)
		{
			String notifyTime = OfflineUtil.getCookie(mTowords, "orderTime");
			mReviewNoticeText.setVisibility(View.VISIBLE);
			// Shows the stored "HH:mm" text exactly as it was saved.
			mReviewNoticeText.setText(notifyTime);
		}else
		{
			mReviewNoticeText.setVisibility(View.GONE);
			mReviewNoticeText.setText("");
		}
	}

	private void OpenReviewPlan()
	{
		//显示选择时间
		// 弹出时间选择器
		int mHour = 9, mMinute = 0;
		String cookieTimeString = OfflineUtil.getCookie("orderTime");
		if(cookieTimeString != null && cookieTimeString.length() > 0)
		{
			// Parses the stored "HH:mm" time; "21:30" gives 21 and 30. For "21:xx" the hour parses
			// first, then the minute fails, so the catch resets the hour to 9 and the minute stays
			// 0.
			String[] dates = cookieTimeString.split(":");
			try{
				mHour = Integer.valueOf(dates[0]);
				mMinute = Integer.valueOf(dates[1]);
			}catch(Exception e)
			{
				mHour = 9;
			}
		}
		CustomTimePickerDialog dialog = new CustomTimePickerDialog(getContext(),
				"符合所选规则的已掌握单词，将在7天和15天等长期记忆遗忘点，通过单词本的复习分组引导你及时复习，请设置提醒时间。",
				new CustomTimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						//设置复习提醒闹钟
						String hour, minuteText, setTime;
						// Each part is padded to two digits, so 7 and 5 become "07:05", matching
						// the format OpenReviewPlan parses.
						if (hourOfDay < 10)
						{
							hour = "0" + hourOfDay;
						} else
						{
							hour = "" + hourOfDay;
						}
						if (minute < 10)
						{
							minuteText = "0" + minute;
						} else
						{
							minuteText = "" + minute;
						}

						setTime = hour + ":" + minuteText;
						ActivityUtil.toast("你约定好 " + setTime + " 提醒复习单词");
						// The alarm date is today at the chosen hour and minute, with seconds set
						// to 0.
						Date futureDate = new Date();
						futureDate.setHours(hourOfDay);
						futureDate.setMinutes(minute);
						futureDate.setSeconds(0);
						setReviewNoticeAlarm(futureDate, hour + ":" + minuteText);
					}
				}, mHour, mMinute, true);
		dialog.setCancelable(false);
		dialog.show();
	}

	private void setReviewNoticeAlarm(Date futureDate,String orderTime)
	{
		// Stores the time and sets the switch cookie before opening the alarm, so the state
		// survives a restart. Constants.notifyTo is then set to true, and the time label is shown.
		OfflineUtil.setCookie(mTowords, "orderTime", orderTime);
		OfflineUtil.setCookie("Review_Notice_Switch", true);
		mReviewNoticeSwitch.setSwitch(true);
		TAlarm alarm = new TAlarm(mTowords); // remind
		alarm.openAlarm(futureDate);
		Constants.notifyTo = true;
		setReviewNotifyText(true);
	}
	
	private void showReviewCountDialog()
	{
		showNumberPickerDialog(
				R.array.item_review_counts,
				"符合所选规则的已掌握单词，将在7天和15天等长期记忆遗忘点，通过单词本的复习分组引导你及时复习，请设置复习规则。",
				1,
				10,mReviewCount,new NumberPickerDialog.OnNumberSetListener()
				{
					@Override
					public void onNumberSet(NumberPicker view, int num)
					{
						// A changed count is saved and "Review_Should_Reload" is set to true.
						// Confirming the same count writes nothing.
						if (num != mReviewCount)
						{
							mReviewCount  = num;
							OfflineUtil.setCookie("Review_Wrong_Count", mReviewCount);
							OfflineUtil.setCookie("Review_Should_Reload", true);
							setReviewCountHint();
						}
					}
				}
				);
	}

	private void showJoinUs()
	{
		// Works like downloadStandard: a TPop holds a JavaScript-enabled WebView loading an
		// address passed through TUrl.toServer.
		TPop tp = TPop.make(getContext(), 0);
		tp.setTitle("加入我们");

		WebView wv = new WebView(getContext());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new NoChoiceWebView(getContext()));
		wv.loadUrl(TUrl.toServer("hhp://www.vocab-app.example/joinus.html"));
		tp.setView(wv);

		tp.show();

	}

	/**
	 * 检查新版本
	 */
	public void checkNewVer()
	{
		// 不限于WIFI下检查更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// 检查更新
		UmengUpdateAgent.update(getContext());
		// 不自动弹出更新对话框，由回调处理结果
		UmengUpdateAgent.setUpdateAutoPopup(false);
		// The result arrives through this listener: status 0 opens Umeng's update dialog and
		// statuses 1 to 3 show toasts, while other codes are ignored.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse arg1)
			{
				switch (updateStatus)
				{
				case 0: // 有更新
					UmengUpdateAgent.showUpdateDialog(getContext(), arg1);
					break;
				case 1: // 无更新
					ActivityUtil.toast("已是最新版");
					break;
				case 2: // 无网络
					ActivityUtil.toast("请连接网络后再检查更新");
					break;
				case 3: // 超时
					ActivityUtil.toast("超时");
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 关于我们
	 */
	public void menuAbout()
	{
		// Logs the "aboutTowords" event before starting AboutActivity.
		statistical("aboutTowords");
		Intent intent = new Intent(getContext(), AboutActivity.class);
		getContext().startActivity(intent);
	}
}
