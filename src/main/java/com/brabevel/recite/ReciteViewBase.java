/*
 * Runs a four-option vocabulary quiz screen, either as an activity's content or inflated into a
 * given view group, with the word source, scoring and word removal left to subclass overrides.
 * Each round goes through prepareWord, showWord, the option listener, then answerRight or
 * showAnswer, and finally getAndmenuQuestion2, which saves the answer through background services
 * and loads the next word. The round's state is held in nowWord, words, ansNumber, isAnswerRight
 * and isFirstQuestion, with the static regretMillisecond and the OnlineTime counters shared across
 * instances. onCreate or createOnView must run first, because the later methods use the views
 * found there.
 */
package com.brabevel.recite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.concurrent.ServiceAnswer;
import com.brabevel.concurrent.ServiceofflineAnswer;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.db.WordFactory;
import com.brabevel.grasp.GraspData;
import com.brabevel.hd.HDUtil;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.RedEye;
import com.brabevel.perference.TGate;
import com.brabevel.sound.Sound;
import com.brabevel.state.TState;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.Constants;
import com.brabevel.util.CountDownTime;
import com.brabevel.util.IFactory;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TError;
import com.brabevel.view.ReciteSettingView;
import com.brabevel.view.ViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.frakbot.imageviewex.Converters;
import net.frakbot.imageviewex.ImageViewEx;

/**
 * 单词背诵模块
 */
public class ReciteViewBase implements View.OnClickListener
{
	/**
	 * Regret budget in milliseconds, where every 180000 ms is one regret, so it starts at 2
	 * regrets. cancelAnswerRight adds the time spent on each question and answer, regrat spends
	 * 180000, and getRegrateTime caps the total at 5 regrets.
	 */
	public static long regretMillisecond = 180000 * 2;

	/**
	 * Option index images, index-aligned with mHornPicturesList and the A to D options;
	 * showHornPicture swaps one for its animated horn.
	 */
	private ImageView mChoiceImages[] = new ImageView[4];
	private ImageViewEx mHornPicturesList[] = new ImageViewEx[4];
	private LinearLayout mMainLayout;
	private View mLayoutDetail, mLayoutItems;
	private View mLayoutQuestion, mLayoutQuestionDetail;
	private ImageView mBtnExplainContinue;// 解释标签切换按钮
	private View mBtnBack;// 返回按钮
	private View mBtnSetting;// 设置按钮
	private ImageButton mBtnSound;

	protected View mBtnPassRegret;// pass/后悔
	protected ImageView mImagePassRegret;// pass/后悔图标
	private ProgressBar timeprogress;
	/** 本题倒计时 */
	protected CountDownTime cdtQuestion;

	/**
	 * Copied from nowWord.skillType in showWord after a possible downgrade, so it may differ from
	 * the word's original type; 1 shows the spelling, 2 plays the sound and 3 shows the Chinese
	 * meaning.
	 */
	protected int skillType;

	private TextView mReciteContent;// 题目内容显示区域

	private TextView mReciteHintText;// 背自标题区域
	private TextView mTextRegretTimes;// 后悔次数

	private TextView mSelectTextA, mSelectTextB, mSelectTextC, mSelectTextD;
	private View mSelectA, mSelectB, mSelectC, mSelectD;

	private TextView mDetailSoundMark;
	private TextView mDetailWordBody;
	private TextView mDetailWordZh;
	private TextView mDetailWordSample;
	private TextView mTxtGraspDegree;

	private LinearLayout mLayoutContent;
	/**
	 * Measured height of the content area, split 3/10 for the question and 7/10 for the detail or
	 * options area in findContentView.
	 */
	private int mContentHeight;
	
	RelativeLayout mAdContainer;
	
	/** 当前单词 */
	public ReciteWord nowWord;
	/**
	 * Word shown in the previous round, used by setQuestionHit to report the previous result;
	 * cancelAnswerRight clears it when moving to the second question of a word.
	 */
	private ReciteWord preWord;
	/**
	 * Index 0 to 3 of the option that holds nowWord, redrawn at random by getButtonText and
	 * compared with the clicked view's tag.
	 */
	protected int ansNumber;
	/**
	 * Distractor word maps for nowWord: entries 0 to 2 serve the first question and entries 3 to 5
	 * the second question in three-wrong mode.
	 */
	protected List<Map> words = null;
	public ReciteSettingView layoutSetting;
	
	private RedEye mSettingEye;
	/**
	 * True until the answer detail is shown, which switchView(DETAIL) marks as not right;
	 * prepareWord only fetches a new word while it is true, so after a wrong answer the same word
	 * stays.
	 */
	protected boolean isAnswerRight = true;
	/**
	 * True while the word's first question is on screen; in three-wrong mode option D of that
	 * question reads TEXT_ALL_WRONG.
	 */
	protected boolean isFirstQuestion = true;

	final String TEXT_ALL_WRONG = "以上三个选项都不对";
	/**
	 * Timer tick in milliseconds; one tick is one unit of progress bar, so the bar maximum is
	 * seconds times 10.
	 */
	final int COUNTDOWN_INTERVAL = 100;

	/**
	 * Copied from nowWord.score in showWord; read again when the grasp text is built.
	 */
	private int score;
	protected Activity mActivity;

	public ReciteViewBase(Activity act)
	{
		mActivity = act;
	}

	protected void onCreate()
	{
		// The subclass hook runs before any view exists, so it must not touch views.
		onPreInit();
		GraspData.firstGetGrasp = true;
		mActivity.setContentView(R.layout.activity_recite);
		findViews();
		bindListener();
		showQuestion();
	}

	public void createOnView(ViewGroup group)
	{
		onPreInit();
		GraspData.firstGetGrasp = true;
		
		// Inflated without a parent, so the layout parameters of its root come from the group it
		// is added to.
		View ly=LayoutInflater.from(mActivity).inflate(R.layout.activity_recite, null);
		group.addView(ly);
		findViews();
		bindListener();
		showQuestion();
	}
	/** 当背自界面被初始化时执行 */
	protected void onPreInit()
	{

	}

	public LinearLayout getMainLayout()
	{
		return mMainLayout;
	}

	private void findViews()

	{
		// All lookups go through the activity, so in createOnView the inflated layout must already
		// be attached to the activity's window.
		mMainLayout = (LinearLayout) findViewById(R.id.recite_layout_background);
		mBtnBack = findViewById(R.id.recite_actionbar_back);
		mBtnSetting = findViewById(R.id.recite_actionbar_setting);
		mReciteHintText = (TextView) findViewById(R.id.recite_actionbar_hint);
		layoutSetting = (ReciteSettingView) findViewById(R.id.recite_setting_layout);

		mLayoutContent = (LinearLayout) findViewById(R.id.recite_layout_content);
		// The left-hand setting picks the mirrored layout; this has to happen before
		// findContentView, because those views live inside the inflated content.
		switchContentLayout(!LocalSetting.lefthand);

		findContentView();

		layoutSetting.setToggleView(findViewById(R.id.recite_layout));

		layoutSetting.setReciteBaseView(this);
	}

	protected View findViewById(int id)
	{
		return mActivity.findViewById(id);
	}

