/*
 * Keeps app-wide preferences in two SharedPreferences files: "version" holds one first-time flag
 * per FirstKind, and "configs" holds string values whose keys ConfigName scopes by user and book
 * ids. The class also holds static display-mode flags and the sound directory path. setContext
 * must run before any preference method, because each one reads the static context. Every value is
 * stored as a string and parsed by the caller, and each write commits synchronously.
 */
package com.brabevel.perference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.widget.ImageView;

import com.brabevel.R;
import com.brabevel.book.Book;
import com.brabevel.user.User;
import com.brabevel.util.OfflineUtil;

import java.io.File;

public class LocalSetting {
	/**夜间模式*/
	public static boolean nightMode = false;
	/**左手模式*/
	public static boolean lefthand = false;
	/**离线模式*/
	public static boolean offlineMode = false;
	
	/**
	 * Read by every preference method; it stays null until setContext runs, so earlier calls fail
	 * with NullPointerException.
	 */
	private static Context _context;
	/**
	 * Null until setResourcePath has run.
	 */
	private static String _resourcePath;
	
	public static void setContext(Context context){
		_context = context;
	}
	
	/**
	 * A missing key reads as true, so each kind counts as first time until setFirst stores false
	 * or clearFirst wipes the file. The keys do not follow enum order: FIRST_PASS_UNABLED reads
	 * "type5" and FIRST_SCORE reads "type8". setFirst uses the same mapping, so the two switches
	 * must change together.
	 */
	public static Boolean getFirst(FirstKind kind) {
		SharedPreferences sp = _context.getSharedPreferences("version", Context.MODE_PRIVATE);
		Boolean is = true;
		switch (kind) {
		case FIRST_START:
			is = sp.getBoolean("isfirst", true);
			break;
		case FIRST_SKILL1:
			is = sp.getBoolean("type1", true);
			break;
		case FIRST_SKILL2:
			is = sp.getBoolean("type2", true);
			break;
		case FIRST_SKILL3:
			is = sp.getBoolean("type3", true);
			break;
		case FIRST_PASS_UNABLED:
			is = sp.getBoolean("type5", true);
			break;
		case FIRST_PASS_ENABLED:
			is = sp.getBoolean("type6", true);
			break;
		case FIRST_PROGRESS:
			is = sp.getBoolean("type7", true);
			break;
		case FIRST_SCORE:
			is = sp.getBoolean("type8", true);
			break;
		case FIRST_REGRET:
			is = sp.getBoolean("type9", true);
			break;
		default:
			is = false;
			break;
		}
		return is;
	}
	
	/**
	 * Stores false, which marks the kind as already seen.
	 */
	public static void setFirst(FirstKind kind) {
		setFirst(kind, false);
	}
	
