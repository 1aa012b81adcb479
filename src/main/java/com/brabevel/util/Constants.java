/*
 * Holds app-wide values shared through static fields. These are request codes passed to
 * RequestProxy, server endpoints, preference keys, menu-entry codes, and mutable session state
 * such as registration input, download progress flags, the HTTP client and the session cookie.
 * Screens and utilities such as ActivityUtil write and read the mutable fields directly, with no
 * locking. refresh() resets the per-session subset by clearing registration input, book-change
 * data, grasp data and the word queue, and it leaves device, connection and download-size fields
 * untouched.
 */
package com.brabevel.util;

import android.content.ContentValues;

import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.grasp.GraspData;
import com.brabevel.http.MyHttpClient;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.WordQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.simple.parser.JSONParser;

public class Constants {
	public static int accent;
	/**
	 * Absolute paths into this package's shared_prefs directory; they work only while the package
	 * name stays com.brabevel.
	 */
	public static final String versionFile = "/data/data/com.brabevel/shared_prefs/version.xml";
	public static final String renrenFile = "/data/data/com.brabevel/shared_prefs/renren_sdk_config.xml";
	public final static String cookieXml = "towordscookie";

	/**
	 * Request type codes 1-24 passed to RequestProxy, for example UPDATE_DATE in
	 * ActivityUtil.syncData.
	 */
	public static final int LOGIN = 1;
	public static final int REGISTE = 2;
	public static final int GET_SAVE = 3;
	public static final int GET_STATE = 4;
	public static final int GET_BOOKS = 5;
	public static final int GET_BOOK_LIST = 6;
	public static final int GET_SOUNTZIP_URL = 7;
	public static final int GET_SCHEDULE = 8;
	public static final int SAVE_TIME = 9;
	public static final int SAVE_PARAMS = 10;
	public static final int SAVE_USER_CONFIG = 11;
	public static final int SAVE_PLAN = 12;
	public static final int TOPRANK = 13;
	public static final int BIND_SNS = 14;
	public static final int GET_BINDINFO = 15;
	public static final int UN_BIND = 16;
	public static final int SEND_MSG = 17;
	public static final int LOGIN2 = 18;
	public static final int GET_UserWord = 19;
	public static final int UPDATE_DATE = 20;
	public static final int MODIFY = 21;
	public static final int CODE_COMMIT = 22;
	public static final int PWD_COMMIT = 23;
	public static final int PWD_RESET = 24;
	/**
	 * These dialog codes reuse 20 and 21, the same numbers as UPDATE_DATE and MODIFY, so one
	 * switch cannot tell the two sets apart.
	 */
	public static final int DIALOG_STATECHANGE = 20;
	public static final int DIALOG_DATE = 21;

	public static final String getBookDownUrl = "hhp://www.vocabulary.example/API/getSoundZipUrl.jsp";
	public static final String updateOfflineWords = "hhp://www.vocabulary.example/API/getWordsForOffline.jsp?bookId=";
	public static final String key = "00000000000000000000000000000000";
	/**
	 * Two accent codes, 1 for US and 2 for UK.
	 */
	public static final int sound_US = 1;
	public static final int sound_UK = 2;

	public static final String URLBooklist = "hhp://www.vocabulary.example/API/bookList.jsp";
	public static final String URLschedule = "hhp://www.vocabulary.example/API/schedule.jsp";
	public static final String URLAlipayNotify = "hhp://www.vocabulary.example/API/receiptNotificationFromAliPay.jsp";
	public static final String URLsignSNS = "hhp://www.vocabulary.example//API/send_feed.jsp";
	public static final String URLgetBindInfo = "hhp://www.vocabulary.example//API/get_binding_info.jsp";
	public static final String URLunBindSNS = "hhp://www.vocabulary.example//API/unbind_user.jsp";
	public static final String URLCodePwd = "hhp://www.vocabulary.example/API/sms/getModifyPwdCode.jsp";
	public static final String URLResetPwd = "hhp://www.vocabulary.example/API/modifyPwdByPhone.jsp";
	public static final String URLsaveSeting = "hhp://www.vocabulary.example/actions/saveUserConfig.jsp";
	public static final String URLLogin = "hhp://www.vocabulary.example/API/userLogin2.jsp";
	public static final String URLLogin2 = "hhp://www.vocabulary.example/API/userLoginAndTowords.jsp";
	public static final String URLRegister = "hhp://www.vocabulary.example/API/register.jsp";
	public static final String URLForgetPwd = "hhp://www.vocabulary.example/register/mobileRequestModifyPassword.jsp";
	public static final String URLupdateUserInfo = "hhp://www.vocabulary.example/API/updateAnonymousUserInfo.jsp";
	public static final String URLGetProductInfo = "hhp://www.vocabulary.example/API/getProductInfo.jsp";

