/*
 * A list row for one recited word, with a detail area that folds open and closed. The constructor
 * inflates grasp_item, gathers its children into a ViewHolder stored as the view tag, wires the
 * sound, favourite and delete buttons, and starts collapsed. The sound and favourite buttons read
 * the ReciteWord from their own tags, while delete uses the public word field. Touches go to a
 * GestureDetector that handles three gestures. A left fling reveals the delete button, a right
 * fling opens the host's sliding pane, and a confirmed tap calls clickListener.
 */
package com.brabevel.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.hd.HDUtil;
import com.brabevel.sound.Sound;

public class GraspItem extends LinearLayout {

    public interface OnToggleListener{
        public void onToggle(boolean isOpen);
    }


    /**
     * The minimum fling distance is in pixels and the minimum speed in pixels per second. Both
     * limits are used in onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private int mExpandHeight;
    private int mDefaultHeight = 62;
    private OnToggleListener mOnToggled;
    private View mViewBg;
    private ViewHolder mHolder;
    /**
     * clickListener must be set before a tap reaches the item, because onSingleTapConfirmed calls
     * it without a null check.
     */
    public View.OnClickListener clickListener;
    public View.OnClickListener delListener;
    public View.OnClickListener swipeListener;
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
    /**
     * Read by the delete button, so it must hold the shown word before that button is pressed.
     */
    public ReciteWord word;
    private Towords _towords;

    public GraspItem(Context context) {
        this(context, null);
    }

