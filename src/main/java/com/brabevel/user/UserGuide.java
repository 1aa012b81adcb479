/*
 * Runs the newbie onboarding flow on the Towords screen. It is a chain of non-cancelable dialogs:
 * a user without a book is led to pick one, then takes an unknown-word-rate test, sees a result
 * and rank, sets a finish date and gets a suggested daily time. Each button handler either shows
 * the next dialog or calls back into the host Towords, so the flow moves forward only on user
 * clicks. Stages share the static isOn flag, the static _instant, the NOW_TASK field and the alt
 * dialog fields. Analytics events are sent only after noBook has set _isNew with the prompt gate
 * open.
 */
package com.brabevel.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.hd.HDUtil;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TGate;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.recite.WordQueue;
import com.brabevel.schedule.Schedule;
import com.brabevel.schedule.SuggestTime;
import com.brabevel.setting.BookListPop;
import com.brabevel.setting.PlanChangePop;
import com.brabevel.util.DateUtil;
import com.brabevel.view.InfoDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class UserGuide {

	/**
	 * 标识是否正在用户引导过程中
	 */
	public static boolean isOn = false;
	/**
	 * Dialog holders are reassigned at each stage (alt1 is the intro, then the test offer, then
	 * the result), so a handler that shows one shows whatever was last assigned to that field.
	 */
	private AlertDialog alt1;
	private AlertDialog alt2;
	private AlertDialog alt3;
	private AlertDialog alt4;
	private AlertDialog alt5;
	private AlertDialog alt6;
	/**
	 * Becomes TASK_UNKNOW_RANK when the test starts and goes back to TASK_NONE when the user
	 * chooses to continue after the suggestion.
	 */
	public int NOW_TASK;
	public final static int TASK_NONE = 0;

	private boolean mIsShownTask = false;
	/**
	 * Gates every static analytics helper; it is set true only in noBook when the prompt gate is
	 * open.
	 */
	private boolean _isNew = false;
	private static UserGuide _instant;

	public boolean showNoBook = false;

	/**
	 * Each construction replaces the instance that Inst and the static event helpers use.
	 */
	public UserGuide(Towords t) {
		this._towords = t;
		_isNew = false;
		_instant = this;
	}

	public static UserGuide Inst() {
		return _instant;
	}

	/**
	 * Decides whether noBook plays the intro dialogs or goes straight to the book list.
	 */
	boolean canShowPrompt() {
		return TGate.getValue(TGate.NEWBIE_PROMPT);
	}

	public boolean isShownTask() {
		return mIsShownTask;
	}

	public boolean canShowTask() {
		return TGate.getValue(TGate.NEWBIE_PROGRAM);
	}

	/**
	 * 引导页记录时长
	 */
	public static void eventBegin() {
		// With no instance, or a user not flagged as new, no timing event is started; eventEnd
		// applies the same check so the two stay paired.
		if ((_instant == null || _instant._isNew == false))
			return;
		MobclickAgent.onEventBegin(_instant._towords, "B030_NewRegUserStayTime");
	}

	/**
	 * 引导页记录时长
	 */
	public static void eventEnd() {
		if ((_instant == null || _instant._isNew == false))
			return;
		MobclickAgent.onEventEnd(_instant._towords, "B030_NewRegUserStayTime");
	}

	/**
	 * 记录事件
	 */
	public static void logEvent(String url) {
		// Non-new users only get a debug log, so their events never reach Towords.Statistical.
		if ((_instant == null || _instant._isNew == false)) {
			TLog.d("TWA", "不记录 " + url);
			return;
		}
		_instant._towords.Statistical(url);
		TLog.d("TWA", "记录事件 " + url);
	}

	private Towords _towords;

	/**
	 * All dialogs are built before alt1 is shown, because each confirm handler reads the next
	 * dialog field only at click time. The default path is alt1 → alt2 → alt3 → the book list.
	 */
	public void noBook() {
		showNoBook=false;
		// With the gate closed, _isNew is left unchanged and the user goes straight to the book
		// list without the intro.
		if (canShowPrompt() == false) {
			chooseBook(false);
			return;
		} else {
			_isNew = true;
		}
		eventBegin();
		alt1 = new InfoDialog(
				_towords,
				"亲爱的" + User.name + "\n"
						+ "你是否无数次信誓旦旦，要搞定单词"
						+ "\n"
						+ "背A时，还意气风发"
						+ "\n"
						+ "背B时，开始牙关紧咬"
						+ "\n"
						+ "到背C时……已经怀疑人生"
						+ "\n"
						+ "然后……"
						+ "\n"
						+ "然后就没有然后了",
				"深有感触",
				new InfoDialog.OnConfirmListener() {
					@Override
					public void onComfirm(Dialog dialog) {
						alt2.show();
						logEvent("B001_SelectBookAlert2");
					}
				});
		alt1.setCancelable(false);

		alt2 = new InfoDialog(
				_towords,
				"其实这不怪你"
						+ "\n"
						+ "谁让词汇表第一个单词总是abandon呢"
						+ "\n"
						+ "冥冥之中，这注定了我们会放弃"
						+ "\n"
						+ "这是天意",
				"就是就是",
				new InfoDialog.OnConfirmListener() {
					@Override
					public void onComfirm(Dialog dialog) {
						alt3.show();
						logEvent("B002_SelectBookAlert3");
					}
				});
		alt2.setCancelable(false);

		alt3 = new InfoDialog(
				_towords,
				"既然来到拓词"
						+ "\n"
						+ "你显然还怀有一丝希望，想挑战天意"
						+ "\n"
						+ "拓词确实帮很多拓客搞定了单词"
						+ "\n"
						+ "这需要我们放空自己"
						+ "\n"
						+ "以积极的心态"
						+ "\n"
						+ "接受拓词不一样的方式方法",
				"立即开始", new InfoDialog.OnConfirmListener() {
					@Override
					public void onComfirm(Dialog dialog) {
						chooseBook(false);
						logEvent("B003_SelectBookAlert4");
					}
				});
		alt3.setCancelable(false);

		// Purpose choice: exam opens the book list, work shows alt5 and life shows alt6.
		alt4 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"亲爱的" + User.name + "，请选择你来背单词的目的，拓词将为你推荐合适的课程")
				.setPositiveButton("应对考试",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								logEvent("B006_SelectBookAlert42");
								chooseBook(false);
							}
						})
				.setNeutralButton("工作需要", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						logEvent("B004_SelectBookAlert40");
						alt5.show();
					}
				}).setNegativeButton("生活需要", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						logEvent("B005_SelectBookAlert41");
						alt6.show();
					}
				}).create();

		// alt5 and alt6 differ only in message text; both offer the default book or the full list.
		alt5 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"拓词推荐你从基础的“大学英语四级大纲词汇”背起，这些单词基本上也是工作中最常用的基础词汇")
				.setPositiveButton("选择英语四级",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								logEvent("B007_SelectBookAlert5");
								chooseBook(true);
							}
						})
				.setNegativeButton("看看其他课程",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								logEvent("B008_SelectBookAlert6");
								chooseBook(false);
							}
						}).create();

		alt6 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"拓词推荐你从基础的“大学英语四级大纲词汇”背起，这些单词基本上也是生活中最常用的基础词汇")
				.setPositiveButton("选择英语四级",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								logEvent("B007_SelectBookAlert5");
								chooseBook(true);
							}
						})
				.setNegativeButton("看看其他课程",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								logEvent("B008_SelectBookAlert6");
								chooseBook(false);
							}
						}).create();

		logEvent("B000_SelectBookAlert1");
		alt1.show();
	}

	/**
	 * 选择课程
	 * 
	 * @param isDefault 为 true 时直接切换到大学英语四级，否则打开课程列表
	 */
	private void chooseBook(boolean isDefault) {
		// The default path switches directly to book id 21. Otherwise the list is shown with
		// closing disabled, so the user has to pick a book.
		if (isDefault)
			new BookListPop(_towords, _towords.mChangeBookListener)
					.changeBook(21, "大学英语四级", null);
		else
			new BookListPop(_towords, _towords.mChangeBookListener)
					.setCanClose(false).show();
	}

	public static boolean shouldGetWord() {
		// True only while the test is running and fewer than 50 offline words are queued, which
		// keeps the test supplied with words.
		return isOn && WordQueue.Instant().sizeOffline() < 50;
	}

	public static int taskMillSeconds = 0;
	public final static int TASK_UNKNOW_RANK = 1;
	public final static int TASK_ONE_LONG = 2;
	public int unknowWrongNum = 0;
	public long taskTime = 0;

	/**
	 * Reads the persisted pass count as a string with a default of 0; Integer.parseInt throws
	 * NumberFormatException if the stored value is not an integer.
	 */
	public int getUnknowRightNum() {
		String s = LocalSetting
				.getDefConf(
						LocalSetting.ConfigName.UNKNOW_RATE_TASK_PASS_NUM, 0);
		return Integer.parseInt(s);
	}

	public void setUnknowRightNum(int rightNum) {
		LocalSetting.setConfig(
				LocalSetting.ConfigName.UNKNOW_RATE_TASK_PASS_NUM, rightNum);
	}

	/**
	 * One of two offer messages is picked at random. Confirming sets isOn and NOW_TASK, then
	 * clears the word queue before starting offline questions, so the test begins from an empty
	 * queue. Book ids 21 and 201 log an extra event.
	 */
	public void showTask() {
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		String bookName = bookShot.getNameZh();
		boolean isB = new Random().nextBoolean();
		String title = "生词率测试";
		String msg = "拓词为你准备了一个针对测试，你将可以更清楚的认识自己，这些数据你可能从未知晓";
		if (isB) {
			msg = "拓词将测试你“" + bookName + "”的生词率等关键信息，以帮助你制定学习计划";
		}
		InfoDialog dialog = new InfoDialog(_towords, title, msg, null, null);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "立即测试",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (Book.id == 21 || Book.id == 201) {
							logEvent("B034_CET4orCET4HighRate");
						}
						logEvent("B014_BeginWordsTest");
						UserGuide.isOn = true;
						UserGuide.this.NOW_TASK = TASK_UNKNOW_RANK;
						WordQueue.Instant().clear();
						_towords.startQuestionOffline();
					}
				});
		dialog.setButton(Dialog.BUTTON_NEGATIVE, "选择新课程",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						chooseBook(false);
					}
				});
		// Overwrites the intro dialog held in alt1 with the test offer.
		alt1 = dialog;

		alt1.show();
		mIsShownTask = false;
	}

	/**
	 * HD mode starts the unknown-word view in place; otherwise ReciteActivity is launched with the
	 * "unknow" type extra.
	 */
	public void showRecitePage() {
		if (HDUtil.isHD) {
			_towords.mainContents.towordsHD.startUnknow();
		} else {
			Intent intent = new Intent(_towords, ReciteActivity.class);
			intent.putExtra("type", "unknow");
			_towords.startActivity(intent);
		}
	}

	public void completeTask() {
		logEvent("B020_WordTestResultAlert");
		UserGuide.isOn = false;
		// Integer percentage of wrong answers. For example, 3 wrong and 17 right gives 300 / 20 =
		// 15. If both counts are zero, the integer division throws ArithmeticException.
		int unknow_rate = (unknowWrongNum * 100)
				/ (getUnknowRightNum() + unknowWrongNum);
		setUnknowRightNum(0); // a later test (after 踢回重背) counts its own right words

		// The rate is used as an index into the schedule's unknownRateMap array, so 15 reads
		// element 15. Any exception, such as a missing key or an out-of-range index, leaves rank
		// at 0, which falls into the first message branch.
		double rank = 0;
		try {
			rank = Schedule.getOnlineSchedule().getJSONArray(
					"unknownRateMap").getDouble(unknow_rate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String message;
		// Thresholds: below 60, from 60 up to but not including 90, and 90 or more.
		if (rank < 60) {
			message = "仅仅超过" + rank + "%的同学，务必加倍努力";
		} else if (rank < 90) {
			message = "已经超过" + rank + "%的同学，务必再接再厉";
		} else {
			message = "稳稳超过" + rank + "%的同学，务必精益求精";
		}
		// Built before alt1 because alt1's button shows alt2. The learning time is divided by 60
		// with integer truncation for the minutes figure. Closing this dialog leads to the
		// endurance dialog when that plan is on, and to the finish-date prompt otherwise.
		alt2 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"拓词就是通过变着法的让你选择，来训练单词的音形意，这是快速扩展词汇量的高效手段"
								+ "\n"
								+ "刚才的测试，你已不经意间学了"
								+ EnduranceData.getToWordsTime() / 60 + "分钟，学习"
								+ OfflineData.Instance().getTodayLeantNum()
								+ "个单词。")
				.setPositiveButton("我明白了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (EnduranceData.isOn)
									showStartEndurance();
								else
									showSuggestTime();
							}
						}).create();

		alt1 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"亲爱的" + User.name + "你的拓前生词率为" + unknow_rate
								+ "%," + message)
				.setPositiveButton("我明白了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								alt2.show();
							}
						}).create();
		// The HD view is finished first so the result dialog is not shown over it.
		if (HDUtil.isHD) {
			_towords.mainContents.towordsHD.finish();
		}
		alt1.show();
	}

	/**
	 * Reached from the test result dialog and from the suggestion's adjust-date button. The book
	 * name is final so the click handler can pass it to the date dialog.
	 */
	public void showSuggestTime() {
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		final String bookName = bookShot.getNameZh();
		alt2 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"请约定一个你想背完“" + bookName + "”的日期" + "\n"
								+ "拓词将告诉你，今天的建议拓时")
				.setPositiveButton("约定完成",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								UserGuide.logEvent("B025_SetFinishDate");
								PlanChangePop pcp = new PlanChangePop(_towords)
										.setCancelable(false);
								pcp.dialogDate(null, bookName, false);
							}
						}).create();

		alt2.show();
	}

	/**
	 * Timers are reset first. The suggested time falls back in order: the SuggestTime value, then
	 * the local calculation, then 15 * 60 = 900 when both return 0. The chosen value is stored
	 * through setLocal before it is displayed.
	 */
	public void showSuggest() {
		taskMillSeconds = 0;
		taskTime = -1;
		logEvent("B026_ComputeSuggestTime");
		long suggestTime = SuggestTime.Instant().getTime(false);
		if (suggestTime == 0) {
			suggestTime = SuggestTime.Instant().calcLocal();
		}
		if (suggestTime == 0) {
			suggestTime = 15 * 60;
		}
		SuggestTime.Instant().setLocal(suggestTime, true);
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		String bookName = bookShot.getNameZh();
		alt3 = new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage(
						"经过精确计算，根据你的生词率和作答效率，如果要"
								+ Book.planDateText + "，背完“" + bookName + "”"
								+ "\n" + "今天需要拓词"
								+ DateUtil.getTimeString(suggestTime))
				.setPositiveButton("调整日期",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								UserGuide.logEvent("B028_ResetFinishDate");
								showSuggestTime();
							}
						})
				.setNegativeButton("继续拓词",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Clearing NOW_TASK ends the guided task before normal question
								// flow starts.
								NOW_TASK = TASK_NONE;
								logEvent("B035_toWordsStart");
								_towords.startQuestion(false);
							}
						}).create();
		alt3.show();
		logEvent("B027_ShowSuggestTime");
	}

	/**
	 * A one-off informational dialog that is not kept in any alt field; its button only dismisses
	 * it.
	 */
	public void showStartEndurance() {
		new AlertDialog.Builder(_towords)
				.setTitle("启动耐力计划")
				.setMessage(
						"背单词贵在坚持，“拓词耐力计划”循序渐进的让你的坚持成为一种习惯"
								+ "\n"
								+ "按计划完成每天任务，拓展词汇量，提高耐力，提升拓权")
				.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).show();
	}


}
