/*
 * A pull-to-refresh container: it inflates a header-and-body layout into itself and hides the
 * header by giving it a negative top padding equal to its measured height. dispatchTouchEvent
 * sends every event to onTouched first. onTouched feeds the GestureDetector, whose onScroll
 * records a downward pull, cancels the children and moves mPullState between PULL_To_REFRESH and
 * RELEASE_To_REFRESH. On ACTION_UP or ACTION_CANCEL the state becomes DONE, which animates the
 * header shut with ResetAnimimation, or REFRESHING, which calls the listener. The caller ends a
 * refresh with onRefreshComplete. mPullState, isRecorded and mPressedDown are shared by these
 * paths.
 */
package com.brabevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.logs.TDebug;

public class PullToRefreshView extends FrameLayout {

	private static final String TAG = PullToRefreshView.class.getSimpleName();
	
	// pull state
	private static final int PULL_To_REFRESH = 0;
	private static final int RELEASE_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	
	/**
	 * Starts at DONE. During a recorded pull it changes only to PULL_To_REFRESH or
	 * RELEASE_To_REFRESH. It becomes REFRESHING on release or through clickRefresh or
	 * onRefreshing, and returns to DONE on onRefreshComplete or release.
	 */
	private int mPullState = DONE;
	private int mPullThreshold;//height threshold between pull to refreshing and release to refreshing
	private int mHeaderViewPaddingTop;//headerView's paddingTop while rolling out
	private int mHeaderOrgPaddingTop;//headerView's original and minimum paddingTop
	private boolean mPressedDown;//true only when press down on body view
	public OnRefreshListener refreshListener;
	
	// UI
	private View mContentView;
	private LinearLayout mHeaderView;
	private ProgressBar mSpinner;
	private ListView mRankYesterday, mRankWeek;;
	private LayoutInflater inflater;
	private FrameLayout mFrameView;
	private TextView mTipsText, mSubTips;
	private ImageView mArrowMask;
	private FrameLayout bodyView;
	private int mArrowMaskHeight;
	
	// animations
	private RotateAnimation animRotate, animReverseRotate;
	
	/**
	 * Set by onScroll when a downward pull starts and cleared on ACTION_UP or ACTION_CANCEL. While
	 * it is true, dispatchTouchEvent passes nothing to the children.
	 */
	private boolean isRecorded;
	
	private GestureDetector gestureDetector;
	
	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * The content view is stored before init so that initPullHeader can add it to the body frame.
	 */
	public PullToRefreshView(Context context, View contentView, OnRefreshListener listener) {
		super(context);
		mContentView = contentView;
		refreshListener = listener;
		init(context);
	}
	
	public PullToRefreshView(Context context) {
		this(context, null);
	}
	
	/**
	 * Field initializers such as gestureListener have already run when a constructor reaches this
	 * call, so the detector gets a non-null listener.
	 */
	private void init(Context context) {
		TDebug.d("pulltoref init 0");
		initArrowAnimation();
		TDebug.d("pulltoref init 1");
		initPullHeader(context);
		TDebug.d("pulltoref init 2");
		gestureDetector = new GestureDetector(context, gestureListener);
		TDebug.d("pulltoref init 3");
	}
	
