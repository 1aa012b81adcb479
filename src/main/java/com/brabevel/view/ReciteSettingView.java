/*
 * Builds a settings panel that slides into view and holds three sliding switches: sound, night
 * mode and hand direction. Each switch reacts on the first touch down through a GestureDetector.
 * It moves its knob with a TranslateAnimation from getSwitchAnimation and rewrites its label when
 * the animation ends. The state lives in static flags on LocalSetting and Sound. Night mode and
 * direction also call the ReciteViewBase given by setReciteBaseView, which must be set before
 * those switches are touched. toggle slides the view given by setToggleView down by the panel's
 * measured height or back up, showing this panel first and hiding it afterwards.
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
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.hd.HDUtil;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.ReciteViewBase;
import com.brabevel.setting.SettingHelper;
import com.brabevel.sound.Sound;
import com.brabevel.util.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

public class ReciteSettingView extends LinearLayout{
    private View mSoundSwitch;
    private View mBtnSound;
    private TextView mSoundText;

    private View mNightModeSwitch;
    private View mBtnNightMode;
    private TextView mNightModelText;

    private View mSettingBtnDirect;
    private View mSettingDirectSwitch;
    private TextView mSettingDirectText;

    /**
     * Measured widths of a switch track and its knob; their difference is how far the knob
     * travels, for example 100 - 40 = 60 pixels.
     */
    private int mSwitchBgWidth;
    private int mSwitchBtnWidth;
    /**
     * Panel height measured once in the constructor; toggle moves the toggled view by exactly this
     * amount.
     */
    private int mDefaultHeight;
    private ReciteViewBase mViewBase;
    private int mDefaultTop;
    private View mView;
    private GestureDetector mSoundDector;
    private GestureDetector mNightDector;
    private GestureDetector mDetector;
    private GestureDetector mDirectDetector;
    /**
     * Flipped only when a toggle animation ends, so the start and end listeners both see the state
     * from before the toggle.
     */
    private boolean isOpened=false;

    public ReciteSettingView(Context context,AttributeSet attr){
        super(context, attr);
        // Inflated without a parent and then added with -1 (match parent) on both axes, so the
        // layout's own root params are not used.
        View v=LayoutInflater.from(context).inflate(R.layout.layout_recite_setting, null);
        mBtnSound=v.findViewById(R.id.recite_setting_switch_bg_sound);
        mSoundSwitch=v.findViewById(R.id.recite_setting_sound_btn);
        mSoundText=(TextView) v.findViewById(R.id.recite_setting_sound_hint);

        mBtnNightMode=v.findViewById(R.id.recite_setting_switch_bg_nightmode);
        mNightModeSwitch=v.findViewById(R.id.recite_setting_nightmode_btn);
        mNightModelText=(TextView) v.findViewById(R.id.recite_setting_nightmode_hint);

        mSettingBtnDirect=v.findViewById(R.id.recite_setting_switch_bg_direct);
        mSettingDirectSwitch=v.findViewById(R.id.recite_setting_direct_btn);
        mSettingDirectText=(TextView) v.findViewById(R.id.recite_setting_direct_hint);
        addView(v, new ViewGroup.LayoutParams(-1, -1));
        // Measured right after the content is added, so the height is known before the panel is
        // first shown; the panel itself is hidden at the end of the constructor.
        ViewHelper.measureView(this);
        mDefaultHeight=getMeasuredHeight();

        ViewHelper.measureView(mBtnSound);
        mSwitchBgWidth=mBtnSound.getMeasuredWidth();
        ViewHelper.measureView(mSoundSwitch);
        mSwitchBtnWidth=mSoundSwitch.getMeasuredWidth();
        // On HD the direction switch is hidden and its detector and touch listener are never set
        // up, so onSwitchDirect cannot run there.
        if(HDUtil.isHD){
            mSettingBtnDirect.setVisibility(GONE);
        }else{
            if(LocalSetting.lefthand){
                // A zero duration with fill-after puts the knob at the right end at once, matching
                // the saved state without a visible slide.
                mSettingDirectSwitch.startAnimation(getSwitchAnimation(true, 0));
                mSettingDirectText.setText("左手");
            }
            mDirectDetector=new GestureDetector(context, new GestureAdapter() {
                @Override
                public boolean onDown(MotionEvent e) {
                    onSwitchDirect();
                    return true;
                }

            });
            mSettingBtnDirect.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mDirectDetector.onTouchEvent(event);
                }
            });
        }
        if(LocalSetting.nightMode){
            mNightModeSwitch.startAnimation(getSwitchAnimation(true, 0));
            mNightModelText.setText("夜晚");
        }
        // This onDown returns false, so the detector does not consume the down event; the no-op
        // click listener below makes the image clickable, so the image's own touch handling still
        // takes the rest of the gesture.
        mNightDector=new GestureDetector(context, new GestureAdapter() {
            @Override
            public boolean onDown(MotionEvent e) {
                onSwitchNightMode();
                return false;
            }

        });
        OnClickListener nightClick=new OnClickListener() {
            @Override
            public void onClick(View v) {
                //nothing
            }
        };
        // Looked up on this view rather than on the inflated layout; this works because the layout
        // is already a child here.
        ImageView imv=(ImageView) findViewById(R.id.imv_night_bg);
        imv.setOnClickListener(nightClick);
        imv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mNightDector.onTouchEvent(event);
            }
        });

        // Sound off is shown with the knob on the right, so a silent start uses the same instant
        // placement as the other switches.
        if(!Sound.soundOpen){
            mSoundSwitch.startAnimation(getSwitchAnimation(true, 0));
            mSoundText.setText("无声");
        }
        mSoundDector=new GestureDetector(context, new GestureAdapter() {
            @Override
            public boolean onDown(MotionEvent e) {
                onSwitchSound();
                return true;
            }

        });
        mBtnSound.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mSoundDector.onTouchEvent(event);
            }
        });
        // Starts hidden; toggle makes it visible when it opens.
        setVisibility(GONE);
    }

    private boolean onDetector(MotionEvent e1, MotionEvent e2,boolean isRight){
        if(e2.getX()-e1.getX()>30 || e1.getX()-e2.getX()>30){
            return true;
        }
        return false;
    }
    public int getmDefaultHeight() {
        return mDefaultHeight;
    }

    /**
     * No-op base for the detectors: every callback returns false or does nothing, so each switch
     * overrides only onDown and reacts when a finger touches down, not on tap up.
     */
    protected abstract class GestureAdapter implements GestureDetector.OnGestureListener{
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
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

    };
    /**
     * Turning sound off only asks through SettingHelper and passes the answer to mDialogListener;
     * nothing in that branch changes Sound.soundOpen. Turning it on saves the setting, sets the
     * flag, logs the event and slides the knob left.
     */
    private void onSwitchSound(){
        if(Sound.soundOpen){
            SettingHelper.askSoundNo(getContext(),mDialogListener);
        }else{
            LocalSetting.setConfig(LocalSetting.ConfigName.C_HAS_SOUND, true);
            Sound.soundOpen=true;
            Animation anim=getSwitchAnimation(false, 200);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The label is hidden while the knob moves and rewritten once it stops.
                    mSoundText.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSoundText.setText("有声");
                    mSoundText.setVisibility(VISIBLE);
                }
            });
            mSoundSwitch.startAnimation(anim);
            MobclickAgent.onEvent(getContext(), "silentModeOn");
        }
    }

    /**
     * Passes the old left-hand flag to switchDirect before flipping it, then logs and animates
     * with the new value; if setReciteBaseView was never called this throws a
     * NullPointerException.
     */
    private void onSwitchDirect(){
        mViewBase.switchDirect(LocalSetting.lefthand);
        LocalSetting.lefthand=!LocalSetting.lefthand;

        MobclickAgent.onEvent(getContext(), LocalSetting.lefthand?"lefthandModeOn":"lefthandModeOff");
        ActivityUtil.setLefthandStatus();

        // Left-handed puts the knob on the right, the same side the constructor uses for the saved
        // left-hand state.
        Animation anim=getSwitchAnimation(LocalSetting.lefthand, 200);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mSettingDirectText.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSettingDirectText.setVisibility(VISIBLE);
                // The flag is read when the animation ends, so the label shows its value at that
                // moment.
                if(LocalSetting.lefthand){
                    mSettingDirectText.setText("左手");
                }else{
                    mSettingDirectText.setText("右手");
                }

            }
        });
        mSettingDirectSwitch.startAnimation(anim);
    }
    /**
     * Moves only along x and fills after, so the knob stays where it ended. With a track of 100
     * and a knob of 40, isRight true goes 0 → 60 and false goes 60 → 0; a zero duration jumps
     * straight to the end.
     */
    public Animation getSwitchAnimation(boolean isRight, long duration){
        Animation anim=new TranslateAnimation(isRight?0:(mSwitchBgWidth-mSwitchBtnWidth),
                isRight?(mSwitchBgWidth-mSwitchBtnWidth):0, 0, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        return anim;
    }


    /**
     * Records the view's current top as its resting position; if called before layout has run,
     * getTop returns 0.
     */
    public void setToggleView(View view){
        mView=view;
        mDefaultTop=mView.getTop();
    }
    public View getToogleView(){
        return mView;
    }


    public void setReciteBaseView(ReciteViewBase vieBase){
        mViewBase=vieBase;
    }
    /**
     * Throws if setToggleView was not called, and does nothing while this view has an animation
     * attached. When closed the target is mDefaultTop + mDefaultHeight, e.g. 0 + 240 = 240,
     * sliding the view down to expose the panel; when open the target is mDefaultTop again.
     */
    public void toggle(){
        if(mView==null){
            throw new NullPointerException("You should set the content View first.");
        }
        if(getAnimation()==null){
            ResetAnimation animation = new ResetAnimation(mView, isOpened ? mDefaultTop : mDefaultTop + mDefaultHeight);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Made visible before the slide starts, so the panel is exposed while the view
                    // moves down.
                    if(!isOpen()){
                        setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only after the view is back up, while isOpened still holds the old
                    // value.
                    if(isOpen()){
                        setVisibility(GONE);
                    }
                    isOpened=!isOpened;
                }
            });
            mView.startAnimation(animation);
        }
    }
    public boolean isOpen(){
        return isOpened;
    }
    /**
     * Handles the answer of the sound-off dialog: on confirm it slides the knob right and shows
     * the silent label; otherwise the switch stays as it was. It does not touch Sound.soundOpen or
     * the saved setting.
     */
    private SettingHelper.AlertDialogListener mDialogListener=new SettingHelper.AlertDialogListener() {
        @Override
        public void onConfirm(boolean isConfirm) {
            if(isConfirm){
                Animation anim=getSwitchAnimation(true, 200);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mSoundText.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSoundText.setText("无声");
                        mSoundText.setVisibility(VISIBLE);
                    }
                });
                mSoundSwitch.startAnimation(anim);
            }
        }
    };
    /**
     * Animates a view's top by rewriting its margins each frame; the view's layout params must be
     * RelativeLayout.LayoutParams or the cast in applyTransformation fails.
     */
    public class ResetAnimation extends Animation{

        private View mView;
        private int mOriginalTop;
        private int mTargetTop;
        private int mDistance;
        public ResetAnimation(View view,int newTop){
            mView=view;
            mTargetTop=newTop;
            // The start is read when the animation is built, not when it starts running.
            mOriginalTop=view.getTop();
            mDistance=(mTargetTop-mOriginalTop);
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Goes from start to target: with start 0, target 240 and time 0.5, 240 - 240 × 0.5 =
            // 120; time 0 gives the start and time 1 the target.
            int newTop=(int)(mTargetTop-mDistance*(1-interpolatedTime));
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) mView.getLayoutParams();
            params.topMargin=newTop;
            // The bottom margin is set to the negative of the top margin, so the bottom edge moves
            // down by the same amount as the top edge.
            params.bottomMargin=-newTop;
            // Needed on every frame because only the layout params change; without it the new
            // margins would not apply until some later layout pass.
            mView.requestLayout();
        }
    }
    /**
     * Passes the new theme to switchTheme, 1 when turning night mode on and 0 when turning it off,
     * then flips the flag and calls ActivityUtil.setNightModeState.
     */
    private void onSwitchNightMode(){
        mViewBase.switchTheme(LocalSetting.nightMode?0:1);
        LocalSetting.nightMode=!LocalSetting.nightMode;
        ActivityUtil.setNightModeState();
        Animation anim=getSwitchAnimation(LocalSetting.nightMode, 200);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mNightModelText.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNightModelText.setVisibility(VISIBLE);
                if(LocalSetting.nightMode){
                    mNightModelText.setText("夜晚");
                }else{
                    mNightModelText.setText("白天");
                }
                // The eye refresh waits until the knob has stopped and the label has been updated.
                mViewBase.refreshSettingEye();
            }
        });
        mNightModeSwitch.startAnimation(anim);
    }
}
