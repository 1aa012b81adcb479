/*
 * Shows an exit confirmation that cannot be cancelled. Confirming runs the optional callback,
 * unregisters the network-state receiver with the application context, and then exits through
 * AppManager. Cancelling runs only its optional callback.
 */
package com.brabevel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brabevel.AppManager;
import com.brabevel.TowordsApp;

public class DialogHelper {

	public static void askShutdown(final Context context) {
		askShutdown(context, null, null);
	}

	public static void askShutdown(final Context context, final DialogInterface.OnClickListener l, final DialogInterface.OnClickListener onNegliveBtn) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		// With cancelling disabled, the back key and outside taps cannot close the dialog, so the
		// user must press a button.
		ad.setCancelable(false);
		final String title = "确认退出拓词";
		ad.setTitle(title);
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (l != null) {
					l.onClick(dialog, which);
				}
				TowordsApp.unRegistNetworkStateReceiver(context.getApplicationContext());
				AppManager.getInstance().exit();
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onNegliveBtn != null) {
					onNegliveBtn.onClick(dialog, which);
				}
			}
		});
		ad.show();
	}

}
