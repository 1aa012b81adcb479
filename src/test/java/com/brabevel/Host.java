package com.brabevel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The host's part of a phone, run under Robolectric: it starts the app's activities from the intents
 * the app sends, lets the main looper, the app's threads and timers run, and acts as a user (tap,
 * type, back). Used by the launcher and by the tests.
 */
public class Host {

	static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	final List<Entry> stack = new ArrayList<Entry>();
	final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<String, org.robolectric.android.controller.ServiceController<?>>();
	String lastToast;

	public Host() {
		// a phone's storage is mounted
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// a new process has no course file open (a previous test's would answer the app's first reads)
		try {
			for (String name : new String[] { "sInstance", "sHelper" }) {
				java.lang.reflect.Field db = com.brabevel.db.TowordsDB.class.getDeclaredField(name);
				db.setAccessible(true);
				db.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// nor a guide's test on or online words queued
		com.brabevel.user.UserGuide.isOn = false;
		com.brabevel.recite.WordQueue.Instant().clear();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public Activity start(Class<? extends Activity> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		open(intent, -1);
		return top();
	}

	private void open(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			System.out.println("[host] not handled here: " + intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).controller.get().getClass() == cls) {
					for (int j = stack.size() - 1; j >= i; j--)
						stack.get(j).controller.get().finish();
					removeFinished();
					break;
				}
		Activity prev = top();
		if (prev != null)
			pause(stack.get(stack.size() - 1));
		Entry e = new Entry();
		e.intent = intent;
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(cls, intent);
		stack.add(e);
		e.controller.setup();
		shown(e, true);
	}

	/**
	 * The window manager tells a window when its activity is shown or hidden; Robolectric has none to do it. Its
	 * views hear it as on a phone, while the window itself still draws only when the host draws a frame.
	 */
	private static void shown(Entry e, boolean visible) {
		View decor = e.controller.get().getWindow().getDecorView();
		int visibility = visible ? View.VISIBLE : View.GONE;
		try {
			java.lang.reflect.Field attach = View.class.getDeclaredField("mAttachInfo");
			attach.setAccessible(true);
			Object info = attach.get(decor);
			if (info == null)
				return;
			java.lang.reflect.Field window = info.getClass().getDeclaredField("mWindowVisibility");
			window.setAccessible(true);
			window.setInt(info, visibility);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
		decor.dispatchWindowVisibilityChanged(visibility);
	}

	private static void pause(Entry e) {
		try {
			shown(e, false);
			e.controller.pause().stop();
		} catch (RuntimeException ex) {
			System.out.println("[host] " + ex);
		}
	}

	/** Starts what the app asked to start, closes what it finished, hands results back. */
	private boolean follow() {
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			open(next.intent, next.requestCode);
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(service);
			changed = true;
		}
		changed = removeFinished() || changed;
		focus();
		return changed;
	}

	Activity focused;

	/** As on a phone, the top activity's window gains focus when no dialog covers it (and loses it to one). */
	private void focus() {
		Activity a = top(), f = a != null && shownDialog() == null ? a : null;
		if (f == focused)
			return;
		if (focused != null && focused == a)
			stack.get(stack.size() - 1).controller.windowFocusChanged(false);
		focused = f;
		if (f != null)
			stack.get(stack.size() - 1).controller.windowFocusChanged(true);
	}

	/** Starts a service the app asked for, once per class, as the phone would (an IntentService works on its own thread). */
	private void runService(Intent intent) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		try {
			org.robolectric.android.controller.ServiceController<?> c = services.get(name);
			if (c == null)
				services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create());
			c.withIntent(intent).startCommand(0, services.size());
		} catch (Exception e) {
			System.out.println("[host] service not started: " + intent + " " + e);
		}
	}

