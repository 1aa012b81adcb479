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
