/*
 * Drives the schedule screen of the endurance feature: it wraps an inflated view, binds its
 * widgets, and shows the daily target ring, level, free time and word counts for the day picked in
 * the week strip. Construction calls init, which binds widgets, wires the week strip, starts an
 * async timeline load and may schedule a default reminder alarm. The timeline callback builds
 * WeekData, fills the strip and refreshes the date progress; show later re-reads that shared
 * WeekData and EnduranceData state. Taps route through onClick to a replaceable
 * ScheduleClickListener, which opens popups for plan changes, free-time purchase and level
 * upgrade. A banner can expand over the body, shrinking the target ring; mIsOpen records that
 * state, and touches close the banner first.
 */
package com.brabevel.endurance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import c.i.s.aul;

import com.brabevel.AppManager;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.logs.TDebug;
import com.brabevel.notification.AlarmBroadcastReceiver;
import com.brabevel.notification.TNotify;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.setting.RechargeActivity;
import com.brabevel.taobao.TaoBaoAdActivity;
import com.brabevel.task.TaskManager;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;
import com.brabevel.util.IFactory;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;
import com.brabevel.view.AnimationAdapter;
import com.brabevel.view.DiamondToast;
import com.brabevel.view.ToastHelper;
import com.brabevel.view.ViewHelper;
import com.brabevel.view.numpicker.NumberPicker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

/**
 * 视图包装
 */
public class EndurancePage implements View.OnClickListener, aul
{
	/**
	 * view
	 */
	private View mView;
	/**
	 * 本地变量,读取自客户端信息 用来判断是否有页脚的淘宝按钮
	 */
	private int iTaobaoVisibility;

	/**
	 * Taken from the wrapped view in the constructor; it is cast to Activity and to Towords in
	 * several places, so the view must live inside such an activity.
	 */
	private Context mContext;

	/**
	 * Width of the target ring before any shrinking; -1 means toggle has not yet captured the
	 * original sizes.
	 */
	private int mProgressViewSize = -1;

	/**
	 * Original header and minute text sizes, captured once so the 4/5 shrink is always taken from
	 * the full size and never compounds.
	 */
	private float mHeaderTextSize;
	private float mMinTextSize;
	private int mMinHeaderPaddingTop;

	/**
	 * Banner height as first measured; onBannerSwitch treats the banner as closed exactly when its
	 * layout height still equals this value.
	 */
	private int mBannerDefaultHeight;
	/**
	 * Measured body height; the open banner grows by three quarters of it.
	 */
	private int mBodyHeight;
	private int mLayoutProgressBarWidth;

	public static final int SCORE_WALL = 100;

	/** 完成任务 */
	public static final int RESULT_PLAN_FINISH = 10;
	/** 用空规划时间 */
	public static final int RESULT_NO_TIME = 11;
	/** 完成任务范围大, 自由拓时不足 */
	public static final int RESULT_NO_FREETIME = 12;
	/**
	 * Picker whose index selects an entry of mWheelValues.
	 */
	private NumberPicker mPlanTime;
	private TextView mTxvSetPlan;

	// 控件
	private View mViewBody;
	private View mCircleLayout;
	private ScheduleCircleProgressView mCircleProgress;
	private TextView mTargetMinText;
	private View mTargetBtnAdjust;
	private View mTargetLayout;

	/**
	 * Red dots and their flags: each flag is read from a cookie that defaults to true, and the
	 * first tap on the matching control clears both the cookie and the dot.
	 */
	private View mPlanTaskDot;
	private boolean mIsShowPlanTaskDot;

	private TextView mTargetMinHeader;
	private View mPunchLayout;
	private View mLayoutLevel;
	private TextView mLevelHeader;
	private TextView mLevelText;
	private View mLevelBtnUpdate;
	private View mLevelDot;
	private boolean mIsShowLevelDot;

	private View mLayoutFreeTime;
	private TextView mFreeTowordsHeader;
	private TextView mForeeTowordsText;
	private View mFreeTowordsBtnAdd;
	private View mFreeTimeDot;
	private boolean mIsShowFreeTimeDot;

	private View mWordsLayout;
	private View mWordsTotalLayout;
	private View mLayoutBanner;

	private View mBtnTaobao;

	private View mBannerSwitch;
	private View mBannerSwitchIndicate;
	private TextView mWordsTotalDescribeText;
	private TextView mWordsGraspDescribeText;

	private TextView mTextStartDate;
	private TextView mTextEndDate;
	private ScheduleSquareProgressBar mSquareProgressBar;
	private TextView mTextBookName;

	private WeekScroll mWeekScroll;

	private ScheduleRadioProgressBar mRadioProgressBar;
	private TextView mTextLearnDay;
	private TextView mTextTotalDay;
	private View mExpandDot;
	private boolean mIsShowExpandDot;
	private TextView mWordsLearn;
	private TextView mWordsGrasp;
	private TextView mTargetMinFooter;
	private FreeTimePop mFreeTimePop;
	private TPop mChargePop;
	private TPop mTaskCompletePop;
	private TPop mSetPlanPop;

	/**
	 * 时间选择器需要的选择值
	 */
	private int[] mWheelValues;
	/**
	 * Scope of a plan change sent to the server: 0 every day, 1 the selected day only, 2 the same
	 * weekday each week. typeString is the matching label used in the confirm button text.
	 */
	private int typeInt = 0;
	private String typeString = "每天";

	/**
	 * Content of the task-complete popup, kept so the purchase dialog can swap its buttons after
	 * free time is added.
	 */
	private View notimeView;

	private boolean mIsShow = true;
	private int nowPoint;

