/*
 * Finds installed packages whose names contain a fixed substring and offers to remove them.
 * hasOldVersion only scans. askUninstall shows a dialog, and on confirm uninstall opens the system
 * delete screen for each match. Both buttons then run the caller's callback.
 */
package com.brabevel.perference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.List;

/**
 * 
 * 通用的旧版卸载方法
 */
public class OldVerUtil {

	private Context _context;

	public OldVerUtil(Context context) {
		_context = context;
	}

	/**
	 * 检查是否有旧版
	 */
	public boolean hasOldVersion() {
		boolean hadOld = false;
		// Returns true at the first match; any exception from the package manager is printed and
		// treated as no match.
		try {
			List<PackageInfo> packageList = _context.getPackageManager().getInstalledPackages(0);
			for (int i = 0; packageList != null && i < packageList.size(); i++) {
				PackageInfo pInfo = packageList.get(i);
				if (pInfo.packageName.indexOf("minimud.towords") > -1) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hadOld;
	}

	public interface IOldVerCallback {
		public abstract void callBack();
	}

	/**
	 * 弹框询问是否卸载
	 */
	public void askUninstall(final IOldVerCallback callback) {
		AlertDialog.Builder ad = new AlertDialog.Builder(_context);
		// The dialog cannot be cancelled, so the flow goes on only through a button, and both
		// buttons call the callback.
		ad.setCancelable(false);
		String title = "卸载旧版";
		ad.setTitle(title);
		ad.setMessage("请按提示卸载旧版，将自动保留所有设置（含语音文件）");
		ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uninstall();
				// uninstall only starts the delete activity, so the callback runs at once rather
				// than after the package is removed.
				callback.callBack();
				
			}
		});
		ad.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.callBack();
				
			}
		});
		ad.show();
	}
	
	/**
	 * 卸载程序
	 */
	public void uninstall(){
		List<PackageInfo> packageList = _context.getPackageManager().getInstalledPackages(0);
		// Exceptions from the package manager are not caught here and reach the caller.
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pInfo = packageList.get(i);
			String curpackageName = pInfo.packageName;
			if (curpackageName.indexOf("minimud.towords") > -1) {			
				Uri packageURI = Uri.fromParts("package", curpackageName, null);
				Intent intentdel = new Intent(Intent.ACTION_DELETE, packageURI);  
				_context.startActivity(intentdel);		
			}
		}
	}
}
