package com.brabevel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

/**
 * The start: the host's part of a phone. It starts the backend replacement on a free loopback port,
 * points the app's server setting at it, starts LaunchActivity under Robolectric on a phone set to China
 * Standard Time (Asia/Shanghai, whatever the machine's time zone) and then plays a
 * user's actions read from standard input (tap, type, scroll, pull, fling, pick, link, js, key, image, ...: see
 * README, "Start") and what the phone does (see Phone), printing the screen after each.
 */
public class Launch {

	public static void main(String[] args) {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the app counts its days in China Standard Time
		Result r = new JUnitCore().run(Request.method(Session.class, "run"));
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		@Test
		public void run() throws Exception {
			Servers.start();
			Phone.start();
			Host host = new Host();
			host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
			host.settle();
			System.out.print(host.screen() + Phone.news());
			host.shot("launch.png");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				System.out.println("> " + line);
				if (!Phone.act(host, line))
					host.act(line);
				host.settle();
				System.out.print(host.screen() + Phone.news());
			}
		}
	}
}
