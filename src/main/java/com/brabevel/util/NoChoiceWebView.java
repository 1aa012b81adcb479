package com.brabevel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.brabevel.view.CustomWebViewClient;

/**
 * Opens every link inside the same WebView, so no browser chooser comes up, and shows a progress
 * dialog while a page loads.
 */
public class NoChoiceWebView extends CustomWebViewClient
{
	public NoChoiceWebView(Context context)
	{
		super(context);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		showProgress("加载中...");
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		dismissProgress();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		dismissProgress();
	}
}
