/*
 * Runs the unknown-word rate test. Words come only from the offline queue, and each answer adds
 * points to a static progress value shown as a percentage in the action bar. calcProgress rebuilds
 * progress and trims the offline lists once the queue holds at least 50 entries. removeWord
 * appends right-but-unmastered words to the offline lists and completes the guide task when the
 * queue empties. The pass action is disabled during the test.
 */
package com.brabevel.recite;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.db.ReciteWord;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.state.TState;
import com.brabevel.user.UserGuide;
import com.brabevel.util.DateUtil;
import com.brabevel.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReciteViewUnknow extends ReciteViewBase {
	public ReciteViewUnknow(Activity act) {
		super(act);
	}

	public static int sTaskProgress = 0;
	private static final int WORD_QUEUE_LENGTH = 50;
	private UserGuide userGuide = null;

	/**
	 * Without a UserGuide instance the view backs out, because the later methods dereference
	 * userGuide.
	 */
	@Override
	protected void onPreInit() {
		userGuide = UserGuide.Inst();
		if (userGuide == null) {
			onBtnBack();
		} else {
			calcProgress();
		}
	}

	@Override
	protected HashMap<Integer, Object> getWord() {
		return WordQueue.Instant().get(0, WordQueue.WORD_OFFLINE);
	}

	@SuppressWarnings("unchecked")
	public void calcProgress() {
		int len = WordQueue.Instant().sizeOffline();
		if (len >= WORD_QUEUE_LENGTH) {
			sTaskProgress = 0;
			userGuide.unknowWrongNum = 0;
			if (len > WORD_QUEUE_LENGTH) {
				len = WORD_QUEUE_LENGTH;
			}
			int i;
			int rightLen = userGuide.getUnknowRightNum();
			List newRList = new ArrayList();
			Map rightWord;
			List wrongWord;
			List newWList = new ArrayList();
			if (len >= WORD_QUEUE_LENGTH) {
				for (i = 0; i + rightLen < len; i++) {
					rightWord = (Map) OfflineData.rightWordList.get(i);
					wrongWord = OfflineData.wrongWordList.get(i);

					if ((Long) rightWord.get("errortimes") > 0) {	//之前做错过
						sTaskProgress += 2;	//重新做对2分
						userGuide.unknowWrongNum++;

					} else if ((Long) rightWord.get("score") < 10) {	//还没背过的
						if ((Long) rightWord.get("righttimes") == 1) { //之前做对过的
							sTaskProgress++;	//加1分
						}
						newRList.add(rightWord);
						newWList.add(wrongWord);
					}
				}
			}

			sTaskProgress += rightLen * 2;
			OfflineData.rightWordList = newRList;
			OfflineData.wrongWordList = (ArrayList) newWList;
		}
		TLog.d("TWA", "生词率队列 " + WordQueue.Instant().sizeOffline());
	}

	private void setTaskProgress() {
		// This applies only in guide task 1. Progress is capped at 99 while more than one word
		// remains, and the milestones 5, 10, 30, 50 and 80 log an event only when hit exactly.
		if (userGuide.NOW_TASK == 1) {
			if (sTaskProgress >= 100 && WordQueue.Instant().sizeOffline() > 1) {
				sTaskProgress = 99;
			}
			if (sTaskProgress == 5 || sTaskProgress == 10
					|| sTaskProgress == 30 || sTaskProgress == 50
					|| sTaskProgress == 80) {
				UserGuide.logEvent("B036_TestRank_" + sTaskProgress);
			}

			TextView tv = (TextView) findViewById(R.id.recite_actionbar_title);
			tv.setText("生词率测试中...  进度:" + sTaskProgress + "%");
		}

	}

	@Override
	protected void afterShowQuestion() {
		super.afterShowQuestion();
		setTaskProgress();
		mImagePassRegret.setImageResource(R.drawable.recite_easy_disable);
	}

	@Override
	protected void onBtnPass() {
		stopCountDown();
		ViewHelper.showDialog(mActivity, "生词率测试完成后，本功能自动解锁", "知道了",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startCountDown();
					}
				});

	}

	@Override
	protected ReciteWord scoreCalc(ReciteWord rw, boolean isRight) {
		ReciteWord w = scoreCalcMethod(rw, isRight);

		if (isRight) {
			if (w.score == 10) {
				userGuide.setUnknowRightNum(userGuide.getUnknowRightNum() + 1);
			}
			sTaskProgress++;
		} else {
			userGuide.unknowWrongNum++;
			if (w.today_right > 0) { // 今天做对过才加一分
				sTaskProgress++;
			} else {
				sTaskProgress += 2;
			}
		}
		return w;
	}

	/**
	 * Outside review state, a right answer at score 2 with no wrong answers jumps to 10. Below 9
	 * with no misses today the score gains 2, and otherwise it gains 1. For example, score 4 with
	 * today_wrong 0 becomes 6 and today_score rises by 2. In review state the score is unchanged
	 * and only signal moves.
	 */
	public static ReciteWord scoreCalcMethod(ReciteWord rw, boolean isRight) {
		int score = rw.score;
		if (isRight) {

			if (TState.state >= TState.REVIEW) {
				rw.signal = rw.signal == 2 ? 0 : 1;

			} else {
				if (score == 2 && rw.wrong == 0) {
					score = 10;
				} else if (score < 9 && rw.today_wrong == 0) {
					score += 2;
				} else {
					score++;
				}
			}

			rw.today_score += score - rw.score;
			rw.score = score;
			rw.today_right++;
			rw.right++;

		} else {
			if (TState.state >= TState.REVIEW) {
				rw.signal = 2;
			}
			rw.wrong++;
			rw.today_wrong++;
		}
		return rw;
	}

	@Override
	protected void removeWord() {
		// 不认识，分数小于10分的记录在队尾
		WordQueue wqueue = WordQueue.Instant();
		// The head entry is always removed. It is appended again with updated stats only when
		// answered right while still below 10, so missed and mastered words are not re-added.
		HashMap<Integer, Object> wordMap = wqueue.removeOffline(0);
		if (isAnswerRight && nowWord.score < 10) {
			Map m = (Map) wordMap.get(WordQueue.RIGHT_WORD);

			m.put("score", (long) nowWord.score);
			m.put("errortimes", (long) nowWord.wrong);
			m.put("righttimes", (long) nowWord.right);
			m.put("today_time", DateUtil.getTodayTime().getTime());
			m.put("today_right", nowWord.today_right);
			m.put("today_wrong", nowWord.today_wrong);
			m.put("today_score", nowWord.today_score);

			OfflineData.rightWordList.add(m);
			OfflineData.wrongWordList.add((ArrayList) wordMap.get(WordQueue.WRONG_WORDS));
		}
		Log.d("TWA", "生词率队列长度 " + wqueue.sizeOffline());

		// The guide task completes on the removal that leaves the offline queue empty.
		if (wqueue.sizeOffline() == 0) {
			userGuide.completeTask();
		}
	}
}
