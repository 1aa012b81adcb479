/*
 * Drives a schedule dashboard widget made of a target ring with minute text, level and free-time
 * rows, a day progress bar with dates, and an expandable book banner. Construction inflates the
 * layout, caches the child views, wires the click handling and shows sample target values.
 * Expanding the banner shrinks the ring area through toogle(false) and reveals the dates and the
 * square progress bar, and collapsing it restores them. Callers push data through the set methods.
 * Button clicks go to a ScheduleClickListener, which by default only shows toasts.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.view.AnimationAdapter;
import com.brabevel.view.ViewHelper;

/**
 * Compound widget showing the daily target ring, level, free time, a day progress bar and a
 * collapsible book banner. Both constructors inflate the layout and look up the children.
 */
public class ScheduleView extends LinearLayout implements View.OnClickListener {

    /**
     * Full ring size in pixels, captured on the first toogle call; -1 marks it as not yet read.
     */
    private int/*dimension*/mProgressViewSize = -1;
    private View mCircleLayout;
    private ScheduleCircleProgressView mCircleProgress;
    private View mWordsLayout;
    private TextView mWordsTotal;
    private TextView mWordsGrasp;
    private View mTargetLayout;
    private TextView mTargetMinText;
    private View mTargetMinFooter;
    private TextView mTargetMinHeader;
    private View mTargetBtnAdjust;
    private TextView mLevelHeader;
    private TextView mLevelText;
    private View mLevelBtnUpdate;
    private TextView mFreeTowordsHeader;
    private TextView mFreeTowordsText;
    private View mFreeTowordsBtnAdd;
    private View mPunchLayout;
    private ScheduleRadioProgressBar mRadioProgressBar;

    private TextView mTextLearnDay;
    private TextView mTextTotalDay;
    private TextView mTextStartDate;
    private TextView mTextEndDate;

    private View mLayoutBanner;
    private View mBannerSwitch;
    private View mBannerSwitchIndicate;
    private TextView mTextBookName;
    private ScheduleSquareProgressBar mSquareProgressBar;

    /**
     * Original text sizes in pixels, captured together with mProgressViewSize so the compact state
     * can scale them down and the open state can restore them.
     */
    private float mHeaderTextSize;
    private float mMinTextSize;
    /**
     * Banner height read from its layout params after measuring; the switch treats this value as
     * closed and anything else as open.
     */
    private int mBannerDefaultHeight;
    private int mLayoutProgressBarWidth;

    /**
     * Flipped by the target text and punch handlers; only the punch handler passes it on to
     * toogle.
     */
    private boolean isOpen = true;

    public ScheduleView(Context context) {
        super(context, null);

        createView(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createView(context);
    }

    /**
     * Inflates the layout into this view itself, so findView can then reach the children with
     * findViewById; both constructors depend on this order.
     */
    private void createView(Context context){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_schedule_progress, this);

        findView();
    }

