/*
 * Decides whether the sound package for the current book and accent exists and matches, and if
 * not, offers to download it. checkDownload finds the zip by book id and accent and compares its
 * MD5 with the login snapshot. It may delete a mismatching file when a remote config flag is
 * "true". showFileSize compares free SD space with the package size and then shows a dialog. One
 * button starts the download and the other postpones it, and both clear Constants.needDown.
 */
package com.brabevel.recite;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.concurrent.PTDownload;
import com.brabevel.concurrent.PTDownloadHder;
import com.brabevel.logs.TFeedback;
import com.brabevel.main.SlidingMenuFragment;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.sound.Sound;
import com.brabevel.user.UserGuide;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.FileUtil;
import com.brabevel.view.InfoDialog;

import java.io.File;
import java.text.DecimalFormat;

public class SoundZipDownloader {

	public static void showFileSize(final Activity t) {
		showFileSize(t, "立即下载");
	}

	public static void showFileSize(final Activity activity, String hint) {
		if (!checkSoundZipDown()) {
			long sdFreeMb = 0;
			if (FileUtil.isSDCardMounted()) {
				File sdcardDir = Environment.getExternalStorageDirectory();
				StatFs sf = new StatFs(sdcardDir.getPath());
				long blockSize = sf.getBlockSize();
				long availCount = sf.getAvailableBlocks();
				// Free space is whole megabytes, computed as available blocks times block size. It
				// stays 0 without a mounted card, so for any positive package size the
				// full-storage error follows the mount error.
				sdFreeMb = availCount * blockSize / 1024 / 1024;
			} else {
				ActivityUtil.showErr(1);// SDCARD不存在或者读写错误
			}

			// The dialog shows the plain package size in MB, but the check requires twice that
			// plus 10%; for example, a 20 MB package needs 44 MB free.
			float fileSize = Constants.downloadFileSize / 1024f / 1024f;
			String sizeText = new DecimalFormat("##.##").format(fileSize);
			fileSize *= 2;
			fileSize *= 1.1;// 流量浮动10%
			if (fileSize > sdFreeMb)// 所需空间大于sd卡剩余空间
			{
				ActivityUtil.showErr(302);// 存储空间已满
			} else {
				String mess = "" + "下载语音包，可节省流量，即使偶尔没有网络，也可以随时随地拓词，大幅度节省流量，";
				String size = "文件" + sizeText + "M,SD卡剩余" +

				sdFreeMb + "M！";
				mess += size;
				InfoDialog dialog = new InfoDialog(activity, mess, null);
				dialog.setCancelable(false);
				dialog.setNegativeButton(hint,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								Constants.needDown = false;
								try {
									File soundFile = new File(LocalSetting
											.getResourcePath()
											+ Constants.downloadFile);
									// The download is built for a Towords host. If any step
									// throws, the rest is skipped and the exception is only
									// printed.
									PTDownload pt = new PTDownload(
											new PTDownloadHder((Towords) activity,
													false), Sound
													.getSoundPkgMd5Url(true));
									pt.start();
									UserGuide
											.logEvent("B012_DownloadSoundPackage");
									SlidingMenuFragment.setSoundBtnVisibility(View.GONE);
									SlidingMenuFragment.updateDownLoadPercentage(0, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				dialog.setPositiveButton("回头再说",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								Constants.needDown = false;
								UserGuide.logEvent("B032_DownloadSoundPackageLater");
							}
						});
				try {
					dialog.show();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * A prompt is offered only when the package is missing or rejected and its size is positive.
	 * The return value says whether a prompt was attempted.
	 */
	public static boolean shouldDown(Towords activity) {
		if (!checkSoundZipDown() && Constants.downloadFileSize > 0) {
			showFileSize(activity);
			return true;
		}
		return false;
	}

	private static String getZipFileName(int bookid, boolean isUs) {
		// For example, book 12 gives "12_US.zip" for the US accent and "12_UK.zip" otherwise.
		return bookid + (isUs ? "_US" : "_UK") + ".zip";
	}

	public static boolean checkSoundZipDown() {
		return checkDownload(Book.id, Sound.isUs());
	}

	public static boolean checkDownload(int bookid, boolean isUs) {
		// Book id 0 counts as downloaded, so it never triggers a prompt or a hash check.
		if (bookid == 0) {
			return true;
		}
		try {
			File soundFile = getZipFile(bookid, isUs);
			if (soundFile.exists()) {
				String fileMD5 = FileUtil.calculateMD5(soundFile);
				String expectedMD5;
				if (isUs) {
					expectedMD5 = TowordsApp.dataMgr.getLoginShot()
							.getFileMD5_collins();
				} else {
					expectedMD5 = TowordsApp.dataMgr.getLoginShot()
							.getFileMD5_uk();
				}

				// An empty expected MD5 accepts any existing file. On a mismatch the event is
				// reported, but the file is deleted and treated as absent only when the
				// "md5_check_start" config is exactly "true"; otherwise it is still accepted.
				if (!BaseUtil.isNullOrEmpty(expectedMD5)
						&& !fileMD5.equalsIgnoreCase(expectedMD5)) {
					TFeedback.sendEvent("DownloadSoundFromOriginalSource",
							"MD5: error-start " + soundFile.getName() + " lm="
									+ fileMD5 + " rm=" + expectedMD5);

					String umengValue = TowordsApp
							.getUmentgConfig("md5_check_start");
					if (!BaseUtil.isNullOrEmpty(umengValue)
							&& umengValue.equals("true")) {
						soundFile.delete();
						return false;
					}
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing file, or any exception while hashing, gives false.
		return false;
	}

	public static File getZipFile(int bookid, boolean isUs) {
		return new File(TEnviroment.getExternalFilesDir(),
				getZipFileName(bookid, isUs));
	}

	public static boolean deleteSoundPkg(int bookid, boolean isUs) {
		// Id 0 gives false. Any other id gives true, whether or not a file existed or was deleted.
		if (bookid == 0) {
			return false;
		}
		File file = getZipFile(bookid, isUs);
		if (file.exists()) {
			file.delete();
		}
		return true;
	}
}
