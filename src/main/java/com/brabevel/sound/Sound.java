/*
 * Plays word pronunciations for the current book, taken from a downloaded zip package or from
 * single mp3 files under external storage, and builds the download addresses for both. Inst()
 * shares one instance and rebuilds it when Book.id or the accent choice changes, because the
 * opened zip belongs to that pair. Playback runs pronounceFromZip, then getFD, then getCacheFile,
 * which prefers a loose file over a zip entry, decrypts US data and writes a temporary mp3 for a
 * fresh MediaPlayer. The last word's temp file and open stream are kept in the his fields, and the
 * end of playback is reported to the worker set through setMediaComplete.
 */
package com.brabevel.sound;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.concurrent.DownSingleSoundTask;
import com.brabevel.concurrent.PTDownload;
import com.brabevel.http.MyHttpClient;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.logs.TDebug;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.IFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class Sound {

	/**
	 * Global on/off switch for sound, read from local settings by initSoundState; when the setting
	 * is missing it defaults to true.
	 */
	public static boolean soundOpen = true;

	public static void initSoundState() {
		soundOpen = Boolean.parseBoolean(LocalSetting.getDefConf(LocalSetting.ConfigName.C_HAS_SOUND,  true));
	}


	/**
	 * Index pairs read two at a time by decrypt: each even position names one byte and the
	 * following odd position names the byte it is swapped with.
	 */
	private static final int[] swizzlingMap = { 0, 100, 1, 200, 2, 300, 3, 400, 4, 500, 5, 123, 6, 432, 7, 456,8, 643, 9, 765 };
	/**
	 * Repeating key XORed over every byte after the swaps in decrypt.
	 */
	private static final byte[] xorBytes = { 28, 76, 93, 79, -1 };

	/**
	 * Stays null when the package file is missing or failed to open; callers then fall back to
	 * loose per-word files.
	 */
	private ZipFile _zipFile;
	private boolean _isUs;
	private MediaPlayer mMediaPlayer;
	private File hisFile;
	private String hisWord = "";
	private int hisPoly;
	private FileInputStream hisStream;// 上次交给播放器的文件流，下次取时关闭
	private int _bid;
	private static Sound _sound;

	private IFactory.IWorkerP mMediaCompleteWorker;

	/**
	 * Replaces the shared instance whenever the book or accent differs from the one it was built
	 * for, so a stale zip is never read.
	 */
	public static Sound Inst() {
		if (_sound == null || _sound._bid != Book.id || _sound._isUs != isUs()) {
			_sound = new Sound(Book.id);
		}
		return _sound;
	}

	public Sound(int bookid) {
		try {
			this._bid = bookid;
			this._isUs = isUs();
			File f = SoundZipDownloader.getZipFile(this._bid, this._isUs);
			// A missing package is not an error here: _zipFile stays null and only loose files can
			// be played.
			if (f.exists()) {
				this._zipFile = new ZipFile(f);
				TDebug.d("加载语音包 " + _bid);
			} else {
				TDebug.d("语音包不存在" + _bid);
			}
		} catch (IOException e) {
			// An unreadable package file is deleted from disk so it can be downloaded again.
			delete();
			TDebug.d("加载语音包失败 " + _bid + "\n" + Log.getStackTraceString(e));
		}
	}

	public void reload() {
		try {
			File soundFile = SoundZipDownloader.getZipFile(_bid, _isUs);
			_zipFile = new ZipFile(soundFile);
			TDebug.d("加载语音包-reload " + _bid);
		} catch (IOException e) {
			e.printStackTrace();
			delete();
			TDebug.d("加载语音包失败-reload" + _bid + "\n" + Log.getStackTraceString(e));
		}
	}

	public void delete() {
		try {
			SoundZipDownloader.getZipFile(this._bid, this._isUs).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A repeat query for the cached word answers from hisFile. Otherwise any loaded package counts
	 * as having the sound, and the entry itself is only looked up later in getCacheFile.
	 */
	public boolean hasSound(String word, int polyphone) {   //逐文件
		try {
			if (this.hisWord.equals(word) && this.hisPoly == polyphone) {
				return this.hisFile != null;
			} else {
				String filename = getBodyWithPoly(word.toLowerCase(), polyphone);
				String fullfn = getFullFileName(filename, this._isUs);
				File soundFile = new File(TEnviroment.getExternalFilesDir(), fullfn);
				return this._zipFile != null || soundFile.exists();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Returns true when a download was started, or when an error occurred, and false when the zip
	 * or the loose file is already there and focuse is false.
	 */
	public boolean hasSoundAndDownload(String word, int polyphone, boolean focuse) {
		try {
			String filename = getBodyWithPoly(word.toLowerCase(), polyphone);
			String fullFileName = getFullFileName(filename, this._isUs);

			String fpath = getFilePath(filename, this._isUs);
			File dir = new File(TEnviroment.getExternalFilesDir(), fpath);
			// Creates the first-letter directory so the download has a folder to write into.
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}

			File file = new File(TEnviroment.getExternalFilesDir(), fullFileName);
			if (focuse || (_zipFile == null && !file.exists())) {
				//下载
				downloadSingleSound(fullFileName, file.getAbsolutePath());
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TDebug.d("下载单语音失败 " + Log.getStackTraceString(e));

			return true;
		}
	}

	public static void downloadSingleSound(String fullFileName, String path) throws Exception {
		if (isUs()) {
			MyHttpClient.download("hhp://static.lexicon.example/sound/collins/" + fullFileName + "?v=481", path);
		} else {
			MyHttpClient.download("hhp://static.lexicon.example/sound/" + fullFileName + "?v=481", path);
		}
	}

	public FileDescriptor getFD(String word, int polyphone) {   //逐文件
		try {
			// The temp file is rebuilt only for a new word or polyphone, or when the last lookup
			// found nothing.
			if (!word.equals(this.hisWord) || polyphone != this.hisPoly || this.hisFile == null) {
				this.hisFile = this.getCacheFile(word, polyphone);
				this.hisWord = word;
				this.hisPoly = polyphone;
			}
			if (this.hisFile != null) {
				// The stream handed to the player last time is closed before the next one is
				// opened, since MediaPlayer reads through its descriptor.
				if (this.hisStream != null)
					this.hisStream.close();
				this.hisStream = new FileInputStream(this.hisFile);
				return this.hisStream.getFD();
			}
		} catch (IOException e) {
			e.printStackTrace();
			TDebug.d(Log.getStackTraceString(e));
		}
		return null;
	}

	public File getCacheFile(String word, int polyphone) {
		try {
			String filename = getBodyWithPoly(word.toLowerCase(), polyphone);
			String fullFileName = getFullFileName(filename, this._isUs);
			File f = new File(TEnviroment.getExternalFilesDir(), fullFileName);

			// A loose file wins over the zip. Both paths go through decryptSoundFile, so the
			// caller always receives a fresh temp copy, or null if the entry is absent.
			if (!f.exists()) {
				ZipEntry zipEntry = null;
				if (this._zipFile != null) {
					Enumeration<? extends ZipEntry> zEnum = this._zipFile.entries();
					while (zEnum.hasMoreElements()) {
						ZipEntry zl = zEnum.nextElement();
						if (zl.getName().equals(fullFileName)) {
							zipEntry = zl;
							break;
						}
					}
				}

				if (zipEntry != null) {
					InputStream is = _zipFile.getInputStream(zipEntry);
					return decryptSoundFile(is);
				}
			} else {
				return decryptSoundFile(new FileInputStream(f));
			}
		} catch (Exception e) {
			e.printStackTrace();
			TDebug.d(Log.getStackTraceString(e));
		}

		return null;
	}

	public File decryptSoundFile(InputStream fis) {

		try {
			byte[] decrypted;

			// Only US data is decrypted; UK bytes are copied unchanged into the temp mp3.
			if (isUs()) {
				byte[] encrypted = IOUtils.toByteArray(fis);
				decrypted = decrypt(encrypted);
			} else {
				decrypted = IOUtils.toByteArray(fis);
			}

			fis.close();
			File file = File.createTempFile("__AUDIO_", ".mp3", TEnviroment.getCacheDir());
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(decrypted);
			fos.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private byte[] decrypt(final byte[] encryptedData) {
		// Works on a copy, so the caller's array is left untouched.
		final byte[] _encryptedData = encryptedData.clone();
		final int dataLength = _encryptedData.length;

		int i;
		//swizzle swap bytes
		i = 0;
		while (i < swizzlingMap.length) {
			// A pair is swapped only when both indices fall inside the data. For a 150-byte input,
			// every pair that names an index of 150 or more is skipped.
			if (swizzlingMap[i] < dataLength && swizzlingMap[i + 1] < dataLength) {
				byte temp = _encryptedData[swizzlingMap[i]];
				_encryptedData[swizzlingMap[i]] = _encryptedData[swizzlingMap[i + 1]];
				_encryptedData[swizzlingMap[i + 1]] = temp;
			}

			i += 2;
		}

		// xor the data with the byte array xorBytes
		final int bytesLength = xorBytes.length;
		for (i = 0; i < _encryptedData.length; ++i) {
			_encryptedData[i] = (byte) (_encryptedData[i] ^ xorBytes[i % bytesLength]);
		}

		return _encryptedData;
	}

	public static String getBodyWithPoly(String word, int polyphone) {
		// For example, ("run", 2) gives "run(2)", while polyphone 0 or below gives "run".
		return polyphone > 0 ? word + "(" + polyphone + ")" : word;
	}

	public static String getFilePath(String word, boolean isUs) {
		// The folder is the first character of the name; isUs is not used.
		return String.valueOf(word.charAt(0));
	}

	/**
	 * For example, "Apple" gives "a/-$-apple.mp3" when isUs is true and "a/apple.mp3" otherwise.
	 */
	public static String getFullFileName(String word, boolean isUs) {
		String s = word.toLowerCase();
		String fpath = getFilePath(s, isUs) + "/";
		return fpath + getFileName(s, isUs);
	}

	public static String getFileName(String word, boolean isUs) {
		return (isUs ? "-$-" + word : word) + ".mp3";
	}

	public static String getSoundPkgUrl() {
		boolean isUs = isUs();
		return (isUs ? ("hhp://static.lexicon.example/soundZipFiles/collins/" + Book.id + "_US") : ("hhp://static.lexicon.example/soundZipFiles/" + Book.id + "_UK")) + ".zip" + "?v=481";
	}

	public static String getSoundPkgMd5Url(boolean useStatic) {
		boolean isUs = isUs();

		LoginShot ls = TowordsApp.dataMgr.getLoginShot();
		String md5;
		if (isUs) {
			md5 = ls.getFileMD5_collins();
		} else {
			md5 = ls.getFileMD5_uk();
		}
		String s;

		// Without a known checksum this falls back to the plain package address. With one, the
		// file name carries the checksum, for example book 12 in US with checksum abc gives
		// soundZipFiles/collins/12_US_abc.zip. useStatic picks the host.
		if (BaseUtil.isNullOrEmpty(md5)) {
			s = useStatic ? getSoundPkgUrl() : getDirectSoundPkgUrl();
		} else {
			String host = useStatic ? "hhp://static.lexicon.example" : "hhp://203.0.113.10";
			s = String.format("%s/soundZipFiles/%s/%s_%s.zip%s", host, isUs ? "collins" : "UK", getSoundPkgName(), md5, "?v=481");
		}
		return s;
	}

	public static String getDirectSoundPkgUrl() {
		boolean isUs = isUs();
		return (isUs ? ("hhp://203.0.113.10/soundZipFiles/collins/" + Book.id + "_US") : ("hhp://203.0.113.10/soundZipFiles/" + Book.id + "_UK")) + ".zip";
	}

	public static String getSoundPkgName() {
		return Book.id + (isUs() ? "_US" : "_UK");
	}

	public static boolean isUs() {
		int accent = TowordsApp.dataMgr.getSoundType();
		// KaoYan books always use US sound, whatever accent the user chose.
		return (Book.isKaoYan() || accent == Constants.sound_US);
	}

	public boolean pronounceFromZip(String word, int polyphone, boolean focuse) {
		boolean res = pronounceFromZip(getFD(word, polyphone));
		if (focuse) {
			// Only forced requests that failed to play show a toast, which varies with whether a
			// package download is running, and then fetch this single word in the background.
			if (!res) {
				ActivityUtil.toast(PTDownload.isDownloading() ? "语音正在下载中..." : "发音正在通过网络获取中...\n下载语音包后，可以立即发音并节省流量！");
				downSingleSound(word, polyphone);
			}
		}
		return res;
	}


	private boolean pronounceFromZip(FileDescriptor fd) {  //zip
		try {
			// Any previous player is stopped and released first, so only one MediaPlayer is alive
			// at a time.
			this.pronounceRelease();
			if (fd != null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(fd);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						pronounceComplete(mp.getDuration());
					}
				});
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer player, int arg1, int arg2) {
						pronounceComplete(0);
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener and pronounceComplete runs once.
						return true;
					}
				});
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TDebug.d(Log.getStackTraceString(e));
		}

		return false;
	}

	private void downSingleSound(String word, int polyphone) {
		// Packs the word into a one-element list of maps keyed body and polyphone, which is the
		// task's only argument.
		List<Map> lm = new ArrayList<Map>();
		Map m = new HashMap();
		m.put("body", word);
		m.put("polyphone", polyphone);
		lm.add(m);
		new DownSingleSoundTask().execute(new List[]{lm});
	}

	public boolean isPlaying() {
		boolean s;
		try {
			// A null or already released player throws here, which is reported as not playing.
			s = mMediaPlayer.isPlaying();
		} catch (Exception e) {
			s = false;
		}
		return s;
	}

	private void pronounceRelease() {
		if (mMediaPlayer != null) {
			boolean isPlay;
			try {
				isPlay = mMediaPlayer.isPlaying();
			} catch (Exception e) {
				isPlay = false;
			}
			if (isPlay) {
				mMediaPlayer.stop();
			}
			// Release errors are swallowed, and the field is cleared either way so the next
			// playback starts clean.
			try {
				mMediaPlayer.release();
			} catch (Exception e) {}
			mMediaPlayer = null;
		}
	}

	private void pronounceComplete(int result) {
		// Frees the player, then passes the duration in milliseconds on completion, or 0 on error,
		// to the worker as the "result" extra.
		mMediaPlayer.reset();
		mMediaPlayer.release();
		if (mMediaCompleteWorker != null) {
			Intent t = new Intent();
			t.putExtra("result", result);
			mMediaCompleteWorker.dowork(t);
		}
	}

	/**
	 * Only one worker is held; a new call replaces the previous one.
	 */
	public void setMediaComplete(IFactory.IWorkerP w) {
		mMediaCompleteWorker = w;
	}

	public void unsetMediaComplete() {
		mMediaCompleteWorker = null;
	}

}