    public GraspItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Towords activity. Its slidingPane is used on every touch and
        // fling.
        _towords = (Towords) context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.grasp_item, this);

        mViewBg = findViewById(R.id.grasp_item_bg);
        mHolder = new ViewHolder();
        mHolder.wordBody = (TextView) findViewById(R.id.grasp_item_wordbody);

        mHolder.expandLayout = findViewById(R.id.grid_expand_layout);
        mHolder.soundMark = (TextView) findViewById(R.id.grasp_item_soundmark);
        mHolder.sound = findViewById(R.id.grasp_item_sound);
        mHolder.favView = (ImageView) findViewById(R.id.grasp_item_favourited);
        mHolder.bodyZh = (TextView) findViewById(R.id.grasp_item_bodyzh);
        mHolder.usage = (TextView) findViewById(R.id.grasp_item_usage);
        mHolder.usageZh = (TextView) findViewById(R.id.grasp_item_usagezh);
        mHolder.graspTimes = (TextView) findViewById(R.id.grasp_item_percentage);

        mHolder.dotView = (ImageView) findViewById(R.id.grasp_red_dot);
        mHolder.delView = (TextView) findViewById(R.id.grasp_item_del);

        mHolder.sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ReciteWord comes from the sound view's tag, and an untagged view does
                // nothing. A word without sound shows an explanatory dialog; otherwise it is
                // pronounced from the zip using its polyphone value.
                if (v.getTag() != null) {
                    ReciteWord w = (ReciteWord) v.getTag();
                    if(!w.hasSound) {
                        String hint = "本单词为生僻词或词组，无法提供真人发音";
                        ViewHelper.showDialog(v.getContext(), hint, "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }else{
                        Sound.Inst().pronounceFromZip(w.body, w.polyphone, true);
                    }
                }
            }
        });
        mHolder.favView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    ReciteWord w = (ReciteWord) v.getTag();

                    // The database receives the new state first, then the in-memory flag flips,
                    // then the icon updates. Example: favourite 1 writes false, sets favourite to
                    // 0, and hides the icon while the item is collapsed.
                    TowordsDB.Instance().updateWordFavState(w.wordId, w.favourite != 1);
                    if (w.favourite == 1)
                        w.favourite = 0;
                    else
                        w.favourite = 1;
                    setFavState(w.favourite == 1);
                }
            }
        });
        mHolder.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the reset fails, including when word is null, the failure toast is shown
                    // and delListener is not called.
                    TowordsDB.Instance().resetWord(word.wordId);
                    Toast.makeText(getContext(), word.body + "学习进度已被清零", Toast.LENGTH_SHORT).show();
                    if (delListener != null)
                        delListener.onClick(v);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "踢回重背失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        setTag(mHolder);
        // The item starts collapsed because the expand area is hidden.
        setViewVisibility(GONE);
    }

    public void setFavState(boolean isFav) {
        mHolder.favView.setImageResource(isFav ? R.drawable.gpw_favourited : R.drawable.gpw_unfavourited);

        // 未展开且未收藏时不显示收藏标志
        if (isOpen() || isFav)
            mHolder.favView.setVisibility(View.VISIBLE);
        else
            mHolder.favView.setVisibility(View.GONE);

    }

    public void setOnToggleListener(OnToggleListener l) {
        mOnToggled = l;
    }

    private void setViewVisibility(int visibility) {
        mHolder.expandLayout.setVisibility(visibility);
    }

    public void showDelView(boolean visiable) {
        TextView v = mHolder.delView;
        v.setVisibility(visiable ? VISIBLE : GONE);
        if (visiable) {
            // The delete button slides in from 200 px to its right over 100 ms. The animation's x
            // offset reuses the velocity constant.
            TranslateAnimation anima = new TranslateAnimation(
                    SWIPE_THRESHOLD_VELOCITY, 0, 0, 0);
            anima.setDuration(100);
            v.startAnimation(anima);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        mViewBg.setBackgroundResource(resid);
    }

    private void resetLayout() {
    }

    public void toggle() {
        // Toggling is ignored while an animation is attached to the item. isOpen() still reports
        // the old state when the favourite visibility is set. An unfavourited icon is hidden on
        // closing and shown on opening. The listener is called after the change, so it receives
        // the new state.
        if (getAnimation() == null) {

            if (mHolder.favView.getTag() != null) {
                boolean isFav = ((ReciteWord) mHolder.favView.getTag()).favourite == 1;
                // 展开后收藏标志总是显示，收起后仅在已收藏时显示
                if (isOpen() && !isFav)
                    mHolder.favView.setVisibility(View.GONE);
                else
                    mHolder.favView.setVisibility(View.VISIBLE);

            }
            setViewVisibility(isOpen() ? View.GONE : View.VISIBLE);
            if (mOnToggled != null) {
                mOnToggled.onToggle(this.isOpen());
            }
        }
    }


    public boolean isOpen() {
        return mHolder.expandLayout.getVisibility() == View.VISIBLE;
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Measures the child with an unconstrained width spec. The height is exact when the layout
        // params give a positive height and unspecified otherwise.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public class ViewHolder {
        public TextView wordBody;
        public ImageView favView;
        public TextView soundMark;
        public TextView bodyZh;
        public TextView usage;
        public TextView usageZh;
        public TextView graspTimes;
        public ImageView dotView;
        public View sound;
        public View expandLayout;
        public TextView delView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("TWA", "touch graspitem " + event.getX() + " / " + event.getY());

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d("TWA", "touch fuck ");
        }

        // The item registers itself as the sliding pane's ignoredView before gesture handling.
        // onDown returns true, so the detector keeps receiving the rest of the gesture.
        _towords.slidingPane.ignoredView = this;
        return gestureDetector.onTouchEvent(event);
    }


    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("TWA", "tihui fling");
            try {
                // A left fling needs a horizontal distance above 50 px and a speed above 200 px/s.
                // Example: a fling from x=300 to x=220 at -800 px/s travels 80 px and reveals the
                // delete button. A right fling opens the pane only on non-HD layouts. Any
                // exception is logged, and the method returns false.
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showDelView(true);
                    if (swipeListener != null)
                        swipeListener.onClick(GraspItem.this);
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && !HDUtil.isHD) {
                    _towords.slidingPane.openPane();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This runs only once the double-tap timeout has passed, so it does not fire on the
            // first tap of a double tap.
            clickListener.onClick(GraspItem.this);
            return true;
        }
    }
}
