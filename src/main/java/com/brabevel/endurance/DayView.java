/*
 * Calendar cell that shows one Day. loadView fills in the weekday, date, level and minutes, then
 * colours them by whether the day is before, equal to or after WeekData.getToday(). The height
 * measured at inflation is applied to negative (match or wrap) layout heights, so cells keep their
 * natural height. A static reference to the last clicked cell keeps selection single across all
 * instances: a click clears the previous cell's check and background before the listener is told.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.view.ViewHelper;

import java.util.Date;

public class DayView extends LinearLayout{
	public static interface OnDayClickListener{
		public void onDayClick(DayView dayView);
	} 
	
	/**
	 * Grey is used for future days and for past days with no study time; COLOR_BOFORE is the blue
	 * used for studied past days and for today.
	 */
	public static final int COLOR_AFTER = 0xffa7a7a7;
	public static final int COLOR_BOFORE = 0xff4873d9;
	/**
	 * Shared by every DayView so that only one cell stays checked; it keeps pointing at that view
	 * until another cell is clicked.
	 */
	private static DayView sLastCheckedItem;

	public DayView(Context context) {
		super(context);
		initView();
	}
	
	public DayView(Context context, AttributeSet attrs){
		super(context, attrs);
		initView();
	}
	
	public Day day;
	private LinearLayout mLayDay;
	private View mLayoutLevelAndTime;
	private ImageView mImageHintComplete;
	private View mCompleteMark;
	private void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.endurance_day_view, this);
		mLayDay = (LinearLayout) findViewById(R.id.lnl_day);
		mLayoutLevelAndTime = findViewById(R.id.day_level_time);
		mImageHintComplete = (ImageView) findViewById(R.id.day_image_complete);
		mCompleteMark = findViewById(R.id.day_complete_mark);
		// This height is read later in setStyle; if it stays 0, the layout params are left
		// untouched.
		ViewHelper.measureView(this);
		mViewHeight = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Does nothing until day is set. Future days show planned minutes in grey. Past days show
	 * studied minutes in blue, or blank grey when time is 0. Today is bold, shows planned minutes
	 * and reloads its background. A tick shows on past days and today only when time reaches a
	 * positive planTime, e.g. time 1500 against planTime 1200.
	 */
	private void setStyle(){
		if(day != null){
			TextView tlevel = (TextView) findViewById(R.id.txv_e_level);
			TextView tWeek = (TextView) findViewById(R.id.txv_e_week);
			TextView tDay = (TextView) findViewById(R.id.txv_e_day);
			TextView tTime = (TextView) findViewById(R.id.txv_e_time);
			
			tWeek.setText(day.getWeekDay());
			tDay.setText(String.valueOf(day.date.getDate()));
			
			if (getLayoutParams() != null) {
				if(mViewHeight != 0) {
					if (getLayoutParams().height < 0) {
						getLayoutParams().height = mViewHeight;
					}
				}
			}
		
			Date today = WeekData.getToday();
			mCompleteMark.setVisibility(View.INVISIBLE);
			// The today branch is reached only when day.date is neither after nor before the today
			// value, that is, when it is equal to it.
			if (day.date.after(today)) {
				tDay.setTextColor(COLOR_AFTER);
				tTime.setTextColor(COLOR_AFTER);
				tlevel.setTextColor(COLOR_AFTER);
				tDay.setTypeface(Typeface.DEFAULT);
				// planTime is in seconds and integer division shows whole minutes, e.g. 1500 gives
				// 25; a plan of 0 shows blank.
				tTime.setText(day.planTime == 0 ? "" : String.valueOf(day.planTime/60));
			} else if (day.date.before(today)) {
				tlevel.setTextColor(COLOR_BOFORE);
				tDay.setTypeface(Typeface.DEFAULT);
				if(day.time == 0){
					tTime.setText("");
					tTime.setTextColor(COLOR_AFTER);
					tDay.setTextColor(COLOR_AFTER);
				}else{
					tTime.setText(String.valueOf(day.getShowMinutes()));
					tTime.setTextColor(COLOR_BOFORE);
					tDay.setTextColor(COLOR_BOFORE);
				}
				
				if(day.time >= day.planTime && day.planTime > 0) {
					mCompleteMark.setVisibility(View.VISIBLE);
				}
			} else {
				tDay.setTextColor(COLOR_BOFORE);
				tTime.setTextColor(COLOR_BOFORE);
				tlevel.setTextColor(COLOR_BOFORE);
				tDay.setTypeface(Typeface.DEFAULT_BOLD);
				
				tTime.setText(day.planTime == 0 ? "" : String.valueOf(day.planTime/60));
				//改变背景标记
				reloadBackground();
				
				if(day.time >= day.planTime && day.planTime > 0) {
					mCompleteMark.setVisibility(View.VISIBLE);
				}
			}
			// The level label appears only on a level-change day or the plan's first day.
			if(day.isNewLevel || day.isFirstDay){
				tlevel.setVisibility(View.VISIBLE);
				tlevel.setText(day.level);
				//等级与时间过宽时,缩小分钟字号
				if (tlevel.getMeasuredWidth() + tTime.getMeasuredWidth() > mLayDay.getMeasuredWidth() - 20) {
					tTime.setTextSize(10);
				}
			}else{
				tlevel.setVisibility(View.INVISIBLE);
			}
			
			//起止日时隐藏内容,显示起止图标
			if(WeekData.sInst != null && (day.date.equals(WeekData.Inst().getEndDate())
					|| day.date.equals(WeekData.Inst().getStartDate()))){
				mLayoutLevelAndTime.setVisibility(View.INVISIBLE);
				mImageHintComplete.setImageResource(day.date.equals(WeekData.Inst().getStartDate()) ? 
						R.drawable.weekday_start : R.drawable.weekday_finish);
				mImageHintComplete.setVisibility(View.VISIBLE);
			} else {
				mLayoutLevelAndTime.setVisibility(View.VISIBLE);
				mImageHintComplete.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	
	public void loadView(){
		setStyle();
	}

	public boolean isChecked = false;
	private int mViewHeight = 0;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/**
	 * Overloads View.setOnClickListener rather than overriding it. It installs a listener that
	 * moves the single checked state to this cell and then calls l if it is not null.
	 */
	public void setOnClickListener(final OnDayClickListener l) {
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(sLastCheckedItem != null && sLastCheckedItem != DayView.this){
					sLastCheckedItem.isChecked = false;
					sLastCheckedItem.reloadBackground();
				}
				isChecked = true;
				reloadBackground();
				sLastCheckedItem = DayView.this;
				if (l != null) {
					l.onDayClick(DayView.this);
				}
			}
		});
	}
	
	/**
	 * Only the background follows isChecked; the text colours set by setStyle are not changed.
	 */
	public void reloadBackground(){
		mLayDay.setBackgroundResource(isChecked ? R.drawable.endurance_day_click : R.drawable.endurance_day_gray);
	}

	public boolean isToday() {
		return day.isToday();
	}
}
