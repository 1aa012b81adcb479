/*
 * Draws the study-progress screen from a schedule JSON kept in local settings. setScheduleView
 * guards redraws. drawScheduleView then either shows the endurance page or fills the date row,
 * punch button, word counts and progress bar from the stored JSON, and setStartButton wires the
 * start button to onStartRecite. updateView uploads unsynced words first and redraws in the upload
 * callback. saveOnlineSchedule stores new JSON and pushes its suggested time and state into
 * SuggestTime and TState. setView must be called before any drawing, and a TState.state of 3 or
 * more selects the review look.
 */
package com.brabevel.schedule;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.AppManager;
import com.brabevel.LaunchActivity;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.EndurancePage;
import com.brabevel.endurance.WeekData;
import com.brabevel.hd.HDUtil;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.RedEye;
import com.brabevel.state.TState;
import com.brabevel.taobao.TaoBaoAdActivity;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.IFactory;
import com.brabevel.view.CircleProgressSchdedule;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
	public EndurancePage endurance;
	 
	/**
	 * True once the screen has been drawn; a non-forced setScheduleView skips while it is set, and
	 * updateView clears it.
	 */
	private boolean _isSettingView = false;
	private Towords mTowords;
	
	/**
	 * Review colour is used when TState.state is 3 or more; STUDY_COLOR is used otherwise.
	 */
	public static final int REVIEW_COLOR = Color.parseColor("#52c5ef");
	public static final int STUDY_COLOR = Color.parseColor("#5382f3");
	

	private View mView;

	public Schedule(Towords tow) {
		this.mTowords = tow;
	}

	public void setView(View layout) {
		mView = layout;

	}
	
	public void setEndurancePage(View layout){
		endurance = new EndurancePage(layout);
	}

	/**
	 * 
	 * 	请确保在设置好Schedule对象后调用
	 */
	public void useScoreWallScore() {

	}

	/**
	 * Fills start, today and end dates and sets the circular progress to the share of today's
	 * suggested time already studied; studyTime is the offline total divided by 1000.
	 */
	private void updateViewTime(JSONObject schJObj) {

		try {

			TextView tDate = (TextView) mView.findViewById(R.id.txv_date_start);
			tDate.setText(DateUtil.getDateStringPoint(
					schJObj.getLong("createTime")));

			tDate = (TextView) mView.findViewById(R.id.txv_date_today);
			tDate.setText(DateUtil.getDateStringPoint(
					(new Date()).getTime()));;
					
			if(TState.state>=3){
				tDate.setTextColor(REVIEW_COLOR);
			}else{
				tDate.setTextColor(STUDY_COLOR);
			}
					
			tDate =(TextView) mView.findViewById(R.id.txv_date_end);
			tDate.setText(DateUtil.getDateStringPoint(schJObj.getLong("planDate")));
			
			// SuggestTime must take this JSON before getTime(true) below reads from it.
			SuggestTime.Instant().setTime(schJObj);

			long suggestTime = SuggestTime.Instant().getTime(true);
			
			long studyTime =  OfflineTime.Instance().getTotalTime() / 1000;

			int perTime = 0;
			// With suggestTime 1800 and studyTime 900, perTime is 900*100/1800 = 50; a suggestTime
			// of 0 leaves perTime at 0 and avoids dividing by zero.
			if (suggestTime > 0) {
				perTime = (int) (studyTime * 100 / suggestTime);
			}
			 
			setPunchView();
			CircleProgressSchdedule.mSubCurProgress = perTime;
		 

		} catch (Exception e) {

			e.printStackTrace();
		}

	};
	
	
	/**
	 * When Punch.canPunch() holds, the button opens the day punch; otherwise it shows the disabled
	 * image and a toast on click.
	 */
	private void setPunchView()
	{
		ImageView imvPunch = (ImageView) mView
				.findViewById(R.id.imv_schedule_punch);
		if (Punch.canPunch()) {
			imvPunch.setImageResource(R.drawable.schedule_punch_btn);
			imvPunch.setEnabled(true);
			imvPunch.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
	
					mTowords. punch.showDayPunch();
					
				}
			});

		} else {
			
			imvPunch.setImageResource(R.drawable.btn_schedule_punch_disable);
			imvPunch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					ActivityUtil.toast("未完成建议学习时间，请继续背");
				}
			});
		}
		 

	}
	
	/**
	 * 单词四色卡
	 */
	public void updateViewState(JSONObject schJObj) {
		// A missing JSON key or view throws into the catch at the end, which skips the rest of the
		// update.
		try {
			View taobaoButton = mView.findViewById(R.id.iv_btn_taobao);
			taobaoButton.setOnClickListener(new View.OnClickListener() {//打开淘宝联盟
				
				@Override
				public void onClick(View v) {
					//淘宝联盟任务入口点击事件
					MobclickAgent.onEvent(v.getContext(), "C004_TaobaoBtnClicked");
					Intent intent = new Intent(v.getContext(), TaoBaoAdActivity.class);
					v.getContext().startActivity(intent);
					
				}
			});
			

			ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
			long wordCount = bookShot.getWordCount();// 计算百分比
			TextView book = (TextView) mView.findViewById(R.id.txv_book);
			book.setText(bookShot.getNameZh() + "");
			TextView t = (TextView) mView.findViewById(R.id.txv_book_count);
			t.setText(wordCount + "词");

			// 当前状态说明
			TextView t2 = (TextView) mView.findViewById(R.id.hit_book_grasp);
			// 状态内容

			TextView t5 = null;
			TextView t4 = (TextView) mView.findViewById(R.id.txv_book_grasp);

			// Passes false here, whereas updateViewTime reads getTime(true).
			long suggestTime = SuggestTime.Instant().getTime(false);

			long studyTime = OfflineTime.Instance().getTotalTime() / 1000;
			
			String textToday ;
			// A suggested time of 0 shows a fixed notice instead of a formatted duration.
			if(suggestTime==0){
				textToday = "拓时过短,无法给出建议拓时";
			}else{
				textToday = "今日应拓" + DateUtil.getTimeString(suggestTime); 
			}
			t5 = (TextView) mView.findViewById(R.id.txv_suggest_time);
			t5.setText(textToday);

            
			t5 = (TextView) mView.findViewById(R.id.txv_time);
			t5.setText(DateUtil.getTimeString(studyTime));

			TextView tStateHit = (TextView) mView
					.findViewById(R.id.txv_schedule_hit);
			// 学习状态提示
			TextView bookStateInfo = (TextView) mView
					.findViewById(R.id.hit_book_state);
			
			int perWords = 0;
			 
			// States 3 and 4 show the review layout, with total and passed counts and the grasp
			// row hidden; every other state shows today's learned and grasped counts.
			switch (TState.state)
			{
			case 3:
			case 4:
				// 学习完成设置
				int totalPassNum = OfflineData.Instance(User.id,
						Book.id).getTotalPassNum();
				t4.setText(wordCount + "词\n" + totalPassNum+ "词");
				
				
				// set合格

				t2 = (TextView) mView.findViewById(R.id.hit_book_grasp);
				t2.setText("掌    握\n总通过");
				// set 掌握
				mView.findViewById(R.id.txv_grasp).setVisibility(
						View.INVISIBLE);
				mView.findViewById(R.id.hit_grasp).setVisibility(
						View.INVISIBLE);

				// set 学习
				t2 = (TextView) mView.findViewById(R.id.hit_learn);
				t2.setText("通过");
				// set 当天学习数值
				t5 = (TextView) mView.findViewById(R.id.txv_learn);
				t5.setText(OfflineData.Instance(User.id,
						Book.id).getTodayPassNum() + "词");

				// 进度条进显示百分比
				perWords = (int) (totalPassNum * 100 / wordCount);
				
				tStateHit.setText("答对自动删除，答错继续出现，无限重启，查漏补缺");
				bookStateInfo.setText("学习完成，总复习中");
				bookStateInfo.setTextColor(REVIEW_COLOR);
				
				book.setTextColor(REVIEW_COLOR);
				
				t5 = (TextView) mView.findViewById(R.id.txv_suggest_time);// 今日应拓
				t5.setTextColor(REVIEW_COLOR);
				
				break;
			default:
				int totalGraspNum = OfflineData.Instance(User.id,
						Book.id).getTotalGraspNum();

				// 最上面一行总数统计
				t4.setText(totalGraspNum + "词");

				t2 = (TextView) mView.findViewById(R.id.hit_book_grasp);
				t2.setText("掌    握");

				mView.findViewById(R.id.txv_grasp).setVisibility(
						View.VISIBLE);
				mView.findViewById(R.id.hit_grasp).setVisibility(
						View.VISIBLE);

				// 上面第三行
				t5 = (TextView) mView.findViewById(R.id.hit_learn);
				t5.setText("学习");

				t5 = (TextView) mView.findViewById(R.id.txv_learn);

				int todayStudyNum = OfflineData.Instance(User.id,
						Book.id).getTodayLeantNum();

				long todayGraspNum = OfflineData.Instance(User.id,
						Book.id).getTodayGraspNum();
				// 当天学习
				t5.setText(todayStudyNum + "词");

				// 当天掌握
				t5 = (TextView) mView.findViewById(R.id.txv_grasp);
				t5.setText(todayGraspNum + "词");

				tStateHit
						.setText("熟词自动过滤，生词循环复习，循序渐进，水乳交融");

				bookStateInfo.setText("学习中");
				bookStateInfo.setTextColor(STUDY_COLOR);
				book.setTextColor(STUDY_COLOR);
				
				t5 = (TextView) mView.findViewById(R.id.txv_suggest_time);
				t5.setTextColor(STUDY_COLOR);
				
				// Same percentage as in review, but based on grasped words instead of passed
				// words.
				perWords = (int) (totalGraspNum * 100 / wordCount);
				break;
			}

			TextView pt = (TextView) mView.findViewById(R.id.txv_progress);
			// 进度条长度
			if (perWords < 21) {
				pt.setVisibility(View.GONE);// 不显示百分比
				if (perWords <= 11) {
					perWords = 11;
				}
			} else {
				pt.setVisibility(View.VISIBLE);
				pt.setText(perWords + "%");
			}
			// 设置进度条
			ImageView mProgress = (ImageView) mView
					.findViewById(R.id.imv_progress_current);
			
			ImageView mProgBac = (ImageView) mView
					.findViewById(R.id.imv_progress_background);
			
			if(TState.state>=3){
				mProgress.setBackgroundResource(R.drawable.schedule_progress_current_review);
				 
			}else{
				mProgress.setBackgroundResource(R.drawable.schedule_progress_current);
			}
			
			// The fill width is taken from the background image; before layout this width is 0, so
			// the fill comes out 0 wide.
			int w = mProgBac.getWidth();

			// A 500-pixel background at 40% gives a 200-pixel fill.
			int p = w * perWords / 100;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					p, ViewGroup.LayoutParams.MATCH_PARENT);
			mProgress.setLayoutParams(lp);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 根据数据刷新课程表视图
	 */
	private void drawScheduleView() {
		// Missing app data means the process state was lost. Only if this activity is on top does
		// it relaunch through LaunchActivity with action "restart" and finish itself; either way
		// nothing is drawn.
		if (TowordsApp.dataMgr == null
				|| TowordsApp.dataMgr.getBookShots() == null
				|| TowordsApp.dataMgr.getLoginShot() == null) {

			String topactiviy = ActivityUtil.getTopActivity();

			// 判断是否需要重启
			if (topactiviy.equals(mTowords.getLocalClassName())) {
				ActivityUtil.toast("拓词遭不明杀手暗算，满血复活中");

				Intent intent = new Intent(mTowords, LaunchActivity.class);
				intent.putExtra("action", "restart");
				mTowords.startActivity(intent);
				AppManager.getInstance().finishActivity(mTowords);
			}
			return;
		}

		// Endurance mode replaces the normal schedule rendering entirely.
		if (EnduranceData.isOn && endurance != null) {
			endurance.show();
		}
		else{
			JSONObject schJObj = getOnlineSchedule();
			if (schJObj != null) {
				updateViewTime(schJObj);
				updateViewState(schJObj);
				
				SuggestTime.Instant().snotify(mTowords);
				
				/* 首先确定是否有url */
				if (Constants.webNotify) {
					mTowords. notifyWeb();
				} else if (TState.getStateChanged() == 1) {
					TState.dialogState(mTowords);
				}
				
			} else if (Book.id != 0) {
				// 获取不到进度数据时提示
				ActivityUtil.toast("获取进度失败，请检查网络！");
			}

		}
		
	}
	
	
	/**显示延续弹框
	 * 
	 * @param resultCode  结果码
	 */
	public void showEndureancePop(int resultCode){
		if (EnduranceData.isOn && endurance != null) {
			endurance.showPop(resultCode);
		}
	}
	

	/**
	 *
	 * @param isOnCreate 是否强制刷新
	 */
	public void setScheduleView(boolean isOnCreate) {
		// isOnCreate true forces a redraw even after the view has already been set.
		if(_isSettingView && !isOnCreate)
			return;
		
		_isSettingView = true; 
		drawScheduleView();
		setStartButton();

	}
	
	/**
	 *  延续重新获取schedule ，并且显示
	 */
	public void resetAndUpdateLearnInfo(){
		if(endurance!=null){
			endurance.resetData();
			endurance.show();//再setview 一次
		}
	}

	/**
	 * 先同步所有数据，然后再重新获取进度，然后刷新
	 */
	public void updateView() {

		//先同步所有数据；
		IFactory.IWorkerP onSynced =  new IFactory.IWorkerP(){

			@Override
			public void dowork(Intent intent) {
				// On a failed sync, the count of unsynced records decides whether the action-bar
				// hint shows. In every case the callback then forces a redraw.
				boolean isSync = intent.getBooleanExtra("result", false);
				if(isSync){
					mTowords.mainContents.setActionBarHintVisible(false);
				}else{
					int c =  OfflineData.Instance().getUnsyncNum();//获取未同步数量
					if(c>0){
						mTowords.mainContents.setActionBarHintVisible(true);
						mTowords.mainContents.setActionBarHintText(c+"条数据未同步，请检查网络设置后，下拉页面同步");
					}else{
						mTowords.mainContents.setActionBarHintVisible(false);
					}
				}
				
				setScheduleView(true);
			}
		};
		
		//直接上传当前书本数据；
		OfflineData.Instance(User.id, Book.id).uploadWordsToServer(true,onSynced);
		
		
		
		// This runs right after the upload is started, not after it finishes; the callback redraws
		// with force anyway.
		_isSettingView = false;

	}


	/**
	 * 
	 * 背单词性质 拓时 状态  可见
	 */
	public void setStartButton() {

		// Hidden on HD layouts; otherwise the image follows the study or review state, and RedEye
		// attaches the click that starts reciting.
		ImageView buttonStart = (ImageView) mTowords.findViewById(R.id.imb_title_right);

		if (HDUtil.isHD) {
			buttonStart.setVisibility(View.GONE);
		} else {

			if (TState.state >=3) {
				buttonStart.setImageResource(R.drawable.title_right_review);
			} else {
				buttonStart.setImageResource(R.drawable.title_start_button);
			}

			// 红点提示层
			RedEye eye = new RedEye(RedEye.Type.START_TOWORDS);
			eye.setEye(buttonStart, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					onStartRecite();

				}
			});
			
		}

	}

	public void onStartRecite() {
		
		if (EnduranceData.isOn && endurance != null) {
			endurance.returnToToday(); //回到当天
		}
		
		// A pending state change or review state shows the state dialog instead of starting. In
		// study mode the endurance limits are checked before questions start.
		if (TState.getStateChanged() == 1
				|| TState.state>=3) {

			TState.shouldShow = true;
			
			TState.dialogState(mTowords);
			
			
		} else {
			//学习中
			// 延续中，如果达上限
			if (EnduranceData.isOn && EnduranceData.isMaxed()) {
				endurance.showNoTimePop();
			}
			// 如果没设置计划时间
			else if (EnduranceData.isOn && EnduranceData.planTime() == 0) {
				endurance.showPlanSetPop();
			} else {
				mTowords. startQuestion(false);
			}

		}

	}

	/**
	 * 获取已经背了多天
	 */
	public static int getReciteDayCount() {
		// In endurance mode the day count comes from WeekData. Otherwise it counts whole days from
		// the schedule's createTime to the start of today, truncated, so 2.5 days gives 2; a
		// failure leaves 0.
		int days = 0;

		// 延续拿
		if (EnduranceData.isOn) {
			days = WeekData.Inst().getLeanDaysNum();
		} else {
			try {

				// 计算已经学了多少天
				days = (int) ((DateUtil.getTodayTime().getTime() - Schedule
						.getOnlineSchedule().getLong("createTime")) / DateUtil.MILLIS_ONE_DAY);

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return days;
	}

	/**
	 * 获取在线进度json
	 */
	public static JSONObject getOnlineSchedule() {
		// Returns null when the stored text does not parse as a JSON object, which callers treat
		// as no schedule.
		JSONObject itemShot = null;
		try {
			String sch = LocalSetting.getDefConf(
					LocalSetting.ConfigName.SCHEDULE_ONLINE_JSON, "");
			itemShot = new JSONObject(sch);
		} catch (Exception e) {
			Log.e("TWA", "获取本地进度json 失败");
			e.printStackTrace();
		}
		return itemShot;
	}

	public static void saveOnlineSchedule(String schInfo) {
		// Text of 10 characters or fewer is ignored. Longer text is stored before parsing, so it
		// replaces the old value even when a later key lookup fails and skips the SuggestTime and
		// TState updates.
		if (schInfo == null || schInfo.length() <= 10)
			return;
		LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_ONLINE_JSON, schInfo);

		try {
			JSONObject jo = new JSONObject(schInfo);
			SuggestTime.Instant().setLocal(jo.getLong("suggestedTime"), true);
			SuggestTime.Instant().setTime(jo);
			TState.setLocalState(jo.getInt("state"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs whether or not the parse above succeeded.
		Book.setPlanDate();
	}

}
