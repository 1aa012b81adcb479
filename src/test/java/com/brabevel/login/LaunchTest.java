package com.brabevel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.brabevel.Host;
import com.brabevel.LaunchActivity;
import com.brabevel.Servers;
import com.brabevel.Towords;
import com.brabevel.ad.AdHelper;
import com.brabevel.book.Book;
import com.brabevel.http.TUrl;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.sound.Sound;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		Accounts.fresh();
	}

	/** Starts the app as the launcher does, with a saved user and password, and lets it run. */
	private Host launch() {
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent());
		Accounts.awaitLogin(host);
		return host;
	}

	/** Job 1: a saved user and password log in at launch; with the Domob splash on, its end moves on to the main screen. */
	@Test
	public void savedLoginReachesMain() throws Exception {
		String user = Accounts.emailAccount("secret1");
		OfflineUtil.setCookie("user", user);
		OfflineUtil.setCookie("pw", "secret1");
		backend.setAd(user, AdHelper.TYPE_AD_DOMOB, AdHelper.SW_AD_SPLASH, 0);
		Host host = launch();
		assertEquals(Towords.class, host.top().getClass());
		assertEquals(1, AdHelper.getAdMark() & 1 & AdHelper.getAdType());
		assertTrue(backend.requests().contains("POST /API/userLoginAndTowords.jsp"));
		assertTrue(OfflineUtil.getCookie("Info_Login").contains("登陆成功"));
	}

	/** Job 2: server unreachable: the saved login and book start offline, once the sound pack the check asks for is there. */
	@Test
	public void offlineStart() throws Exception {
		OfflineUtil.setCookie("user", Accounts.emailAccount("secret1"));
		OfflineUtil.setCookie("pw", "secret1");
		OfflineUtil.setCookie("FIST_LAUNCH", "1");
		assertEquals(Towords.class, launch().top().getClass());
		String pack = new URL(Sound.getSoundPkgMd5Url(true).replace("hhp:", "http:")).getFile();
		java.io.File packFile = SoundZipDownloader.getZipFile(Book.id, Sound.isUs());

		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		TUrl.serverAddress = "http://127.0.0.1:" + closed.getLocalPort();
		Accounts.forgetUser();
		Host host = launch();
		assertEquals("离线背诵需要语音包支持！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, host.top().getClass());

		// the sound pack of the book, where the app keeps it once downloaded online
		InputStream in = new URL(backend.address() + pack).openStream();
		Files.copy(in, packFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		Accounts.forgetUser();
		host = launch();
		assertEquals(Towords.class, host.top().getClass());
		assertTrue(LocalSetting.offlineMode);
		assertTrue(OfflineUtil.getCookie("lastOnline").length() > 0);
	}
}