	/**
	 * Default click handler; setOnScheduleClickListener can replace it, and onClick and
	 * mPunchListener call whichever instance is current.
	 */
	private ScheduleClickListener mClickListener = new ScheduleClickListener()
	{

		@Override
		public void onPunch(View view)
		{
			// 如果是展开状态，则先收起
			if (!onDetectToggleOpen())
			{
				((Towords) mContext).punch.showDayPunch();
			}
		}

		@Override
		public void onLevelUpdate(View view)
		{
			if (mIsShowLevelDot)
			{
				mIsShowLevelDot = false;
				OfflineUtil.setCookie("Level_Dot", false);
				mLevelDot.setVisibility(View.GONE);
			}

			showChargePop(getContext());
		}

		@Override
		public void onChangeTargetDate(View view)
		{
			if (mIsShowPlanTaskDot)
			{
				mIsShowPlanTaskDot = false;
				OfflineUtil.setCookie("PlanTask_Dot", false);
				mPlanTaskDot.setVisibility(View.GONE);
			}

			// Edits apply to the day selected in the week strip; nothing happens if either that
			// day or today's data is not loaded.
			Day day = mWeekScroll.getSelectdDay();
			if (day == null || EnduranceData.today() == null || EnduranceData.today().date == null)
			{
				return;
			}

			// Past days cannot be changed; a level string containing "A" only gets an explanatory
			// dialog; any other case opens the plan editor.
			if (day.date.before(EnduranceData.today().date))
			{
				ToastHelper.show("历史无法改变，可以改变的只有今天的努力与否");
			}
			else if (day.level != null && EnduranceData.today().level.contains("A"))
			{
				ViewHelper.showDialog(getContext(), null, "升到B级以后，将获得自定义任务权限。", "知道了",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
			}
			else
			{
				showPlanSetPop();
			}
		}

		@Override
		public void onChangeFreeTowordsTime(View view)
		{
			if (mIsShowFreeTimeDot)
			{
				mIsShowFreeTimeDot = false;
				OfflineUtil.setCookie("FreeTime_Dot", false);
				mFreeTimeDot.setVisibility(View.GONE);
			}
			showFreeTimePop();
		}
	};

	/**
	 * True only after the open animation ends; onToggleClose resets it when its animation ends, so
	 * during an animation it still holds the previous state.
	 */
	private boolean mIsOpen = false;

	/**
	 * Order matters: findView must bind the widgets before the week strip and timeline callbacks
	 * use them, and findView itself measures the layout at its end.
	 */
	public void init()
	{
		TDebug.d("endurance-page: init");
		findView();
		TDebug.d("endurance-page: view");
		mWeekScroll = (WeekScroll) findViewById(R.id.weekscoll);

		mWeekScroll.setDayClickListener(new DayView.OnDayClickListener()
		{

			@Override
			public void onDayClick(DayView dayView)
			{
				Log.d("TWD", "click " + dayView.day);
				Day day = dayView.day;

				// Closes the banner if open, then always shows the tapped day, unlike onPunch,
				// which stops after closing.
				onDetectToggleOpen();

				showLearningInfo(day);
			}
		});
		TDebug.d("endurance-page: scroll");
		getTimeLine();
		TDebug.d("endurance-page: timeline");
		setDefaultNotify();

		// A down event that closes the expanded banner returns true and so consumes the touch;
		// every other event is left unhandled.
		mView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					return onDetectToggleOpen();
				}
				return false;
			}
		});

		TDebug.d("endurance-page: end");
	}

	/**
	 * 重置日历到本周
	 */
	public void returnToToday()
	{
		// Any exception from the strip is caught and ignored, so callers can invoke this before
		// data is ready.
		if (mWeekScroll != null)
		{
			try
			{
				mWeekScroll.returnToday();
			}
			catch (Exception e)
			{

			}
		}
	}

	private void weekDataExpireExit()
	{
		// Non-cancelable dialog whose only button unregisters the app's network receiver and exits
		// the whole app through AppManager.
		new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setTitle("数据过期")
				.setMessage("拓词所需信息不完整，请联网后重试！")
				.setPositiveButton("不忍地退出", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						TowordsApp.unRegistNetworkStateReceiver(getContext().getApplicationContext());
						AppManager.getInstance().exit();
					}
				}).show();
	}

	/**
	 * Returns whether the banner was open, starting the close animation in that case; callers use
	 * the result to skip their normal action.
	 */
	private boolean onDetectToggleOpen()
	{
		boolean result = false;
		if (mIsOpen)
		{
			result = true;
			onToggleClose();// 已经展开则先关闭
		}
		return result;
	}

	/**
	 * Fills the info panels for one day. Non-empty days update the ring, level and free time; word
	 * counts come from the database for today, are zero for future days, and for past non-empty
	 * days use the day's stored numbers or a database lookup when a number is -1. Past empty days
	 * leave the previous counts on screen.
	 */
	public void showLearningInfo(Day day)
	{
		if (day == null || EnduranceData.today() == null)
		{
			return;
		}

		// 有任务
		if (!day.isEmpty())
		{
			// planTime and time are divided by 60 here, so Day stores them in seconds and the ring
			// works in minutes; e.g. planTime 1800 gives a 30-minute target.
			setTarget(day.date, (float) day.planTime / 60, (float) day.time / 60,
					day.isToday(), day);

			setLevel(day.level, day.isToday());

			setFreeTowordsTime(EnduranceData.getFreetimeMinutes(), day.isToday());
		}

		if (day.isToday())
		{// 今天直接取数据库数据

			int learnNum = OfflineData.Instance(User.id, Book.id).getTodayLeantNum();
			int graspNum = OfflineData.Instance(User.id, Book.id).getTodayGraspNum();
			mWordsLearn.setText("" + learnNum);
			mWordsGrasp.setText("" + graspNum);
		}
		else
		{
			if (day.date.after(EnduranceData.today().date))
			{// 今日后的天数，全置0
				mWordsLearn.setText("0");
				mWordsGrasp.setText("0");
			}
			else
			{
				if (!day.date.before(EnduranceData.today().date)
						|| day.isEmpty())
				{// 今日后和包括空状态下的天数不显示今日分量和总量

				}
				else
				{
					mWordsGrasp
							.setText(String.valueOf(day.numGraped > -1 ? day.numGraped
									: OfflineData.Instance().getGraspNumByDate(day.date)));
					mWordsLearn
							.setText(String.valueOf(day.numLearnt > -1 ? day.numLearnt
									: OfflineData.Instance().getLeantNumByDate(day.date)));
				}
			}
		}
	}

	/**
	 * 重载数据
	 */
	public void resetData()
	{
		// Drops the cached week and raises the reload flag so the next show rebuilds the strip and
		// fetches the timeline again.
		WeekData.sInst = null;
		WeekData.shouldReload = true;
	}

	/**
	 * 页面显示
	 */
	public void show()
	{
		// Nothing is refreshed without an activated book snapshot.
		ActivateBookShot shot = TowordsApp.dataMgr.getActivateBookShot();
		if (shot != null)
		{
			WeekData wd = WeekData.Inst();
			// Reload runs when resetData or a failed today update set the flag; it rebuilds the
			// strip and starts a new timeline load, then clears the flag.
			if (WeekData.shouldReload )
			{// 重载自然周
				mWeekScroll.reload();
				mWeekScroll.requestLayout();
				getTimeLine();
				WeekData.shouldReload = false;
			}

			if (wd != null && !wd.isEmpty())
			{
				// When today's data cannot be updated, the cache is reset so the following show
				// triggers a full reload.
				if (EnduranceData.updateToday())
				{
					mWeekScroll.updateToday();
					showLearningInfo(mWeekScroll.getSelectdDay());
				}
				else
				{
					// 先清空本地timeline数据
					resetData();
				}
			}

			setStudyInfo(shot.getNameZh(), OfflineData.Instance(User.id, Book.id)
							.getTotalGraspNum(),
					OfflineData.Instance(User.id, Book.id).getTotalLeantNum(),
					(int) shot.getWordCount());

			setDate();
		}
	}

	public View findViewById(int id)
	{
		return mView.findViewById(id);
	}

	public Context getContext()
	{
		return mView.getContext();
	}

	public Resources getResources()
	{
		return mView.getResources();
	}

	/**
	 * 获取timeline
	 */
	public void getTimeLine()
	{
		// Runs the timeline task on the single-task runner; the completion callback builds
		// WeekData from the loaded timeline, fills the strip, scrolls to this week and refreshes
		// the dates.
		TaskManager.runOnSingle(
				new GetTimelineTask(mContext).setOnCompleteListener(
						new IFactory.IWorkerP()
						{
							@Override
							public void dowork(Intent intent)
							{
								new WeekData(EnduranceData.loadTimelineData());

								mWeekScroll.initWeek();

								afterGetTimeline();
							}
						}));
	}

	private void afterGetTimeline()
	{
		mWeekScroll.scollToThisWeek();

		setDate();
	}

	/**
	 * The free-time popup is created lazily once and reused on later taps.
	 */
	private void showFreeTimePop()
	{
		if (mFreeTimePop == null)
		{
			mFreeTimePop = new FreeTimePop(getContext());
		}

		mFreeTimePop.showFreeTimePop();
	}

	/**
	 * init runs at once, so the view passed in must already contain every id findView looks up.
	 */
	public EndurancePage(View view)
	{
		mView = view;
		mContext = view.getContext();

		init();
	}

	@Override
	public void onReceiveScore(int what, int score)
	{
	}

	/**
	 * Failure callback from the score interface; for query 1 the toast is suppressed only for
	 * error code 100027 while the LiMeiInitializeCheck cookie is false.
	 */
	@Override
	public void onReceiveScoreFailed(int what, int error_code)
	{
		switch (what)
		{
			case 1:
				exchangeTime(0);
				boolean isLiMeiInitialize = OfflineUtil.getBoolCookie("LiMeiInitializeCheck", false);
				// 未初始化时错误码100027不提示
				if (isLiMeiInitialize || error_code != 100027)
				{
					Toast.makeText(getContext(), "查询积分失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				exchangeTime(0);
				showToast("Code Error");
				break;
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from background callbacks; mContext must be an
	 * Activity.
	 */
	public void showToast(final String content)
	{
		((Activity) mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void exchangeTime(int cpoint)
	{
	}

	/**
	 * Builds the plan editor for the selected day: a hint with the level limits, a minutes picker,
	 * a scope radio group and a confirm button. Today preselects the single-day option; other days
	 * preselect the weekly option and disable the single-day button.
	 */
	public void showPlanSetPop()
	{

		final Day today = EnduranceData.today();
		final Day day = mWeekScroll.getSelectdDay();

		mSetPlanPop = TPop.make(mContext, TPop.TYPE_NOT_FULLSCREEN);

		View v = LayoutInflater.from(mContext).inflate(R.layout.endurance_plan_set, null);
		mSetPlanPop.setView(v);
		mSetPlanPop.setTitle("任务调整");
		TextView planHint = (TextView) v.findViewById(R.id.txv_hint_bottom);

		planHint.setText(String.format("你目前为%s级耐力拓客，每日拓权上升为%d分钟，任务最小值为%d分钟",
				today.level, EnduranceData.getMaxTime(today.level),
				EnduranceData.getMinTime(today.level)));

		mTxvSetPlan = (TextView) v.findViewById(R.id.txv_e_plan_set);
		mTxvSetPlan.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The picker index maps to minutes through mWheelValues, which updateWheelValue
				// rebuilds whenever the scope changes.
				updatePlan(mWheelValues[mPlanTime.getValue()]);
			}
		});

		mPlanTime = (NumberPicker) v.findViewById(R.id.tmp_e_plan);
		updateWheelValue(day);

		mPlanTime
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
				{
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal)
					{
						// Guards against an index beyond the current value array.
						if (newVal < mWheelValues.length)
						{
							updateButtonText(mWheelValues[newVal]);
						}
					}
				});

		RadioGroup planGroup = (RadioGroup) v.findViewById(R.id.rdg_e_plan);
		planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i)
			{
				// Changing the scope changes whether a rest entry exists, so the wheel is rebuilt
				// and the button text refreshed with the value under the new index.
				switch (i)
				{
					case R.id.rbt_e_everyday:
						typeString = "每天";
						typeInt = 0;
						break;
					case R.id.rbt_e_today:
						typeString = day.isToday() ? "今天" : day.toMonthDay();
						typeInt = 1;
						break;
					case R.id.rbt_e_everyweekday:
						typeString = "每周" + day.getWeekDay();
						typeInt = 2;
						break;
				}

				updateWheelValue(day);
				updateButtonText(mWheelValues[mPlanTime.getValue()]);
			}
		});

		RadioButton radioWeek = (RadioButton) v.findViewById(R.id.rbt_e_everyweekday);
		radioWeek.setText("每周" + day.getWeekDay());

		RadioButton radioToday = (RadioButton) v.findViewById(R.id.rbt_e_today);
		if (mWeekScroll != null && mWeekScroll.getSelectdDay() != null
				&& !mWeekScroll.getSelectdDay().isToday())
		{
			radioToday.setEnabled(false);
		}
		else
		{
			radioToday.setEnabled(true);
		}

		if (day.isToday())
		{
			radioToday.setChecked(true);
			radioToday.setText("今天");
		}
		else
		{
			radioWeek.setChecked(true);
			radioToday.setText(day.toMonthDay());
		}

		mSetPlanPop.show();
	}

	/**
	 * Builds picker entries from the level's min and max in 5-minute steps. With min 20 and max
	 * 40, sLenght is (40-20)/5+2 = 6; scope 0 drops one slot and starts at min, giving
	 * 20,25,30,35,40, while other scopes start at 0 and give rest,20,25,30,35,40. The day's
	 * current plan in minutes sets the selected index, otherwise index 0.
	 */
	private void updateWheelValue(Day selectDay)
	{
		int maxValue = EnduranceData.getMaxTime(EnduranceData.today().level);
		int minValue = EnduranceData.getMinTime(EnduranceData.today().level);
		int firstPos = 0;
		int sLenght = (maxValue - minValue) / 5 + 2;
		String[] ss;
		int nowIndex = 0;

		if (typeInt == 0)
		{
			firstPos = minValue;
			sLenght--;
		}
		ss = new String[sLenght];
		mWheelValues = new int[sLenght];

		for (int i = 0; i < sLenght; i++)
		{
			mWheelValues[i] = firstPos;
			if (firstPos == selectDay.planTime / 60)
			{
				nowIndex = i;
			}
			// A 0 entry becomes the rest label and jumps straight to the minimum, so values
			// between 0 and min are never offered.
			if (firstPos == 0)
			{
				ss[i] = "休息";
				firstPos = minValue;
			}
			else
			{
				ss[i] = firstPos + "分钟";
				firstPos += 5;
			}
		}

		mPlanTime.setMinValue(0);
		mPlanTime.setDisplayedValues(null);
		mPlanTime.setMaxValue(ss.length - 1);
		mPlanTime.setDisplayedValues(ss);
		mPlanTime.setWrapSelectorWheel(false);
		mPlanTime.setValue(nowIndex);
	}

	/**
	 * 按钮上的字
	 */

	private void updateButtonText(int pt)
	{
		// Example: typeString for every day and pt 30 yields the adjust-every-day-to-30-minutes
		// text; pt 0 uses the rest-day word instead of minutes.
		mTxvSetPlan.setText(new StringBuilder().append("调整").append(typeString)
				.append("任务为")
				.append(pt == 0 ? "休息日" : pt + "分钟").toString());
	}

	/**
	 * 更新任务时间
	 */
	private void updatePlan(int total)
	{
		// Accepts 0 (rest) or a value from min to max. With min 20 and max 40, 10 and 45 are
		// rejected with a toast while 0, 20 and 40 pass; when min equals max the toast points to
		// upgrading instead.
		int maxMinutes = EnduranceData.getMaxTime(EnduranceData.today().level);
		int minMinutes = EnduranceData.getMinTime(EnduranceData.today().level);
		if ((total > 0 && total < minMinutes) || total > maxMinutes)
		{
			if (maxMinutes == minMinutes)
			{
				showToast("升级到B级后将能够自由调整自由拓时");
			}
			else
			{
				showToast("请将时间限制在" + minMinutes + "-" + maxMinutes + "分钟内");
			}
			return;
		}
		// Weekly changes are keyed by the selected day's dayString, the other scopes by today's.
		String day = typeInt == 2 ? mWeekScroll.getSelectdDay().dayString
				: EnduranceData.today().dayString;
		// Sends minutes as seconds (total * 60) with the scope and day; on completion the popup
		// closes and a true result shows the projected end date with a shortcut back into the
		// editor, otherwise a network hint.
		new ChangePlanTask(mContext).setCompleter(new IFactory.IWorkerP()
		{
			@Override
			public void dowork(Intent intent)
			{
				mSetPlanPop.dismiss();
				boolean isModifyPlan = intent.getBooleanExtra("result", false);
				if (isModifyPlan)
				{
					new AlertDialog.Builder(mContext)
							.setMessage(
									"预计将在" + DateUtil.getFullDate(WeekData.Inst().getEndDate())
											+ "背完当前教材")
							.setPositiveButton("重设任务", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									showPlanSetPop();
								}
							})
							.setNegativeButton("知道了", null).show();
				}
				else
				{
					new AlertDialog.Builder(mContext)
							.setMessage("请联网后再调整任务")
							.setPositiveButton("知道了", null).show();
				}
			}
		}).execute(String.valueOf(total * 60), String.valueOf(typeInt), day);
	}

	/**
	 * 判断是否弹出信息
	 */
	public void showPop(int pop)
	{
		// Only the three RESULT_ codes open the completion dialog; any other value is ignored.
		switch (pop)
		{
			case RESULT_PLAN_FINISH:
			case RESULT_NO_TIME:
			case RESULT_NO_FREETIME:
				showCompletePop(pop);
				break;
		}
	}

	public void showCompletePop(int type)
	{
		// Maps each completion code to its congratulation text, which prefixes the punch
		// invitation.
		HashMap<Integer, String> sts = new HashMap<>();
		sts.put(RESULT_PLAN_FINISH, "恭喜你完成今日任务");

		sts.put(RESULT_NO_TIME, "恭喜你“超额”完成今日任务，今日拓权已用完");
		sts.put(RESULT_NO_FREETIME, "恭喜你“超额”完成今日任务，自由拓时已用完");

		new AlertDialog.Builder(mContext)
				.setTitle("任务完成")
				.setMessage(
						sts.get(type) + "，\n打卡到新浪微博、QQ空间或者人人网，炫耀一下吧！")
				.setPositiveButton("回头再说", null)
				.setNegativeButton("立即打卡",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface,
							                    int i)
							{
								((Towords) mContext).punch.showDayPunch();
							}
						}).show();
	}

	public static boolean isShownNoTime()
	{
		// True when the stored millisecond timestamp is at or after DateUtil.getTodayTime, i.e.
		// setShownNoTime ran since then; the default 0 makes it false.
		return Long.parseLong(
				LocalSetting.getDefConf(LocalSetting.ConfigName.ENDU_SHOWN_NO_TIME,
						0))
				>= DateUtil.getTodayTime().getTime();
	}

	public static void setShownNoTime()
	{
		LocalSetting.setConfig(LocalSetting.ConfigName.ENDU_SHOWN_NO_TIME,
				new Date().getTime());
	}

	/**
	 * Task-complete popup with two modes: without free time it offers the 30 and 60 minute
	 * purchases, otherwise a button that starts questions with free time. Showing it records the
	 * time so isShownNoTime turns true.
	 */
	public void showNoTimePop()
	{
		mTaskCompletePop = TPop.make(mContext, TPop.TYPE_NOT_FULLSCREEN);
		notimeView = LayoutInflater.from(mContext).inflate(
				R.layout.endurance_task_complete_pop, null);

		TextView tv = (TextView) notimeView.findViewById(R.id.tv_userfree_hint);
		tv.setText(String.format(getResources().getString(R.string.text_usefree_hint),
				EnduranceData.getFreetimeMinutes()));
		mTaskCompletePop.setView(notimeView);
		mTaskCompletePop.setTitle("今日任务已完成");

		notimeView.findViewById(R.id.txv_e_to_book).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				mTaskCompletePop.dismiss();
			}
		});

		TextView usefree = (TextView) notimeView.findViewById(R.id.txv_e_usefree);

		if (EnduranceData.isNoFreetime())
		{// 弹出充值自由拓时界面
			usefree.setVisibility(View.GONE);
			View payItem60 = notimeView.findViewById(R.id.iv_freetime_charge_60);
			View payItem30 = notimeView.findViewById(R.id.iv_freetime_charge_30);
			payItem30.setVisibility(View.VISIBLE);
			payItem60.setVisibility(View.VISIBLE);
			payItem30.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					isComfirmChargeFreeTime(30, 30);
				}
			});

			payItem60.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					isComfirmChargeFreeTime(50, 60);
				}

			});
		}
		else
		{
			usefree.setVisibility(View.VISIBLE);
			View payItem60 = notimeView.findViewById(R.id.iv_freetime_charge_60);
			View payItem30 = notimeView.findViewById(R.id.iv_freetime_charge_30);
			payItem30.setVisibility(View.GONE);
			payItem60.setVisibility(View.GONE);
			usefree.setText("使用自由拓时");
			usefree.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					((Towords) mContext).startQuestion(false);
					mTaskCompletePop.dismiss();
				}
			});

		}

		// 记录已经提示
		setShownNoTime();
		mTaskCompletePop.show();
	}

	/**
	 * Fewer diamonds than cost sends the user to the recharge screen and closes the popup;
	 * otherwise a confirm dialog performs the exchange.
	 */
	private void isComfirmChargeFreeTime(final int cost, final int chargeTime)
	{

		if (RechargeUtils.getCurrentDiamondCount() < cost)
		{// 引导到充值页面
			Intent intent = new Intent(getContext(), RechargeActivity.class);
			mContext.startActivity(intent);

			mTaskCompletePop.dismiss();
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setMessage(String.format("确认使用%d钻石兑换%d分钟",
					cost, chargeTime));
			dialog.setPositiveButton("确认", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The diamond toast appears only when consumeMoney returns a non-negative
					// value; the free time is added after it, the hint refreshed, and once free
					// time exists the purchase buttons give way to the use button.
					if (RechargeUtils.consumeMoney(5, cost,
							chargeTime) >= 0L)
					{

						DiamondToast.show(mContext, String.format(" -%d", cost));
					}

					// 增加自由拓时
					EnduranceData.addFreetime(chargeTime);
					updateTaskCompletePop();

					// 切换按钮
					if (notimeView != null && !EnduranceData.isNoFreetime())
					{
						notimeView.findViewById(R.id.txv_e_usefree).setVisibility(View.VISIBLE);
						View payItem60 = notimeView.findViewById(R.id.iv_freetime_charge_60);
						View payItem30 = notimeView.findViewById(R.id.iv_freetime_charge_30);
						payItem30.setVisibility(View.GONE);
						payItem60.setVisibility(View.GONE);
					}
				}
			});

			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			dialog.show();
		}

	}

	/**
	 * Refreshes the free-minutes hint inside the open popup on the UI thread after a purchase.
	 */
	private void updateTaskCompletePop()
	{
		if (mTaskCompletePop != null)
		{

			((Activity) mContext).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					TextView tv = (TextView) mTaskCompletePop
							.findViewById(R.id.tv_userfree_hint);
					tv.setText(String.format(
							getResources().getString(R.string.text_usefree_hint),
							EnduranceData.getFreetimeMinutes()));
				}
			});
		}
	}

	public void showNoFreeTimePop()
	{
		showToast("没有自由拓时");
	}

	/**
	 * Static so it can open the upgrade screen from any context; today's level is passed trimmed
	 * when present.
	 */
	public static void showChargePop(final Context c)
	{
		Intent intent = new Intent(c, ChargeGuideActivity.class);
		if (EnduranceData.today() != null && !TextUtils.isEmpty(EnduranceData.today().level))
		{
			intent.putExtra("Level", EnduranceData.today().level.trim());
		}
		c.startActivity(intent);
	}

	/**
	 * Binds every widget, shows each red dot from its cookie, sets the extra button's visibility
	 * from the login snapshot, and wires listeners. Level, free time, adjust button and minute
	 * text all go through onClick; banner, switch and word panel toggle the banner.
	 */
	private void findView()
	{
		// 主体
		mViewBody = findViewById(R.id.layout_endurance_body);

		mCircleLayout = findViewById(R.id.schedule_layout_target);
		mCircleProgress = (ScheduleCircleProgressView) findViewById(R.id.schedule_view_circle_progress);
		mPunchLayout = findViewById(R.id.schedule_layout_punch);
		mTargetLayout = findViewById(R.id.schedule_layout_target_content);
		mTargetMinText = (TextView) findViewById(R.id.schedult_target_min);
		mTargetMinFooter = (TextView) findViewById(R.id.schedule_target_min_footer);
		mTargetMinHeader = (TextView) findViewById(R.id.schedule_target_min_header);
		mTargetBtnAdjust = findViewById(R.id.schedule_target_btn);

		// 是否显示dot
		mPlanTaskDot = findViewById(R.id.iv_changetask_reddot);
		mIsShowPlanTaskDot = OfflineUtil.getBoolCookie("PlanTask_Dot", true);
		if (mIsShowPlanTaskDot)
		{
			mPlanTaskDot.setVisibility(View.VISIBLE);
		}
		else
		{
			mPlanTaskDot.setVisibility(View.GONE);
		}

		// 任务难度
		mLayoutLevel = findViewById(R.id.lnl_schedule_user_level);
		mLevelHeader = (TextView) findViewById(R.id.schedule_user_level_header);
		mLevelText = (TextView) findViewById(R.id.schedule_user_level);
		mLevelBtnUpdate = findViewById(R.id.schedule_btn_level_update);

		// 是否显示dot
		mLevelDot = findViewById(R.id.iv_userlevel_reddot);
		mIsShowLevelDot = OfflineUtil.getBoolCookie("Level_Dot", true);
		if (mIsShowLevelDot)
		{
			mLevelDot.setVisibility(View.VISIBLE);
		}
		else
		{
			mLevelDot.setVisibility(View.GONE);
		}

		// 自由拓时
		mLayoutFreeTime = findViewById(R.id.lnl_schedule_towords_time);
		mFreeTowordsHeader = (TextView) findViewById(R.id.schedule_towords_time_header);
		mForeeTowordsText = (TextView) findViewById(R.id.schedule_towords_time);
		mFreeTowordsBtnAdd = findViewById(R.id.schedule_btn_towords_time_add);

		mFreeTimeDot = findViewById(R.id.iv_freetime_reddot);
		mIsShowFreeTimeDot = OfflineUtil.getBoolCookie("FreeTime_Dot", true);
		if (mIsShowFreeTimeDot)
		{
			mFreeTimeDot.setVisibility(View.VISIBLE);
		}
		else
		{
			mFreeTimeDot.setVisibility(View.GONE);
		}

		mWordsLayout = findViewById(R.id.schedule_layout_words_info);
		mWordsTotalLayout = findViewById(R.id.schedule_layout_words_total);
		mWordsTotalDescribeText = (TextView) findViewById(R.id.schedule_words_total_describe);
		mWordsGraspDescribeText = (TextView) findViewById(R.id.schedule_words_grasp_describe);
		mWordsLearn = (TextView) findViewById(R.id.schedule_words_total_count);
		mWordsGrasp = (TextView) findViewById(R.id.schedule_words_grasp_count);

		mRadioProgressBar = (ScheduleRadioProgressBar) findViewById(R.id.schedule_layout_progress_bar);
		mTextLearnDay = (TextView) findViewById(R.id.schedule_progress_bar_txt_learn_day);
		mTextTotalDay = (TextView) findViewById(R.id.schedule_progress_bar_txt_total_day);
		mTextStartDate = (TextView) findViewById(R.id.schedule_progress_bar_txt_start_day);
		mTextEndDate = (TextView) findViewById(R.id.schedule_progress_bar_txt_end_day);
		mLayoutBanner = findViewById(R.id.schedule_layout_banner);
		mBannerSwitch = findViewById(R.id.btn_shedule_banner_switch);

		mExpandDot = findViewById(R.id.iv_expand_reddot);
		mIsShowExpandDot = OfflineUtil.getBoolCookie("Expand_Dot", true);
		if (mIsShowExpandDot)
		{
			mExpandDot.setVisibility(View.VISIBLE);
		}
		else
		{
			mExpandDot.setVisibility(View.GONE);
		}

		mBannerSwitchIndicate = findViewById(R.id.schedule_banner_indicate);
		mTextBookName = (TextView) findViewById(R.id.schedule_book_name);
		mSquareProgressBar = (ScheduleSquareProgressBar) findViewById(R.id.schedule_square_progress_bar);

		mBtnTaobao = findViewById(R.id.iv_btn_taobao);

		mBtnTaobao.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(v.getContext(), "C004_TaobaoBtnClicked");
				Intent intent = new Intent(v.getContext(), TaoBaoAdActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		// An itb value of 0 hides the button but keeps its space (INVISIBLE); onBannerClose reads
		// the same field before restoring it.
		iTaobaoVisibility = TowordsApp.dataMgr.getLoginShot().getItb();
		if (iTaobaoVisibility == 0)
		{
			mView.findViewById(R.id.iv_btn_taobao).setVisibility(View.INVISIBLE);
		}
		else
		{
			mView.findViewById(R.id.iv_btn_taobao).setVisibility(View.VISIBLE);
		}

		// 设置监听
		mLayoutBanner.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBannerSwitch();
			}
		});
		mBannerSwitch.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBannerSwitch();
			}
		});
		mWordsLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBannerSwitch();
			}
		});
		findViewById(R.id.lnl_schedule_user_level).setOnClickListener(this);
		findViewById(R.id.lnl_schedule_towords_time).setOnClickListener(this);
		mTargetBtnAdjust.setOnClickListener(this);
		mTargetMinText.setOnClickListener(this);

		// Must run last, after mViewBody and mLayoutBanner are bound.
		scaleViewSize();
	}

	private void onBannerSwitch()
	{
		if (mIsShowExpandDot)
		{
			mIsShowExpandDot = false;
			OfflineUtil.setCookie("Expand_Dot", false);
			mExpandDot.setVisibility(View.GONE);
		}

		// The banner's layout height is the open/closed state: still the default height means
		// closed, so open it.
		if (mLayoutBanner.getLayoutParams().height == mBannerDefaultHeight)
		{
			onToggleOpen();
		}
		else
		{
			onToggleClose();
		}
	}

	private void onToggleOpen()
	{
		// Animates the banner over 300 ms to its default height plus three quarters of the body;
		// the content switches at the start, while mIsOpen becomes true only at the end.
		ViewHelper.toggleViewHeight(mLayoutBanner, mBannerDefaultHeight + mBodyHeight * 3 / 4,
				300, new AnimationAdapter()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						onBannerOpen();
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						mIsOpen = true;
					}
				});
	}

	private void onToggleClose()
	{
		// Closing restores the compact content and clears mIsOpen only after the animation ends.
		ViewHelper.toggleViewHeight(mLayoutBanner, mBannerDefaultHeight, 300,
				new AnimationAdapter()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						onBannerClose();
						mIsOpen = false;
					}
				});
	}

	/**
	 * Measures the views up front and pins the banner's layout height to its measured height,
	 * which onBannerSwitch later compares against.
	 */
	private void scaleViewSize()
	{
		ViewHelper.measureView(mView);
		ViewHelper.measureView(mViewBody);
		ViewHelper.measureView(mLayoutBanner);

		mBodyHeight = mViewBody.getMeasuredHeight();
		mBannerDefaultHeight = mLayoutBanner.getMeasuredHeight();
		mLayoutBanner.getLayoutParams().height = mBannerDefaultHeight;
	}

	/**
	 * Open mode: shrink the ring, hide the book name and extra button, show the book's date range
	 * and square progress.
	 */
	private void onBannerOpen()
	{
		toogle(true);
		mBannerSwitchIndicate.setBackgroundResource(R.drawable.progress_downarrow);
		mTextBookName.setVisibility(View.GONE);
		mBtnTaobao.setVisibility(View.GONE);
		mTextStartDate.setVisibility(View.VISIBLE);
		mTextEndDate.setVisibility(View.VISIBLE);
		mSquareProgressBar.setVisibility(View.VISIBLE);
	}

	private void onBannerClose()
	{
		toogle(false);
		mBannerSwitchIndicate.setBackgroundResource(R.drawable.progress_uparrow);
		mTextBookName.setVisibility(View.VISIBLE);

		if (iTaobaoVisibility != 0)
		{
			mBtnTaobao.setVisibility(View.VISIBLE);
		}

		mTextStartDate.setVisibility(View.GONE);
		mTextEndDate.setVisibility(View.GONE);
		mSquareProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Returns the strip to today, then applies either the full layout (dots restored only if their
	 * flags are still set) or a compact one at 4/5 of the original ring and text sizes with edit
	 * buttons hidden. Example: a 300 px ring becomes 240 px.
	 */
	public void toogle(boolean isOpen)
	{

		// 滚回当天
		if (mWeekScroll.getSelectdDay() != null && !mWeekScroll.getSelectdDay().isToday())
		{
			mWeekScroll.returnToday();
		}

		// The first call records the unscaled sizes; later calls reuse them so repeated open and
		// close never drift.
		if (mProgressViewSize == -1)
		{
			mProgressViewSize = mCircleLayout.getWidth();
			mHeaderTextSize = mTargetMinHeader.getTextSize();
			mMinTextSize = mTargetMinText.getTextSize();
		}

		if (!isOpen)
		{
			mTargetMinFooter.setVisibility(View.VISIBLE);
			mTargetBtnAdjust.setVisibility(View.VISIBLE);
			if (mIsShowPlanTaskDot)
			{
				mPlanTaskDot.setVisibility(View.VISIBLE);
			}
			mLevelBtnUpdate.setVisibility(View.VISIBLE);
			if (mIsShowLevelDot)
			{
				mLevelDot.setVisibility(View.VISIBLE);
			}
			mFreeTowordsBtnAdd.setVisibility(View.VISIBLE);
			if (mIsShowFreeTimeDot)
			{
				mFreeTimeDot.setVisibility(View.VISIBLE);
			}
			mTargetMinText.setOnClickListener(this);
			mCircleLayout.getLayoutParams().width = mProgressViewSize;
			mCircleLayout.getLayoutParams().height = mProgressViewSize;
			mTargetMinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize);
			mTargetMinHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderTextSize);
			mTargetMinHeader.setPadding(0, mMinHeaderPaddingTop, 0, 0);

			mWordsLayout.setVisibility(View.VISIBLE);
			mIsShow = true;
		}
		else
		{
			mTargetMinFooter.setVisibility(View.GONE);
			mTargetBtnAdjust.setVisibility(View.GONE);
			mPlanTaskDot.setVisibility(View.GONE);
			// The minute text stops being clickable while compact; the closed branch reattaches
			// this class as its listener.
			mTargetMinText.setOnClickListener(null);
			mLevelBtnUpdate.setVisibility(View.GONE);
			mLevelDot.setVisibility(View.GONE);
			mFreeTowordsBtnAdd.setVisibility(View.GONE);
			mFreeTimeDot.setVisibility(View.GONE);
			mCircleLayout.getLayoutParams().width = mProgressViewSize * 4 / 5;
			mCircleLayout.getLayoutParams().height = mProgressViewSize * 4 / 5;
			mTargetMinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize * 4.0f / 5.0f);
			mTargetMinHeader
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderTextSize * 4.0f / 5.0f);
			mTargetMinHeader.setPadding(0, mMinHeaderPaddingTop * 4 / 5, 0, 0);

			mWordsLayout.setVisibility(View.GONE);
			mIsShow = false;
		}

		mWeekScroll.setWeekNavVisibility((isOpen) ? View.GONE : View.VISIBLE);
		mCircleLayout.invalidate();
	}

	/**
	 * 设置任务
	 * 
	 * @param date
	 * @param targetTime
	 * @param learnTime
	 * @param isToday
	 * @param day
	 */
	public void setTarget(Date date, float targetTime, float learnTime, boolean isToday, Day day)
	{
		int pos = 0;
		if (targetTime > 0)
		{
			pos = (int) (360 * learnTime / targetTime);
		}
		if (pos > 360)
		{
			pos = 360;
		}

		mCircleProgress.setProgress(pos, String.valueOf(day.getShowMinutes()));

		mTargetMinText.setText(String.valueOf((int) targetTime));

		if (isToday)
		{
			mTargetMinText.setTextColor(getResources().getColor(R.color.schedule_blue));
			mTargetMinHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
			mTargetMinHeader.setText("今日任务");
		}
		else
		{
			mTargetMinText.setTextColor(getResources().getColor(R.color.schedule_grey));
			mTargetMinHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
			mTargetMinHeader.setText(DateUtil.getDate(date) + "任务");
		}

		// Header overrides apply in order: a zero target says rest for today or later and
		// not-studied for past days; being before the first or after the last timeline day
		// overrides both.
		if (targetTime == 0)
		{
			if (!day.date.before(EnduranceData.today().date))
				mTargetMinHeader.setText("建议休息日");
			else
			{
				mTargetMinHeader.setText(DateUtil.getDate(date) + "未学习");
			}
		}

		if (Day.sFirstDay != null && day.date.before(Day.sFirstDay.date))
		{
			mTargetMinHeader.setText("未开始");
		}
		else if (Day.sLastDay != null && day.date.after(Day.sLastDay.date))
		{
			mTargetMinHeader.setText("已结束");
		}

		// Only a full ring on today swaps the target panel for the punch panel and makes it
		// clickable; full rings on other days keep the target panel.
		if (pos == 360)
		{
			if (isToday)
			{
				mPunchLayout.setVisibility(View.VISIBLE);
				mTargetLayout.setVisibility(View.INVISIBLE);
				mPunchLayout.setOnClickListener(mPunchListener);
			}
			else
			{
				mPunchLayout.setVisibility(View.INVISIBLE);
				mTargetLayout.setVisibility(View.VISIBLE);
				mPunchLayout.setOnClickListener(null);
			}
		}
		else
		{
			mPunchLayout.setVisibility(View.INVISIBLE);
			mTargetLayout.setVisibility(View.VISIBLE);
			mPunchLayout.setOnClickListener(null);
		}

	}

	/**
	 * Forwards punch taps to the current click listener, so a replaced listener also receives
	 * them.
	 */
	private View.OnClickListener mPunchListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mClickListener.onPunch(v);
		}
	};

	public void setLevel(String level, boolean isToday)
	{
		mLevelText.setText(level);

		if (isToday)
		{
			mLevelText.setTextColor(getResources().getColor(R.color.schedule_blue));
			mLevelHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
		}
		else
		{
			mLevelText.setTextColor(getResources().getColor(R.color.schedule_grey));
			mLevelHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
		}
	}

	public void setFreeTowordsTime(int time, boolean isToday)
	{
		mForeeTowordsText.setText(String.valueOf(time));

		if (isToday)
		{
			mForeeTowordsText.setTextColor(getResources().getColor(R.color.schedule_blue));
			mFreeTowordsHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
		}
		else
		{
			mForeeTowordsText.setTextColor(getResources().getColor(R.color.schedule_grey));
			mFreeTowordsHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
		}
	}

	public void setDate()
	{
		WeekData wd = WeekData.Inst();
		if (wd != null)
		{
			int learnDay = wd.getLeanDaysNum();
			Date end = wd.getEndDate();
			boolean isFinish = EnduranceData.isTaskFinish();
			int remainDay = DateUtil.getDaysBetweenDates(DateUtil.getTodayTime(), end)
					+ (isFinish ? 0 : 1);

			setDate(learnDay, remainDay, DateUtil.getDate(wd.getStartDate()),
					DateUtil.getDate(wd.getEndDate()));
		}
	}

	public void setDate(int learnDay, int remainDay, String startDate, String endDate)
	{
		// The ring total is learnt days plus remaining days, e.g. 5 learnt and 11 remaining gives
		// 5 of 16.
		mRadioProgressBar.setDay(learnDay, learnDay + remainDay);
		mTextLearnDay.setText(String.format("已学%d天", learnDay));
		mTextTotalDay.setText(String.format("还需%d天", remainDay));
		mTextStartDate.setText(startDate);
		mTextEndDate.setText(endDate);
	}

	public void setStudyInfo(String bookName, int graspCounts, int learnCounts, int totalCount)
	{
		mTextBookName.setText(bookName);
		mSquareProgressBar.setScheduleBookInfo(bookName, totalCount, graspCounts,
				learnCounts);
	}

	/**
	 * Dispatches by id for the level and free-time rows and by identity for the adjust button and
	 * minute text; clicks are dropped when the listener is null.
	 */
	@Override
	public void onClick(View v)
	{
		if (mClickListener != null)
		{
			if (v.getId() == R.id.lnl_schedule_towords_time)
			{
				mClickListener.onChangeFreeTowordsTime(v);
			}
			else if (v.getId() == R.id.lnl_schedule_user_level)
			{
				mClickListener.onLevelUpdate(v);
			}
			else if (v == mTargetBtnAdjust || v == mTargetMinText)
			{
				mClickListener.onChangeTargetDate(v);
			}
		}
	}

	public void setOnScheduleClickListener(ScheduleClickListener listener)
	{
		mClickListener = listener;
	}

	public interface ScheduleClickListener
	{
		void onPunch(View view);

		void onLevelUpdate(View view);

		void onChangeTargetDate(View view);

		void onChangeFreeTowordsTime(View view);
	}

	/**
	 * With no stored order time, schedules a one-shot wake-up alarm at 9:00:00 of the next day
	 * (today at 9:00 plus INTERVAL_DAY) that broadcasts TNotify.ACTION_NOTIFY to
	 * AlarmBroadcastReceiver. FLAG_CANCEL_CURRENT with request code 0 replaces any earlier such
	 * alarm, so repeated inits leave a single pending reminder.
	 */
	private void setDefaultNotify()
	{
		String time = OfflineUtil.getCookie(mContext, "orderTime");
		if (time.length() == 0)
		{
			Intent intent = new Intent(getContext(), AlarmBroadcastReceiver.class);
			intent.setAction(TNotify.ACTION_NOTIFY);
			PendingIntent pi = PendingIntent
					.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// 注册
			AlarmManager am = (AlarmManager) getContext()
					.getSystemService(Context.ALARM_SERVICE);
			Date futureDate = new Date();
			futureDate.setHours(9);
			futureDate.setMinutes(0);
			futureDate.setSeconds(0);
			am.set(AlarmManager.RTC_WAKEUP,
					futureDate.getTime() + AlarmManager.INTERVAL_DAY, pi);
		}
	}
}
