/*
 * Holds the active book's state in static fields that other code reads directly: its id, a plan
 * date text and a new-book flag. init copies the id and review count from an ActivateBookShot. The
 * two setPlanDate overloads move the plan date between planDateText and the "planDate" key of the
 * online schedule JSON kept in LocalSetting.
 */
package com.brabevel.book;

import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.perference.LocalSetting;
import com.brabevel.schedule.Schedule;
import com.brabevel.state.Review;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.DateUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Book
{
    public static int id;
    public static Map bookjson = null;
    public static String planDateText = "";
    public static String changePlanDate = "";

    public static boolean mHasNewBook = false;

    /**
     * isKaoYan returns true only when Book.id equals one of these ids.
     */
    private static int[] sKaoYanIds = new int[] {114, 1001, 1042, 1061, 1141};

    public static boolean isKaoYan()
    {
        boolean isKaoYan = false;
        for (int kaoyanId : sKaoYanIds)
            if (kaoyanId == Book.id) {
                isKaoYan = true;
                break;
            }
        return isKaoYan;
    }

    public static void init(ActivateBookShot activeBook)
    {
        // A null book leaves id and the review count as they were; reviews that don't parse as an
        // integer give a count of -1.
        if (activeBook != null) {
            try {
                Review.nowReviewCount = Integer.valueOf(activeBook.getReviews());
            } catch (Exception e) {
                Review.nowReviewCount = -1;
            }
            id = (int) activeBook.getBookId();
        }
    }

    public static void setPlanDate(String date)
    {
        // planDateText is set before the JSON work, so it changes even when the schedule update
        // throws.
        try {
            planDateText = date;
            JSONObject jo = Schedule.getOnlineSchedule();
            jo.put("planDate", BaseUtil.stringToDate(date).getTime());
            LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_ONLINE_JSON, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setPlanDate()
    {
        try {
            // A missing or unreadable "planDate" lands in the catch and clears planDateText.
            JSONObject jo = Schedule.getOnlineSchedule();
            long date = jo.getLong("planDate");
            planDateText = DateUtil.getDateString(date);
        } catch (Exception e) {
            planDateText = "";
        }
    }

    public static void checkNewBook(BookShot[] bookShot)
    {
        if (bookShot == null) {
            mHasNewBook = false;
            return;
        }
        // Ends true as soon as one shot has difficulty 1 and false if none has; an empty array
        // leaves the flag unchanged.
        for (BookShot shot : bookShot) {
            if (shot.getDifficulty() != 1) {
                mHasNewBook = false;
            } else {
                mHasNewBook = true;
                break;
            }
        }
    }
}