	public static void setFirst(FirstKind kind, Boolean arg) {
		SharedPreferences sp = _context.getSharedPreferences("version", Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		switch (kind) {
		case FIRST_START:
			editor.putBoolean("isfirst", arg);
			break;
		case FIRST_SKILL1:
			editor.putBoolean("type1", arg);
			break;
		case FIRST_SKILL2:
			editor.putBoolean("type2", arg);
			break;
		case FIRST_SKILL3:
			editor.putBoolean("type3", arg);
			break;
		case FIRST_PASS_UNABLED:
			editor.putBoolean("type5", arg);
			break;
		case FIRST_PASS_ENABLED:
			editor.putBoolean("type6", arg);
			break;
		case FIRST_PROGRESS:
			editor.putBoolean("type7", arg);
			break;
		case FIRST_SCORE:
			editor.putBoolean("type8", arg);
			break;
		case FIRST_REGRET:
			editor.putBoolean("type9", arg);
			break;
		default:
			break;
		}

		// commit writes synchronously and blocks the calling thread until the file is saved.
		editor.commit();
	}
	
	/**
	 * 清除首次状态
	 */
	public static void clearFirst() {
		// Removes every key in the "version" file, so all kinds read true again; the "configs"
		// file is not touched.
		SharedPreferences sp = _context.getSharedPreferences("version", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * 设置资源路径
	 */
	public static void setResourcePath(Boolean hasSd){
		// root always points to external storage and is created below whatever hasSd is; only the
		// sound path switches to the app's internal data directory. For example, hasSd true gives
		// root + "sound/".
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/towords/";
		_resourcePath = (hasSd ? root : "/data/data/com.brabevel/") + "sound/";
		
		checkDirectory(root);
		checkDirectory(_resourcePath);		
	}
	
	/**
	 * 检验目录存在性,不存在将创建
	 */
	public static void checkDirectory(String path){
		File dir = new File(path);
		// A plain file at the path is deleted and replaced by a directory. mkdirs results are
		// ignored, so a failure leaves no directory and raises no error.
		if (!dir.exists()) { //是否存在
			dir.mkdirs();
		} else {
			if (!dir.isDirectory()) { //是否文件夹
				dir.delete();
				dir.mkdirs();
			}
		}
	}
	
	public static String getResourcePath(){
		return _resourcePath;
	}
	
	/**
	 * 夜间模式
	 */
	public static void setNightMode(ImageView img){
		if (nightMode) 
			img.setBackgroundResource(R.drawable.night);
		else 
			img.setBackgroundDrawable(null);
	}	

	/**
	 * 获取三连错个数
	 */
	public static int getThreeWrongCount(){		
		// The default 7 is stored as the string "7" and parsed here; a stored value that is not an
		// integer throws NumberFormatException.
		return Integer.parseInt(getDefConf(ConfigName.U_THREE_WRONG, 7));
	}
	
	public static void changeThreeWrongMode(int count){
		setConfig(ConfigName.U_THREE_WRONG, count);
	}

	public static boolean checkThreeWrongMode() {
		// This flag lives in OfflineUtil's cookie store rather than in "configs", and it defaults
		// to true.
		return OfflineUtil.getBoolCookie("Three_Wrong_Mode", true);
	}
	
	public static void setThreeWrongMode(boolean mode){
		OfflineUtil.setCookie("Three_Wrong_Mode", mode);
	}

	public static String getDefConf(ConfigName name, Object defaul) {
		// getVal scopes the key, so the same ConfigName reads a separate entry for each user or
		// book. A null default throws on toString.
		SharedPreferences sp = _context.getSharedPreferences("configs", Context.MODE_PRIVATE);
		return sp.getString(name.getVal(), defaul.toString());
	}

	public static void setConfig(ConfigName name, Object value) {
		// Only this overload serializes its writes through writeLock.
		synchronized (writeLock) {
			SharedPreferences sp = _context.getSharedPreferences("configs", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(name.getVal(), value.toString());
			editor.commit();
		}
	}

	/**
	 * 更新配置
	 */
	public static void setConfig(String name, Object value) {
		// name is used as the raw key with no user or book suffix, so it only matches a ConfigName
		// entry if the caller passes the already scoped key.
		SharedPreferences sp = _context.getSharedPreferences("configs", Context.MODE_PRIVATE);
		Editor editor;
		editor = sp.edit();
		editor.putString(name, value.toString());
		editor.commit();
	}
	
	/**
	 * Static initializers run before any static method can be called, so the lock exists before
	 * setConfig first uses it.
	 */
	private static Object writeLock = new Object();
	
	/**
	 * Each constant holds a base key, and its prefix decides the scope. The stored base can differ
	 * from the constant name: U_THREE_WRONG stores "U_THREE_WRONG1" and SCHEDULE_PRE_UTIME stores
	 * "SCHEDULE_PRE_TIME".
	 */
	public enum ConfigName {
		LAST_UPLOAD_TIME("LAST_UPLOAD_TIME"),		
		/**当前单词激活使用追赶计划的时间*/
		SCHEUDLE_TIME("SCHEUDLE_TIME"),
		/**激活追赶计划的次数*/
		SCHEDULE_TIME_TOTAL("SCHEDULE_TIME_TOTAL"),
		/**新词做问答题的次数*/
		SCHEDULE_TIME_UATIME("SCHEDULE_TIME_UATIME"),
		/**旧词做填空题的次数*/
		SCHEDULE_TIME_UQTIME("SCHEDULE_TIME_UQTIME"),
		/**新词的出题数量*/
		SCHEDULE_PRE_UTIME("SCHEDULE_PRE_TIME"),
		/**本机运行的版本*/
		LOCAL_SYNC_VERSION("LOCAL_SYNC_VERSION"),		
		/**当前单词追赶计划的具体设定json*/
		SCHEDULE_ONLINE_JSON("SCHEDULE_ONLINE_JSON"),
		/**当前词典最后一次打卡时间*/
		LAST_PUNCH_DATE("LAST_PUNCH_DATE"),
		/**当前用户的数据库版本*/
		DB_USER_VERSION("DB_USER_VERSION"),
		/**当前词典的词典信息*/
		BOOK_INFO("BOOK_INFO"),
		/**当前单词最后一次添加建议时间*/
		LOCAL_SUGGEST_TIME("LOCAL_SUGGEST_TIME"),
		/**当前单词最后一次提交建议时间*/
		LOCAL_SUGGEST_TIME_SAVEDATE("LOCAL_SUGGEST_TIME_SAVEDATE"),
		/**本设备更改计划的时间*/
		LOCAL_CHANGE_PLAN_DATE("LOCAL_CHANGE_PLAN_DATE"),
		/**本设备生词比例*/
		LOCAL_UNKNOW_RATE("LOCAL_UNKNOW_RATE"),	
		/**当前状态*/
		STATE_STATE("STATE_STATE"), 
		/**有state有变化时的处理*/
		STATE_CHANGE("STATE_CHANGE"),
		/**复习词个数*/
		REVIEW_COUNT("REVIEW_COUNT"),
		/**耐力测试完成的量出现了,就要为true*/
		STATE_COMPLETE_SHOWN("STATE_COMPLETE_SHOWN"),
		/**重新开启测试时是否同步*/
		STATE_RESTART_SYNC("STATE_RESTART_SYNC"),
		/**复习正确数累积*/
		STATE_RESTART_COUNT_INT("STATE_RESTART_COUNT_INT"),
		/**生词pass过的数量*/
		UNKNOW_RATE_TASK_PASS_NUM("UNKNOW_RATE_TASK_PASS_NUM"),
		/**当单词时间过长时,的敬告*/
		ONE_LONG_TAKS("ONE_LONG_TAKS"),
		/**当前关卡*/
		LOCAL_GATE("LOCAL_GATE"),
		/**不显示复习测试时间*/
		ENDU_SHOWN_NO_TIME("ENDU_SHOWN_NO_TIME"),
		/**当前词典版本号*/
		B_DB_VERSION("B_DB_VERSION"),
		/**当前用户的词典更新时间*/
		B_MODIFY_TIME("B_MODIFY_TIME"),
		/**日志记录最新序号*/
		C_LOG_LAST_INDEX("C_LOG_LAST_INDEX"),
		/**日志记录能否被查看*/
		C_LOG_CAN("C_LOG_CAN"),
		/**日志记录文件数量上限*/
		C_LOG_MAX("C_LOG_MAX"),
		/**最后一条appconf的json字串*/
		C_LAST_DB_INFO("C_LAST_DB_INFO"),
		/**是否有音频*/
		C_HAS_SOUND("C_HAS_SOUND"),
		/**是否允许匿名注册*/
		C_CAN_ANONYMOUS_REGIST("C_CAN_ANONYMOUS_REGIST"),
		/**广告*/
		C_AD_SPLASH("C_AD_SPLASH"),
		/**用户信息*/
		U_INFO("U_INFO"),
		/**三词不错模式*/
		U_THREE_WRONG("U_THREE_WRONG1"),
		/**同步后的写入的最新版本号*/
		U_LOCAL_NOTE_VERSION("U_LOCAL_NOTE_VERSION"),
		/**上次获取时间线的时间*/
		U_TIMELINE("U_TIMELINE"),
		/**等级信息信息*/
		U_LEVEL_INFO("U_LEVEL_INFO"),
		/**等级柱状动画是否显示过*/
		U_LEVEL_IS_SHOWN("U_LEVEL_IS_SHOWN"),
		/**手指红点*/
		U_RED_EYE("U_RED_EYE"),
		/**绑定微博 */
		U_BIND_WEIBO("U_BIND_WEIBO"),
		/**绑定人人 */
		U_BIND_RENREN("U_BIND_RENREN"),
		/**绑定QQ */
		U_BIND_QQ("U_BIND_QQ"),
		/**
		 * An empty base matches no prefix, so its key is just the user id followed by the book id.
		 */
		U_AD_TOEFL("");

		/** 按前缀附加作用域: C_ 全局, B_ 按词典, U_ 按用户, 其余按用户和词典 */
		private String getVal() {
			// Ids are concatenated as text. With User.id 5 and Book.id 12, "LOCAL_GATE" becomes
			// "LOCAL_GATE512", "B_DB_VERSION" becomes "B_DB_VERSION12" and "C_HAS_SOUND" stays as
			// it is, so switching user or book reads a separate entry.
			if(value.startsWith("C_"))
				return value;
			else if(value.startsWith("B_"))
				return value + Book.id;
			else if(value.startsWith("U_"))
				return value + User.id;
			else
				return value + User.id + Book.id;
		}

		private String value;

		ConfigName(String name) {
			value = name;
		}
	};
}
