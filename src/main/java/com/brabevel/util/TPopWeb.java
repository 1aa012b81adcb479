/*
 * Shows web content in a TPop, using a WebView with JavaScript enabled; both objects are exposed
 * to callers.
 */
package com.brabevel.util;

import android.content.Context;
import android.webkit.WebView;

public class TPopWeb {

	public WebView webView;
	public TPop pop;
	
	public TPopWeb(Context context,int type){
		pop = TPop.make(context,type);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		pop.setView(webView);
	}
	
	public void show(){
		pop.show();
	}
}
