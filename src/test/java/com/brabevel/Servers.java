package com.brabevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import android.os.Looper;

import com.brabevel.http.TUrl;

import backend.Backend;

/** Starts the backend replacement on a free loopback port and points the app's server setting at it. */
public class Servers {
	static Backend backend;

	public static Backend start() throws Exception {
		if (backend == null)
			backend = Backend.start(0);
		TUrl.serverAddress = backend.address();
		return backend;
	}

	/** Waits (up to 10 s) until the request ("METHOD /path") has reached the backend after its first `since` requests. */
	public static void awaitRequest(int since, String request) throws Exception {
		for (int i = 0; i < 200 && !start().requests().subList(since, start().requests().size()).contains(request); i++)
			Thread.sleep(50);
	}

	/** The requests ("METHOD /path") that reach the backend from now on while the app's main thread waits in the HTTP client. */
	public static List<String> sentFromMainThread() throws Exception {
		final Thread main = Looper.getMainLooper().getThread();
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		start().onRequest = new Consumer<String>() {
			@Override
			public void accept(String request) {
				for (StackTraceElement e : main.getStackTrace())
					if (e.getClassName().startsWith("org.apache.http.")) {
						sent.add(request);
						return;
					}
			}
		};
		return sent;
	}
}
