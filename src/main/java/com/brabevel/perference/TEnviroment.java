/*
 * Holds a static context for a storage prompt and wraps app-context access to external files,
 * cache and assets. askLoadSdcard needs setContext to have run first; the other methods use
 * TowordsApp.AppContext instead.
 */
package com.brabevel.perference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Environment;

import com.brabevel.TowordsApp;

import java.io.File;

public class TEnviroment {
	private static Context sContext;
	
	public static void setContext(Context context){
		sContext = context; 
	}
	
	/**
	 * 弹框询问存储卡
	 */
	public static void askLoadSdcard(final IWork onSd, final IWork onMem) {
		final AlertDialog.Builder ad = new AlertDialog.Builder(sContext);
		// The dialog cannot be cancelled, so a button press runs exactly one of the two callbacks.
		ad.setCancelable(false);
		ad.setTitle("未检测到sd卡");
		ad.setMessage("请断开电脑连接，并确保SD卡已准备好，否则语音将保存到手机内存中");
		ad.setPositiveButton("准备好sd卡后，点此继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSd.doWork();
			}
		});
		ad.setNegativeButton("同意保存到内存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onMem.doWork();
			}
		});
		ad.show();
	}

	public interface IWork {
		public abstract void doWork();
	}
	
	public static File getExternalFilesDir(){
		// Builds the external app-files path by hand from the storage root and the package name.
		// The path is created if it is absent or not a directory, but the mkdirs result is
		// ignored, so the returned File may not exist.
		File savePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + TowordsApp.AppContext.getPackageName() + "/files");
		if (!savePath.exists() || !savePath.isDirectory()) {
			savePath.mkdirs();
		}
		return savePath;
	}
	
	public static File getCacheDir() {
		return TowordsApp.AppContext.getCacheDir();
	}

	public static AssetManager getAssets() {
		return TowordsApp.AppContext.getAssets();
	}
}
