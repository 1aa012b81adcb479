/*
 * Receives the daily reminder alarm and the device boot broadcast. When the "Review_Notice_Switch"
 * cookie is on, the alarm shows the reminder, and both broadcasts re-arm the next alarm through
 * TAlarm, so the daily chain keeps going and is restored after a reboot.
 */
package com.brabevel.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabevel.util.OfflineUtil;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();

        // This check comes before the action test, so with the switch off neither branch runs and
        // no new alarm is set; the chain stays stopped until something else arms it.
        if (!OfflineUtil.getBoolCookie("Review_Notice_Switch", false)) {
            return;
        }
        if (act != null) {
            if (act.equals(TNotify.ACTION_NOTIFY)) {
                TNotify.showNofitication(context, null);
                new TAlarm(context).repeatAlarm();
            } else if (act.equals(Intent.ACTION_BOOT_COMPLETED)) {
                new TAlarm(context).repeatAlarm();
            }
        }
    }
}
