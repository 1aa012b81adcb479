/*
 * Shows a non-cancelable confirmation before turning sound off and reports the choice through
 * AlertDialogListener. On confirm it clears Sound.soundOpen, calls the listener with true, saves
 * C_HAS_SOUND as false and logs a MobclickAgent event. On cancel it only calls the listener with
 * false.
 */
package com.brabevel.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brabevel.perference.LocalSetting;
import com.brabevel.sound.Sound;
import com.umeng.analytics.MobclickAgent;

/**
 * 用于关闭声音的提示窗口
 * 
 */
public class SettingHelper {
	public static void askSoundNo(final Context context, final AlertDialogListener listener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		// Because the dialog is not cancelable, it closes only through a button, and each button
		// calls the listener.
		ad.setCancelable(false);
		final String title = "真的关闭声音?";
		ad.setTitle(title);
		ad.setMessage("关闭声音将大幅度影响学习质量，严重不推荐");
		ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Sound.soundOpen = false;
				listener.onConfirm(true);
				LocalSetting.setConfig(LocalSetting.ConfigName.C_HAS_SOUND, false);
				MobclickAgent.onEvent(context, "silentModeOff");
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirm(false);
			}
		});
		ad.show();
	}

	public interface AlertDialogListener {
		void onConfirm(boolean isConfirm);
	}

}
