/*
 * Shows an ad page in a popup WebView. When the page reaches a URL starting with eurl, it claims
 * an ad bonus through RechargeUtils on a background thread and passes the returned number to the
 * listener. isFinish limits the claim to the first matching page per instance. setOnDissmiss must
 * be called before the completion URL loads, because the background thread calls mComplete.
 */
package com.brabevel.ad;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.TUrl;
import com.brabevel.util.TPopWeb;

public class AdPop {
    TPopWeb mPopWeb;
    OnCompleteListener mComplete;
    /**
     * Set once the bonus claim has started, so later page loads matching eurl are ignored.
     */
    boolean isFinish = false;

    public interface OnCompleteListener {
        public void onComplete(long val);
    }

    //ourl 打开的页面,eurl 回传激活的页面
    public AdPop(Context c, String ourl, final String eurl) {
        mPopWeb = new TPopWeb(c, 0);

        // Links load inside the same WebView, so the flow can reach eurl where onPageFinished sees
        // it.
        mPopWeb.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A prefix match, so eurl followed by any query string counts as completion.
                if (url.startsWith(eurl)) {
                    if (isFinish == false) {
                        pageFinish(url);
                    }
                }
            }
        });

        // Loading starts in the constructor, before show is called.
        mPopWeb.webView.loadUrl(TUrl.toServer(ourl));
    }

    public void show() {
        mPopWeb.show();
    }

    private void pageFinish(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener runs on this background thread, not the UI thread, so it must post
                // any view changes back.
                long num = RechargeUtils.bonusDiamond(RechargeUtils.BONUS_TYPE_AD, url);
                mComplete.onComplete(num);
            }
        }).start();
        isFinish = true;
    }

    public void setOnDissmiss(OnCompleteListener d) {
        mComplete = d;
    }
}