	private boolean removeFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			if (!a.isFinishing() && !a.isDestroyed())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			changed = true;
			try {
				if (!a.isDestroyed())
					e.controller.pause().stop().destroy();
			} catch (RuntimeException ex) {
				System.out.println("[host] " + ex);
			}
			if (wasTop && top() != null) {
				Entry under = stack.get(stack.size() - 1);
				if (e.requestCode >= 0)
					shadowOf(under.controller.get()).callOnActivityResult(e.requestCode,
							shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				under.controller.restart().resume();
				shown(under, true);
			}
		}
		return changed;
	}

	/** Lets the app run: the main looper, its threads and its timers, until it is quiet. */
	public void settle() {
		run(800, 30000);
	}

	public void waitFor(double seconds) {
		long ms = (long) (seconds * 1000);
		run(ms, ms + 30000);
	}

	/** minMs and the quiet time are on the app's clock, which runs ahead of the wall clock; maxMs is wall time. */
	private void run(long minMs, long maxMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long wallStart = System.currentTimeMillis(), start = SystemClock.uptimeMillis(), quietSince = start;
		String last = "";
		while (true) {
			looper.idle();
			boolean changed = follow();
			looper.idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			frame();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			String screen = texts().replaceAll("[0-9]", ""); // a ticking countdown is not the app at work
			if (changed || appBusy() || !screen.equals(last))
				quietSince = now;
			last = screen;
			if (System.currentTimeMillis() - wallStart >= maxMs || (now - start >= minMs && now - quietSince >= 1200))
				return;
		}
	}

	private final Canvas frameCanvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

	/** Draws what is shown, as a phone's display does every frame: scrolls and slides move on in computeScroll. */
	private void frame() {
		for (View root : roots())
			if (root.getWidth() > 0)
				root.draw(frameCanvas);
	}

	/** True while one of the app's own threads (not the main one) is at work. */
	private static boolean appBusy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Looper.getMainLooper().getThread() || t.getKey().getState() == Thread.State.WAITING)
				continue;
			for (StackTraceElement s : t.getValue())
				if (s.getClassName().startsWith("com.brabevel.") && !s.getClassName().startsWith("com.brabevel.Host"))
					return true;
		}
		return false;
	}

	/** The dialog on top, if one is showing (the last shown of those still showing). */
	public Dialog shownDialog() {
		List<Dialog> all = ShadowDialog.getShownDialogs(); // a dialog under a closed one still shows
		for (int i = all.size() - 1; i >= 0; i--) {
			android.content.Context c = all.get(i).getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
				c = ((android.content.ContextWrapper) c).getBaseContext();
			if (all.get(i).isShowing() && c == top()) // on the activity on top
				return all.get(i);
		}
		return null;
	}

	public PopupWindow shownPopup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	/** The roots a user sees, the one on top first. */
	private List<View> roots() {
		List<View> r = new ArrayList<View>();
		PopupWindow p = shownPopup();
		if (p != null && p.getContentView() != null)
			r.add(p.getContentView().getRootView());
		Dialog d = shownDialog();
		if (d != null && d.getWindow() != null)
			r.add(d.getWindow().getDecorView());
		if (top() != null)
			r.add(top().getWindow().getDecorView());
		return r;
	}

	public String texts() {
		StringBuilder sb = new StringBuilder();
		for (View root : roots()) {
			sb.append(root == (top() == null ? null : top().getWindow().getDecorView()) ? "" : "-- on top --\n");
			collect(root, sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString().trim();
			if (s.length() == 0 && t instanceof EditText && t.getHint() != null)
				s = "[" + t.getHint() + "]";
			if (s.length() > 0)
				sb.append(name(v)).append(s.replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private static String name(View v) {
		if (v.getId() <= 0)
			return "  ";
		try {
			return "  " + v.getResources().getResourceEntryName(v.getId()) + ": ";
		} catch (RuntimeException e) {
			return "  ";
		}
	}

	public String screen() {
		StringBuilder sb = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getName()) + "\n");
		sb.append(texts());
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast))
			sb.append("-- toast: ").append(toast).append('\n');
		lastToast = toast;
		return sb.toString();
	}

	/** A view that shows: by id name, else by its text (exact, then contained). */
	public View find(String what) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(what, "id", "com.brabevel");
		for (View root : roots()) {
			View v = id == 0 ? null : root.findViewById(id);
			if (v != null && v.isShown())
				return v;
			v = byText(root, what, true);
			if (v == null)
				v = byText(root, what, false);
			if (v != null)
				return v;
		}
		return null;
	}

	private static View byText(View v, String what, boolean exact) {
		if (!v.isShown())
			return null;
		CharSequence desc = v.getContentDescription();
		String s = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
		if (desc != null && v.hasOnClickListeners() && (exact ? desc.toString().equals(what) : desc.toString().contains(what)))
			return v;
		if (v instanceof TextView && (exact ? s.equals(what) : s.contains(what)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = byText(((ViewGroup) v).getChildAt(i), what, exact);
				if (f != null)
					return f;
			}
		return null;
	}

	public boolean tap(String what) {
		View v = find(what);
		if (v == null) {
			System.out.println("[host] nothing to tap: " + what);
			return false;
		}
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners() || c.isClickable() && !(c.getParent() instanceof AdapterView)) {
				c.performClick();
				return true;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return true;
			}
		}
		return v.performClick();
	}

	public void type(String what, String text) {
		View v = find(what);
		if (v instanceof EditText)
			((EditText) v).setText(text);
		else
			System.out.println("[host] no field: " + what);
	}

	public void back() {
		PopupWindow p = shownPopup();
		Dialog d = shownDialog();
		if (p != null)
			p.dismiss();
		else if (d != null)
			d.onBackPressed();
		else if (top() != null) {
			// as on a phone: the back key goes down and up (onKeyDown, then onBackPressed by default)
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			if (top() != null)
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	public void shot(String file) {
		try {
			List<View> roots = roots();
			View base = roots.get(roots.size() - 1);
			int w = Math.max(base.getWidth(), 1), h = Math.max(base.getHeight(), 1);
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.drawColor(Color.WHITE);
			for (int i = roots.size() - 1; i >= 0; i--) {
				View r = roots.get(i);
				int[] at = new int[2];
				r.getLocationOnScreen(at);
				c.save();
				if (i < roots.size() - 1) {
					c.drawARGB(100, 0, 0, 0);
					c.translate(Math.max(0, (w - r.getWidth()) / 2), Math.max(0, (h - r.getHeight()) / 2));
				}
				r.draw(c);
				c.restore();
			}
			FileOutputStream out = new FileOutputStream(new File(file));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("[host] screenshot: " + file);
		} catch (Exception e) {
			System.out.println("[host] no screenshot: " + e);
		}
	}

	/** One line of a user's actions: tap, type, back, wait, shot. */
	public void act(String line) {
		String[] p = line.trim().split("\\s+", 3);
		if (p[0].equals("tap") && p.length > 1)
			tap(line.trim().substring(4).trim());
		else if (p[0].equals("type") && p.length > 2)
			type(p[1], p[2]);
		else if (p[0].equals("back"))
			back();
		else if (p[0].equals("wait") && p.length > 1)
			waitFor(Double.parseDouble(p[1]));
		else if (p[0].equals("shot") && p.length > 1)
			shot(p[1]);
		else if (p[0].length() > 0)
			System.out.println("[host] unknown action: " + line);
	}
}
