/*
 * Decides once, when the class loads, whether the app runs under the HD package name, and keeps
 * the answer in a static flag.
 */
package com.brabevel.hd;

import com.brabevel.TowordsApp;

public class HDUtil {

	public final static boolean isHD = isHD();

	// 按包名判断是否为HD版本
	private static boolean isHD() {
		return TowordsApp.AppContext.getPackageName().equals("com.brabevel.hd");
	}
}
