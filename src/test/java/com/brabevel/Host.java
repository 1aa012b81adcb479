package com.brabevel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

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
	int toasts; // those printed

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
		if (intent.getComponent() == null && requestCode >= 0 && picture != null && "com.android.camera.action.CROP".equals(intent.getAction())) {
			Bitmap b = BitmapFactory.decodeFile(picture.getPath());
			b = Bitmap.createScaledBitmap(b, intent.getIntExtra("outputX", b.getWidth()), intent.getIntExtra("outputY", b.getHeight()), true);
			shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("data", b));
			picture = null;
			return;
		}
		if (intent.getComponent() == null) {
			System.out.println("[host] not handled here: " + intent);
			asked = intent;
			askedCode = requestCode;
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
		closesRemoved(e.controller.get());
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
		window();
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

	/** On a phone getCurrentFocus is the window's focused view; Robolectric's is only what a test set. */
	private void window() {
		for (Entry e : stack)
			shadowOf(e.controller.get()).setCurrentFocus(e.controller.get().getWindow().getCurrentFocus());
	}

	/** On a phone removeDialog also closes the dialog; Robolectric's only forgets it. */
	private static void closesRemoved(Activity a) {
		try {
			java.lang.reflect.Field ids = ShadowActivity.class.getDeclaredField("dialogForId");
			ids.setAccessible(true);
			ids.set(shadowOf(a), new java.util.HashMap<Integer, Dialog>() {
				@Override
				public Dialog remove(Object id) {
					Dialog d = super.remove(id);
					if (d != null)
						d.dismiss();
					return d;
				}
			});
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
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
		List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (android.widget.Toast t : shown.subList(Math.min(toasts, shown.size()), shown.size())) // each one shown since, the same text again too
			sb.append("-- toast: ").append(toastText(t)).append('\n');
		toasts = shown.size();
		return sb.toString();
	}

	/** A toast's text, or the texts of its own view. */
	private static String toastText(android.widget.Toast t) {
		StringBuilder sb = new StringBuilder();
		if (t.getView() != null)
			collect(t.getView(), sb);
		else
			try {
				java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
				text.setAccessible(true);
				return (String) text.get(shadowOf(t));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		return sb.toString().trim().replaceAll("\\s*\n\\s*", " ");
	}

	/**
	 * A view that shows, the roots on top first: by id name (or any text field for "field"), else by its text or a field's
	 * hint (exact, then contained); NAME#N is the N-th of those.
	 */
	public View find(String what) {
		int n = 1, hash = what.lastIndexOf('#');
		if (hash > 0 && what.substring(hash + 1).matches("[0-9]+")) {
			n = Integer.parseInt(what.substring(hash + 1));
			what = what.substring(0, hash);
		}
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(what, "id", "com.brabevel");
		for (View root : roots())
			for (int pass = 0; pass < 3; pass++) {
				List<View> found = new ArrayList<View>();
				match(root, what, id, pass, found);
				if (found.size() >= n)
					return found.get(n - 1);
			}
		return null;
	}

	/** The shown views under v that match: pass 0 by id, 1 by exact text, 2 by contained text. */
	private static void match(View v, String what, int id, int pass, List<View> out) {
		if (!v.isShown())
			return;
		if (pass == 0 ? id != 0 && v.getId() == id || what.equals("field") && v instanceof EditText : has(v, what, pass == 1))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				match(((ViewGroup) v).getChildAt(i), what, id, pass, out);
	}

	private static boolean has(View v, String what, boolean exact) {
		CharSequence s = v instanceof TextView ? ((TextView) v).getText() : null;
		if (v instanceof EditText && s.length() == 0)
			s = ((EditText) v).getHint();
		for (CharSequence c : new CharSequence[] { v.hasOnClickListeners() ? v.getContentDescription() : null, s })
			if (c != null && (exact ? c.toString().trim().equals(what) : c.toString().contains(what)))
				return true;
		return false;
	}

	/** A view a finger can reach: none under a dialog or pop on top. */
	private View reach(String what) {
		View v = find(what);
		if (v == null)
			System.out.println("[host] nothing to tap: " + what);
		else if (v.getRootView() != onTop()) {
			System.out.println("[host] under what is on top: " + what);
			return null;
		}
		return v;
	}

	/** A tap is a finger's touch, down and up, at the view once it is scrolled into sight. */
	public boolean tap(String what) {
		View v = reach(what);
		if (v == null)
			return false;
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		v.requestRectangleOnScreen(r, true);
		if (v.getGlobalVisibleRect(r))
			touch(v.getRootView(), r.centerX(), r.centerY(), r.centerX(), r.centerY());
		else
			click(v);
		return true;
	}

	/** A finger on root: down at (x0, y0), moving to (x1, y1) in steps of 10 ms, up there. */
	private void touch(View root, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis(), t = down;
		root.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, t + 10, MotionEvent.ACTION_UP, x1, y1, 0));
		window();
		shadowOf(Looper.getMainLooper()).idle(); // the click it posted
	}

	/** A view with no part in sight: its click, or its list's item click. */
	private static void click(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners() || c.isClickable() && !(c.getParent() instanceof AdapterView)) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		v.performClick();
	}

	/** pull: a drag from the top of the view down half the window; left, right: a quick drag across it. */
	public void drag(String what, String way) {
		View v = reach(what);
		Rect r = new Rect();
		if (v == null || !v.getGlobalVisibleRect(r))
			return;
		int dx = r.width() * 3 / 8 * (way.equals("left") ? -1 : 1);
		if (way.equals("down"))
			touch(v.getRootView(), r.centerX(), r.top + 1, r.centerX(), r.top + v.getRootView().getHeight() / 2);
		else
			touch(v.getRootView(), r.centerX() - dx, r.centerY(), r.centerX() + dx, r.centerY());
	}

	/** A list brings its row n (from 1) into view, another view its content's child n. */
	public void scroll(String what, int n) {
		View v = find(what);
		if (v instanceof AdapterView)
			((AdapterView<?>) v).setSelection(n - 1);
		else if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ViewGroup) {
			View c = ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(n - 1);
			if (c != null)
				c.requestRectangleOnScreen(new Rect(0, 0, c.getWidth(), c.getHeight()), true);
		} else
			System.out.println("[host] nothing to scroll: " + what);
	}

	/** A finger puts the caret in the field, and the keyboard types the text. */
	public void type(String what, String text) {
		View v = find(what);
		if (v instanceof EditText) {
			v.requestFocus();
			((EditText) v).setText(text);
			window();
		} else
			System.out.println("[host] no field: " + what);
	}

	/** The first shown view of a type under v. */
	private static <T> T first(View v, Class<T> type) {
		if (v == null || !v.isShown())
			return null;
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = first(((ViewGroup) v).getChildAt(i), type);
			if (f != null)
				return f;
		}
		return null;
	}

	/** The window on top: a pop, else a dialog, else the activity's. */
	private View onTop() {
		List<View> r = roots();
		return r.isEmpty() ? null : r.get(0);
	}

	/** The number picker on top turns to a shown value as a finger's scroll turns it: the value set and its listener told. */
	public void pick(String value) throws ReflectiveOperationException {
		android.widget.NumberPicker p = first(onTop(), android.widget.NumberPicker.class);
		String[] shown = p == null ? null : p.getDisplayedValues();
		int v = shown != null ? java.util.Arrays.asList(shown).indexOf(value) + p.getMinValue() : value.matches("-?[0-9]+") ? Integer.parseInt(value) : Integer.MIN_VALUE;
		if (p == null || v < p.getMinValue() || v > p.getMaxValue()) {
			System.out.println(p == null ? "[host] no number picker" : "[host] the picker shows no " + value);
			return;
		}
		Method turn = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		turn.setAccessible(true);
		turn.invoke(p, v, true);
	}

	/** The platform time (HH:MM) or date (YYYY-MM-DD) picker on top is turned to a value. */
	public void turn(String value) {
		String[] v = value.split("[:-]");
		TimePicker t = first(onTop(), TimePicker.class);
		DatePicker d = first(onTop(), DatePicker.class);
		if (v.length == 2 && t != null) {
			t.setHour(Integer.parseInt(v[0]));
			t.setMinute(Integer.parseInt(v[1]));
		} else if (v.length == 3 && d != null)
			d.updateDate(Integer.parseInt(v[0]), Integer.parseInt(v[1]) - 1, Integer.parseInt(v[2]));
		else
			System.out.println("[host] no picker for " + value);
	}

	/** A link in the shown page: the app's WebViewClient is asked first, else the page loads it (or fails to). */
	public void link(String url) {
		WebView w = first(onTop(), WebView.class);
		WebViewClient c = w == null ? null : shadowOf(w).getWebViewClient();
		if (c == null)
			System.out.println("[host] no page");
		else if (!c.shouldOverrideUrlLoading(w, url)) {
			w.loadUrl(url);
			c.onPageStarted(w, url, null);
			try {
				if (url.startsWith("file:///android_asset/"))
					w.getContext().getAssets().open(url.substring(22)).close();
				else if (((HttpURLConnection) new URL(url).openConnection()).getResponseCode() >= 400)
					throw new IOException("HTTP error");
				c.onPageFinished(w, url);
			} catch (IOException e) {
				c.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
			}
		}
	}

	/** The shown page's script calls NAME.METHOD [ARG] of what the app added under NAME. */
	public void js(String call, String arg) throws ReflectiveOperationException {
		WebView w = first(onTop(), WebView.class);
		String[] n = call.split("\\.", 2);
		Object o = w == null || n.length < 2 ? null : shadowOf(w).getJavascriptInterface(n[0]);
		for (Method m : o == null ? new Method[0] : o.getClass().getMethods())
			if (m.getName().equals(n[1]) && m.isAnnotationPresent(JavascriptInterface.class)
					&& m.getParameterTypes().length == (arg == null ? 0 : 1)) {
				m.setAccessible(true);
				Object r = arg == null ? m.invoke(o) : m.invoke(o, m.getParameterTypes()[0] == int.class ? Integer.valueOf(arg) : arg);
				if (m.getReturnType() != void.class)
					System.out.println("[host] js " + call + ": " + r);
				return;
			}
		System.out.println("[host] no script call " + call);
	}

	/** A key (enter, menu, del, ...) pressed and let go on the window on top. */
	public void key(String name) {
		int code;
		try {
			code = KeyEvent.class.getField("KEYCODE_" + name.toUpperCase()).getInt(null);
		} catch (ReflectiveOperationException e) {
			System.out.println("[host] no key " + name);
			return;
		}
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			if (onTop() != null)
				onTop().dispatchKeyEvent(new KeyEvent(action, code));
	}

	File picture;
	Intent asked;
	int askedCode;

	/** The gallery the app asked for answers with a picture file (the crop step that follows answers in open). */
	public void image(String file) {
		Intent pick = asked != null && Intent.ACTION_CHOOSER.equals(asked.getAction()) ? (Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT) : asked; // a chooser offers its intent
		if (pick == null || !(Intent.ACTION_PICK.equals(pick.getAction()) || Intent.ACTION_GET_CONTENT.equals(pick.getAction())))
			System.out.println("[host] no picture asked for");
		else
			shadowOf(top()).callOnActivityResult(askedCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture = new File(file))));
		asked = null;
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

	/** One line of a user's actions (see README, "Start"). */
	public void act(String line) throws ReflectiveOperationException {
		String[] p = line.trim().split("\\s+", 3);
		String rest = line.trim().substring(p[0].length()).trim();
		if (p[0].equals("tap") && p.length > 1)
			tap(rest);
		else if (p[0].equals("type") && p.length > 2)
			type(p[1], p[2]);
		else if (p[0].equals("back"))
			back();
		else if (p[0].equals("wait") && p.length > 1)
			waitFor(Double.parseDouble(p[1]));
		else if (p[0].equals("shot") && p.length > 1)
			shot(p[1]);
		else if (p[0].equals("scroll") && p.length > 2)
			scroll(p[1], Integer.parseInt(p[2]));
		else if (p[0].equals("pull") && p.length > 1)
			drag(p[1], "down");
		else if (p[0].equals("fling") && p.length > 2)
			drag(p[1], p[2]);
		else if (p[0].equals("pick") && p.length > 1)
			pick(rest);
		else if ((p[0].equals("time") || p[0].equals("date")) && p.length > 1)
			turn(rest);
		else if (p[0].equals("link") && p.length > 1)
			link(rest);
		else if (p[0].equals("js") && p.length > 1)
			js(p[1], p.length > 2 ? p[2] : null);
		else if (p[0].equals("key") && p.length > 1)
			key(p[1]);
		else if (p[0].equals("image") && p.length > 1)
			image(rest);
		else if (p[0].length() > 0)
			System.out.println("[host] unknown action: " + line);
	}
}