	private void switchContentLayout(boolean isRight)
	{
		// Clearing first means that a switch between hands replaces the old content instead of
		// stacking a second copy.
		mLayoutContent.removeAllViews();

		View view;
		if (isRight)
		{
			view = LayoutInflater.from(mActivity).inflate(R.layout.layout_recite_content_righthand, null);
		}
		else
		{
			view = LayoutInflater.from(mActivity).inflate(R.layout.layout_recite_content_lefthand, null);
		}

		mLayoutContent.addView(view);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Reapplies the day or night resources to the newly inflated views; on the first setup
		// mLayoutDetail is still null, so switchTheme only sets resources and does not switch the
		// view.
		switchTheme(LocalSetting.nightMode ? 1 : 0);
	}

	private void findContentView()
	{
		mLayoutQuestion = findViewById(R.id.recite_layout_question);
		mLayoutDetail = findViewById(R.id.recite_layout_detail);
		mLayoutItems = findViewById(R.id.recite_layout_items);
		mLayoutQuestionDetail = findViewById(R.id.recite_layout_question_detail);

		mBtnExplainContinue = (ImageView) findViewById(R.id.recite_btn_explain_continue);
		mBtnPassRegret = findViewById(R.id.recite_btn_pass_regret);
		mImagePassRegret = (ImageView) findViewById(R.id.recite_image_pass_regret);
		mTextRegretTimes = (TextView) findViewById(R.id.recite_regret_times);
		mTxtGraspDegree = (TextView) findViewById(R.id.recite_text_grasp_degree);

		mBtnSound = (ImageButton) findViewById(R.id.recite_btn_sound);

		mSelectA = findViewById(R.id.recite_selected_a);
		mSelectB = findViewById(R.id.recite_selected_b);
		mSelectC = findViewById(R.id.recite_selected_c);
		mSelectD = findViewById(R.id.recite_selected_d);
		mReciteContent = (TextView) findViewById(R.id.recite_contents);
		mSelectTextA = (TextView) findViewById(R.id.recite_selected_text_a);
		mSelectTextB = (TextView) findViewById(R.id.recite_selected_text_b);
		mSelectTextC = (TextView) findViewById(R.id.recite_selected_text_c);
		mSelectTextD = (TextView) findViewById(R.id.recite_selected_text_d);
		mDetailSoundMark = (TextView) findViewById(R.id.recite_detail_soundmark);
		mDetailWordBody = (TextView) findViewById(R.id.recite_detail_wordbody);
		mDetailWordZh = (TextView) findViewById(R.id.recite_detail_ch);
		mDetailWordSample = (TextView) findViewById(R.id.recite_detail_sample);
		// Index-aligned with the A to D tags set below, so the list from getButtonText maps
		// straight onto the buttons.
		_sButton = new TextView[4];
		_sButton[0] = mSelectTextA;
		_sButton[1] = mSelectTextB;
		_sButton[2] = mSelectTextC;
		_sButton[3] = mSelectTextD;

		// Tags 0 to 3 let one listener, mOnItemSelected, tell the options apart and compare the
		// choice with ansNumber.
		mSelectA.setTag(0);
		mSelectB.setTag(1);
		mSelectC.setTag(2);
		mSelectD.setTag(3);

		ViewHelper.measureView(mLayoutContent);
		ViewHelper.measureView(mLayoutQuestion);
		ViewHelper.measureView(mLayoutDetail);
		ViewHelper.measureView(mLayoutItems);

		// Example: a measured height of 1000 px gives a 300 px question area, 700 px detail and
		// option areas, and 175 px per option.
		mContentHeight = mLayoutContent.getMeasuredHeight();
		mLayoutQuestion.getLayoutParams().height = mContentHeight * 3 / 10;
		mLayoutDetail.getLayoutParams().height = mContentHeight * 7 / 10;
		mLayoutItems.getLayoutParams().height = mContentHeight * 7 / 10;


		int selectHeight = mLayoutItems.getLayoutParams().height / 4;
		
		mSelectA.getLayoutParams().height = selectHeight;
		mSelectB.getLayoutParams().height = selectHeight;
		mSelectC.getLayoutParams().height = selectHeight;
		mSelectD.getLayoutParams().height = selectHeight;



		findAllHornPicture();
	}

	private void bindListener()
	{
		mBtnBack.setOnClickListener(this);

		refreshSettingEye();

		mBtnPassRegret.setOnClickListener(this);
		mBtnSound.setOnClickListener(this);

		mSelectA.setOnClickListener(mOnItemSelected);
		mSelectB.setOnClickListener(mOnItemSelected);
		mSelectC.setOnClickListener(mOnItemSelected);
		mSelectD.setOnClickListener(mOnItemSelected);

		mLayoutQuestionDetail.setOnClickListener(this);
		mLayoutDetail.setOnClickListener(this);
	}

	public void refreshSettingEye()
	{
		// Only re-binds the settings button's click listener; bindListener calls it, and it is
		// public so the settings view can call it too.
		mBtnSetting.setOnClickListener(this);
	}

	public void switchDirect(boolean isRight)
	{
		// Replaces the content layout, so every content view reference and listener must be found
		// and bound again before the word is redrawn.
		switchContentLayout(isRight);
		findContentView();
		bindListener();
		if (nowWord != null)
			showWord(nowWord);
		else
			showQuestion();
		// Runs after the redraw has restarted the timer through showItems, so the timer is left
		// stopped after the hand switch.
		stopCountDown();
	}

	/**
	 * 单词背诵界面,出题动作函数
	 */
	public void showQuestion()
	{
		// prepareWord either replaces nowWord or keeps it; a null nowWord means that no word could
		// be supplied, and the screen is closed.
		prepareWord();
		if (nowWord!=null)
		{
			showWord(nowWord);
		}
		else
		{
			onBtnBack();
		}
	}

	protected void afterShowQuestion()
	{
		// Type 3 questions must not play the sound before the answer, because the sound would give
		// away the spelling to choose.
		if (nowWord.skillType != 3 && nowWord.hasSound)
		{
			if (Sound.soundOpen &&  nowWord.hasSound)
				pronounce(false);

			mBtnSound.setImageDrawable(rSoundEnable);
		}
		else
		{
			mBtnSound.setImageDrawable(rSoundDisable);
		}
	}

	protected void prepareWord()
	{

		// An empty offline queue starts a background fetch of offline words; the fetch runs as a
		// service, so this call does not wait for the words.
		if (WordQueue.Instant().sizeOffline() == 0)
		{
			startUpOffline(null, 1);
		}

		// Online mode is forced by the gate, by the user guide or by a non-empty online queue;
		// only otherwise does the quiz go offline, and when the state has not changed it sets
		// Constants.getWords.
		if (TGate.getValue("localTowords") || UserGuide.isOn
				|| WordQueue.Instant().sizeOnline() != 0)
		{
			LocalSetting.offlineMode = false;
		}
		else
		{
			if (TState.getStateChanged() == 0)
			{

				Constants.getWords = true;
			}
			LocalSetting.offlineMode = true;
		}

		if (isAnswerRight)
		{
			// Offline quizzes need the downloaded sound package; without it the word is not
			// replaced and only a toast is shown.
			if (LocalSetting.offlineMode
					&& !SoundZipDownloader.checkSoundZipDown())
			{
				TError.RECITE_NO_NETWORK_NO_SOUNDPACKAGE.toast();
			}
			else
			{
				preWord = nowWord;
				HashMap<Integer, Object> w = getWord();
				if (w == null)
				{
					nowWord = null;
				}
				else
				{
					// The map under RIGHT_WORD becomes the quiz word, and the list under
					// WRONG_WORDS supplies the distractors for getButtonText.
					nowWord = new WordFactory().CreateByReciteMap((Map) w.get(WordQueue.RIGHT_WORD));
					nowWord.refreshToday();
					words = (List) w.get(WordQueue.WRONG_WORDS);
				}
			}
		}
	}
	
	
	/** 抽象获取函数 */
	protected HashMap<Integer, Object> getWord()
	{
		// Default gives no word, which makes showQuestion close the screen; subclasses override it
		// to supply the word map.
		return null;
	}

