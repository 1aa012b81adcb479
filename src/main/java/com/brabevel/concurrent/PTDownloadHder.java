/*
 * Receives PTDownload messages on the handler's thread and turns them into UI: a percentage in the
 * side menu, an optional progress dialog, and the outcome. A failure or an MD5 mismatch triggers
 * one retry through downDirect with the same handler, tracked by reDowned; a second failure shows
 * a toast or a retry dialog, while a second mismatch still finishes. complete verifies the zip
 * against the MD5 from the login data, then reloads the sound player.
 */
package com.brabevel.concurrent;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.logs.TFeedback;
import com.brabevel.main.SlidingMenuFragment;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.sound.Sound;
import com.brabevel.user.UserGuide;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.Dog;
import com.brabevel.util.FileUtil;

import java.io.File;

public class PTDownloadHder extends Handler {
	private ProgressDialog mPDialogDownloadSound;
	/**
	 * Set once complete has finished, so later DOWN_FINISH messages are ignored.
	 */
	private boolean _finished = false;
	private final Towords _towords;
	/**
	 * 0 before the retry and 1 after it; a retry started from the dialog builds a new handler,
	 * which gets its own retry.
	 */
	private int reDowned = 0;
	private int mPer = 0;
	private boolean mShoudShowDialog;

	public PTDownloadHder(Towords t, boolean dialog) {
		_towords = t;
		mShoudShowDialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message, including negative status codes, first goes through showProgress.
		Bundle b = msg.getData();
		long total = b.getLong("total");
		showProgress(total);
		
		// A stop request is handled here even when the message carries a byte count, and the flag
		// is reset so a later download can run.
		if (Constants.stopDownload || total == PTDownload.DOWN_INTERUPT) {
			stop();
			ActivityUtil.toast("取消下载");
			Constants.stopDownload = false;
		} else if (total == PTDownload.DOWN_FAIL) {
			if (reDowned == 0) {
				reDowned = 1;
				downDirect();
			} else {
				stop();
				ActivityManager am = (ActivityManager) _towords
						.getSystemService(Activity.ACTIVITY_SERVICE);
				// When the main screen is not on top, a toast replaces the dialog and the download
				// button is shown again.
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (!cn.getClassName().equals(Towords.class.getName())) {
					ActivityUtil.toast("语音包下载失败，请检查网络状况");
					SlidingMenuFragment.setSoundBtnVisibility(View.VISIBLE);
				} else
					downFail();
			}
			
		} else if(total == PTDownload.DOWN_FINISH) {
			if (!_finished) {
                complete();
            }
		}
	}

	private void showProgress(long p) {
		// The +1 keeps the divisor nonzero when the size is 0. Example: 500 of 999 bytes gives
		// 100*500/1000 = 50.
		int percentage = (int) (100 * Math.abs(p) / (Math.abs(Constants.downloadFileSize) + 1));
		if (SlidingMenuFragment.mDownLoadHint != null && mPer != percentage ) {
			mPer = percentage;
			// The side menu is updated only on multiples of 5 that differ from the last value, so
			// 50 updates it and 51 does not.
			if (mPer % 5 == 0) {
				_towords.runOnUiThread(new Runnable() {
					public void run() {
						SlidingMenuFragment.updateDownLoadPercentage(mPer, _finished);
					}
				});
			}
		}
		
		if (mShoudShowDialog) {
			if (mPDialogDownloadSound != null && mPDialogDownloadSound.isShowing())
				mPDialogDownloadSound.setProgress((int) p);
			else {
				mPDialogDownloadSound = new ProgressDialog(_towords);
				mPDialogDownloadSound
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mPDialogDownloadSound.setMessage("正在下载语音包……");
				// The maximum is the byte size, so setProgress takes raw byte counts rather than
				// percentages.
				mPDialogDownloadSound.setMax(Constants.downloadFileSize);
				mPDialogDownloadSound.incrementProgressBy(-mPDialogDownloadSound
						.getProgress());
				mPDialogDownloadSound.setCanceledOnTouchOutside(false);
				mPDialogDownloadSound.show();
			}
		}
	}

	private void downDirect() {
		// Starts a new download with the false argument, reporting back to this same handler.
		PTDownload pt = new PTDownload(this, Sound.getSoundPkgMd5Url(false));
		pt.start();
	}

	private void complete() {
		// The file is looked up by book id and accent, the same choice that picks the remote MD5
		// below.
		File soundFile = SoundZipDownloader.getZipFile(Book.id,Sound.isUs());

		if (soundFile.exists()) {
			String fileMD5 = FileUtil.calculateMD5(soundFile);
			Dog.e("----file---", fileMD5);

			String remoteMD5 = "";
			if (Sound.isUs())
				remoteMD5 = TowordsApp.dataMgr.getLoginShot().getFileMD5_collins();
			else
				remoteMD5 = TowordsApp.dataMgr.getLoginShot().getFileMD5_uk();

			// An empty remote MD5 skips the check; a mismatch retries once, and on the retry the
			// file is accepted anyway.
			if (!BaseUtil.isNullOrEmpty(remoteMD5)
					&& !fileMD5.equalsIgnoreCase(remoteMD5)) {
				TFeedback.sendEvent("DownloadSoundFromOriginalSource",
						"MD5: error-" + (reDowned == 0 ?"static ":"141 ") + soundFile.getName() + " lm="
								+ fileMD5.toUpperCase() + " rm="
								+ remoteMD5.toUpperCase());
				if (reDowned == 0) {
					reDowned = 1;
					mPer = 0;
					downDirect();
					return;
				}
			}
		}
			
		_finished = true;
		SlidingMenuFragment.finishDownLoadSound();
		stop();
		UserGuide.logEvent("B033_DownloadComplete");

		try {

			new AlertDialog.Builder(_towords)
					.setMessage("语音包下载完成，后续发音不再依赖网络，不消耗流量，离线依然可以拓词！")
					.setPositiveButton("确定", null).show();
		} catch (Exception e) {
		}

		Sound.Inst().reload();
	}

	private void stop() {
		if (SlidingMenuFragment.mDownLoadHint != null) {
			SlidingMenuFragment.mDownLoadHint.setText("");
		}
		if (mPDialogDownloadSound != null)
			mPDialogDownloadSound.dismiss();
	}

	/**
	 * The button that continues starts a new download with the true argument and a new handler;
	 * the other button only closes the dialog.
	 */
	private void downFail() {
		new AlertDialog.Builder(_towords)
				.setCancelable(false)
				.setMessage("网络不稳定或已断开,是否继续尝试下载语音包?")
				.setPositiveButton("以后再说",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						})
				.setNegativeButton("继续尝试",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								new PTDownload(new PTDownloadHder(_towords,
										mShoudShowDialog), Sound.getSoundPkgMd5Url(true))
										.start();
							}
						}).show();
		SlidingMenuFragment.setSoundBtnVisibility(View.VISIBLE);
	}
}