	private void initPullHeader(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout and returns the root, so mFrameView is
		// this view itself.
		mFrameView = (FrameLayout) inflater.inflate(R.layout.pull_to_refresh_head, this);
		mHeaderView = (LinearLayout) mFrameView.findViewById(R.id.pull_header);
		mArrowMask = (ImageView) mHeaderView.findViewById(R.id.head_arrow_mask);
		mSpinner = (ProgressBar) mHeaderView.findViewById(R.id.head_circleindent);
		mTipsText = (TextView) mHeaderView.findViewById(R.id.head_tips);
		mSubTips = (TextView) mHeaderView.findViewById(R.id.head_update_tips);
		bodyView = (FrameLayout) mFrameView.findViewById(R.id.pullrefresh_content);
		if (mContentView != null)
			bodyView.addView(mContentView);
		// Measuring before any layout pass makes the measured heights readable below.
		ViewHelper.measureView(mFrameView);
		ViewHelper.measureView(mHeaderView);
		ViewHelper.measureView(mArrowMask);
		mArrowMaskHeight = mArrowMask.getMeasuredHeight();
		mHeaderViewPaddingTop = mHeaderView.getPaddingTop();
		mPullThreshold = 0;
		// The header's full measured height is stored here. A top padding of minus this value
		// pushes the whole header above the view's top edge.
		mHeaderOrgPaddingTop = mHeaderView.getMeasuredHeight();
		setHeaderPaddingTop(-mHeaderOrgPaddingTop);
		
		// findViewById returns null when the layout lacks these ids, which is why onTouched checks
		// them for null.
		mRankYesterday = (ListView) mFrameView.findViewById(R.id.slv_rank_week);
		mRankWeek = (ListView) mFrameView.findViewById(R.id.slv_rank_month);
	}
	
	public void setSubTitle(String hint){
		mSubTips.setText(hint);
	}
	
