/*
 * Hosts the forum WebView of the main content area. showForum loads the forum page through
 * TUrl.toServer, showReport also opens ReportActivity on top of it, and showError only shows a
 * toast. A file input on a page goes through the WebChromeClient, which stores the page's callback
 * in mUploadMessage and starts an image chooser with request code 2000. Towords must pass its
 * onActivityResult to this class so that the callback gets the chosen image or null. refreshUnread
 * fetches the unread feedback count on a background thread into lastUnreadNum.
 */
package com.brabevel.forum;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brabevel.Towords;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.setting.ReportActivity;
import com.brabevel.util.ActivityUtil;

import org.json.JSONObject;

/**
 * 主界面内容区的论坛页（WebView）。页面里的 towords:// 链接和加载出错由 MainContentFragment.setForumView
 * 设置的 WebViewClient 处理；这里负责加载页面、网页选图上传（请求码 2000）和反馈未读数。
 */
public class Forum {
	// 论坛首页（使用帮助与帖子）
	private static final String URL_FORUM = "hhp://faq.example/";
	/**
	 * This code ties startActivityForResult to onActivityResult here, so it must differ from the
	 * other request codes that Towords handles.
	 */
	private static final int FILECHOOSER_RESULTCODE = 2000;

	private Towords mTowords;
	public WebView forumView;
	// 反馈未读数，refreshUnread 在线程里更新，侧栏 logo 的红点用它
	public volatile int lastUnreadNum = 0;
	/**
	 * This is the pending page callback for a file input. It is set when the chooser opens and
	 * cleared once answered, so a result that arrives while none is pending is ignored.
	 */
	private ValueCallback<Uri> mUploadMessage;

	public Forum(Towords towords) {
		mTowords = towords;
		forumView = new WebView(towords);
		forumView.getSettings().setJavaScriptEnabled(true);
		// 三个重载都不在公开 API 里，不同系统版本调用不同的签名
		forumView.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			// Both other overloads end here. If a second chooser opens before the first result,
			// its callback replaces the stored one.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				mTowords.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE);
			}
		});
	}

	public void showForum() {
		forumView.loadUrl(TUrl.toServer(URL_FORUM));
	}

	/**
	 * 反馈页：Bug反馈、使用帮助、需求建议等在 ReportActivity 里；返回后内容区显示论坛。
	 */
	public void showReport() {
		showForum();
		mTowords.startActivity(new Intent(mTowords, ReportActivity.class));
	}

	/**
	 * 页面加载失败（内容区已换成本地空白页 TUrl.LOCAL_ERROR）
	 */
	public void showError() {
		ActivityUtil.toast("网络不给力，请稍后重试");
	}

	/**
	 * 取反馈未读数，回复 {"count":n}；请求在线程里，结果留给下次显示红点。
	 */
	public void refreshUnread() {
		new Thread() {
			@Override
			public void run() {
				// If the reply is not JSON with an integer "count", the exception is only logged
				// and lastUnreadNum keeps its previous value.
				String s = new MyHttpClient().getMethod(TUrl.URL_UNREAD_FEEDBACK, true);
				try {
					lastUnreadNum = new JSONObject(s).getInt("count");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) return;
			// 取消选择也要回调 null，否则页面的文件框不能再用
			Uri result = data == null || resultCode != android.app.Activity.RESULT_OK ? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
