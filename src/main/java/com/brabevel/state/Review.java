/*
 * Counts the review rounds started in this run and saves that count to local settings. startReview
 * raises the in-memory counter. refreshReview runs once that counter passes the stored count: it
 * refreshes review data in the database and stores the new count.
 */
package com.brabevel.state;

import android.app.ProgressDialog;

import com.brabevel.db.TowordsDB;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;

public class Review {
    public static int nowReviewCount = -1;
    public static ProgressDialog reviewWaitDialgo;

    public static void setReviewCount(int reviewCount){
        TLog.d("总复习", "设置次数 " + reviewCount);
        LocalSetting.setConfig(LocalSetting.ConfigName.REVIEW_COUNT, reviewCount);
    }

    /**
     * 可以获得复习次数
     */
    public static int getReviewCount(){
        return Integer.parseInt(LocalSetting.getDefConf(LocalSetting.ConfigName.REVIEW_COUNT, -1));
    }

    /**
     * 开始式的，记下次数
     */
    public static void startReview(){
        if (nowReviewCount > 0){
            nowReviewCount += 1;
        }else{
            nowReviewCount = 1;
        }
    }

    /**
     * 刷新次数
     */
    public static void refreshReview(){
        // Example: the stored count is 2 and a third start makes the counter 3, so the refresh
        // runs and stores 3.
        if (nowReviewCount > getReviewCount()){
            TowordsDB.Instance().refreshReview(false);
            setReviewCount(nowReviewCount);
        }
    }
}
