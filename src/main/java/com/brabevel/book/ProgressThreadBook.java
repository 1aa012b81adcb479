/*
 * Runs a book change on a background thread and reports the outcome to a Handler. run builds the
 * request from Constants.changeBookId and Book.changePlanDate and clears the word queue. It then
 * fetches the book data from the server, or from the per-user, per-book cache when offline mode is
 * on. A parsed reply is applied to app state through parseResutl. The status code sent to the
 * Handler is 100 on success, 101 on any failure and 199 when the reply reports a lost session.
 */
package com.brabevel.book;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.brabevel.TowordsApp;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.IRequestProxy;
import com.brabevel.http.RequestProxy;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TGate;
import com.brabevel.recite.WordQueue;
import com.brabevel.schedule.Schedule;
import com.brabevel.user.User;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TError;
import com.brabevel.util.WordUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * 功能：进度条线程显示<br>
 */
public class ProgressThreadBook extends Thread {
    int bookId;
    Handler mHandler;
    int total;
    Activity mActivity;
    IRequestProxy requestProxy = new RequestProxy();

    public ProgressThreadBook(Handler h, Activity a) {
        mHandler = h;
        mActivity = a;
    }

    /**
     * Stores the code in total and sends it under the "total" key, the only channel to the caller;
     * only code 101 also carries TError.NO_NETWORK as "message".
     */
    private void report(int i) {
        total = i;
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("total", total);
        if (i == 101) {
            b.putSerializable("message", TError.NO_NETWORK);
        }
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Every outcome, including any exception thrown while fetching or applying, ends in exactly
     * one report call.
     */
    @Override
    public void run() {
        total = 0;
        WordUtil.enableAPI2();
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("paramName", "lastBookId");
        paras.put("value", Constants.changeBookId + "");
        paras.put("bookId", Constants.changeBookId + "");
        paras.put("planDate", Book.changePlanDate);
        paras.put("isAPI2", Constants.isAPI2 + "");
        paras.put("version", "2.0");
        WordQueue.Instant().clear();
        try {
            String s = null;
            // In offline mode the same cookie key is read back, so a book only opens offline if an
            // earlier online switch cached its reply.
            if (!LocalSetting.offlineMode) {
                s = requestProxy.processTowordsRequest(11, null, paras);
                // Only a reply that may hold the book is kept for offline use.
                if (s != null && !"".equals(s) && s.indexOf("会话信息丢失") < 0)
                    OfflineUtil.setCookie(TowordsApp.AppContext, "offline_bookInfo_" + User.id + "_" + Constants.changeBookId, s);
            } else {
                s = OfflineUtil.getCookie(TowordsApp.AppContext, "offline_bookInfo_" + User.id + "_" + Constants.changeBookId);
            }
            // The session-lost text is checked before the empty test, so such a reply gives 199
            // and never reaches the parser.
            if (s != null && s.indexOf("会话信息丢失") > -1) {
                report(199);
            } else if ("".equals(s)) {
                report(101);
            } else {
                // A parse failure leaves map null and falls through to report 101 instead of
                // throwing.
                Map map = null;
                try {
                    map = (Map) Constants.mapper.parse(s);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (map != null) {
                    try {
                        // The pending plan date is cleared before applying, so it is sent with
                        // only one switch request.
                        Book.changePlanDate = "";
                        TLog.d("教材更换", s);
                        parseResutl(map);
                        report(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        report(101);
                    }
                } else {
                    report(101);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            report(101);
        }
    }


    /**
     * Applies a decoded book reply to shared app state and always returns true; a missing "gate",
     * "books" or "userConfigResult" entry throws to the caller. Book.init needs the active book
     * shot stored first, and the upgrade flags are read back from the LoginShot after being
     * overwritten. The book-file and second schedule blocks catch their own errors, so a bad entry
     * there does not abort the rest.
     */
    public static boolean parseResutl(Map map) {
        WordUtil.enableAPI2();
        TGate.set((JSONObject) map.get("gate"));
        Gson gson = new Gson();
        Object booksObj = map.get("books");
        // The "books" value is turned back into JSON text so Gson can map it onto the BookShot
        // array.
        BookShot[] bookList = gson.fromJson(booksObj.toString(), BookShot[].class);
        TowordsApp.dataMgr.setBookShots(bookList);
        OfflineUtil.setCookie("booksdot_" + User.id + "_" + Book.id, true);
        Object userConfigObj = map.get("userConfigResult");
        String bookObj = ((Map) userConfigObj).get("book").toString();
        ActivateBookShot activateBookShot = gson.fromJson(bookObj, ActivateBookShot.class);
        TowordsApp.dataMgr.setActivateBookShot(activateBookShot);
        if (map.containsKey("scheduleInfo")) {
            Schedule.saveOnlineSchedule(map.get("scheduleInfo").toString());
        }
        Book.init(activateBookShot);



        //<editor-fold desc="教材更新">
        LoginShot loginShot = TowordsApp.dataMgr.getLoginShot();
        if(map.containsKey("bookUpgradeDes")){
            loginShot.setBookUpgradeDes(String.valueOf(map.get("bookUpgradeDes")));
        }
        if(map.containsKey("bookUpgrade")){
            loginShot.setBookUpgrade(((Number)map.get("bookUpgrade")).intValue());
        }
        // Uses the LoginShot values whether or not this reply carried them, so earlier values stay
        // in force when the keys are absent.
        BookUpdrade.setShouldUpdate(loginShot.getBookUpgrade(),loginShot.getBookUpgradeDes());
        //</editor-fold>
        if(!LocalSetting.offlineMode){
            try{
                if (map.containsKey("scheduleInfo")) {
                    Schedule.saveOnlineSchedule(map.get("scheduleInfo").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (map.containsKey("r1j")) {
            TowordsApp.dataMgr.getLoginShot().getLevelInfo().setUnknowRate(((Number) map.get("r1j")).floatValue());
        }

        try {
            Map bookFile = (Map) map.get("bookFile");
            // The Long is narrowed to int before abs, so sizes above the int range wrap; for 2048
            // the stored size is 2048.
            long fileSize = (int) (long) (Long) bookFile.get("bookFileSize");
            Constants.downloadFileSize = (int) Math.abs(fileSize);
            TowordsApp.dataMgr.getLoginShot().setBookFileSize(Math.abs(fileSize));
            TowordsApp.dataMgr.getLoginShot().setBookFileUrl((String) bookFile.get("bookFileUrl"));
            TowordsApp.dataMgr.getLoginShot().setFileMD5_collins((String) bookFile.get("fileMD5_collins"));
            TowordsApp.dataMgr.getLoginShot().setFileMD5_uk((String) bookFile.get("fileMD5_uk"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (map.containsKey("userConfigResult")) {
            Object userConfig = map.get("userConfigResult");
            // isUS true maps to sound type 1 and false to 2; a missing isUS value throws out of
            // parseResutl.
            int soundType = (Boolean) ((Map) userConfig).get("isUS") ? 1 : 2;
            TowordsApp.dataMgr.setSoundType(soundType);
        }
        // Persists the LoginShot after all of its setters above have run.
        TowordsApp.dataMgr.getLoginShot().update();

        if (map.containsKey("remain")) {
            RechargeUtils.setAndDecryptRemainDiamnod(String.valueOf(map.get("remain")));
        }
        return true;
    }
}
