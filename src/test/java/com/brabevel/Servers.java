package com.brabevel;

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
}
