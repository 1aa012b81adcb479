/*
 * A WebViewClient base that owns one ProgressDialog for subclasses to show and hide. Each call
 * acts only when the dialog's showing state must change, and any exception from the dialog is
 * swallowed.
 */
package com.brabevel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
	private ProgressDialog progressDialog;

	public CustomWebViewClient(Context context) {
		progressDialog = new ProgressDialog(context);
	}

	protected void showProgress(String msg) {
		try {
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(msg);
				progressDialog.show();
			}

		} catch (Exception e) {
		}
	}

	protected void dismissProgress() {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
