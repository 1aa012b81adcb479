/*
 * Shows one seven-day page of the weeks built by WeekData and pages through them with the previous
 * and next buttons, with currIndex as the current page. Nothing can be paged or selected until
 * initWeek has loaded mData, and reload only resets the page and selection. Day clicks pass
 * through the wrapper set in setDayClickListener, which updates the month, hint and today button
 * before calling the caller's listener. A red dot on the next button stays visible until its first
 * tap, and a stored cookie keeps it hidden after that.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.util.OfflineUtil;

import java.util.List;

import org.json.JSONException;

public class WeekScroll extends LinearLayout {

	private LinearLayout mWeekView;

	private DayView.OnDayClickListener mDayClicker;
	private DayView mTodayView;
	private int mLastClickIndex = -1;
	private DayView mSelectedDay;

	private WeekData mData;
	/**
	 * Index into mData.weeks of the page on screen; initWeek does not move it, so call
	 * scollToThisWeek to show the current week.
	 */
	int currIndex = -1;// 当前所在的page位置

	private TextView mTxvMonth;
	private TextView mTxvHint;
	private TextView mTxvToday;

	//next week reddot
	private View mNextWeekDot;
	/**
	 * Mirrors the stored cookie so that it is written to storage only on the first next tap.
	 */
	private boolean mIsShowNextWeekDot;
	public WeekScroll(Context context) {
		this(context, null);
	}

	public WeekScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.endurance_week_scorll, this);

		LinearLayout prevWeekButton = (LinearLayout) findViewById(R.id.lnl_e_week_before);
		prevWeekButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToWeek(false);
			}
		});
		
		mNextWeekDot = findViewById(R.id.iv_weekscroll_reddot);
		// Defaults to true, so the dot shows until the cookie has been set to false.
		mIsShowNextWeekDot = OfflineUtil.getBoolCookie("NextWeek_Dot", true);
		if (mIsShowNextWeekDot) {
			mNextWeekDot.setVisibility(View.VISIBLE);
		} else {
			mNextWeekDot.setVisibility(View.GONE);
		}

		LinearLayout nextWeekButton = (LinearLayout) findViewById(R.id.lnl_e_week_after);

		nextWeekButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsShowNextWeekDot) {
					mIsShowNextWeekDot = false;
					OfflineUtil.setCookie("NextWeek_Dot", false);
					mNextWeekDot.setVisibility(View.GONE);
				}
				scrollToWeek(true);
			}
		});

		mWeekView = (LinearLayout) findViewById(R.id.lnl_week);
		mTxvMonth = (TextView) findViewById(R.id.txv_e_date);
		mTxvHint = (TextView) findViewById(R.id.txv_e_day_hit);
		mTxvToday = (TextView) findViewById(R.id.txv_e_today);
		mTxvToday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnToday();
			}
		});
		
		reload();
	}

	public void returnToday() {
		if (mData != null) {
			scollToThisWeek();
			// The today position is an index within the current week, so the child at that index
			// shows today; it falls back to 0, the first child, when no week is the current one.
			// performClick runs the wrapped listener and selects that day.
			View todayDayView = mWeekView.getChildAt(mData.getTodayPosition());
			todayDayView.performClick();
		}
	}

	public void initWeek() {
		mData = WeekData.Inst();

		if (mData != null) {
			try {
				mData.initWeeks();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	private void loadDays(List<Day> days) {
		// Each child view takes the day at its own index, so the list must be at least as long as
		// the number of children; shorter lists leave the page unchanged.
		if (days != null && days.size() >= 7) {
			for (int i = 0; i < mWeekView.getChildCount(); i++) {
				DayView dv = (DayView) mWeekView.getChildAt(i);
				Day d = days.get(i);
				dv.day = d;
				dv.loadView();
			}
		}
	}

	public void reload() {
		currIndex = 0;
		mTodayView = null;
		mSelectedDay = null;
	}

	public void setDayClickListener(final DayView.OnDayClickListener l) {
		mDayClicker = new DayView.OnDayClickListener() {

			@Override
			public void onDayClick(DayView dv) {
				
				if (dv.day != null) {
					// 单击选择
					mSelectedDay = dv;

					mTxvMonth.setText(dv.day.toYearMonth());
					if (dv.isToday()){
						mTxvToday.setVisibility(View.INVISIBLE);
						// When today is selected, its time is raised to at least the value from
						// getToWordsTime, cast to int, and the view is redrawn.
						int t = (int) EnduranceData.getToWordsTime();
						if(dv.day.time < t){
							dv.day.time = t;
							dv.loadView();
						}
					}
					else
						mTxvToday.setVisibility(View.VISIBLE);
					mTxvHint.setText(dv.day.hint);

					l.onDayClick(dv);
				}
			}

		};
		// Only children present now get the listener, so this relies on the layout already being
		// inflated by initView.
		for (int i = 0; i < mWeekView.getChildCount(); i++) {
			((DayView) mWeekView.getChildAt(i)).setOnClickListener(mDayClicker);
		}
	}

	public void updateToday() {
		returnToday();
	}

	public Day getSelectdDay() {
		return mSelectedDay == null ? null : mSelectedDay.day;
	}

	public void setWeekNavVisibility(int visibility) {
		View view = findViewById(R.id.rel_week_nav);
		view.setVisibility(visibility);
	}

	/**
	 * scroll to weeks
	 * 
	 * @param isNext scroll to next or not
	 */
	private void scrollToWeek(boolean isNext) {
		if (mData != null) {
			if (isNext) {
				// On the last page, a toast is shown instead of scrolling, and the same happens on
				// the first page below.
				if (currIndex < mData.weeks.size() - 1) {
					currIndex++;
					scollToIndex(currIndex);
				} else {
					endWeek(isNext);
				}

			} else {
				if (currIndex > 0) {
					currIndex--;
					scollToIndex(currIndex);

				} else {
					endWeek(isNext);
				}
			}
		}
	}
	
	private void endWeek(boolean isNext) {
		Toast.makeText(getContext(), isNext ? "到底了" : "到头了", Toast.LENGTH_SHORT).show();
	}

	private void scollToIndex(int index) {
		if (index >= 0 && index < mData.weeks.size()) {
			List<Day> days = mData.weeks.get(index).getDays();
			loadDays(days);
			if (mSelectedDay != null) {
				// The selected DayView now holds the day at the same position on the new page, so
				// clicking it refreshes the header and reports that day.
				mSelectedDay.performClick();
			}
		}
	}

	public void scollToThisWeek() {
		// This is -1 when no week is the current one; scollToIndex then does nothing, and a next
		// tap moves to page 0.
		int index = mData.getThisWeekPosition();
		currIndex = index;
		scollToIndex(index);
	}

}
