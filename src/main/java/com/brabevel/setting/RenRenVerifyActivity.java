/*
 * Runs the Renren OAuth flow in a WebView. Every link loads through TUrl.toServer until one
 * matches the redirect address. getToken then posts the code exchange on a worker thread, and
 * onToken parses the reply back on the main thread. Before parsing it sets ThirdPartyView.mContext
 * to this page, so the bind parameters come back through onGetBind. In binding mode Punch binds
 * the current account and ends in onBindComplete. Otherwise ProgressThreadBindSNS runs, and its
 * result reaches handlerBindandLogin. Both successful paths end in onVerified, which calls the
 * static listener once and finishes.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevel.bind.IPunch;
import com.brabevel.bind.Punch;
import com.brabevel.bind.ThirPartyData;
import com.brabevel.bind.ThirdPartyView;
import com.brabevel.concurrent.ProgressThreadBindSNS;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.util.ActivityUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * 人人网网页授权。登录页（请求码 3）用它登录/注册，绑定页（from_binding）用它绑定当前账号。
 * 授权页跳到回调地址后用 code 换 token，ThirPartyData.praseToken 生成 bind_user.jsp 的参数，
 * 经 ThirdPartyView.bindSNS 交回本页（IPunch）提交；成功后调用 VerifyListener.onResult 并关闭。
 */
public class RenRenVerifyActivity extends Activity implements IPunch {

	public interface VerifyListener {
		void onResult();
	}

	/**
	 * Set this before starting the page. onVerified clears it after calling it, so one listener is
	 * called at most once.
	 */
	private static VerifyListener sVerifyListener;

	public static void setVerifyListener(VerifyListener listener) {
		sVerifyListener = listener;
	}

	private boolean mFromBinding;
	private Punch mPunch;
	private WebView mWebView;

	// 登录时的绑定结果，成功后 User.loginName/password 已由 ProgressThreadBindSNS 设好
	final Handler handlerBindandLogin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ThirdPartyView.dismissWaitDialog();
			// Any total other than 100 shows the thread's "msg" text and closes the page. It does
			// not call the listener or set a result.
			if (msg.getData().getInt("total") == 100) {
				onVerified();
			} else {
				ActivityUtil.toast(msg.getData().getString("msg"));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFromBinding = getIntent().getBooleanExtra("from_binding", false);
		mPunch = new Punch(this).setContext(this);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both sides pass through TUrl.toServer, so the prefix comparison uses the same
				// form of address. The redirect address itself is never loaded.
				if (TUrl.toServer(url).startsWith(TUrl.toServer(ThirPartyData.getRedirectUri(ThirdPartyView.Type.RENREN)))) {
					getToken(url);
				} else {
					view.loadUrl(TUrl.toServer(url));
				}
				// Returning true for every URL keeps all navigation inside this WebView.
				return true;
			}
		});
		setContentView(mWebView);
		mWebView.loadUrl(TUrl.toServer(ThirPartyData.getOauthUrl(ThirdPartyView.Type.RENREN)));
	}

	/**
	 * 用回调地址里的 code 换 token（网络请求放在线程里），再回到主线程解析。
	 */
	private void getToken(final String url) {
		ThirdPartyView.showWaitDialog(this);
		new Thread() {
			@Override
			public void run() {
				// If the request fails, result stays empty and onToken still receives it.
				String result = "";
				try {
					HttpPost httpPost = new HttpPost(TUrl.toServer(ThirPartyData.getAccessTokenUri(ThirdPartyView.Type.RENREN)));
					httpPost.setEntity(new UrlEncodedFormEntity(ThirPartyData.getPostParams(ThirdPartyView.Type.RENREN, url), "utf-8"));
					HttpResponse response = MyHttpClient.getNewHttpClient().execute(httpPost);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String token = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onToken runs on the main thread because it touches the wait dialog and
						// may finish the activity.
						onToken(token);
					}
				});
			}
		}.start();
	}

	private void onToken(String result) {
		// praseToken 通过 ThirdPartyView.bindSNS 把参数交给 ThirdPartyView.mContext（本页）的 onGetBind
		ThirdPartyView.mContext = this;
		try {
			ThirPartyData.praseToken(ThirdPartyView.Type.RENREN, result, !mFromBinding);
		} catch (Exception e) {
			// 换 token 失败：返回里没有用户信息
			e.printStackTrace();
			ThirdPartyView.dismissWaitDialog();
			ThirdPartyView.showError();
			finish();
		}
	}

	private void onVerified() {
		if (sVerifyListener != null) {
			sVerifyListener.onResult();
			sVerifyListener = null;
		}
		// 登录页收到 RESULT_OK 且已绑定人人时会再登录一次，所以只有绑定时返回 RESULT_OK
		if (mFromBinding) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onGetBind(Map paras) {
		if (mFromBinding) {
			// Punch 处理绑定结果：设置 Punch.renrenBind，成功时回调 onBindComplete
			mPunch.goSNS(paras);
		} else {
			// ProgressThreadBindSNS is passed to a new Thread as its Runnable. Its outcome is
			// posted to handlerBindandLogin, which runs on the main thread.
			new Thread(new ProgressThreadBindSNS(handlerBindandLogin, paras)).start();
		}
	}

	@Override
	public void onBindComplete() {
		onVerified();
	}

	@Override
	public void onPushComplete(boolean published) {
	}
}
