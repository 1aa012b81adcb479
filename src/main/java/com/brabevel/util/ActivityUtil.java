/*
 * Validates login and registration input, stores and restores on/off settings, reads device
 * identifiers, and shows short messages for error codes. Validators build a string of
 * newline-ended messages and return it; an empty result means the input passed. Settings are kept
 * as cookies through OfflineUtil and mirrored in static flags on Constants and LocalSetting. The
 * init methods must run before those flags are read, and the set methods must run after they
 * change. syncData pulls word updates from the server into OfflineData for the current User.id and
 * Book.id.
 */
package com.brabevel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.http.RequestProxy;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ActivityUtil {
	/**
	 * The pattern needs a leading 1, then one or more digits 3-8, then nine digits, for example
	 * 13912345678. find() has no end anchor, so trailing text such as a space still matches; the
	 * space check then reports it.
	 */
	public static String regPhoneValidate(String loginName) {
		String message = "";
		// 验证手机合法性
		String regex = "^[1][3-8]+\\d{9}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(loginName);
		if (!m.find()) {
			message += "请输入正常的手机号地址！\n";
		} else {
			if (loginName.indexOf(" ") > -1) {
				message += "手机号不能包含空格！\n";
			}
		}
		return message;
	}

	/**
	 * Checks the email in User.loginName, the password in User.password and the nickname in
	 * Constants.unText. Every failed rule adds its own line, so one call can report several
	 * problems.
	 */
	public static String registerValidate() {
		String message = "";
		// 验证email合法性
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(User.loginName);
		if (!m.find()) {
			message += "请输入正常的email地址！\n";
		} else {
			if (User.loginName.indexOf(" ") > -1) {
				message += "email不能包含空格！\n";
			}
		}
		// Passwords of 6 to 50 characters pass; 5 or 51 characters fail.
		if (User.password.length() < 6 || User.password.length() > 50) {
			message += "密码必须6-50字符\n";
		}
		// The nickname length comes from BaseUtil.getTextLength, not String.length, and only
		// counts of 4 to 12 pass.
		int len = BaseUtil.getTextLength(Constants.unText);
		if (Constants.unText.indexOf(" ") > -1) {
			message += "昵称不能包含空格！\n";
		}
		if (len < 4 || len > 12) {
			message += "名号必须4-12字符(2-6个汉字)\n";
		}
		return message;
	}

	/**
	 * Same rules as registerValidate, but applied to the phone-registration fields
	 * Constants.phoneNum, Constants.regPw and Constants.regUn.
	 */
	public static String regPhoneValidate() {
		String message = "";
		// 验证手机合法性
		String regex = "^[1][3-8]+\\d{9}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(Constants.phoneNum);
		if (!m.find()) {
			message += "请输入正常的手机号地址！\n";
		} else {
			if (Constants.phoneNum.indexOf(" ") > -1) {
				message += "手机号不能包含空格！\n";
			}
		}
		if (Constants.regPw.length() < 6 || Constants.regPw.length() > 50) {
			message += "密码必须6-50字符\n";
		}
		int len = BaseUtil.getTextLength(Constants.regUn);
		if (Constants.regUn.indexOf(" ") > -1) {
			message += "昵称不能包含空格！\n";
		}
		if (len < 4 || len > 12) {
			message += "名号必须4-12字符(2-6个汉字)\n";
		}
		return message;
	}

	/**
	 * Only the cookie value "1" turns vibration on; a missing cookie or any other value turns it
	 * off.
	 */
	public static void initVibrateConfig() {
		String cookieVibrate = OfflineUtil.getCookie("isVibrateOn");
		if (cookieVibrate != null && cookieVibrate.equals("1")) {
			Constants.isVibrateOn = true;
		} else {
			Constants.isVibrateOn = false;
		}
	}

	/**
	 * Writes "1" or "0" so initVibrateConfig reads back the same flag; write failures are printed
	 * and dropped.
	 */
	public static void setVibrateConfig() {
		try {
			OfflineUtil.setCookie("isVibrateOn", Constants.isVibrateOn ? "1" : "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads all three settings from cookies into the static flags.
	 */
	public static void initSettingState() {
		initLefthandStatus();
		initNightModeState();
		initVibrateConfig();
	}

	public static void initLefthandStatus() {
		String lefthandStatus = OfflineUtil.getCookie("lefthand");
		if (lefthandStatus != null && lefthandStatus.equals("1")) {
			LocalSetting.lefthand = true;
		} else {
			LocalSetting.lefthand = false;
		}
	}

	/**
	 * Stores "1" or "0", matching the test in initLefthandStatus.
	 */
	public static void setLefthandStatus() {
		OfflineUtil.setCookie("lefthand", LocalSetting.lefthand ? "1" : "0");
	}

	public static void initNightModeState() {
		String nightModeStatus = OfflineUtil.getCookie("nightMode");
		if (nightModeStatus != null && nightModeStatus.equals("1")) {
			LocalSetting.nightMode = true;
		} else {
			LocalSetting.nightMode = false;
		}
	}

	public static void setNightModeState() {
		OfflineUtil.setCookie("nightMode", LocalSetting.nightMode ? "1" : "0");
	}

	/**
	 * Returns the telephony device id, and as side effects sets Constants.imei and
	 * Constants.telephone. When the id is missing, Constants.imei falls back to the MAC without
	 * colons, or "0", but the returned value stays "".
	 */
	public static String getDeviceID() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) TowordsApp.AppContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			WifiManager wifi = (WifiManager) TowordsApp.AppContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();
			if (mac != null && mac.length() > 0) {
				mac = mac.replaceAll(":", "");
			}
			// A null id or the literal text "null", in any case or surrounded by spaces, counts as
			// no id.
			if (imei == null
					|| (imei != null && imei.trim().toLowerCase()
							.equals("null"))) {
				imei = "";
			}
			Constants.imei = imei;
			if (imei.length() < 1) {
				Constants.imei = mac;
				if (mac == null
						|| (mac != null && mac.trim().toLowerCase()
								.equals("null"))) {
					Constants.imei = "0";
				}
			}
			// A leading +86 is removed, so +8613912345678 becomes 13912345678; other numbers are
			// kept as they are.
			String phoneString = tm.getLine1Number();
			if (phoneString != null) {
				if (phoneString.startsWith("+86")) {
					Constants.telephone = phoneString.substring(3);
				} else {
					Constants.telephone = phoneString;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only an exception thrown before imei was assigned leaves it null here, and then "0" is
		// returned.
		if (imei == null) {
			imei = "0";
		}

		return imei;
	}

	/**
	 * Input containing @ is checked as an email; other input is taken as a phone number and is
	 * checked only for spaces. An empty password adds a message.
	 */
	public static String loginValidate(String email, String password) {
		String message = "";
		try {
			// 验证email合法性
			if (email.indexOf("@") > -1) {
				Pattern p = Pattern
						.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
				boolean b = p.matcher(email).find();
				if (!b) {
					message += "请输入正常的email地址！\n";
				}
			} else if (email.indexOf(" ") > -1) {
				message += "email或手机号不能包含空格！\n";
			}
			if (password.length() < 1) {
				message += "密码不能空\n";
			}

		} catch (Exception e) {
			// Any exception, such as a null argument, replaces all collected messages with a
			// single generic one.
			message = "请输入正常的email地址或手机号！\n";
		}
		return message;
	}

	/**
	 * Stores the system brightness setting in Constants.nowBrightnessValue; on failure the old
	 * value is kept.
	 */
	public static void getScreenBrightness(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		try {
			Constants.nowBrightnessValue = Settings.System.getInt(
					contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a 0-255 value to the window's 0-1 range, so 128 gives about 0.502 for this window
	 * only.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
		activity.getWindow().setAttributes(lp);
	}

	public static void toast(String mess) {
		toast(mess, TowordsApp.AppContext);
	}

	/**
	 * Each known code replaces the default login-failure text; any other code keeps that default.
	 */
	public static void showErr(int num) {
		String txt = "登录失败，请检查email、密码是否正确";
		if (num == 101) {
			txt = "登陆失败，你的网络似乎不太稳定，请重新尝试登陆";
		}
		if (num == 102) {
			txt = "无法获取用户信息";
		}
		if (num == 103) {
			txt = "登陆名不能为空";
		}
		if (num == 104) {
			txt = "密码不能为空";
		}
		if (num == 111) {
			txt = "下载失败，请稍后重试";
		}
		if (num == 112) {
			txt = "解压失败";
		}
		if (num == 0) {
			txt = "预留功能，请等待下一版本";
		}
		if (num == 1) {
			txt = "未检测到SD卡";
		}
		if (num == 121) {
			txt = "请选择要下载的口音";
		}
		if (num == 301) {
			txt = "无法获取文件大小";
		}
		if (num == 302) {
			// The division is done in int before Math.ceil, so it truncates. For 50,000,000 bytes:
			// 100,000,000/1024/1024 = 95, then 95*1.1 = 104.5, which is shown as 104.
			int sizeMb = (int) Math.ceil(Constants.downloadFileSize * 2 / 1024
					/ 1024);
			sizeMb = (int) (sizeMb * 1.1);
			txt = "SD卡容量不足\n至少需要" + sizeMb + "M空间";
		}
		if (num == 303) {
			txt = "取消下载";
		}
		if (num == 305) {
			txt = "取消解压缩";
		}
		if (num == 105) {
			txt = "单词解析失败";
		}
		if (num == 999) {
			txt = "请先付款再使用";
		}
		if (num == 123) {
			txt = "登陆失败，你的网络似乎不太稳定，请重新尝试登陆";
		}
		if (num == 124) {
			txt = "取词失败，你的网络似乎不太稳定，请重新尝试取词";
		}
		toast(txt);
	}

	/**
	 * The default offsets are halved and the toast is centered.
	 */
	public static void toast(String mess, Context c) {
		Toast msg = Toast.makeText(c, mess, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,
				msg.getYOffset() / 2);
		msg.show();
	}

	/**
	 * Errors, such as a view with no window, are printed and ignored.
	 */
	public static void hideSoftInput(View view, Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// force sync data
	public static boolean syncData() {
		UserGuide.logEvent("B010_SyncDataAfterSelectedBook");
		// Any exception from here on is logged and
		// reported, and false is returned.
		String s = new RequestProxy().processTowordsRequest(Constants.UPDATE_DATE, null, null);
		try {
			// Expects a JSON object whose "words" entry is a list of maps. These are applied to
			// the offline store for the current user and book.
			JSONObject map = (JSONObject) Constants.mapper.parse(s);

			List<Map> sqlList = (List<Map>) map.get("words");
			OfflineData.Instance(User.id, Book.id).updateWordsByMap(sqlList);

			// The flag key joins "save", the book id and the user id, so book 5 and user 12 give
			// save512.
			OfflineUtil.setCookie("save" + Book.id + User.id, "false");
			return true;
		} catch (Exception e) {
			TLog.d("同步失败", Log.getStackTraceString(e));
			MobclickAgent.reportError(null, Log.getStackTraceString(e));
		}
		return false;
	}

	/** 获取顶层Activity名 */
	public static String getTopActivity() {
		// Asks for one running task and returns the class name of its top activity; an empty task
		// list would throw.
		ActivityManager manager = (ActivityManager) TowordsApp.AppContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
		return cn.getClassName();
	}
}
