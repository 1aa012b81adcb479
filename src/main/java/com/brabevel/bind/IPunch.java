package com.brabevel.bind;

import java.util.Map;

/**
 * Callbacks from Punch; published in onPushComplete is true only when the server answered OK.
 */
public interface IPunch {
	//当推送信息完成
	public void onPushComplete(boolean published);
	//当绑定完成
	public void onBindComplete();
	//获得绑定的账号
	public void onGetBind(Map result);
}
