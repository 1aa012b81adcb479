/*
 * A compound view that inflates arc_menu, which holds an ArcLayout of items and a control button.
 * Releasing a touch on the control toggles the ArcLayout unless it is animating. A click on an
 * item goes through ArcLayout.switchState with a callback. That callback marks the item selected,
 * swaps the control's background and runs the caller's listener. An item must carry an ItemInfo
 * tag for the selection to apply.
 */
package com.brabevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brabevel.R;
import com.brabevel.grasp.WordsBookResParser;

public class ArcMenu extends RelativeLayout {

    private ArcLayout mArcLayout;
    /**
     * The field is static, so the selected index is shared by every ArcMenu instance. It is
     * written in onArcItemSelected.
     */
    private static int mSelected = 0;
    private ViewGroup mControlLayout;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.arc_menu, this);

        mArcLayout = (ArcLayout) findViewById(R.id.item_layout);
        mControlLayout = (ViewGroup) findViewById(R.id.control_layout);
        mControlLayout.setClickable(true);
        mControlLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP toggles the menu. Returning false lets the clickable control
                // handle the event as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mArcLayout.isAnimating()) {
                        mArcLayout.switchState(true);
                    }
                }
                return false;
            }
        });
    }

    public boolean isExpanded(){
        return mArcLayout.isExpanded();
    }

    public void switchState(){
        mArcLayout.switchState(true);
    }

    /**
     * Items start INVISIBLE. Their listener is wrapped so that every click goes through
     * ArcLayout.switchState, which receives the selection callback.
     */
    public void addItem(View item, View.OnClickListener onClickListener) {
        mArcLayout.addView(item);
        item.setVisibility(View.INVISIBLE);
        item.setOnClickListener(getItemClickListener(onClickListener));
    }

    /**
     * 
     * @param view
     * @description 在extendLayout列表中负责显示selected状态背景的
     */
    public void onArcItemSelected(View view) {
        // Views without a tag are ignored. A tag that is not an ItemInfo throws
        // ClassCastException.
        if(view.getTag() != null){
            ItemInfo item = (ItemInfo) view.getTag();
            mArcLayout.setItemSelected(item.index);
            mSelected = item.index;

            mControlLayout.setBackgroundResource(item.getButtomBgId());
        }
    }

    /**
     * 
     * @description 设置arc_extend_item的监听器。每一个listener负责的就是源码arc_item_selected的
     *              onclick里面的内容
     */
    private View.OnClickListener getItemClickListener(final View.OnClickListener listener) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View viewClicked) {
                mArcLayout.switchState(true, viewClicked, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking the item that is already selected, or an item with no listener,
                        // only toggles the layout. The selection is left unchanged.
                        if (!viewClicked.isSelected() && listener != null) {
                            onArcItemSelected(viewClicked);
                            listener.onClick(viewClicked);
                        }
                    }
                });
            }
        };
    }

    /**
     * Maps a menu position to its control and circle background resources through
     * WordsBookResParser.
     */
    public static class ItemInfo {
        public int index;

        public ItemInfo(int index) {
            this.index = index;
        }

        public int getButtomBgId() {
            return WordsBookResParser.ArcMenuBgResources.getButtomBgResources(this.index);
        }

        public int getCircleBgId() {
            return WordsBookResParser.ArcMenuBgResources.getCircleBgResources(this.index);
        }
    }

}
