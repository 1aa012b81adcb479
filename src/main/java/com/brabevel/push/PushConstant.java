/*
 * Holds one public static action string whose value equals its own field name.
 */
package com.brabevel.push;

public class PushConstant {
	
	public static String RECEIVER_MESSAGE_ACTION = "RECEIVER_MESSAGE_ACTION";
}
