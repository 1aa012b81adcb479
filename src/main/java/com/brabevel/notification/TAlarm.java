/*
 * Arms and cancels the single reminder alarm that sends the ACTION_NOTIFY broadcast to
 * AlarmBroadcastReceiver. repeatAlarm reads the "orderTime" cookie as hour:minute, sets today's
 * date to that time and passes it to openAlarm, which moves it a day ahead if the time has already
 * passed. openAlarm and closeAlarm build the same intent with request code 0, so a cancel matches
 * the alarm set earlier and a new set replaces the old one.
 */
package com.brabevel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;

import java.util.Date;

public class TAlarm {

    Context mContext;
    public TAlarm(Context c) {
        mContext = c;
    }

    public void openAlarm(Date alarmDate) {
        Intent intent = new Intent(mContext, AlarmBroadcastReceiver.class);
        intent.setAction(TNotify.ACTION_NOTIFY);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same action and request
        // code, so at most one alarm of this kind is armed.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);


        Date date = new Date();
        if (alarmDate.getTime() <= date.getTime()) {
            // time already passed today: schedule for the same time tomorrow
            am.set(AlarmManager.RTC_WAKEUP,  alarmDate.getTime()+1000*60*60*24, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP,  alarmDate.getTime(), pi);
        }
    }

    public void closeAlarm() {
        Constants.notifyTo = false;
        Intent intent = new Intent(mContext, AlarmBroadcastReceiver.class);
        intent.setAction(TNotify.ACTION_NOTIFY);
        // Flags 0 look up the same pending intent that openAlarm created, so cancel removes that
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public void repeatAlarm() {
        // "21:45" gives hour 21 and minute 45; an empty cookie splits to one empty element, so
        // parsing throws and the catch branch runs.
        String[] times = OfflineUtil.getCookie(mContext, "orderTime").split(":");
        Date futureDate = new Date();

        try {
            int hour = Integer.parseInt(times[0]);
            int min = Integer.parseInt(times[1]);
            futureDate.setHours(hour);
            futureDate.setMinutes(min);
            futureDate.setSeconds(0);
        } catch (Exception e) {
            futureDate.setHours(9);
            futureDate.setMinutes(0);
            futureDate.setSeconds(0);
            Constants.notifyTo = false;
        }
        openAlarm(futureDate);
    }
}
