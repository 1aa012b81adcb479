/*
 * Opens a payment web page inside a popup and tells the caller when the popup closes. One shared
 * instance holds the popup and a progress dialog, and showAiliPay replaces both. It posts the user
 * id and service level to the payment page and installs ChargeWebViewClient. That client shows the
 * progress dialog while pages load and dismisses the popup once navigation reaches the callback
 * page. Closing the popup by cancel or dismiss calls afterPay, which passes an empty Intent and
 * the popup to the listener.
 */
package com.brabevel.taobao;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevel.http.TUrl;
import com.brabevel.user.User;
import com.brabevel.util.TPop;

import org.apache.http.util.EncodingUtils;

public class TaobaoPayHelper {

    private static TaobaoPayHelper sInstance;

    private ProgressDialog progressDialog;
    private TPop mWebPop;

    private TaobaoPayHelper(){

    }

    /**
     * Creates the single instance on the first call and returns that same instance on later calls.
     */
    public static TaobaoPayHelper getInstance(){
        if (sInstance == null){
            sInstance = new TaobaoPayHelper();
        }
        return sInstance;
    }

    public void showAiliPay(final Context context, int diamondCount, boolean isPurchase, final OnAfterPayListener onAfterPayListener){
        // Any earlier popup and progress dialog are closed first, so only the newest ones stay on
        // screen.
        if (mWebPop != null){
            mWebPop.dismiss();
        }
        mWebPop = TPop.make(context, 0);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        /*构造请求参数*/
        String postData = "";
        // Example: a purchase with diamondCount 5 posts userId=<id>&srvLevel=5DM, while a donation
        // posts srvLevel with an empty value.
        if (isPurchase){
            mWebPop.setTitle("付费购买");
            postData = "userId=" + User.id + "&srvLevel=" + diamondCount + "DM";
        }else{
            mWebPop.setTitle("捐赠拓词");
            postData = "userId=" + User.id + "&srvLevel=";
        }

        WebView wv = new WebView(context);
        WebSettings webSetting = wv.getSettings();
        webSetting.setJavaScriptEnabled(true);
        wv.setWebViewClient(new ChargeWebViewClient());
        wv.postUrl(TUrl.toServer("hhp://www.lexiconapp.example/API/alipay/alipayapi.jsp"), EncodingUtils.getBytes(postData, "utf8"));
        mWebPop.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                afterPay(context, onAfterPayListener);
            }
        });
        mWebPop.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                afterPay(context, onAfterPayListener);
            }
        });
        mWebPop.setView(wv);
        mWebPop.show();
    }

    private void afterPay(Context context, OnAfterPayListener onAfterPayListener){
        Intent intent = new Intent();
        onAfterPayListener.afterPay(intent, mWebPop);
    }

    class ChargeWebViewClient extends WebViewClient {

        public ChargeWebViewClient() {
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res = true;
            // Reaching the callback page ends the flow: the progress dialog closes, and the popup
            // is dismissed, whose dismiss listener calls afterPay. Any other address is loaded in
            // this same WebView and reported as handled.
            if (url.contains("call_back_url.jsp")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                res = false;
                TaobaoPayHelper.this.mWebPop.dismiss();
            } else {
                view.loadUrl(url);
                res = true;
            }
            return res;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // progressDialog is created in showAiliPay, which must run before any page loads
            // through this client.
            if (!progressDialog.isShowing()){
                progressDialog.setMessage("正在处理中...");
                progressDialog.show();
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // The payment result page reopens the progress dialog right after it was closed above,
            // so it stays up while that page shows.
            if (url.contains("asyn_payment_result")){
                progressDialog.setMessage("正在处理中...");
                progressDialog.show();
            }
        }
    }

    public interface OnAfterPayListener{
        void afterPay(Intent intent, Dialog pop);
    }
}
