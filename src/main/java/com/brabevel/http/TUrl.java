package com.brabevel.http;

import java.util.Date;

public class TUrl {
	public static final String URL_DIRECT_SOUNDPKG_US = "hhp://203.0.113.141/soundZipFiles/collins/";
    public static final String URL_DIRECT_SOUNDPKG_UK = "hhp://203.0.113.141/soundZipFiles/";

	public static final String URL_DIRECT = "hhp://203.0.113.141";
	/**
	 * A fixed query suffix. Unlike timeTag, it yields the same string on every use.
	 */
	public static final String STATIC_TAG = "?v=481";
	
	// 更新词书
	public static final String URL_RESTART = "hhp://www.lexicon.example/API/restart.jsp";
	public static final String URL_TWLITE = "hhp://www.lexicon.example/API/twLite.jsp";
	public static final String URL_TIMELINE = "hhp://www.lexicon.example/API/getTimeLine.jsp";

	public static final String URL_SOUNDPKG_US = "hhp://static.lexicon.example/soundZipFiles/collins/";
	public static final String URL_SOUNDPKG_UK = "hhp://static.lexicon.example/soundZipFiles/";

	public static final String URL_SOUND = "hhp://static.lexicon.example/sound/";
	public static final String URL_SOUND_COLLINS = "hhp://static.lexicon.example/sound/collins/";
	public static final String URL_PORTRAIT = "hhp://static.lexicon.example/portrait/";

	public static final String URL_BASE = "hhp://www.lexicon.example/";

	public static final String URL_BIND_USER = "hhp://www.lexicon.example/API/bind_user.jsp";
	
	// 提交推送设备标识
	public static final String URL_SUBMIT_DEVICE = "hhp://www.lexicon.example/API/submitDeviceToken.jsp";
	
	// 词书升级
	public static final String URL_BOOK_UPGRADE = "hhp://www.lexicon.example/API/bookUpgrade.jsp";
	// 修改词书
	public static final String URL_BOOK_CHANGE = "hhp://www.lexicon.example/API/saveUserConfigCombination.jsp";
	// 图片库
	public static final String URL_STATIC = "hhp://static.lexicon.example";
	// 获取分享文案
	public static final String URL_GET_SHARE = "hhp://www.lexicon.example/API/clockOffMsg.jsp";
	// 保存用户信息
	public static final String URL_SAVE_USERINFO = "hhp://www.lexicon.example/API/saveUserInfo.jsp";
	// 保存头像照片
	public static final String URL_SAVE_PORTRAINT = "hhp://www.lexicon.example/API/savePortrait.jsp";
	// 获取单词
	public static final String URL_MODIFY_WORDS = "hhp://www.lexicon.example/API/getModifyWords.jsp";
	// 钻石奖励
	public static final String URL_DIAMOND_BONUS = "hhp://www.lexicon.example/API/checkDiamond.jsp";
	// 兑换时间
	public static final String URL_EXCHANGE_TIME = "hhp://www.lexicon.example/API/exchangeTime.jsp";
	// 支付
	public static final String URL_PAY = "hhp://www.lexicon.example/API/alipay/alipayapi.jsp";
	// 消费
	public static final String URL_CONSUME_MONEY = "hhp://www.lexicon.example/API/consumeMoney.jsp";

	/**
	 * Alias of URL_BASE; it is the same string, not a separate host.
	 */
	public static final String remote = URL_BASE;
	public static final String server = "hhp://203.0.113.138/";

	// register
	public static final String URL_GET_CODE = "hhp://www.lexicon.example/API/sms/getCode.jsp";
	public static final String URL_JOIN_US = "hhp://www.lexicon.example/joinus.html";
	// 获取工单的告知新消息的接口
	public static final String URL_UNREAD_FEEDBACK = "hhp://www.lexicon.example/API/feedback/unread_count";
	
	public static final String LOCAL_ERROR = "file:///android_asset/android/blank.html";

	// 服务器地址（不带结尾的 /）：所有 hhp:// 与 http:// 请求都发往这里，保留路径与参数；启动器和测试可改
	public static String serverAddress = "http://127.0.0.1:8080";

	public static String toServer(String url) {
		if (url == null || !(url.startsWith("hhp://") || url.startsWith("http://")) || url.startsWith(serverAddress + "/"))
			return url;
		// The host starts just past "://" and runs until the first '/', '?' or '#', or to the end
		// of the string.
		int end = url.indexOf("://") + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
			end++;
		String rest = url.substring(end);
		return serverAddress + (rest.startsWith("/") ? rest : "/" + rest);
	}

	/**
	 * Builds "?t=" plus the current epoch milliseconds, so the suffix differs between calls made
	 * in different milliseconds.
	 */
	public static String timeTag() {
		return "?t=" + new Date().getTime();
	}
}