	/** 返回要显示的单词解释对象列表，可为WordBase或String */
	protected List<Object> getButtonText()
	{
		// Example: with ansNumber 2 and distractors d0, d1 and d2, the list becomes d0, d1,
		// nowWord, d2, so the right answer is option C.
		ansNumber = new Random().nextInt(4);
		List<Object> wq;

		if (UserGuide.isOn)
		{
			//新手引导
		}
		if (isFirst())
		{
			// Needs at least 3 distractors for the first question and 6 for the second, since
			// subList throws when the range is out of bounds.
			wq = new ArrayList<Object>(words.subList(0, 3));
		}
		else
		{
			wq = new ArrayList<Object>(words.subList(3, 6));
		}
		
		wq.add(ansNumber, nowWord);

		return wq;
	}

	/** 是否第一题（考虑第一题错时出现的错误书写） */
	private boolean isFirst()
	{
		// With the user guide on, only isFirstQuestion counts; otherwise the first three
		// distractors are also used whenever three-wrong mode is off or there are at most 4
		// distractors.
		return UserGuide.isOn ? isFirstQuestion : isFirstQuestion
				|| !getThreeWrongMode() || words.size() <= 4;
	}

	/** 是否三错模式 */
	private boolean getThreeWrongMode()
	{
		// Three-wrong mode applies only when the setting is on and nowWord's score has reached the
		// configured count.
		int c = LocalSetting.getThreeWrongCount();
		boolean mode = LocalSetting.checkThreeWrongMode();
		return mode && nowWord.score >= c;
	}

	private TextView[] _sButton;

	/** 设置界面上选项文本，含#时按HTML显示 */
	protected void setButtonTextAndSize(TextView btn, String ws)
	{
		// Line breaks are removed, and a text that contains # is rendered as HTML.
		String s = ws.replace("\n", "").trim();
		btn.setText(s.contains("#") ? Html.fromHtml(s) : s);
	}

	/** 获取文字label */
	protected String getChoiceString(Object wordObj)
	{
		// Options show the Chinese meaning for types 1 and 2 and the spelling for type 3;
		// distractors come as maps and the quiz word as ReciteWord, so both forms are read.
		boolean isMap = (wordObj instanceof Map);
		String ans = "";
		if (skillType == 1 || skillType == 2)
		{
			ans = isMap ? ((Map) wordObj).get("bodyZh").toString()
					: ((ReciteWord) wordObj).bodyZh;
		}
		else if (skillType == 3)
		{
			ans = isMap ? ((Map) wordObj).get("body").toString()
					: ((ReciteWord) wordObj).getWholeBody();
		}

		return ans;
	}

	private void setReciteProgress(int p)
	{
		if (timeprogress != null)
		{
			// A zero value also clears the primary progress, which otherwise keeps the last value
			// because only one bar is set per call.
			if (p == 0)
			{
				timeprogress.setProgress(0);
				timeprogress.setSecondaryProgress(0);
			}

			// The first half of the time fills the secondary progress and the second half the
			// primary. Example: with a max of 100, p 40 sets the secondary bar and p 60 the
			// primary.
			if (p <= timeprogress.getMax() / 2)
			{
				timeprogress.setSecondaryProgress(p);
			}

			else
			{
				timeprogress.setProgress(p);
			}
		}
	}

