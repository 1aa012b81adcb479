/*
 * Runs normal recitation: it picks the next word, scores answers and removes finished words, using
 * either the offline or the online word queue depending on the "localTowords" gate. After each
 * question it checks endurance-plan goals or punch conditions. Depending on the result, it either
 * ends with a result code or shows the punch prompt.
 */
package com.brabevel.recite;

import android.app.Activity;

import com.brabevel.Towords;
import com.brabevel.bind.Punch;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.WordFactory;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.EndurancePage;
import com.brabevel.hd.HDUtil;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TGate;
import com.brabevel.state.TState;
import com.brabevel.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReciteViewNormal extends ReciteViewBase {
	public ReciteViewNormal(Activity act) {
		super(act);
	}

	public static final int CODE = 1023;

	@Override
	protected HashMap<Integer, Object> getWord() {
		HashMap<Integer, Object> wmap;
		// With the gate off, an online word is skipped before review state and outside offline
		// mode if its score is already at least 10 and its grasp time is on or after today's
		// start. A skipped word is removed and getWord recurses until a word fails this test or
		// the queue is empty.
		if (TGate.getValue("localTowords")) {
			wmap = WordQueue.Instant().get(0, WordQueue.WORD_OFFLINE);
		} else {
			wmap = WordQueue.Instant().get(0);
			Map w = wmap == null ? null : (Map) wmap.get(WordQueue.RIGHT_WORD);
			if (TState.state < TState.REVIEW && !LocalSetting.offlineMode && wmap != null
					&& (Long) w.get("score") >= 10
					&& WordFactory.parseGraspTime(w) >= DateUtil
							.getTodayTime().getTime()) {
				removeOnlineWord();
				wmap = getWord();
			}
		}
		return wmap;
	}

	@Override
	protected ReciteWord scoreCalc(ReciteWord rw, boolean isRight) {
		return TGate.getValue("localTowords") ? ReciteViewUnknow
				.scoreCalcMethod(rw, isRight) : scoreCalcOld(rw, isRight);
	}

	/**
	 * A right answer at score 3 with no wrong answers, or at score 9, jumps to 10 and stamps
	 * graspTime; score 0 goes to 2; any other score gains 1. So with no misses the path is 0, 2,
	 * 3, 10. In review state a right answer sets signal to 0 after a wrong mark of 2, and to 1
	 * otherwise.
	 */
	private ReciteWord scoreCalcOld(ReciteWord rw, boolean isRight) {
		int score = rw.score;
		if (isRight) {

			if (TState.state >= TState.REVIEW) {
				rw.signal = rw.signal == 2 ? 0 : 1;
			}

			if ((score == 3 && rw.wrong == 0) || score == 9) {
				score = 10;
				rw.graspTime = (new Date()).getTime();
			} else if (score == 0) {
				score = 2;
			} else {
				score += 1;
			}

			rw.score = score;
			rw.right++;

		} else {
			if (TState.state >= TState.REVIEW) {
				rw.signal = 2;
			}
			rw.wrong++;
		}
		return rw;
	}

	@Override
	protected void removeWord() {
		if (TGate.getValue("localTowords")) {
			removeOfflineWord();
		} else {
			// Offline mode takes its words from the offline queue; online mode falls back to it
			// when the online removal reports false.
			if (LocalSetting.offlineMode || !removeOnlineWord()) {
				removeOfflineWord();
			}
		}
	}

	@Override
	protected void afterShowQuestion() {
		super.afterShowQuestion();
		OfflineTime ot = OfflineTime.Instance();
		if (EnduranceData.isOn) {
			// Finishing the plan takes priority over the maxed checks. The punched flag is set
			// before sending, so the plan-finish result goes out only once.
			long minutes = ot.getTotalTime() / 1000;
			if (EnduranceData.planTime() > 0
					&& minutes >= EnduranceData.planTime()
					&& Punch.isNotPunched()) {
				Punch.setPunched();
				sendPunch(EndurancePage.RESULT_PLAN_FINISH);
			} else if (EnduranceData.isMaxed()) {
				if (!EndurancePage.isShownNoTime()) {
					sendPunch(EndurancePage.RESULT_NO_TIME);
				} else if (EnduranceData.isNoFreetime()) {
					sendPunch(EndurancePage.RESULT_NO_FREETIME);
				}
			}

		} else if ((Punch.canPunch() && Punch.isNotPunched() && !Punch.remPunch)
				|| (Punch.remPunch
						&& System.currentTimeMillis() - Punch.punchTime > 900000 && Punch.punchTime != 0)) {
			// The prompt shows if punching is allowed, not yet done and not deferred. It also
			// shows if it was deferred and more than 900000 ms have passed since a nonzero
			// punchTime.
			stopCountDown();// 停止背词计时器
			if (mActivity instanceof ReciteActivity) {
				((ReciteActivity) mActivity).punch();
			}
		}
	}

	/**
	 * In ReciteActivity the result code goes back through setResult and the activity closes. On
	 * the HD main screen the embedded view is finished and the endurance popup is shown instead.
	 * Any other host does nothing.
	 */
	private void sendPunch(int res) {
		if (mActivity instanceof ReciteActivity) {
			mActivity.setResult(res);// 10:坚持背词
			// 11:体验时长耗尽
			mActivity.finish();
		} else if (mActivity instanceof Towords && HDUtil.isHD) {
			Towords t = (Towords) mActivity;
			t.mainContents.towordsHD.finish();
			t.showEndureancePop(res);
		}

	}

}