	/**
	 * Only the top padding changes, and the body margin and arrow mask are then updated to match
	 * it.
	 */
	private void setHeaderPaddingTop(int paddingTop) {
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), paddingTop, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
		adjustBodyHeight(paddingTop);
	}
	
	/**
	 * The bottom margin is 0 when the header is hidden and minus the header height when it is
	 * fully shown. percentage is the shown fraction of the header, capped at 1 and reduced by 0.1
	 * when above 0.1. With a height of 60 and padding -30, percentage goes from 0.5 to 0.4, so the
	 * mask's top padding is 0.6 times mArrowMaskHeight.
	 */
	private void adjustBodyHeight(int paddingTop) {
		((LinearLayout.LayoutParams)bodyView.getLayoutParams()).bottomMargin = -mHeaderOrgPaddingTop - paddingTop;
		float percentage = (float)(mHeaderOrgPaddingTop + paddingTop) / (float)mHeaderOrgPaddingTop;
		if (percentage >= 1.0f) {
			percentage = 1.0f;
		} else if (percentage > 0.1) {
			percentage -= 0.1;
		}
		mArrowMask.setPadding(0, (int)((float)mArrowMaskHeight*(1-percentage)), 0, 0);
	}
	
	/**
	 * Both are 100 ms linear half turns about the image's centre. setFillAfter keeps the final
	 * angle once an animation ends.
	 */
	private void initArrowAnimation() {
		animRotate = new RotateAnimation(0, -180, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animRotate.setInterpolator(new LinearInterpolator());
		animRotate.setDuration(100);
		animRotate.setFillAfter(true);
		
		animReverseRotate = new RotateAnimation(-180, 0, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animReverseRotate.setInterpolator(new LinearInterpolator());
		animReverseRotate.setDuration(100);
		animReverseRotate.setFillAfter(true);
	}
	
	private interface OnTouchEventListener{
		boolean onTouchEvent(MotionEvent event);
	}
	
	
	private OnTouchEventListener onTouched = new OnTouchEventListener() {
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;
			boolean inListView=false;
			boolean inListView1=false;
			// The list flags are computed only on ACTION_DOWN. For any other action they stay
			// false, so the test below passes.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				 if (mRankWeek != null) {
					 int[] location = new int[2];
					 mRankWeek.getLocationOnScreen(location);
					 // Only the X coordinate is compared, against the list's left edge on screen
					 // plus its getRight value.
					 if((location[0] < event.getX() && event.getX() < mRankWeek.getRight()+location[0]))
					 {
						 inListView = true;
					 }
				}
				if (mRankYesterday != null) {
					 int[] location = new int[2];
					 mRankYesterday.getLocationOnScreen(location);
					 if((location[0] < event.getX() && event.getX() < mRankYesterday.getRight()+location[0]))
					 {
						 inListView1 = true;
					 }
				}
			}
		 	//如果当前落点在未滚动到顶部的listview上，则不consumed   
			 if ((mPullState != DONE) 
					 || ((!inListView || (mRankWeek.getFirstVisiblePosition() == 0)) 
					 && (!inListView1 || (mRankYesterday.getFirstVisiblePosition() == 0)))) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPressedDown = true;
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// A recorded pull ends here. Releasing in PULL_To_REFRESH collapses the
						// header, while releasing in RELEASE_To_REFRESH starts a refresh.
						if (isRecorded) {
							requestDisallowInterceptTouchEvent(false);
							if (mPullState != REFRESHING) {
								if (mPullState == PULL_To_REFRESH) {
									mPullState = DONE;
									changeHeaderViewByState(mPullState);
								} else if (mPullState == RELEASE_To_REFRESH) {
									mPullState = REFRESHING;
									changeHeaderViewByState(mPullState);
									onRefresh();
								} else if (mHeaderView.getPaddingTop() > 0) {
									mPullState = DONE;
									changeHeaderViewByState(mPullState);
								}
							}
							isRecorded = false;
							consumed = true;
						}
						break;
					default:
						break;
				}
				// The detector gets only events that did not end a pull.
				if (!consumed) {
					consumed = gestureDetector.onTouchEvent(event);
				}
			 }
			return consumed;
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean consumed = true;
			int deltaY = 0;
			if (e1 != null && e2 != null) {
				// A negative deltaY means the finger has moved down since the down event.
				deltaY = (int)(e1.getY() - e2.getY());
			} else {
				// Without both events, the result is whether a pull is already in progress.
				return isRecorded;
			}
			if (mPullState != REFRESHING) {
				// mPressedDown is cleared after the first scroll. A pull can therefore start only
				// if that first scroll of a gesture begun here moves downward.
				if (mPressedDown && (!isRecorded) && (deltaY < 0)) {
					isRecorded = true;
					// The children had the press: they get a cancel, as the pull takes the rest of
					// the gesture.
					MotionEvent cancel = MotionEvent.obtain(e2);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					PullToRefreshView.super.dispatchTouchEvent(cancel);
					cancel.recycle();
					// This stops ancestors from intercepting the rest of the pull.
					requestDisallowInterceptTouchEvent(true);
					if (refreshListener != null) {
						refreshListener.onStartPull();
					}
				}
				mPressedDown = false;
				if (isRecorded) {
					final int maxPullingY = 20;
					// With a header height of 60, the first scroll gives y = -60 + 20 = -40, which
					// means PULL_To_REFRESH. The padding is then set to 20, so the next scroll
					// gives y = 40 >= 0, which means RELEASE_To_REFRESH.
					int y = mHeaderView.getPaddingTop() + maxPullingY;
					// 当header完全收回，小幅上下移动都不改变mPullState
					if ((y < mPullThreshold) && (y > -mHeaderOrgPaddingTop)) {
						if (mPullState == RELEASE_To_REFRESH) {
							changeHeaderViewByState(PULL_To_REFRESH);
						}
						mPullState = PULL_To_REFRESH;
					} else if (y >= mPullThreshold) {
						if (mPullState == PULL_To_REFRESH) {
							changeHeaderViewByState(RELEASE_To_REFRESH);
						}
						mPullState = RELEASE_To_REFRESH;
					}

					// The padding is fixed at 20 through setPadding, so adjustBodyHeight is not
					// called for the drag.
					if (maxPullingY >= -mHeaderOrgPaddingTop) {
						// 拉动时把headerView的paddingTop设为固定值
						mHeaderView.setPadding(mHeaderView.getPaddingLeft(), maxPullingY, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
						mHeaderView.invalidate();
					}
				} else {
					consumed = false;
				}
			} else {
				consumed = false;
			}
			return consumed;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	/**
	 * While a pull is recorded, every event stops here and children never receive it, including
	 * the ACTION_UP that ends the pull; they got an ACTION_CANCEL when the pull was recorded.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!onTouched.onTouchEvent(event) && (!isRecorded)) {
			return super.dispatchTouchEvent(event);
		} else {
			return true;
		}
	}
	
	/**
	 * Shows the refreshing header without calling the listener, unlike clickRefresh.
	 */
	public void onRefreshing() {
		mPullState = REFRESHING;
		changeHeaderViewByState(mPullState);
	}
	
	private void changeHeaderViewByState(int state) {
		switch (state) {
			case RELEASE_To_REFRESH:
				mSpinner.setVisibility(View.GONE);
				mTipsText.setVisibility(View.VISIBLE);
				mTipsText.setText(R.string.pull_to_refresh_release_label);
				break;
			case PULL_To_REFRESH:
				mSpinner.setVisibility(View.GONE);
				mTipsText.setVisibility(View.VISIBLE);
				mTipsText.setText(R.string.pull_to_refresh_pull_label);
				break;
			case REFRESHING:
				// Restores the top padding the layout gave the header, read before it was
				// collapsed.
				setHeaderPaddingTop(mHeaderViewPaddingTop);
				mHeaderView.invalidate();
				mSpinner.setVisibility(View.VISIBLE);
				mTipsText.setText(R.string.pull_to_refresh_refreshing_label);
				break;
			case DONE:
				// True for any padding at or above minus the header height, that is, any header
				// not fully hidden.
				if ((-mHeaderOrgPaddingTop - 1) < mHeaderView.getPaddingTop()) {
					ResetAnimimation resetAnimation = new ResetAnimimation(mHeaderView, -mHeaderOrgPaddingTop, false);
					// The duration scales with the shown part of the header and is capped at 300
					// ms when the padding is above zero. With a height of 60 and padding -30, it
					// is 30 * 300 / 60 = 150 ms.
					resetAnimation.setDuration(mHeaderView.getPaddingTop() > 0 ? 300 : (mHeaderOrgPaddingTop+mHeaderView.getPaddingTop())*300/mHeaderOrgPaddingTop);
					mHeaderView.startAnimation(resetAnimation);
				}
				mSpinner.setVisibility(View.GONE);
				mTipsText.setText(R.string.pull_to_refresh_pull_label);
				break;
			}
	}
	
	public void clickRefresh() {
		mPullState = REFRESHING;
		changeHeaderViewByState(mPullState);
		onRefresh();
	}
	
	public boolean isRefreshing() {
		return REFRESHING == mPullState;
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}
	
	/**
	 * The text argument is not used.
	 */
	public void onRefreshComplete(String text) {
		onRefreshComplete();
	}
	
	public void onRefreshComplete() {
		mPullState = DONE;
		changeHeaderViewByState(mPullState);
	}
	
	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
	
	/**
	 * Measures a view outside layout. A missing LayoutParams is treated as MATCH_PARENT by
	 * WRAP_CONTENT.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The parent spec of 0 means the width is not bounded by a real parent size.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly. Otherwise the height is unspecified, so the
		// view takes its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	public interface OnRefreshListener {
		public void onRefresh();
		
		public void onStartPull();
	}
	
	/**
	 * Animates a view's top padding from its current value to targetHeight, keeping the other
	 * paddings.
	 */
	public class ResetAnimimation extends Animation {
		
		private View view;
		private int viewPaddingLeft;
		private int viewPaddingRight;
		private int viewPaddingBottom;
		private int targetHeight;
		private boolean down;
		private int originalHeight;
		private int extraHeight;

		protected ResetAnimimation(View view, int targetHeight, boolean down) {
			this.view = view;
			viewPaddingLeft = view.getPaddingLeft();
			viewPaddingRight = view.getPaddingRight();
			viewPaddingBottom = view.getPaddingBottom();
			this.targetHeight = targetHeight;
			this.down = down;
			originalHeight = view.getPaddingTop();
			extraHeight = this.targetHeight - originalHeight;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// At time 0 this gives the original padding, and at time 1 the target. Going from 20
			// to -60 makes extraHeight -80, so halfway gives -60 + 40 = -20.
			int newHeight = (int) (targetHeight - extraHeight * (1 - interpolatedTime));
			view.setPadding(viewPaddingLeft, newHeight, viewPaddingRight, viewPaddingBottom);
			view.requestLayout();
			// Keeps the body margin and arrow mask in step with the padding on each frame.
			adjustBodyHeight(newHeight);
		}
	}
}
