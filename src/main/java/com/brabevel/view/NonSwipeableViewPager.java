/*
 * Blocks swipe paging by refusing to intercept or consume any touch, so gestures stay with the
 * pages' own views. It also carries pull-to-refresh logic: init inflates and measures a header and
 * builds a gesture detector. The detector's onScroll adds half the downward drag to the header's
 * top padding and moves mPullState from DONE through PULL_TO_REFRESH to RELEASE_TO_REFRESH as that
 * padding crosses the header height. On UP or CANCEL, onTouched either starts a refresh with the
 * header pinned open or resets it, and ResetAnimimation animates the padding back. mPullState and
 * isRecord are shared by the scroll and release handlers.
 */
package com.brabevel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabevel.R;

public class NonSwipeableViewPager extends ViewPager {

	private static final String TAG = NonSwipeableViewPager.class.getName();

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		 
	}

	public NonSwipeableViewPager(Context context) {
		this(context, null);
	}

	/**
	 * Returning false keeps every gesture with the child views, so a drag never turns the page;
	 * pages change only through calls such as setCurrentItem.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	public OnRefreshListener mRefreshListener;

	private final static int PULL_TO_REFRESH = 0;
	private final static int RELEASE_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	/**
	 * Resting top padding: drags are offset from it and DONE animates back to it.
	 */
	private int mHeaderViewPaddingTop;
	private LinearLayout mHeaderView;
	private GestureDetector mDetector; 

	private ProgressBar mSpinner;
	private ImageView mArrowView;
	private TextView mTipsText;
	private int mPullState = DONE;
	/**
	 * Header's measured height; a top padding at or past it arms RELEASE_TO_REFRESH.
	 */
	private int mPullThreHold;

	private int mHeaderDefaultPaddingTop;

	private RotateAnimation mAnimRotate, mAnimReverseRotate;

	private void init(Context context) {
		initResource(context);
		initAnimation();
	}

	private void initResource(Context context) {
		mHeaderView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_head, null);

		mArrowView = (ImageView) mHeaderView.findViewById(R.id.head_arrow);
		mSpinner = (ProgressBar) mHeaderView.findViewById(R.id.head_circleindent);
		mTipsText = (TextView) mHeaderView.findViewById(R.id.head_tips);


		// getMeasuredHeight below reads whatever this call leaves on the detached header; a
		// never-measured view reports 0, which would put every drag past the threshold.
		ViewHelper.measureView(mHeaderView);

		mHeaderViewPaddingTop = 0;
		mPullThreHold = mHeaderView.getMeasuredHeight();
		mHeaderDefaultPaddingTop = mPullThreHold;// default padding top height
		mDetector = new GestureDetector(context, gestureListener);
	 
	}

	private void initAnimation() {
		// Flips the arrow to -180 degrees about its centre in 100 ms; fill-after keeps it flipped
		// until the reverse animation turns it back.
		mAnimRotate = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimRotate.setInterpolator(new LinearInterpolator());
		mAnimRotate.setDuration(100);
		mAnimRotate.setFillAfter(true);
		mAnimReverseRotate = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimReverseRotate.setInterpolator(new LinearInterpolator());
		mAnimReverseRotate.setDuration(100);
		mAnimReverseRotate.setFillAfter(true);
	}

	private void setHeaderPaddingTop(int height) { 
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), height,
				mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());		
	}

	/**
	 * Only updates the header's visuals; callers set mPullState themselves.
	 */
	private void changeHeaderViewByState(int state) {
		switch (state) {
		case RELEASE_TO_REFRESH:
			mSpinner.setVisibility(View.GONE);
			mTipsText.setVisibility(View.VISIBLE);
			mArrowView.setVisibility(View.VISIBLE);
			mArrowView.clearAnimation();
			mArrowView.startAnimation(mAnimRotate);
			mTipsText.setText(R.string.pull_to_refresh_release_label);
			break;

		case PULL_TO_REFRESH:
			mSpinner.setVisibility(View.GONE);
			mTipsText.setVisibility(View.VISIBLE);
			mArrowView.setVisibility(View.VISIBLE);
			mArrowView.clearAnimation();
			mArrowView.startAnimation(mAnimReverseRotate);
			mTipsText.setText(R.string.pull_to_refresh_pull_label);
			break;

		case REFRESHING:
			// Holds the padding at the header height so the whole header stays visible while
			// refreshing.
			setHeaderPaddingTop(mHeaderDefaultPaddingTop);
			mHeaderView.invalidate();
			mSpinner.setVisibility(View.VISIBLE);
			mArrowView.clearAnimation();
			mArrowView.setVisibility(View.GONE);
			mTipsText.setText(R.string.pull_to_refresh_refreshing_label);
			break;

		case DONE:

			// Animates whenever the padding is at or above rest: with rest 0, a padding of 0 gives
			// -1 < 0 and animates, while -5 skips it.
			if (mHeaderViewPaddingTop -1 < mHeaderView.getPaddingTop()) { 
				ResetAnimimation animation = new ResetAnimimation(mHeaderView,
						mHeaderViewPaddingTop, false);
				animation.setDuration(300); 
				mHeaderView.startAnimation(animation); 
			} 
			mSpinner.setVisibility(View.GONE);
			mArrowView.clearAnimation();
			mArrowView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mArrowView.setVisibility(View.VISIBLE);
			mTipsText.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	private void onRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}
	/**
	 * Moves a view's top padding linearly from its value at construction to targetHeight, keeping
	 * the other paddings as captured then. From 120 to 0, extraHeight is -120, and at
	 * interpolatedTime 0.25 the padding is 0 + 120 * 0.75 = 90.
	 */
	public class ResetAnimimation extends Animation {

		private int viewPaddingLeft,viewPaddingRight,viewPaddingBottom;
		private View view;
		private int originalHeight;
		private int targetHeight;
		private int extraHeight;
		private boolean down;

		protected ResetAnimimation(View view, int targetHeight, boolean down) {
			this.view = view;
			this.viewPaddingLeft = view.getPaddingLeft();
			this.viewPaddingRight = view.getPaddingRight();
			this.viewPaddingBottom = view.getPaddingBottom(); 
			this.targetHeight = targetHeight; 
			this.down = down;
			// Captured here rather than when the animation starts, so build it just before
			// starting it.
			this.originalHeight = view.getPaddingTop();
			this.extraHeight = this.targetHeight - this.originalHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight = (int) (targetHeight - extraHeight
					* (1 - interpolatedTime));
			view.setPadding(this.viewPaddingLeft, newHeight, this.viewPaddingRight, this.viewPaddingBottom);
			view.requestLayout();

		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	private interface OnRefreshListener {
		void onRefresh();
	}
 
	/**
	 * Handles the end of a gesture and hands everything else to the detector; an UP or CANCEL with
	 * no drag recorded falls through to the default branch.
	 */
	private OnTouchEventListener onTouched  = new OnTouchEventListener() {
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean retu=true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isRecord) {  
					requestDisallowInterceptTouchEvent(false); 
					if (mPullState != REFRESHING) {
						// Below the threshold the header collapses; past it a refresh starts and
						// the refresh listener is called; in DONE a header still pushed down is
						// reset.
						if (mPullState == PULL_TO_REFRESH) {
							mPullState = DONE;
							changeHeaderViewByState(mPullState);
						} else if (mPullState == RELEASE_TO_REFRESH) {
							mPullState = REFRESHING;
							changeHeaderViewByState(mPullState);
							onRefresh();
						} else {
							if (mHeaderView.getPaddingTop() > 0) {
								mPullState = DONE;
								changeHeaderViewByState(mPullState);
							}
						}
					}
					// Cleared so the next gesture must scroll downward again before it moves the
					// header.
					isRecord = false;
					break;
				}

			default:
				retu = mDetector.onTouchEvent(event);
				break;
			}

			return retu;
		}

	};

	/**
	 * True from the first downward scroll of a gesture until UP or CANCEL.
	 */
	private boolean isRecord;

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {

		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean retu = true;
			// e1 is the gesture's down event, so this is negative when the finger moved down: down
			// at y 100 and now at 300 gives -200.
			int moveY = (int)(e1.getY() - e2.getY());
			if(mPullState != REFRESHING){
				if (!isRecord && moveY < 0) {

					isRecord = true;
					// Keeps ancestors from stealing the rest of the drag while it moves the
					// header.
					requestDisallowInterceptTouchEvent(true);
				}
				if (isRecord) {
					int paddingTop = mHeaderView.getPaddingTop();
					// Uses the padding from before this event's update, so the state trails the
					// finger by one scroll. Visuals change only when crossing between
					// PULL_TO_REFRESH and RELEASE_TO_REFRESH; leaving DONE only sets the state.
					if (paddingTop < mPullThreHold && paddingTop > mHeaderViewPaddingTop) {
						if (mPullState == RELEASE_TO_REFRESH) {
							changeHeaderViewByState(PULL_TO_REFRESH);
						}
						mPullState = PULL_TO_REFRESH;
					} else if (paddingTop >= mPullThreHold) {
						if (mPullState == PULL_TO_REFRESH) {
							changeHeaderViewByState(RELEASE_TO_REFRESH);
						}
						mPullState = RELEASE_TO_REFRESH;
					}

					// The header moves half as far as the finger: a moveY of -200 gives padding 0
					// + 100 = 100, and integer division truncates toward zero.
					int topPadding = mHeaderViewPaddingTop - moveY/2;
					mHeaderView.setPadding(mHeaderView.getPaddingLeft(), topPadding, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
					mHeaderView.requestLayout();
					mHeaderView.invalidate();
				}else retu = false;
			}else retu = false;
			
			return retu;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};

	private interface OnTouchEventListener {
		boolean onTouchEvent(MotionEvent event);
	}
}
