/*
 * Runs a third-party sign-in or account binding for Weibo, Renren or QQ and passes the resulting
 * user parameters to the hosting activity. The constructor picks the path by type: Weibo uses the
 * Weibo SDK's SSO handler, QQ uses the Tencent SDK unless HDUtil.isHD is set, and Renren and that
 * QQ case load an OAuth page in a WebView shown in a popup. The WebView client watches redirects
 * and sends a matching one to getToken, which hands the token response or URL to
 * ThirPartyData.praseToken. SDK results end in bindSNS, which routes the map to LoginActivity or
 * an IPunch host. The activity, SDK handlers, popup and progress dialog live in static fields so
 * static callbacks such as onActivityResult and bindSNS can reach them, and each new instance
 * replaces them.
 */
package com.brabevel.bind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.brabevel.R;
import com.brabevel.hd.HDUtil;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.login.LoginActivity;
import com.brabevel.logs.TDebug;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.TPop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ThirdPartyView {

    public enum Type {
        WEIBO, RENREN, QQ
    }

    ;
    private LinearLayout linearLayout;

    /**
     * Passed to the SDK handlers and to praseToken to pick the login flow over plain binding.
     */
    public boolean mIsLogin = false;
    /**
     * Static and overwritten by every constructor call, so dialogs and bindSNS results always go
     * to the activity of the latest instance.
     */
    public static Activity mContext;

    /**
     * Static so the static onActivityResult can forward the Weibo SSO activity result to it;
     * bindSNS sets it back to null.
     */
    public static SsoHandler mWeiboSSO; //weibo login
    public static Tencent QQSSO; //qq login
    private WebView mWebView;              //other login
    /**
     * Static so the static bindSNS can dismiss the WebView popup once binding data arrives.
     */
    private static TPop verifyPop;
    private static ProgressDialog sInfoDialog;

    public ThirdPartyView(Activity act, ThirdPartyView.Type t, boolean isLogin) {
        mContext = act;
        mIsLogin = isLogin;
        switch (t) {
            case WEIBO:
                weiboAuthorize(isLogin);
                break;
            case RENREN:
                renrenAuthorize(t);
                break;
            case QQ:
                if (HDUtil.isHD) {
                    qqWebAuthorize();
                } else {
                    qqAuthorize(act, isLogin);
                }
                break;
        }
    }

    private void weiboAuthorize(boolean isLogin) {
        WeiboAuth weiboAuth = new WeiboAuth(mContext, ThirPartyData.WEIBO_APP_KEY, "hhp://ots.vocab.example", ThirPartyData.WEIBO_SCOPE);
        mWeiboSSO = new SsoHandler(mContext, weiboAuth);
        mWeiboSSO.authorize(new WeiboSSOHandler(mContext, isLogin,
                new WeiboSSOHandler.AuthListener() {
                    @Override
                    public void onSSOAuthFinish(Bundle values) {
                        showWaitDialog(mContext);
                        // Must be set here: WeiboSSOHandler.onComplete calls this listener before
                        // it copies Constants.bindFrom into the userBind JSON, so the value is
                        // already "weibo.com" when it is read.
                        Constants.bindFrom = "weibo.com";
                    }

                    @Override
                    public void onGetUserInfoFinish(Map paras) {
                        bindSNS(paras);
                    }

                    @Override
                    public void onFailed() {
                        dismissWaitDialog();
                        showError();
                    }
                }
        ));
    }

    private void qqAuthorize(final Activity act, boolean isLogin) {
        // Stored in the static QQSSO so onActivityResult can forward the login result and
        // onGetUserInfo can read its token.
        QQSSO = Tencent.createInstance(ThirPartyData.QQ_APP_ID, act);
        QQSSO.login(act, ThirPartyData.QQ_SCOPE, new QQSSOHandler(act, isLogin,
                new QQSSOHandler.AuthListener() {
                    @Override
                    public void onSSOAuthFinish(JSONObject values) {
                        showWaitDialog(mContext);
                        // Set before any user info is fetched, so bind data built later picks up
                        // "qq.com".
                        Constants.bindFrom = "qq.com";
                    }

                    @Override
                    public void onGetUserInfo(IUiListener listener) {
                        UserInfo qqinfo = new UserInfo(act, QQSSO.getQQToken());
                        qqinfo.getUserInfo(listener);
                    }

                    @Override
                    public void onFailed() {
                        dismissWaitDialog();
                        showError();
                    }

                    @Override
                    public void onGetUserInfoFinish(Map paras) {
                        bindSNS(paras);
                    }
                }
        ));
    }

    private void qqWebAuthorize() {
        initWebView(Type.QQ);
    }

    private void renrenAuthorize(Type t) {
        initWebView(t);
    }

    public void initWebView(Type type) {
        // A new popup replaces any earlier one in the static field, so bindSNS dismisses only the
        // latest.
        verifyPop = TPop.make(mContext, 0);
        View v = LayoutInflater.from(mContext).inflate(R.layout.webview_renren, null);
        linearLayout = (LinearLayout) v.findViewById(R.id.ll_webview);
        mWebView = (WebView) v.findViewById(R.id.mywebview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ThridPartyWebViewClient(type));
        // The OAuth start URL depends on the type; later navigation is handled by
        // ThridPartyWebViewClient.
        mWebView.loadUrl(TUrl.toServer(ThirPartyData.getOauthUrl(type)));
        verifyPop.setView(v);
        // Showing is skipped when the popup is already visible.
        if (!verifyPop.isShowing()) {
            verifyPop.show();
        }
    }

    @SuppressLint("NewApi")
    public class ThridPartyWebViewClient extends WebViewClient {
        private Type _wtype;

        public ThridPartyWebViewClient(Type t) {
            _wtype = t;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TDebug.d("url:" + url + "：" + ThirPartyData.getRedirectUri(_wtype));
            boolean ismatch = false;
            switch (_wtype) {
                case RENREN:
                case WEIBO:
                    // Weibo and Renren match any URL that begins with the configured redirect URI,
                    // whatever follows it.
                    ismatch = url.startsWith(ThirPartyData.getRedirectUri(_wtype));
                    break;
                case QQ:
                    // QQ returns the token in the URL fragment of the redirect page
                    ismatch = url.matches("^hhp://www.vocab.example/(register.jsp)?\\?&?#access_token=.*?");
                    break;
            }
            // On a match the token is handled and false lets the WebView load the redirect itself;
            // otherwise the URL is loaded again through TUrl.toServer and true stops the original
            // load.
            if (ismatch) {
                getToken(_wtype, url);
                return false;
            } else {
                view.loadUrl(TUrl.toServer(url));
                return true;

            }


        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("THRID PARTY", description);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the ll_webview layout from the inflated view after each page finishes,
            // including later redirects.
            linearLayout.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error, with no prompt to the user.
            handler.cancel();
        }


    }

    /**
     * Turns a matched redirect into the string praseToken parses: for Weibo and Renren the body of
     * a POST to the access-token URI, for QQ the redirect URL itself.
     */
    private void getToken(Type t, String url) {
        String result = "";
        HttpClient client = MyHttpClient.getNewHttpClient();
        if (t == Type.WEIBO || t == Type.RENREN) {
            HttpPost httpPost = new HttpPost(TUrl.toServer(ThirPartyData.getAccessTokenUri(t)));
            // The POST parameters are built from the redirect URL, so values it carries reach the
            // token request.
            ArrayList<BasicNameValuePair> postParams = ThirPartyData.getPostParams(t, url);
            try {
                UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(postParams, "utf-8");
                httpPost.setEntity(p_entity);
                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                // Lines are appended without separators, so a multi-line body becomes one string;
                // a read error keeps what was read so far.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8 * 1024);
                StringBuffer resultB = new StringBuffer();
                String line = "";
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        resultB.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                result = resultB.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // QQ needs no exchange request, since its redirect URL already carries the access
            // token in its fragment.
            result = url;
        }
        TDebug.d("thirdPart: " + t.name());
        ThirPartyData.praseToken(t, result, mIsLogin);
    }

    /**
     * Final step of every login path. Clearing both SDK handles makes later onActivityResult calls
     * do nothing. A host that is not LoginActivity must implement IPunch, or the cast throws
     * ClassCastException.
     */
    public static void bindSNS(Map paras) {
        mWeiboSSO = null;
        QQSSO = null;
        if (mContext instanceof LoginActivity) {
            ((LoginActivity) mContext).goSNS(paras);
        } else {
            ((IPunch) mContext).onGetBind(paras);
        }
        if (verifyPop != null && verifyPop.isShowing()) {
            verifyPop.dismiss();
        }
    }

    public static void showWaitDialog(Context context) {
        // Dismissing first keeps at most one dialog from this class open; the new one cannot be
        // cancelled by the user.
        dismissWaitDialog();
        sInfoDialog = ProgressDialog.show(context, "", "正在获取信息", false, false);
    }

    public static void dismissWaitDialog() {
        // The field is not cleared, so later calls dismiss the same dialog again.
        if (sInfoDialog != null) {
            sInfoDialog.dismiss();
        }
    }

    public static void showError() {
        ActivityUtil.toast("获取信息失败，请重试");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Weibo takes precedence: if both handles were set, QQ would not receive the result.
        if (mWeiboSSO != null) {
            mWeiboSSO.authorizeCallBack(requestCode, resultCode, data);
        } else if (QQSSO != null) {
            QQSSO.onActivityResult(requestCode, resultCode, data);
        }
    }
}
