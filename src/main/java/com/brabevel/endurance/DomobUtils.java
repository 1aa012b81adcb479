/*
 * Constant publisher and ad placement IDs; only FlexibleInlinePPID is non-final, so it can be
 * reassigned.
 */
package com.brabevel.endurance;

public class DomobUtils {

	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	public static final String InlinePPID = "YOUR_INLINE_PPID";
	public static final String SplashPPID = "YOUR_SPLASH_PPID"; // 开屏广告
	public static String FlexibleInlinePPID = "YOUR_FLEXIBLE_INLINE_PPID";

}