    private void findView(){
        mCircleLayout = findViewById(R.id.schedule_layout_target);
        mCircleProgress =
                (ScheduleCircleProgressView) findViewById(R.id.schedule_view_circle_progress);
        mPunchLayout = findViewById(R.id.schedule_layout_punch);
        mTargetLayout = findViewById(R.id.schedule_layout_target_content);
        mTargetMinText = (TextView) findViewById(R.id.schedult_target_min);
        mTargetMinFooter = findViewById(R.id.schedule_target_min_footer);
        mTargetMinHeader = (TextView) findViewById(R.id.schedule_target_min_header);
        mTargetBtnAdjust = findViewById(R.id.schedule_target_btn);

        mLevelHeader = (TextView) findViewById(R.id.schedule_user_level_header);
        mLevelText = (TextView) findViewById(R.id.schedule_user_level);
        mLevelBtnUpdate = findViewById(R.id.schedule_btn_level_update);

        mFreeTowordsHeader = (TextView) findViewById(R.id.schedule_towords_time_header);
        mFreeTowordsText = (TextView) findViewById(R.id.schedule_towords_time);
        mFreeTowordsBtnAdd = findViewById(R.id.schedule_btn_towords_time_add);

        mWordsLayout = findViewById(R.id.schedule_layout_words_info);
        mWordsTotal = (TextView) findViewById(R.id.schedule_words_total_count);
        mWordsGrasp = (TextView) findViewById(R.id.schedule_words_grasp_count);

        mRadioProgressBar = (ScheduleRadioProgressBar) findViewById(R.id.schedule_layout_progress_bar);
        mTextLearnDay = (TextView) findViewById(R.id.schedule_progress_bar_txt_learn_day);
        mTextTotalDay = (TextView) findViewById(R.id.schedule_progress_bar_txt_total_day);
        mTextStartDate = (TextView) findViewById(R.id.schedule_progress_bar_txt_start_day);
        mTextEndDate = (TextView) findViewById(R.id.schedule_progress_bar_txt_end_day);

        mLayoutBanner = findViewById(R.id.schedule_layout_banner);
        mBannerSwitch = findViewById(R.id.btn_shedule_banner_switch);
        mBannerSwitchIndicate = findViewById(R.id.schedule_banner_indicate);
        mTextBookName = (TextView) findViewById(R.id.schedule_book_name);
        mSquareProgressBar = (ScheduleSquareProgressBar) findViewById(R.id.schedule_square_progress_bar);


        // The banner is measured before its layout params height is read and kept as the closed
        // height.
        ViewHelper.measureView(mLayoutBanner);
        mBannerDefaultHeight = mLayoutBanner.getLayoutParams().height;

        mBannerSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A height equal to the default means closed: request twice that height over 200
                // and switch the content once the animation ends. Otherwise request the default
                // height and switch the content as soon as the shrink starts.
                if (mLayoutBanner.getLayoutParams().height == mBannerDefaultHeight) {
                    ViewHelper.toggleViewHeight(mLayoutBanner, mBannerDefaultHeight * 2, 200, new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            onBannerOpen();
                        }
                    });
                } else {
                    ViewHelper.toggleViewHeight(mLayoutBanner, mBannerDefaultHeight, 200, new AnimationAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            onBannerClose();
                        }
                    });
                }
            }
        });

        // Only shows a toast and flips isOpen; it does not call toogle, so the ring layout stays
        // as it is.
        mTargetMinText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "Target", Toast.LENGTH_SHORT).show();
                isOpen = !isOpen;
            }
        });

        // These three buttons share this view's onClick, which tells them apart by identity.
        mLevelBtnUpdate.setOnClickListener(this);
        mFreeTowordsBtnAdd.setOnClickListener(this);
        mTargetBtnAdjust.setOnClickListener(this);

        // Sample values: 24 * 360 / 25 = 345, below the 360 cap, so the target text is shown
        // rather than the punch area.
        setTarget(25, 24, true);
    }

    /**
     * Shrinks the ring area, points the indicator downward and swaps the book name for the start
     * and end dates and the square progress bar.
     */
    private void onBannerOpen() {

        toogle(false);

        mBannerSwitchIndicate.setBackgroundResource(R.drawable.progress_downarrow);
        mTextBookName.setVisibility(View.GONE);
        mTextStartDate.setVisibility(View.VISIBLE);
        mTextEndDate.setVisibility(View.VISIBLE);
        mSquareProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of onBannerOpen: restores the full ring area and the up arrow, and shows only the
     * book name.
     */
    private void onBannerClose() {

        toogle(true);

        mBannerSwitchIndicate.setBackgroundResource(R.drawable.progress_uparrow);
        mTextBookName.setVisibility(View.VISIBLE);
        mTextStartDate.setVisibility(View.GONE);
        mTextEndDate.setVisibility(View.GONE);
        mSquareProgressBar.setVisibility(View.GONE);
    }

    /**
     * Switches the top area between the full layout (true) and the compact layout (false). The
     * first call caches the ring width and the two text sizes. getWidth returns 0 before layout,
     * so the first call must come after layout, or 0 is cached for good.
     */
    public void toogle(boolean isOpen){
        if(mProgressViewSize == -1){
            mProgressViewSize = mCircleLayout.getWidth();
            mHeaderTextSize = mTargetMinHeader.getTextSize();
            mMinTextSize = mTargetMinText.getTextSize();
        }

        // The open state restores the cached sizes and shows the footer, the adjust, update and
        // add buttons, and the word counts.
        if(isOpen) {
            mTargetMinFooter.setVisibility(View.VISIBLE);
            mTargetBtnAdjust.setVisibility(View.VISIBLE);

            mLevelBtnUpdate.setVisibility(View.VISIBLE);

            mFreeTowordsBtnAdd.setVisibility(View.VISIBLE);

            mCircleLayout.getLayoutParams().width = mProgressViewSize;
            mCircleLayout.getLayoutParams().height = mProgressViewSize;
            mTargetMinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize);
            mTargetMinHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderTextSize);

            mWordsLayout.setVisibility(View.VISIBLE);
        } else {
            mTargetMinFooter.setVisibility(View.GONE);
            mTargetBtnAdjust.setVisibility(View.GONE);

            mLevelBtnUpdate.setVisibility(View.GONE);

            mFreeTowordsBtnAdd.setVisibility(View.GONE);

            // The compact size multiplies before dividing in ints: a 201 px ring gives 201 * 4 =
            // 804, then 804 / 5 = 160 px. Text sizes scale by 0.8 in float.
            mCircleLayout.getLayoutParams().width = mProgressViewSize * 4/5;
            mCircleLayout.getLayoutParams().height = mProgressViewSize * 4/5;
            mTargetMinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize * 4.f / 5);
            mTargetMinHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderTextSize * 4.f / 5);

            mWordsLayout.setVisibility(View.GONE);
        }

        mCircleLayout.invalidate();
    }

    /**
     * Maps progress toward targetTime onto degrees for the ring, which is labelled with
     * currentTime. targetTime must be non-zero, because integer division by zero throws
     * ArithmeticException.
     */
    public void setTarget(int targetTime, int currentTime, boolean isToday){
        // Integer math truncates: 10 of 30 gives 3600 / 30 = 120. Only the upper end is clamped,
        // so reaching or passing the target yields 360.
        int pos = currentTime * 360 / targetTime;
        if(pos > 360)
            pos = 360;
        mCircleProgress.setProgress(pos, String.valueOf(currentTime));
        mTargetMinText.setText(String.valueOf(targetTime));

        if(isToday) {
            mTargetMinText.setTextColor(getResources().getColor(R.color.schedule_blue));
            mTargetMinHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
        } else {
            mTargetMinText.setTextColor(getResources().getColor(R.color.schedule_grey));
            mTargetMinHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
        }

        // At a full ring the punch area replaces the target content, which is made INVISIBLE so it
        // keeps its space. The punch click listener is attached only in this state and cleared
        // otherwise.
        if(pos == 360){
            mPunchLayout.setVisibility(View.VISIBLE);
            mTargetLayout.setVisibility(INVISIBLE);

            mPunchLayout.setOnClickListener(mPunchListener);

        } else {
            mPunchLayout.setVisibility(INVISIBLE);
            mTargetLayout.setVisibility(VISIBLE);

            mPunchLayout.setOnClickListener(null);
        }
    }

    /**
     * Shows a toast, flips isOpen and applies it through toogle, then reports the punch to
     * mClickListener.
     */
    private View.OnClickListener mPunchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getContext(), "Punch", Toast.LENGTH_SHORT).show();
            isOpen = !isOpen;
            toogle(isOpen);

            mClickListener.onPunch(v);
        }
    };

    /**
     * isToday picks blue, otherwise grey, for both the level value and its header.
     */
    public void setLevel(String level, boolean isToday){
        mLevelText.setText(level);

        if(isToday) {
            mLevelText.setTextColor(getResources().getColor(R.color.schedule_blue));
            mLevelHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
        } else {
            mLevelText.setTextColor(getResources().getColor(R.color.schedule_grey));
            mLevelHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
        }
    }

    /**
     * Same colour rule as setLevel, applied to the free-time value and its header.
     */
    public void setFreeTowordsTime(int time, boolean isToday) {
        mFreeTowordsText.setText(String.valueOf(time));

        if(isToday) {
            mFreeTowordsText.setTextColor(getResources().getColor(R.color.schedule_blue));
            mFreeTowordsHeader.setTextColor(getResources().getColor(R.color.schedule_blue));
        } else {
            mFreeTowordsText.setTextColor(getResources().getColor(R.color.schedule_grey));
            mFreeTowordsHeader.setTextColor(getResources().getColor(R.color.schedule_grey));
        }
    }

    /**
     * Feeds the day counts to the bar and inserts them into fixed label templates. The date
     * strings are shown as given and become visible only while the banner is open.
     */
    public void setDate(int learnDay, int totalDay, String startDate, String endDate) {
        mRadioProgressBar.setDay(learnDay, totalDay);
        mTextLearnDay.setText(String.format("已学习%d天", learnDay));
        mTextTotalDay.setText(String.format("还需%d天", totalDay));
        mTextStartDate.setText(startDate);
        mTextEndDate.setText(endDate);
    }

    /**
     * The argument order differs from the bar's method: totalCount is passed before graspCounts
     * and learnCounts.
     */
    public void setStudyInfo(String bookName, int graspCounts, int learnCounts, int totalCount) {
        mSquareProgressBar.setScheduleBookInfo(bookName, totalCount, graspCounts, learnCounts);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped when the listener has been set to null.
        if(mClickListener != null) {
            if (v == mFreeTowordsBtnAdd) {
                mClickListener.onChangeFreeTowordsTime(v);
            } else if (v == mLevelBtnUpdate) {
                mClickListener.onLevelUpdate(v);
            } else if (v == mTargetBtnAdjust) {
                mClickListener.onChangeTargetDate(v);
            }
        }
    }

    /**
     * Replaces the default toast-only listener.
     */
    public void setOnScheduleClickListener(ScheduleClickListener l) {
        mClickListener = l;
    }

    /**
     * Default handlers only show toasts, so clicks have a visible effect before any listener is
     * set.
     */
    private ScheduleClickListener mClickListener = new ScheduleClickListener() {
        @Override
        public void onPunch(View v) {
            Toast.makeText(getContext(), "Punch", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLevelUpdate(View v) {
            Toast.makeText(getContext(), "Update", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChangeTargetDate(View v) {
            Toast.makeText(getContext(), "TargetDate", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChangeFreeTowordsTime(View v) {
            Toast.makeText(getContext(), "Free", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Callbacks for the punch area and the three buttons, each given the clicked view.
     */
    public interface ScheduleClickListener{
        void onPunch(View v);
        void onLevelUpdate(View v);
        void onChangeTargetDate(View v);
        void onChangeFreeTowordsTime(View v);
    }

}
