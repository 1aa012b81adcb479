package com.brabevel.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.perference.TEnviroment;
import com.brabevel.recite.Learner;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class SoundPackTest {

	@After
	public void forget() throws Exception {
		Learner.forget();
	}

	/** The sound pack prompt the main screen shows at its start, then the download; returns the pack file. */
	public static File download(Host host) {
		host.tap("立即下载");
		host.settle();
		host.tap("确定");
		host.settle();
		return SoundZipDownloader.getZipFile(Book.id, Sound.isUs());
	}

	static byte[] served(String path) throws Exception {
		InputStream in = new URL(Servers.start().address() + path).openStream();
		try {
			return IOUtils.toByteArray(in);
		} catch (Exception e) {
			return null;
		} finally {
			in.close();
		}
	}

	/** Job 23: the UK pack is downloaded into the app's files, its MD5 is the one the login gave, words play from it. */
	@Test
	public void packDownloadsAndPlays() throws Exception {
		Host host = Learner.reachMainWithPrompt();
		File pack = download(host);
		assertTrue(pack.exists());
		assertEquals(TowordsApp.dataMgr.getLoginShot().getFileMD5_uk().toUpperCase(), FileUtil.calculateMD5(pack).toUpperCase());
		assertTrue(SoundZipDownloader.checkSoundZipDown());
		byte[] mp3 = Files.readAllBytes(Sound.Inst().getCacheFile("remember", 0).toPath());
		assertEquals((byte) 0xFF, mp3[0]);
		assertTrue(new String(mp3, "ISO-8859-1").contains("TAGremember"));
	}

	/** A part left in the .tmp file is resumed with Range, so the whole pack is right; the US pack plays descrambled. */
	@Test
	public void resumedUsPackPlaysDescrambled() throws Exception {
		Host host = Learner.reachMainWithPrompt();
		TowordsApp.dataMgr.setSoundType(1);
		byte[] whole = served("/soundZipFiles/collins/" + Book.id + "_US.zip");
		File tmp = new File(TEnviroment.getExternalFilesDir(), Book.id + "_US.zip.tmp");
		Files.write(tmp.toPath(), Arrays.copyOf(whole, whole.length / 2));
		File pack = download(host);
		assertArrayEquals(whole, Files.readAllBytes(pack.toPath()));
		byte[] mp3 = Files.readAllBytes(Sound.Inst().getCacheFile("remember", 0).toPath());
		assertEquals((byte) 0xFF, mp3[0]);
		assertTrue(new String(mp3, "ISO-8859-1").contains("TAGremember"));
	}
}
