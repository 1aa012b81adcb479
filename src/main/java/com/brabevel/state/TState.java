/*
 * Holds the learner's stage as a shared static int, mirrored to local settings, and shows a
 * blocking dialog chosen by that stage. localStateChange and localChange are a two-step pair
 * guarded by isLocalChange: the first moves STUDY to RUSH and records a change, and the second
 * moves any stage up to RUSH on to REVIEW. dialogState reads the stage and the stored completion
 * flag to pick the message and buttons. It shows at most one dialog while shouldShow is true.
 */
package com.brabevel.state;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.BookRestart;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.perference.LocalSetting;
import com.brabevel.schedule.Schedule;
import com.brabevel.setting.BookListPop;
import com.brabevel.user.User;

/**
 * The values are ordered. The checks "state <= RUSH" treat STUDY and RUSH, and
 * the unset value 0, as the pre-review stages.
 */
public class TState {
    public static final int STUDY = 1;
    public static final int RUSH = 2;
    public static final int REVIEW = 3;
    public static final int REVIEW_END = 4;

    public static int state = STUDY;
    public static boolean isLocalChange = false;
    public static boolean shouldShow = true;

    /**
     * Parses the stage stored in local settings. It reads storage only and does not update the
     * in-memory state field.
     */
    public static int getLocalState() {
        return Integer.parseInt(LocalSetting.getDefConf(
                LocalSetting.ConfigName.STATE_STATE, 0));
    }

    public static void setLocalState(int i) {
        LocalSetting.setConfig(LocalSetting.ConfigName.STATE_STATE, i);
        TState.state = i;
    }

    public static int getStateChanged() {
        return Integer.parseInt(LocalSetting.getDefConf(
                LocalSetting.ConfigName.STATE_CHANGE, 0));
    }

    public static void setStateChanged(int i) {
        LocalSetting.setConfig(LocalSetting.ConfigName.STATE_CHANGE, i);
    }

    /**
     * This is the second step of the pair and acts only after localStateChange has set the flag.
     * Clearing the flag makes a repeat call do nothing. Example: from STUDY, localStateChange
     * gives RUSH, then this call gives REVIEW; at REVIEW_END it only clears the flag.
     */
    public static void localChange() {
        if (isLocalChange) {
            isLocalChange = false;
            if (TState.state <= RUSH)
                setLocalState(REVIEW);
        }
    }

    /**
     * This is the first step of the pair and acts once until localChange clears the flag. It moves
     * STUDY to RUSH, leaves other stages as they are, and records the change marker 1 each time it
     * acts.
     */
    public static void localStateChange() {
        if (!isLocalChange) {
            isLocalChange = true;
            if (TState.state == STUDY)
                setLocalState(RUSH);
            setStateChanged(1);
        }
    }

    /**
     * Kept so that a dialog still on screen is not stacked with a second one.
     */
    private static AlertDialog sStateDialog;

    /**
     * 根据当前状况展示不同的提示文字
     * @param towords 当前Activity的上下文信息，方便提供对应的点击操作
     */
    public static void dialogState(final Towords towords) {
        String msg;
        String positiveMsg, navigativeMsg, neutralMsg;
        DialogInterface.OnClickListener positiveListener, navigativeListener, neutralListener;
        positiveListener = navigativeListener = neutralListener = null;
        positiveMsg = navigativeMsg = neutralMsg = "";
        final ActivateBookShot activeBookShot = TowordsApp.dataMgr.getActivateBookShot();
        final String activeBookName = activeBookShot.getNameZh();

        // Once a dialog is shown, shouldShow turns false, so later calls do nothing unless other
        // code sets it true again.
        if (shouldShow){
            if (TState.state <= TState.RUSH){
                //如果没有显示过通关弹窗
                if (!Boolean.parseBoolean(LocalSetting.getDefConf(LocalSetting.ConfigName.STATE_COMPLETE_SHOWN, false))){
                    msg = String.format("亲爱的%s，经过%d天，惊天地泣鬼神的努力，你已搞定了“%s”课程，%d个单词全部掌握，为自己鼓掌呐喊吧，你有这个资格", User.name, Schedule.getReciteDayCount(), activeBookName, activeBookShot.getWordCount());
                    positiveMsg = "昭告天下";
                    positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocalSetting.setConfig(LocalSetting.ConfigName.STATE_COMPLETE_SHOWN, true);
                            towords.punch.showCompletePunch();
                        }
                    };
                }
                //如果显示过通关弹窗
                else{
                    msg = "再次祝贺你成功搞定“" + activeBookName + "”！\n" +
                            "你可以选择更换新课程学习，继续拓展词汇量；\n" +
                            "也可以选择清空学习记录，踢回重背，继续巩固易错单词；\n" +
                            "还可以通过单词本，继续自主查漏补缺；";
                    positiveMsg = "更换新课程";
                    positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new BookListPop(towords, towords.mChangeBookListener).show();
                        }
                    };

                    /*
                    * 当前用户已经通关后，查看已经掌握的单词情况
                    */
                    navigativeMsg = "查看已掌握";
                    navigativeListener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Switches the main pager to its page at index 1.
                            towords.mainContents.setCurrentPage(1);
                        }
                    };

                    neutralMsg = "踢回重背";
                    neutralListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new BookRestart(towords).showPop();
                        }
                    };
                }
            }
            else{
                // Any stage past RUSH lands here. The dialog describes the reworked flow and lets
                // the user restart the book, pick a new book, or go on with the review questions.
                msg = "亲爱的" + User.name + "，为强化单词记忆效果，我们深度优化了拓词学习流程：\n"
                        + "1）新增“踢回重背”功能，允许清空学习数据，重新开始学习流程；\n"
                        + "2）“已掌握”功能升级为“单词本”，提供“学习”、“掌握”和“收藏”等分组；\n"
                        + "3）删除“总复习”，已启动用户，可以继续使用，但可能的同步等异常不再维护；";
                positiveMsg = "踢回重背";
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts directly with argument 0, whereas the completed-course branch
                        // above opens the restart popup instead.
                        new BookRestart(towords).localRestartBook(0);
                    }
                };
                neutralMsg = "选择新课程";
                neutralListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BookListPop(towords, towords.mChangeBookListener).show();
                    }
                };
                navigativeMsg = "继续总复习";
                navigativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        towords.startQuestion(true);
                    }
                };
            }

            // If a dialog is still showing, nothing is built and shouldShow stays true, so a later
            // call can still show this one.
            if (sStateDialog == null || !sStateDialog.isShowing()){
                // The dialog is not cancelable, so back or an outside tap cannot close it and the
                // user must choose a button.
                AlertDialog.Builder adb = new AlertDialog.Builder(towords).setCancelable(false).setMessage(msg);
                adb.setPositiveButton(positiveMsg, positiveListener);
                // An empty label means this branch has no such button; the positive button is
                // always added.
                if (!navigativeMsg.equals("")){
                    adb.setNegativeButton(navigativeMsg, navigativeListener);
                }
                if (!neutralMsg.equals("")){
                    adb.setNeutralButton(neutralMsg, neutralListener);
                }
                sStateDialog = adb.create();
                sStateDialog.show();
                shouldShow = false;
            }
        }
    }

}
