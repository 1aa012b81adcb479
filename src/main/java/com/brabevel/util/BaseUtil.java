package com.brabevel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseUtil {

	/**
	 * Length as the name rules count it: a CJK (or other full-width) character counts 2, any other
	 * character 1, so "4-12字符" allows 2-6 Chinese characters.
	 */
	public static int getTextLength(String text) {
		if (text == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < text.length(); i++) {
			len += text.charAt(i) >= 0x2E80 ? 2 : 1;
		}
		return len;
	}

	/** Parses text with the given pattern; null when it does not parse. */
	public static Date stringToDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** Parses a "yyyy-MM-dd" date (the plan date); null when it does not parse. */
	public static Date stringToDate(String text) {
		return stringToDate(text, "yyyy-MM-dd");
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Hex MD5 of the text (lower case). */
	public static String MD5(String s) {
		return DesUtil.md5(s);
	}

	/**
	 * True while the "yyyy-MM-dd" date is today or later, false once it has passed or when it does
	 * not parse.
	 */
	public static boolean compareDate(String date) {
		Date d = stringToDate(date);
		if (d == null) {
			return false;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return !d.before(today.getTime());
	}

	/** An IPv4 address held in an int (lowest byte first, as DhcpInfo gives it) as "a.b.c.d". */
	public static String intTopIp(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	/**
	 * Parses the MODIFY_TIME text of the book database, "yyyy-MM-dd HH:mm:ss" (anything after the
	 * seconds, such as a fraction, is ignored).
	 */
	public static Date stringToDateTime(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}
}
