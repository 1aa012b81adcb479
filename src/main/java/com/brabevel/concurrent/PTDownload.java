/*
 * Downloads the sound package zip on a background thread into a ".tmp" file in the external files
 * directory, resuming from its current length with an HTTP Range request, then renames it to the
 * final name. Progress goes to the Handler as a positive byte count under "total", and the end
 * state as one of the negative DOWN_ constants. The static sIsRun flag makes a run that starts
 * while it is set return at once without sending anything.
 */
package com.brabevel.concurrent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevel.http.TUrl;
import com.brabevel.logs.TFeedback;
import com.brabevel.perference.TEnviroment;
import com.brabevel.sound.Sound;
import com.brabevel.util.Constants;
import com.brabevel.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PTDownload extends Thread {

	/**
	 * These negative codes share the "total" key with byte counts, so receivers tell them apart by
	 * sign and value.
	 */
	public final static int DOWN_INTERUPT = -1;
	public final static int DOWN_FAIL = -2;
	public final static int DOWN_FINISH = -3;	
	private static boolean sIsRun = false;
	Handler mHandler;
	private String mURL = null;

	public PTDownload(Handler h, String url) {
		mHandler = h;
		mURL = url;
	}
	
	public static boolean isDownloading() {
		return sIsRun;
	}

	long total;

	private void publishProgress(long p) {
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putLong("total", p);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		if (sIsRun)
			return;
		sIsRun = true;
		
		total = 0;
		String url = TUrl.toServer(mURL);
		URL durl = null;
		String fileName;
		try {
			Log.d("TWA", url);
			durl = new URL(url);
			fileName = Sound.getSoundPkgName() + ".zip";


		} catch (Exception e) {
			publishProgress(DOWN_FAIL);
			e.printStackTrace();
			sIsRun = false;
			return;
		}

		// The zip is written under the .tmp name and renamed only on completion, so a partial file
		// never carries the final name.
		File fileTmp = new File(TEnviroment.getExternalFilesDir(), fileName + ".tmp");
		File fileLocal = new File(TEnviroment.getExternalFilesDir(), fileName);
		int localFileSize = 0;
		int remoteFileSize = 0;
		try {
			// The remote length also updates Constants.downloadFileSize; if the request fails, the
			// size saved earlier is used instead.
			remoteFileSize = durl.openConnection().getContentLength();
			Constants.downloadFileSize = remoteFileSize;
		} catch (Exception e1) {
			remoteFileSize = Constants.downloadFileSize;
			e1.printStackTrace();
		}

		// Any finished zip is deleted first so the new download replaces it.
		if (fileLocal.exists()) {
			fileLocal.delete();
		}

		if (fileTmp.exists()) {
			localFileSize = (int) fileTmp.length();
			// A temp file as long as the remote file counts as complete without downloading; a
			// longer one is discarded and the download starts from 0. Example: 4000 bytes on disk
			// and 10000 remote sends "bytes=4000-".
			if (localFileSize == remoteFileSize) {
				publishProgress(remoteFileSize);
				downComplete(fileTmp, fileLocal);

				sIsRun = false;
				return;
			} else if (localFileSize > remoteFileSize) {
				fileTmp.delete();
				localFileSize = 0;
			}
		}

		if (downFile(url, localFileSize, fileTmp)) {
			downComplete(fileTmp, fileLocal);
		} else { // 下载失败
			publishProgress(DOWN_FAIL);
		}
		
		sIsRun = false;
		FileUtil.hideAudioFiles();
	}

	/**
	 * Streams the response into the given file, which run passes as the .tmp file, and returns
	 * true when the stream ends. A status of 300 or more, an exception, or a stop request returns
	 * false; only the stop request sends DOWN_INTERUPT itself.
	 */
	private boolean downFile(String url, int localFileSize, File fileLocal) {
		try {

			InputStream input = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("RANGE", "bytes=" + localFileSize + "-");
			HttpResponse response = httpClient.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (code >= 300) {
				TFeedback.sendEvent("DownloadSoundFromOriginalSource", "code:" + code
						+ " " + url);
				return false;
			}
			if (code != HttpStatus.SC_PARTIAL_CONTENT) // 服务器不支持断点续传时返回整个文件，从头写
				localFileSize = 0;
			HttpEntity entity = response.getEntity();
			if (entity != null)
				input = entity.getContent();
			RandomAccessFile oSavedFile = new RandomAccessFile(fileLocal, "rw");

			oSavedFile.seek(localFileSize); // 跳转到指定位置开始写文件

			int nRead = 0;
			byte[] bytes = new byte[1024];

			// Progress counts from the resume offset, so with 4000 bytes kept the first 1024-byte
			// chunk reports 5024.
			total = localFileSize;
			if (input != null) {
				while ((nRead = input.read(bytes, 0, 1024)) > 0) {
					// Constants.stopDownload is checked before each chunk is written;
					// PTDownloadHder resets it after handling the interruption.
					if (Constants.stopDownload) { // 停止
						publishProgress(DOWN_INTERUPT);
						oSavedFile.close();
						
						try {
							httpClient.getConnectionManager().shutdown();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}

					total += nRead;
					publishProgress(total);

					oSavedFile.write(bytes, 0, nRead);
				}
			}

			if (oSavedFile != null)
				oSavedFile.close();
			
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			TFeedback.sendEvent("DownloadSoundFromOriginalSource", "ERROR:" + url + "\n"
					+ Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * Renames the temp file to the final name and sends DOWN_FINISH, after which the receiver
	 * checks the file.
	 */
	void downComplete(File tmp, File des) {

		try {
			tmp.renameTo(des);
			publishProgress(DOWN_FINISH);
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress(DOWN_FAIL);
			tmp.delete();
			des.delete();
		}
	}
}
