/*
 * Enumerates user-facing error conditions, each holding a display message and a number. toast
 * shows the message through ActivityUtil.
 */
package com.brabevel.util;

import java.io.Serializable;

public enum TError implements Serializable {
	NO_NETWORK("网络不稳定，请重试", 1),
	RECITE_NO_NETWORK_NO_SOUNDPACKAGE("稍等再答，下一个词还在路上。如长时间无法出新词，请退出检查网络", 2);
	
	private static final long serialVersionUID = 4397807457462497647L;
	private String message;
	private int index;

	
	private TError(String message,int index) {
		this.message = message;
		this.index = index;
	}
	
	public void toast() {
		ActivityUtil.toast(message);
	}

 
}
