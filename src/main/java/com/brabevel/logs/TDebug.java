package com.brabevel.logs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.ConsoleMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory debug log: the latest lines, which TLogPage shows and can share. Each line also goes to
 * logcat.
 */
public class TDebug {

	private static final String TAG = "TDebug";
	private static final int MAX_LINES = 500;

	/** Oldest first; written from any thread. */
	public static List<String> logs = new CopyOnWriteArrayList<String>();

	public static void d(String msg) {
		Log.d(TAG, msg == null ? "null" : msg);
		logs.add(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg);
		while (logs.size() > MAX_LINES) {
			logs.remove(0);
		}
	}

	/** A message from a page's JavaScript console. */
	public static void dWebConsole(String tag, ConsoleMessage cm) {
		d(String.format("[%s] %s (%s:%d)", tag, cm.message(), cm.sourceId(), cm.lineNumber()));
	}

	/** Lets the user send the text through any app that takes plain text. */
	public static void initShareIntent(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "调试日志");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "发送日志"));
	}
}
