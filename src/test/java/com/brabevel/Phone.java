package com.brabevel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.PopupWindow;

import com.brabevel.ad.AdHelper;
import com.brabevel.http.TUrl;
import com.brabevel.util.OfflineUtil;

/**
 * What the phone itself does, for the launcher: the app started again as a new process, the network going off and
 * on, alarms going off, a reboot, the status bar's notifications, the media player's decoder; and the server's
 * operator publishing notices and ads through the backend replacement's own calls.
 */
class Phone {
	static final Map<Field, Object> process = new LinkedHashMap<Field, Object>();
	static final Set<Notification> shown = new HashSet<Notification>();
	static List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
	static boolean online = true;
	static NetworkInfo network;
	static int[] ad = { AdHelper.TYPE_AD_DOMOB, 0, 0 };
	static final int[] KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 }, HZ = { 44100, 48000, 32000, 0 };

	/** Before the app's first activity: notes the app's statics as a new process has them, gives the player a decoder. */
	static void start() throws Exception {
		Path classes = Paths.get("target/classes");
		for (Path p : (Iterable<Path>) Files.walk(classes)::iterator) {
			String name = classes.relativize(p).toString().replace(File.separatorChar, '.');
			if (!name.endsWith(".class") || name.matches("(android|androidx|backend)\\..*"))
				continue;
			for (Field f : Class.forName(name.substring(0, name.length() - 6)).getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					process.put(f, copy(f.get(null)));
				}
		}
		network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			int ms = mp3Ms(fd, offset);
			if (ms > 0)
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new MediaInfo(ms, 0));
			return key;
		});
	}

	/** A value as it was, in a new object where the app could change it. */
	static Object copy(Object v) throws Exception {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Context)
			return v;
		if (v.getClass().isArray()) {
			Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
			System.arraycopy(v, 0, a, 0, Array.getLength(v));
			return a;
		}
		Constructor<?> c;
		try {
			c = v.getClass().getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			return v;
		}
		c.setAccessible(true);
		Object o = c.newInstance();
		if (o instanceof Collection)
			((Collection<Object>) o).addAll((Collection<?>) v);
		if (o instanceof Map)
			((Map<Object, Object>) o).putAll((Map<?, ?>) v);
		return o;
	}

	/** The length of an MP3 (MPEG-1 layer 3 frames, after an ID3v2 tag), as a decoder finds it; 0 if it is none. */
	static int mp3Ms(FileDescriptor fd, long offset) {
		try {
			FileChannel ch = new FileInputStream(fd).getChannel(); // not closed: the fd is the app's
			ByteBuffer buf = ByteBuffer.allocate((int) (ch.size() - offset));
			ch.read(buf, offset);
			byte[] b = buf.array();
			int i = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' ? 10 + (b[6] << 21 | b[7] << 14 | b[8] << 7 | b[9]) : 0;
			int frames = 0, hz = 0;
			for (; i + 4 <= b.length && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFE) == 0xFA; frames++) {
				int kbps = KBPS[(b[i + 2] >> 4) & 15];
				hz = HZ[(b[i + 2] >> 2) & 3];
				if (kbps == 0 || hz == 0)
					break;
				i += 144000 * kbps / hz + ((b[i + 2] >> 1) & 1);
			}
			return frames == 0 ? 0 : (int) (frames * 1152000L / hz);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The phone's lines: launch, network off|on, alarm, boot, tap notification, server notice TEXT, server ad splash|banner|taobao. */
	static boolean act(Host host, String line) throws Exception {
		String[] p = line.trim().split("\\s+", 3);
		if (p[0].equals("launch")) {
			newProcess(host);
			host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
			host.shot("launch.png");
		} else if (p[0].equals("network") && p.length > 1) {
			network(p[1].equals("on"));
			Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online);
			app().sendStickyBroadcast(i); // sticky, as the phone's own
		} else if (p[0].equals("alarm")) {
			ScheduledAlarm a = shadowOf(alarmManager()).peekNextScheduledAlarm();
			System.out.println(a == null ? "[host] no alarm booked" : "[host] the alarm goes off: " + alarm(a));
			if (a != null)
				shadowOf(alarmManager()).fireAlarm(a);
		} else if (p[0].equals("boot")) {
			alarmManager().cancelAll(); // a restart loses the alarms and the notifications
			notificationManager().cancelAll();
			newProcess(host);
			app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else if (line.trim().equals("tap notification")) {
			StatusBarNotification[] all = notificationManager().getActiveNotifications();
			if (all.length == 0) {
				System.out.println("[host] no notification");
				return true;
			}
			Notification n = all[all.length - 1].getNotification();
			if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				notificationManager().cancel(all[all.length - 1].getTag(), all[all.length - 1].getId());
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			host.start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), new Intent(i));
		} else if (p[0].equals("server") && p.length > 2 && p[1].equals("notice")) {
			Servers.start().addNotice(p[2]);
		} else if (p[0].equals("server") && p.length > 2 && p[1].equals("ad") && p[2].matches("splash|banner|taobao")) {
			if (p[2].equals("taobao"))
				ad[2] = 1;
			else
				ad[1] |= p[2].equals("splash") ? AdHelper.SW_AD_SPLASH : AdHelper.SW_AD_BANNER;
			String user = OfflineUtil.getCookie("user"); // the phone's user
			try {
				Servers.start().setAd(user, ad[0], ad[1], ad[2]);
				System.out.println("[host] the server sends " + user + " ad position " + ad[1] + ", Taobao button " + ad[2]);
			} catch (NullPointerException e) {
				System.out.println("[host] the server has no user " + user);
			}
		} else
			return false;
		return true;
	}

	/** As a new process: activities, the looper's messages, registered receivers, services and statics gone; files kept. */
	static void newProcess(Host host) throws Exception {
		host.stack.clear();
		host.services.clear();
		PopupWindow pop = host.shownPopup();
		if (pop != null)
			pop.dismiss();
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		Method frames = ShadowPausedChoreographer.class.getDeclaredMethod("resetChoreographers"); // with its frame's message gone
		frames.setAccessible(true);
		frames.invoke(null);
		Set<Object> gone = new HashSet<Object>(); // one receiver registered twice is unregistered once
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			try {
				app().getPackageManager().getReceiverInfo(new ComponentName(app(), w.broadcastReceiver.getClass()), 0);
			} catch (PackageManager.NameNotFoundException e) { // not the manifest's: registered by the process
				if (gone.add(w.broadcastReceiver))
					app().unregisterReceiver(w.broadcastReceiver);
			}
		for (Map.Entry<Field, Object> e : process.entrySet())
			e.getKey().set(null, copy(e.getValue()));
		network(online);
		app().onCreate();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void network(boolean on) {
		online = on;
		TUrl.serverAddress = on ? Servers.backend.address() : "http://127.0.0.1:1"; // nothing listens on port 1
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? network : null);
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String alarm(ScheduledAlarm a) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.getTriggerAtMs())) + " "
				+ (a.operation == null ? "" : shadowOf(a.operation).getSavedIntent().getAction());
	}

	/** For the screen: the alarms booked, when they changed, and the notifications posted since. */
	static String news() {
		StringBuilder sb = new StringBuilder();
		List<ScheduledAlarm> booked = shadowOf(alarmManager()).getScheduledAlarms();
		if (!booked.equals(alarms)) { // booked again, also at the same time
			sb.append(booked.isEmpty() ? "-- alarms: none\n" : "");
			for (ScheduledAlarm a : booked)
				sb.append("-- alarm: ").append(alarm(a)).append('\n');
		}
		alarms = booked;
		for (StatusBarNotification s : notificationManager().getActiveNotifications())
			if (shown.add(s.getNotification()))
				sb.append("-- notification: ").append(shadowOf(s.getNotification()).getContentTitle()).append(": ")
						.append(shadowOf(s.getNotification()).getContentText()).append('\n');
		return sb.toString();
	}
}