	/** 设置答题倒计时 */
	private void setCountDownTimer()
	{
		// Any error in timer setup is only printed, so the question stays on screen without a
		// timer.
		try
		{
			int countDown = TowordsApp.dataMgr.getCountDownTime();

			if (timeprogress == null)
			{

				timeprogress = (ProgressBar) findViewById(R.id.timeProgress);
			}
			timeprogress.setMax(countDown * 10);

			setReciteProgress(0);

			if (cdtQuestion != null)
			{
				cdtQuestion.cancel();
			}
			// The extra millisecond makes the first tick give progress 1. Example: with 10
			// seconds, the max is 100, and at 5001 ms left the progress is 100 + 1 - 50 = 51.
			cdtQuestion = new CountDownTime(countDown * 1000 + 1, COUNTDOWN_INTERVAL)
			{

				public void onTick(long millisUntilFinished)
				{
					int countDown = TowordsApp.dataMgr.getCountDownTime();

					setReciteProgress((int) (countDown * 10 + 1 - millisUntilFinished / COUNTDOWN_INTERVAL));
					// Every tick adds 100 ms to the question time that startServiceAnswer later
					// reports and cancelAnswerRight adds to the regret budget.
					OnlineTime.oneQTime += COUNTDOWN_INTERVAL;

				}

				public void onFinish()
				{
					// On timeout the answer detail is shown as a timed-out answer.
					showAnswer(ANSWER_TIMEOUT);
				}
			};
			// When the state has changed, the new timer is dropped, so the question runs untimed.
			if (TState.getStateChanged() == 1)
			{
				cdtQuestion = null;
				stopCountDown();
			}
			else
			{
				startCountDown();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/** 设置答案倒计时 */
	private void setAnswerCountDown()
	{
		// The answer timer gets 10 more seconds than the question timer, and it does nothing when
		// it ends, so the detail stays until the user continues.
		try
		{
			int countDown = TowordsApp.dataMgr.getCountDownTime();
			if (timeprogress == null)
			{

				timeprogress = (ProgressBar) findViewById(R.id.timeProgress);
			}
			timeprogress.setMax((countDown + 10) * 10);
			setReciteProgress(0);

			if (cdtQuestion != null)
			{
				cdtQuestion.cancel();
			}
			cdtQuestion = new CountDownTime((countDown + 10) * 1000 + 1,
					COUNTDOWN_INTERVAL)
			{

				@Override
				public void onTick(long millisUntilFinished)
				{
					int countDown = TowordsApp.dataMgr.getCountDownTime();
					setReciteProgress((int) ((countDown + 10) * 10 + 1 - millisUntilFinished
							/ COUNTDOWN_INTERVAL));
					// Time spent viewing the answer is added in 100 ms steps to the answer time.
					OnlineTime.oneATime += COUNTDOWN_INTERVAL;

				}

				@Override
				public void onFinish()
				{
				}
			};
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		startCountDown();

	}

	/** 中断计时器 */
	public void stopCountDown()
	{
		// Cancels the timer but keeps the object, so startCountDown can start it again from the
		// beginning.
		if (cdtQuestion != null)
		{
			cdtQuestion.cancel();
		}
		if (timeprogress != null)
		{
			setReciteProgress(0);
		}
	}

	/** 开始计时器 */
	public void startCountDown()
	{
		if (cdtQuestion != null)
		{
			cdtQuestion.start();
		}
	}

	/** 暂停计时器 */
	public void pauseCountDown()
	{
		// pause and resume keep the remaining time, which lets the settings panel halt the quiz
		// without losing it.
		if (cdtQuestion != null)
		{
			cdtQuestion.pause();
		}
	}

	/** 重启计时器 */
	public void resumeCountDown()
	{
		if (cdtQuestion != null)
		{
			cdtQuestion.resume();
		}
	}

	private void showWord(ReciteWord targetWord)
	{
		// nowWord is checked rather than targetWord; every caller in this class passes nowWord.
		if (nowWord==null)
		{
			onBtnBack();
		}
		else
		{
			// Without sound enabled, without the sound in the package, or for a word with no
			// sound, a listening question (type 2) is changed to spelling (type 1) on the word
			// itself, so it stays changed for later rounds.
			if (!Sound.soundOpen || !Sound.Inst().hasSound(nowWord.body,nowWord.polyphone) || !nowWord.hasSound)
			{
				if (nowWord.skillType == 2)
				{
					nowWord.skillType = 1;
				}
	
			}
			skillType = nowWord.skillType;
	
			switch (skillType)
			{
				case 1:
					Log.i("题型1", "题型1");
					mReciteContent.setText(targetWord.getWholeBody().trim());
					break;
	
				case 2:
					Log.i("题型2", "题型2");
					mReciteContent.setText("*听发音*");
					if (Sound.soundOpen)
					{
						pronounce(false);
					}
					break;
	
				case 3:
					Log.i("题型3", "题型3");
					String questionText = targetWord.bodyZh.trim();
					mReciteContent.setText(questionText);
					// Type 3 shows the meaning, so the question text is made not clickable.
					mReciteContent.setClickable(false);
					break;
				default:
					break;
			}
	
			score = nowWord.score;
	
			// A word at score 10 or above in review state or later gets the message that mastered
			// words are being reviewed.
			if (score >= 10 && TState.state >= TState.REVIEW)
			{
				notifyMsg(5, "");
			}
	
			/** 显示解释 */
			setAnswerWordBody();
			// The detail fields are filled now, while hidden, so switching to the detail view
			// shows them at once.
			String soundMark = getSoundMark();
			Typeface face = Typeface.createFromAsset(mActivity.getAssets(),
					"font/segoeui.ttf");
			mDetailSoundMark.setTypeface(face);
	
			mDetailSoundMark.setText(soundMark.contains("#")?Html.fromHtml(soundMark):soundMark);
	
			setButtonTextAndSize(mDetailWordZh, nowWord.bodyZh);
			setWordSample(nowWord.usageEn + "\n\n" + nowWord.usageZh);
			// showItems starts the question timer, and switchView then sets the prompts and sound
			// buttons for the question.
			showItems(getButtonText());
	
			switchView(ViewType.RECITE);
		}
	}

	private void setAnswerWordBody()
	{
		mDetailWordBody.setText(nowWord.getWholeBody());
	}

	private void setWordSample(String ans)
	{
		if (HDUtil.isHD)
		{
			// Text size falls as the sample text grows: below 22 characters, from 22 up to 149,
			// and 150 or more, with larger sizes on HD.
			if (ans.trim().length() < 22)
			{
				mDetailWordSample.setTextSize(27);
			}
			else if (ans.trim().length() >= 22 && ans.trim().length() < 150)
			{
				mDetailWordSample.setTextSize(24);
			}
			else if (ans.trim().length() >= 150)
			{
				mDetailWordSample.setTextSize(21);
			}
		}
		else
		{
			if (ans.trim().length() < 22)
			{
				mDetailWordSample.setTextSize(18);
			}
			else if (ans.trim().length() >= 22 && ans.trim().length() < 150)
			{
				mDetailWordSample.setTextSize(16);
			}
			else if (ans.trim().length() >= 150)
			{
				mDetailWordSample.setTextSize(14);
			}
		}

		mDetailWordSample.setText(ans);
	}

	private String getSoundMark()
	{
		String soundmark;
		// The British or American mark is chosen by the accent setting and wrapped in slashes.
		// Example: "abc" with the American accent gives "[美]/abc/".
		if (!Sound.isUs())
		{
			soundmark = nowWord.soundmark;
		}	
		else
		{
			soundmark = nowWord.soundmark2;
		}

		// A blank mark, or the literal text null, is shown as "音标暂无" instead.
		if (soundmark.trim().length() > 0
				&& !soundmark.trim().equalsIgnoreCase("null"))
		{
			soundmark = "/" + soundmark + "/";
		}
		else
		{
			soundmark = "音标暂无";
		}

		if (!Sound.isUs())
		{
			soundmark = "[英]" + soundmark;
		}
		else
		{
			soundmark = "[美]" + soundmark;
		}
		return soundmark;
	}

	private void showItems(List<Object> list)
	{
		// The list has 4 entries, so it fills all option buttons A to D.
		for (int i = 0; i < list.size(); i++)
		{
			setButtonTextAndSize(_sButton[i], getChoiceString(list.get(i)));

		}
		// On the first question in three-wrong mode option D is relabelled, so the quiz word
		// placed there by getButtonText reads as "all three wrong"; otherwise isFirstQuestion is
		// cleared for this word.
		if (isFirstQuestion && getThreeWrongMode())
		{
			setButtonTextAndSize(_sButton[3], TEXT_ALL_WRONG);
			
		}else{
			isFirstQuestion = false;
		}
			// Every call restarts the question timer, including when returning from the detail
			// view.
			setCountDownTimer();
	}

	@Override
	public void onClick(View v)
	{
		//先判断设置界面状态，有打开的就关闭
		if(!isResetSettingView()){
			if (v == mBtnBack)
			{
				onBtnBack();
			}
			else if (v == mBtnSetting)
			{
				onBtnSetting();
			}
			else if (v == mLayoutQuestionDetail || v == mLayoutDetail)
			{
				onViewSwitch();
			}
			else if (v == mBtnPassRegret)
			{
				// The same button passes the word while the options are visible and regrets the
				// last result while the detail is shown.
				if (mLayoutItems.getVisibility() == View.VISIBLE)
				{
					onBtnPass();
				}
				else
				{
					onBtnRegret();
				}
			}
			else if (v == mBtnSound)
			{
				onBtnSound();
			}
		}

				

	}

	private void onBtnSound()
	{

		// Sound is refused for type 3 while the options show, since the sound would give away the
		// spelling, and also for words with no sound; the hint states which reason applies.
		if ((nowWord.skillType == 3 && (mLayoutItems.getVisibility() == View.VISIBLE))
				|| !nowWord.hasSound)
		{
			String hint = "释义选拼写,不能先听发音,作答后,会自动发音";
			if (!(nowWord.hasSound) && !(nowWord.skillType == 3 && (mLayoutItems.getVisibility() == View.VISIBLE)))
			{
				hint = "本单词为生僻词或词组，无法提供真人发音";
			}
			ViewHelper.showDialog(mActivity, hint, "知道了",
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
			pronounce(true);
		}
	}

	/** 设置按钮 */
	private void onBtnSetting()
	{
		// The timer is paused only when opening; closing through isResetSettingView resumes it.
		if(!layoutSetting.isOpen()){
			pauseCountDown();
		}
		layoutSetting.toggle();
	}

	/** 界面切换按钮 */
	private void onViewSwitch()
	{
		// From the detail view this goes back to the options with a new order and a restarted
		// timer; from the question it counts as "don't know".
		if (mLayoutDetail.getVisibility() == View.VISIBLE)
		{
			showItems(getButtonText());
			switchView(ViewType.RECITE);
		}
		else
		{
			showAnswer(ANSWER_UNKNOW);
		}
	}

	/** 背自返回按钮事件 */
	public void onBtnBack()
	{
		// Only a ReciteActivity is finished; inside Towords, the HD view is closed; any other
		// activity is left open.
		if (mActivity instanceof ReciteActivity)
		{
			mActivity.finish();
		}
		else if (mActivity instanceof Towords && HDUtil.isHD){
			Towords t=(Towords)mActivity;
			t.mainContents.towordsHD.finish();
		}
	}

	/** 后悔 */
	public void regrat()
	{
		// Marks the answer as right again so that prepareWord fetches a new word, and spends one
		// regret.
		isAnswerRight = true;
		regretMillisecond -= 180000;

	}

	/** 返回当前可用后悔次数 */
	private int getRegrateTime()
	{
		// Caps the budget at 5 regrets first. Example: 400000 ms gives 2 regrets, and 1000000 ms
		// is cut to 900000, which gives 5.
		if (regretMillisecond > 180000 * 5)
			regretMillisecond = 180000 * 5;
		return (int) regretMillisecond / 180000;
	}

	/** 更新后悔药按钮状态 */
	protected void updateRegretBtnState()
	{
		int remainTimes = getRegrateTime();
		setRegretTimes(remainTimes);
	}
	private void onProcessRegret()
	{
		regrat();
		showQuestion();
	}
	/** 后悔按钮事件 */
	protected void onBtnRegret()
	{
		// When no regret is left, only the rule dialog is shown.
		int remainTimes = getRegrateTime();
		if (remainTimes > 0)
		{
			getPassRegretBtn().setEnabled(true);
			
			String str=OfflineUtil.getCookie(mActivity, "Regret_Btn_Hint");
			
			// Once "不再提示" has been chosen, stored under Regret_Btn_Hint, later regrets run without
			// the dialog.
			if(str != null && str.equalsIgnoreCase("Never_Shown"))
			{
				onProcessRegret();
			}
			else 
			{
				final String strMsg="确认刚才为误操作，不记录结果？";
				ViewHelper.showDialog(mActivity, strMsg, null, "不再提示",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								OfflineUtil.setCookie(mActivity, "Regret_Btn_Hint","Never_Shown");
								onProcessRegret();
								
							}
						}, "取消", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
							}
						}, "确认", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								
								onProcessRegret();
								
							}
						});
				
				
			}
			
		}
		else
		{
			ViewHelper.showDialog(mActivity, "反悔机会已用完，每学3分钟获得1次，上限为5次", "知道了");
		}
	}

	/** pass按钮事件 */
	protected void onBtnPass()
	{
		// Passing is allowed only while the word has been answered wrong at most 3 times, which
		// matches the icon set by updatePassBtnState.
		if (nowWord.wrong <= 3)
		{
			if (nowWord != null)
			{
				
				String str=OfflineUtil.getCookie(mActivity, "Pass_Btn_Hint");
				
				if(str != null && str.equalsIgnoreCase("Never_Shown"))
				{
					onProgressPass();
				}
				else 
				{
					final String strMsg="确认直接pass本词，判定为掌握，不再学习？";
					ViewHelper.showDialog(mActivity, strMsg, null, "不再提示",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									OfflineUtil.setCookie(mActivity, "Pass_Btn_Hint","Never_Shown");
									onProgressPass();
									
								}
							}, "取消", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									
								}
							}, "确认", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									
									onProgressPass();
									
								}
							});
					
					
				}
				
			
			}
		}
		else
		{
			ViewHelper.showDialog(mActivity, "本词已经答错超过3次，不再允许直接判定为掌握", "知道了",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
	}

	private void onProgressPass()
	{
		// Setting score 9 and clearing isAnswered makes answerRight run scoreCalc on the word as a
		// right answer.
		OnlineTime.timeAnswer = new Date().getTime();
		stopCountDown();
		nowWord.score = 9;
		nowWord.isAnswered = false;
		isAnswerRight = true;
		answerRight();
	}

	/** 更新pass按钮状态 */
	protected void updatePassBtnState()
	{
		if (nowWord.wrong <= 3)
		{
			mImagePassRegret.setImageDrawable(rEasyEnable);
		}
		else
		{
			mImagePassRegret.setImageDrawable(rEasyDisable);
		}
	}

	/** 播放发音 */
	public void pronounce(boolean showNotice)
	{
		// Does nothing when there is no word; showNotice is passed through to the sound player.
		if (nowWord != null)
			Sound.Inst().pronounceFromZip(nowWord.body,
					nowWord.polyphone, showNotice);
	}

	/** 找到四个选项的喇叭动画 */
	private void findAllHornPicture()
	{
		mHornPicturesList[0] = (ImageViewEx) findViewById(R.id.buttongif_a);
		mHornPicturesList[1] = (ImageViewEx) findViewById(R.id.buttongif_b);
		mHornPicturesList[2] = (ImageViewEx) findViewById(R.id.buttongif_c);
		mHornPicturesList[3] = (ImageViewEx) findViewById(R.id.buttongif_d);
		for (int i = 0; i < mHornPicturesList.length; i++)
		{
			// Each horn view gets the same GIF from the assets.
			mHornPicturesList[i].setSource(Converters.assetToByteArray(mActivity.getAssets(), "img/sounding_1x.gif"));

		}

		mChoiceImages[0] = (ImageView) findViewById(R.id.recite_img_choice_a);
		mChoiceImages[1] = (ImageView) findViewById(R.id.recite_img_choice_b);
		mChoiceImages[2] = (ImageView) findViewById(R.id.recite_img_choice_c);
		mChoiceImages[3] = (ImageView) findViewById(R.id.recite_img_choice_d);
	}

	/**
	 * 显示对应的喇叭
	 */
	private void showHornPicture(int id)
	{
		// The horn takes the place of the option's letter image until hideAllHornPicture restores
		// it in switchView.
		mHornPicturesList[id].play();
		mHornPicturesList[id].setVisibility(View.VISIBLE);
		mChoiceImages[id].setVisibility(View.INVISIBLE);
	}

	private void hideAllHornPicture()
	{
		for (int i = 0; i < mHornPicturesList.length; i++)
		{
			mHornPicturesList[i].stop();
			mHornPicturesList[i].setVisibility(View.INVISIBLE);
			mChoiceImages[i].setVisibility(View.VISIBLE);
		}
	}

	/** 评语提示 */
	protected void notifyMsg(int msg, String word)
	{
		// Codes 1 to 7 pick the message shown in the hint bar; any other code clears it.
		String text = "";

		switch (msg)
		{
			case 1:// 一键熟词
				text=word + " 直接判定为熟词,不再出现";
				break;
			
			case 2:// 错误模式答错
				text = "选错了,看一遍,继续,系统自动安排复习";
				break;
			case 3:// 正确模式答对
				text=word + " 作答正确!请继续";
				break;
			case 4:// 正确模式答错
				text = "不会的,看一遍,系统自动安排复习";
				break;
			case 5:// 掌握单词过多时
				text = "已掌握,正在复习所有已掌握单词";
				break;
			case 6:
				text = "恭喜!你刚搞定了单词 " + word;
				break;
			case 7:
				text = word+ "你本来就认识,以后不再出现";
				break;
		}
		mReciteHintText.setText(text);
	}

	/**
	 * Answer types passed to showAnswer, which select the hint text in getAnserHitMsg.
	 */
	protected final int ANSWER_WRONG = 1;
	protected final int ANSWER_UNKNOW = 2;
	protected final int ANSWER_TIMEOUT = 3;

	/**
	 * 选项点击
	 */
	private View.OnClickListener mOnItemSelected = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			//先判断设置界面状态，有打开的就关闭
			if(!isResetSettingView()){
				// The tag set in findContentView is the option index 0 to 3; a match with
				// ansNumber is right, and anything else shows the detail as wrong.
				int itemIndex = (Integer) v.getTag();
				if (itemIndex == ansNumber)
				{
					answerRight();
				}
				else
				{
					showAnswer(ANSWER_WRONG);
				}
			}
			
		}
	};

	/**
	 * 三错模式下第一题选中“以上三个选项都不对”时，进入第二题
	 * 
	 * @return 是否已进入第二题
	 */
	protected boolean cancelAnswerRight()
	{
		// The question and answer times are added to the regret budget on every right answer,
		// before the counters are reset.
		regretMillisecond += (OnlineTime.oneATime + OnlineTime.oneQTime);
		// In three-wrong mode the first question's option D holds the word; choosing it leads to
		// the second question of the same word, with distractors 3 to 5, instead of scoring it.
		if (isFirstQuestion && ansNumber == 3)
		{
			isFirstQuestion = false;
			showWord(nowWord);
			preWord = null;
			setQuestionHit();
			return true;
		}
		else
		{
			// For a finished word the flag is set back so that the next word starts on its first
			// question.
			isFirstQuestion = true;
			return false;
		}
	}

	void setQuestionHit()
	{
		// After a right answer the hint reports the previous word; otherwise it prompts for the
		// current type, with "继续" added on the second question.
		if (isAnswerRight && preWord != null)
		{
			mReciteHintText.setText(getQuestionHitMsg(preWord));
		}
		else
		{
			String s = isFirstQuestion ? "" : "继续";
			switch (nowWord.skillType)
			{
				case 1:
					mReciteHintText.setText("请根据拼写，" + s + "选择正确释义");
					break;
				case 2:
					mReciteHintText.setText("请根据发音，" + s + "选择正确释义");
					break;
				case 3:
					mReciteHintText.setText("请根据释义，" + s + "选择正确拼写");
					break;
			}
		}
	}
	
	protected String getQuestionHitMsg(ReciteWord w)
	{
		// The text is built from preWord: "已搞定" at score 10 or more, otherwise "答对了".
		return preWord.score >= 10 ? "[" + preWord.body + "]已搞定" : "["
				+ preWord.body + "]答对了";
	}

	protected String getAnserHitMsg(int anwserType)
	{
		String s;
		switch (anwserType)
		{
			case ANSWER_WRONG:// 错
				s = "答错了，速看一遍，继续";
				break;
			case ANSWER_UNKNOW:// 不会
				s = "不会的，速看一遍，继续";
				break;
			case ANSWER_TIMEOUT:// 超时
				s = "走神了吧？拓词得专注";
				break;
			default:
				s = "";
				break;
		}

		return s;
	}

	void updateBtnExplainContinue(ViewType type)
	{
		switch (type)
		{
			// In the question view the button only shows the explain icon; in the detail view it
			// is the favourite toggle.
			case RECITE:
				mBtnExplainContinue.setImageDrawable(rBtnExplain);
				mBtnExplainContinue.setOnClickListener(null);
				break;
			case DETAIL:
				mBtnExplainContinue.setImageResource(nowWord.favourite == 1 ? R.drawable.gpw_favourited
						: R.drawable.gpw_unfavourited);
				mBtnExplainContinue.setOnClickListener(mFavListener);
		}
	}

	protected void switchView(ViewType type)
	{
		switch (type)
		{
			case RECITE:
				mLayoutDetail.setVisibility(View.GONE);
				mDetailWordBody.setVisibility(View.GONE);
				mDetailSoundMark.setVisibility(View.GONE);
				mReciteContent.setVisibility(View.VISIBLE);
				mLayoutItems.setVisibility(View.VISIBLE);
				mTextRegretTimes.setVisibility(View.GONE);
				updatePassBtnState();
				setQuestionHit();
				afterShowQuestion();
				break;
			case DETAIL:
				// Showing the detail marks the word as not right, so the next prepareWord keeps it
				// and the wrong count shown below gets one more.
				isAnswerRight = false;
				mLayoutItems.setVisibility(View.GONE);
				mReciteContent.setVisibility(View.GONE);
				mDetailSoundMark.setVisibility(View.VISIBLE);
				mDetailWordBody.setVisibility(View.VISIBLE);
				mLayoutDetail.setVisibility(View.VISIBLE);
				mImagePassRegret.setImageDrawable(rRegret);
				mTextRegretTimes.setVisibility(View.VISIBLE);
				mBtnExplainContinue.setImageDrawable(rBtnContinue);
				
				// The detail view turns sound on when the word has sound, since afterShowQuestion
				// may have disabled it for type 3.
				if (nowWord.hasSound)
				{
					mBtnSound.setEnabled(true);
					mBtnSound.setImageDrawable(rSoundEnable);
				}

				updateRegretBtnState();
				break;
			default:
				break;
		}

		updateBtnExplainContinue(type);
		hideAllHornPicture();
		// The score is capped at 10 in the text. Example: score 12 and 2 wrong answers in the
		// detail view give "掌握程度10/10  答错3次".
		mTxtGraspDegree.setText("掌握程度"
				+ (nowWord.score <= 10 ? nowWord.score : 10) + "/10  答错"
				+ (isAnswerRight ? nowWord.wrong : nowWord.wrong + 1) + "次");
	}

	protected void setRegretTimes(int times)
	{
		mTextRegretTimes.setText(String.valueOf(times));
	}

	/** 收藏按钮 */
	View.OnClickListener mFavListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			
			// Flips the stored favourite flag, its icon and the database record together.
			boolean isFav = nowWord.favourite == 1;
			nowWord.favourite = isFav ? 0 : 1;
			mBtnExplainContinue
					.setImageResource(!isFav ? R.drawable.gpw_favourited
							: R.drawable.gpw_unfavourited);
			TowordsDB.Instance().updateWordFavState(
					nowWord.wordId, !isFav);
		}
	};
	
	View getPassRegretBtn()
	{
		return mBtnPassRegret;
	}

	/** 收起设置界面 */
	protected boolean isResetSettingView()
	{
		// Returns true when the panel was open; callers then skip the click that closed it.
		boolean status=false;
		if (layoutSetting.isOpen())
		{
			layoutSetting.toggle();
			resumeCountDown();
			status=true;
		}
		
		return status;
	}
	
	protected void beforeShowAnswer()
	{
	}
	
	protected void afterShowAnswer(int answerType)
	{
	}

	/**
	 * 显示答案
	 * 
	 * @param answerType
	 *            作答类型，决定工具条提示语
	 */
	public void showAnswer(int answerType)
	{
		// The timer is stopped first so that a timeout cannot fire while the detail is shown;
		// setAnswerCountDown then starts the answer timer.
		stopCountDown();
		beforeShowAnswer();
		OnlineTime.timeShowAnswer = System.currentTimeMillis();
		if (Sound.soundOpen)
		{
			// The sound plays with the answer for every type, type 3 included.
			pronounce(false);
		}
		// Clearing isFirstQuestion means the next options on this word come from distractors 3 to
		// 5 whenever getThreeWrongMode still holds.
		isFirstQuestion = false;
		switchView(ViewType.DETAIL);
		mReciteHintText.setText(getAnserHitMsg(answerType));
		afterShowAnswer(answerType);
		setAnswerCountDown();
	}

	/** 移除当前单词，由子类实现 */
	protected void removeWord()
	{
	}

	/** 移除在线队列首个单词 */
	protected boolean removeOnlineWord()
	{
		// Returns false when the online queue is already empty.
		boolean removed = false;

		WordQueue wqueue = WordQueue.Instant();
		if (wqueue.sizeOnline() > 0)
		{
			wqueue.removeOnline(0);
			removed = true;
		}
		return removed;
	}

	/** 离线队列 不够5个了,产生新的 */
	protected void removeOfflineWord()
	{
		WordQueue wqueue = WordQueue.Instant();
		// With fewer than 5 offline words, a fetch is started before the head is removed; the head
		// is removed only if the queue is not empty.
		if (wqueue.sizeOffline() < 5)
		{
			startUpOffline(null, 1);
			if (wqueue.sizeOffline() > 0)
			{
				Log.d("TWA", "离线队列 " + wqueue.sizeOffline());
				wqueue.removeOffline(0);
			}
		}
		else
		{
			wqueue.removeOffline(0);
		}
	}

	/** 抽象 */
	protected ReciteWord scoreCalc(ReciteWord rw, boolean isRight)
	{
		// Default returns nowWord unchanged; subclasses compute the new score.
		return nowWord;
	}

	protected void answerRight()
	{
		
		// A true result from cancelAnswerRight means the second question is now shown, so nothing
		// is scored or saved.
		if (!cancelAnswerRight())
		{
			// isAnswered keeps a word from being scored twice.
			if (!nowWord.isAnswered)
			{
				nowWord = scoreCalc(nowWord, isAnswerRight);
				nowWord.isAnswered = true;
			}
			stopCountDown();
			if (Sound.Inst().hasSound(nowWord.body,nowWord.polyphone)
					&& Sound.soundOpen)
			{
				pronounce(false);
				// The horn shows on the chosen option, which is the right one, at ansNumber.
				showHornPicture(ansNumber);
			}
				if (skillType == 2)
				{
					// For a listening question the spelling is revealed once it has been answered.
					mReciteContent.setText(nowWord.getWholeBody());
				}
			
			getAndmenuQuestion();
		}		

	}

	/**
	 * 加载下一题，正在发音时等发音结束再加载
	 */
	public void getAndmenuQuestion()
	{
		// If a sound is still playing, the next word waits for it to finish, and its length is
		// added to the question time.
		if (Sound.soundOpen && Sound.Inst().isPlaying())
		{

			Sound.Inst().setMediaComplete(new IFactory.IWorkerP()
			{
				@Override
				public void dowork(Intent intent)
				{

					int dur = intent.getIntExtra("result", 0);
					Log.d("TWA", "音频长度 " + dur);
					OnlineTime.oneQTime += dur;
					getAndmenuQuestion2();
				}
			});

		}
		else
		{
			getAndmenuQuestion2();
		}
	}

	/**
	 * 加载下一题
	 */
	public void getAndmenuQuestion2()
	{
		// Order matters: the callback is removed so it cannot fire twice, the word is saved before
		// removeWord takes it off the queue, and isAnswerRight is reset so that showQuestion
		// fetches a new word.
		OfflineData.Instance(User.id, Book.id)
				.uploadWordsToServer(false);
		// 取消发音结束回调
		Sound.Inst().unsetMediaComplete();
		// 保存当前单词
		saveWord();

		removeWord();

		isAnswerRight = true;

		showQuestion();
	}

	private void saveWord()
	{
		ReciteWord wordToSave = nowWord;

		if (wordToSave != null)
		{
			// 启动继续向离线队列答题任务
			startUpOffline(wordToSave, 0);

			// 离线答题计时
			OfflineTime.saveOffTime();
			
			// The offline database is always updated. The online answer is sent only in online
			// mode with the gate off, with "1" for right and "0" for wrong; with the gate off an
			// answer from the local queue also goes, to fetch the online words (getWords).
			if ((!LocalSetting.offlineMode || Constants.getWords) && !TGate.getValue("localTowords"))
				startServiceAnswer(wordToSave, isAnswerRight ? "1" : "0");

		}
	}

	/**
	 * t 0 sends the answered word to the offline database service as an update; any other value
	 * asks that service for new words.
	 */
	public void startUpOffline(ReciteWord rw, int t)
	{
		Bundle bundle = new Bundle();
		if (t == 0)// 更新离线答题数据库任务
		{
			bundle.putString("sign", "update");
			bundle.putSerializable("word", rw);
		}
		else
		{// 获取离线数据任务
			bundle.putString("sign", "getwords");
		}
		Intent intent = new Intent(mActivity, ServiceofflineAnswer.class);
		intent.putExtra("wordInfo", bundle);

		mActivity.startService(intent);
	}

	public void startServiceAnswer(ReciteWord w, String correct)
	{
		Intent intent = new Intent(mActivity, ServiceAnswer.class);
		Bundle bundle = new Bundle();
		try
		{

			// A correct value of "3" with no answer time gives an intent without word data;
			// otherwise the timing counters go into the bundle and are reset to 0 there.
			if (!(correct.equals("3") && OnlineTime.oneATime <= 0))
			{
				bundle.putString("correct", correct);
				bundle.putSerializable("word", w);

				// Every result except "0" is offered to the pass list.
				if (!correct.equals("0"))
				{
					putIntoPassList(w.wordId, w.score);
				}

				bundle.putLong("otime", OnlineTime.oneQTime);
				bundle.putLong("atime", OnlineTime.oneATime);
				OnlineTime.oneQTime = 0;
				OnlineTime.oneATime = 0;
				Log.d("TWA", "计时 答题=" + OnlineTime.oneQTime + " 答案="
						+ OnlineTime.oneATime);

				if (correct.equals("1"))
				{
					bundle.putString("errorOrUnknow", "1");
				}
				else
				{
					bundle.putString("errorOrUnknow", "0");
				}
				intent.putExtra("word", bundle);
			}

			// For "1" and "2" the answer time is reset even when no bundle was filled.
			if (correct.equals("1") || correct.equals("2"))
				OnlineTime.oneATime = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mActivity.startService(intent);
	}

	private void putIntoPassList(long wordid, long score)
	{
		// A word enters today's pass list only before the review state and only at score 10 or
		// more.
		if (TState.state < TState.REVIEW && score >= 10)
		{
			Constants.TodayPassList.add(wordid);
		}
	}

	public void switchTheme(int type)
	{
		// Type 0 uses the day resources and any other value the night resources; the current view
		// is then redrawn so its icons match the new theme.
		bindResourceAndSetView(type);
		
			if (mLayoutDetail != null)
			{
				if (mLayoutDetail.getVisibility()==View.VISIBLE)
				{
					switchView(ViewType.DETAIL);
				}
				else{
					switchView(ViewType.RECITE);
				}
			}

			
	}

	/**
	 * Theme resources filled by bindResourceAndSetView and read by switchView, afterShowQuestion
	 * and updatePassBtnState.
	 */
	private int rTxtColor;
	private int rBgColor;
	private Drawable rActionBarBg;
	private Drawable rActionBackBack;
	private Drawable rBtnExplain;
	private Drawable rBtnContinue;
	private Drawable rEasyEnable;
	private Drawable rEasyDisable;
	private Drawable rRegret;
	private Drawable rSoundEnable;
	private Drawable rSoundDisable;
	private Drawable rItemA;
	private Drawable rItemB;
	private Drawable rItemC;
	private Drawable rItemD;

	private void bindResourceAndSetView(int type)
	{
		if (type == 0)
		{
			rTxtColor = getColorById(R.color.recite_blue);
			rBgColor = getColorById(R.color.towords_bg_grey);
			rActionBarBg = getDrawableById(R.drawable.title_background);
			rActionBackBack = getDrawableById(R.drawable.recite_btn_actionbar_back);
			rBtnExplain = getDrawableById(R.drawable.recite_question);
			rBtnContinue = getDrawableById(R.drawable.recite_arraw_continue);
			rEasyEnable = getDrawableById(R.drawable.recite_easy_enable);
			rEasyDisable = getDrawableById(R.drawable.recite_easy_disable);
			rRegret = getDrawableById(R.drawable.recite_regret_enable);
			rSoundEnable = getDrawableById(R.drawable.recite_sound_enable);
			rSoundDisable = getDrawableById(R.drawable.recite_sound_disable);
			rItemA = getDrawableById(R.drawable.recite_item_index_a);
			rItemB = getDrawableById(R.drawable.recite_item_index_b);
			rItemC = getDrawableById(R.drawable.recite_item_index_c);
			rItemD = getDrawableById(R.drawable.recite_item_index_d);
		}
		else
		{
			rTxtColor = getColorById(R.color.grasp_blue_night);
			rBgColor = getColorById(R.color.towords_bg_black);
			rActionBarBg = getDrawableById(R.drawable.title_background_night);
			rActionBackBack = getDrawableById(R.drawable.btn_actionbar_back_night);
			rBtnExplain = getDrawableById(R.drawable.recite_question_night);
			rBtnContinue = getDrawableById(R.drawable.recite_arraw_continue_night);
			rEasyEnable = getDrawableById(R.drawable.recite_easy_enable_night);
			rEasyDisable = getDrawableById(R.drawable.recite_easy_disable_night);
			rRegret = getDrawableById(R.drawable.recite_regret_enable_night);
			rSoundEnable = getDrawableById(R.drawable.recite_sound_enable_night);
			rSoundDisable = getDrawableById(R.drawable.recite_sound_disable_night);
			rItemA = getDrawableById(R.drawable.recite_item_index_a_night);
			rItemB = getDrawableById(R.drawable.recite_item_index_b_night);
			rItemC = getDrawableById(R.drawable.recite_item_index_c_night);
			rItemD = getDrawableById(R.drawable.recite_item_index_d_night);
		}
		// Applies the new resources to the views at once; the cached drawables are also used later
		// when the view switches.
		setViewImage( type);
	}

	private void setViewImage( int type)
	{
		findViewById(R.id.recite_layout_background).setBackgroundColor(rBgColor);
		findViewById(R.id.recite_actionbar_layout).setBackgroundDrawable(rActionBarBg);
		((ImageView) findViewById(R.id.recite_actionbar_back)).setImageDrawable(rActionBackBack);

		// getSelectorByType is called once per view, so each view gets its own selector drawable.
		setBackground(R.id.recite_layout_question_detail, getSelectorByType(type));
		setImage(R.id.recite_btn_explain_continue, rBtnExplain);

		setBackground(R.id.recite_btn_pass_regret, getSelectorByType(type));
		setImage(R.id.recite_image_pass_regret, rEasyEnable);

		setBackground(R.id.recite_btn_sound, getSelectorByType(type));
		setImage(R.id.recite_btn_sound, rSoundEnable);

		setBackground(R.id.recite_layout_detail, getSelectorByType(type));
		setImage(R.id.recite_detail_continue, rBtnContinue);

		setImage(R.id.recite_img_choice_a, rItemA);
		setImage(R.id.recite_img_choice_b, rItemB);
		setImage(R.id.recite_img_choice_c, rItemC);
		setImage(R.id.recite_img_choice_d, rItemD);

		setBackground(R.id.recite_selected_a, getSelectorByType(type));
		setBackground(R.id.recite_selected_b, getSelectorByType(type));
		setBackground(R.id.recite_selected_c, getSelectorByType(type));
		setBackground(R.id.recite_selected_d, getSelectorByType(type));

		setTextColor(R.id.recite_actionbar_hint, rTxtColor);
		setTextColor(R.id.recite_selected_text_a, rTxtColor);
		setTextColor(R.id.recite_selected_text_b, rTxtColor);
		setTextColor(R.id.recite_selected_text_c, rTxtColor);
		setTextColor(R.id.recite_selected_text_d, rTxtColor);
		setTextColor(R.id.recite_contents, rTxtColor);
		setTextColor(R.id.recite_detail_soundmark, rTxtColor);
		setTextColor(R.id.recite_detail_wordbody, rTxtColor);
		setTextColor(R.id.recite_detail_ch, rTxtColor);
	}

	public Drawable getSelectorByType(int type)
	{
		return type == 0 ? getDrawableById(R.drawable.recite_item_choice)
				: getDrawableById(R.drawable.recite_item_choice_night);
	}

	public Drawable getDrawableById(int id)
	{
		return mActivity.getResources().getDrawable(id);
	}

	public int getColorById(int id)
	{
		return mActivity.getResources().getColor(id);
	}

	public void setBackground(int id, Drawable d)
	{
		findViewById(id).setBackgroundDrawable(d);
	}

	public void setTextColor(int id, int color)
	{
		((TextView) findViewById(id)).setTextColor(color);
	}

	public void setImage(int id, Drawable d)
	{
		((ImageView) findViewById(id)).setImageDrawable(d);
	}

	public static enum ViewType
	{
		/**
		 * RECITE shows the question and options; DETAIL shows the spelling, sound mark, meaning
		 * and sample.
		 */
		RECITE, DETAIL
	}

}
