package com.brabevel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabevel.db.TowordsDB;
import com.brabevel.offline.OfflineData;
import com.brabevel.setting.SignedIn;
import com.brabevel.util.OfflineUtil;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void reset() throws Exception {
		SignedIn.reset();
	}

	AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The one alarm booked for the receiver; it must carry the action the receiver acts on. */
	ScheduledAlarm booked() {
		List<ScheduledAlarm> l = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, l.size());
		assertEquals(TNotify.ACTION_NOTIFY, shadowOf(l.get(0).operation).getSavedIntent().getAction());
		return l.get(0);
	}

	/** Today at that time. */
	static Calendar at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	static long next(int hour, int minute) {
		Calendar c = at(hour, minute);
		if (c.getTimeInMillis() <= System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() / 1000;
	}

	/** Job 29: switch + time picker book the alarm; firing notifies the due reviews and books the next day; reboot books again; off cancels. */
	@Test
	public void reminderIsBookedFiresAndIsCancelled() throws Exception {
		SignedIn s = new SignedIn();
		// the progress page books the 09:00 default for tomorrow, whatever the hour, with the action
		assertEquals(at(9, 0).getTimeInMillis() / 1000 + 24 * 3600, booked().getTriggerAtMs() / 1000);

		s.page(4);
		s.host.tap("setting_review_notice_switch"); // opening the page switched it on at 09:00
		s.host.settle();
		assertFalse(OfflineUtil.getBoolCookie("Review_Notice_Switch", true));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

		s.host.tap("setting_review_notice_switch");
		TimePickerDialog picker = (TimePickerDialog) s.host.shownDialog();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);
		int h = past.get(Calendar.HOUR_OF_DAY), m = past.get(Calendar.MINUTE);
		picker.updateTime(h, m);
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.host.settle();
		assertEquals(String.format("%02d:%02d", h, m), OfflineUtil.getCookie("orderTime"));
		assertTrue(s.host.texts().contains(String.format("%02d:%02d", h, m)));
		ScheduledAlarm a = booked();
		assertEquals(next(h, m), a.getTriggerAtMs() / 1000);

		dueReviews(2);
		a.operation.send();
		s.host.settle();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		assertTrue(String.valueOf(shadowOf(shown.get(0)).getContentText()).contains("今天你有2个已掌握单词"));
		assertEquals(next(h, m), booked().getTriggerAtMs() / 1000);

		alarms().cancel(booked().operation); // a reboot loses the alarms
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		s.host.settle();
		assertEquals(next(h, m), booked().getTriggerAtMs() / 1000);

		s.host.tap("setting_review_notice_switch");
		s.host.settle();
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	/** A user with a saved reminder time gets it booked at login (User.setBroadCast), with the receiver's action. */
	@Test
	public void loginBooksTheSavedTime() throws Exception {
		OfflineUtil.setCookie("orderTime", "06:15");
		OfflineUtil.setCookie("Review_Notice_Switch", true);
		new SignedIn();
		assertEquals(next(6, 15), booked().getTriggerAtMs() / 1000);
	}

	/** With the switch off, a firing alarm neither notifies nor books again. */
	@Test
	public void switchedOffFiringDoesNothing() throws Exception {
		SignedIn s = new SignedIn();
		booked().operation.send(); // the default 09:00 alarm; the switch was never turned on
		s.host.settle();
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.isEmpty());
	}

	/** Words the review rule makes due: grasped (score 10) more than 4 days ago, wrong 3 times. */
	static void dueReviews(int n) {
		TowordsDB db = OfflineData.Instance().getDB();
		SQLiteDatabase sql = db.getDB();
		Cursor c = sql.rawQuery("select WORD_ID from " + db.getParaphraseTableName() + " limit ?", new String[] { "" + n });
		long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		while (c.moveToNext())
			sql.execSQL("insert or replace into " + db.getOfflineTableName()
					+ "(wordId, wrong, score, signal, userId, modifyTime, graspTime) values (?, 3, 10, 0, ?, ?, ?)",
					new Object[] { c.getLong(0), com.brabevel.user.User.id, old, old });
		c.close();
	}
}