	/**
	 * unText is the nickname checked by registerValidate; regPw and regUn are checked by
	 * regPhoneValidate(). refresh() blanks all of them except unText.
	 */
	public static String regUser, regPw, unText, rePwText;
	public static String bindFrom = "";
	public static String captcha = "";
	public static String REGISTER_TYPE = "regType";
	public static boolean isOverwrite = false;
	public static String setKey = "";
	public static String setValue = "";
	public static List<Long> TodayPassList = new ArrayList<Long>();
	public static boolean notifyTo = false;
	public static boolean getWords = false;
	public static String imei = "";
	public static int menu = -1;
	public static String saveParams = "";
	public static boolean needDown = false;
	public static boolean confirm = false;
	public static String phoneNum = "";
	/**
	 * One parser instance shared by every caller, including syncData.
	 */
	public static JSONParser mapper = new JSONParser();
	public static boolean timeIsOut = false;
	public static Map wrong = null;
	/**
	 * Evaluates to 12000.
	 */
	public static final int connectTimeout = 10000 + 2000;
	/**
	 * Flags used to stop a running download or unzip; refresh() clears stopUnzip but not
	 * stopDownload.
	 */
	public static boolean stopDownload = false;
	public static boolean stopUnzip = false;
	public static String lastWord = "";
	public static int countDown = 7;
	public static boolean loginSymbol = true;
	public static String SrcEncryptBookName = "";
	public static String SrcXMLBookName = "";
	public static String DstZipBookName = "";
	public static boolean isAPI2 = false;
	public static String Jsessionid = null;
	public static boolean introStart = true;

	public static int fromMenu;
	public static int afterPay;

	public static MyHttpClient client;
	public static Header cookieHeader;

	public static boolean webNotify = false;
	public static String notifyStr = "";

	/**
	 * Loaded from the isVibrateOn cookie by initVibrateConfig and saved back by setVibrateConfig.
	 */
	public static boolean isVibrateOn;// 震动设置
	/**
	 * Raw 0-255 system brightness, as read by getScreenBrightness.
	 */
	public static int nowBrightnessValue;

	/**
	 * Clears per-user and per-book session state, such as on logout or switching account. Device
	 * id, Jsessionid, client and cookieHeader are kept.
	 */
	public static void refresh() {
		GraspData.reset();
		telephone = "";
		captcha = "";
		regPw = "";
		regUn = "";
		regUser = "";
		rePwText = "";
		isOverwrite = false;
		isAPI2 = false;
		setKey = "";
		setValue = "";
		arrlArrayList = null;
		sqlArrayList = null;
		wordNum = 0;
		LocalSetting.offlineMode = false;
		getWords = false;
		Punch.forPunch = false;
		introStart = true;
		Punch.punchTime = 0;
		stopUnzip = false;
		lastWord = "";
		changeBookId = 0;
		changeBookName = "";
		Book.changePlanDate = "";
		// Empties the singleton word queue so no words from the previous session remain.
		WordQueue.Instant().clear();
		GraspData.firstGetGrasp = true;
	}

	public static int regType;
	/**
	 * Filled by ActivityUtil.getDeviceID from the SIM line number without a +86 prefix.
	 */
	public static String telephone = "";
	public static final String nation = "中国";
	public static final String phoneCodes = "86";

	public static String downloadFile;
	/**
	 * File size in bytes; showErr(302) doubles it and adds 10% to report the needed space in MB.
	 */
	public static int downloadFileSize;
	public static String regUn;
	public static int bookId_history;
	public static int changeBookId;
	public static String changeBookName;

	public static ArrayList<ContentValues> arrlArrayList;
	public static ArrayList<ContentValues> sqlArrayList;
	public static HashMap<Long, List<Map>> errwordList;
	public static int wordNum = 0;

	public static int onepercent;

	public static final int REVIEW_DEFAULT_COUNT = 3;
	public static final String REVIEW_LAST_UPDATE_TIME = "Review_last_update_time";
	public static final String REVIEW_WRONG_COUNT = "Review_Wrong_Count";
	public static final String REVIEW_SHOULD_RELOAD = "Review_Should_Reload";
	public static final String REVIEW_NOTICE_SWITCH = "Review_Notice_Switch";
	// 排行榜最近更新时间。
	public static final String RANK_LAST_UPDATE_TIME = "Rank_Last_Update_Time";

	// 菜单入口类型
	public static final int MENU_GRASP = 101;
	public static final int MENU_GRASP_DETAIL = 102;

	/**
	 * The hundreds digit groups entries by screen: 1xx grasp, 2xx index, 3xx rank, 4xx other
	 * settings, 5xx login and registration, 8xx welcome and password search.
	 */
	public static final int MENU_INDEX = 201;
	public static final int MENU_INDEX_SHOWANSWER = 203;
	public static final int MENU_INDEX_TASK_QUESION = 204;
	public static final int MENU_INDEX_TASK_ANSWER = 205;

	public static final int MENU_RANK = 301;
	public static final int MENU_OTHERSETTING = 401;
	public static final int MENU_OTHERSETTING_BOOKLIST = 402;
	public static final int MENU_OTHERSETTING_BIND = 403;
	public static final int MENU_OTHERSETTING_ABOUT = 404;

	public static final int MENU_FIRST_LOGIN = 501;
	public static final int MENU_FIRST_REGISTER = 502;
	public static final int MENU_EMAIL_REGISTER = 503;
	public static final int MENU_REGISTER_PRIVACE = 504;
	public static final int MENU_BOOT_LOGIN = 505;
	public static final int MENU_BOOT_NOTCONN = 506;
	public static final int MENU_PHONE_REGISTER = 507;
	public static final int MENU_PHONE_PWD = 508;
	public static final int MENU_WELCOME = 801;
	public static final int MENU_SEARCHPWD = 802;

	public static final String FIRST_LAUNCH = "FIST_LAUNCH";

}
