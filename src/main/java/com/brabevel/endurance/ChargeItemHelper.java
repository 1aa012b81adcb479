/*
 * Runs the same confirm-then-pay flow as ChargeGuideActivity, but for any Context and for levels
 * supplied by the caller. It reuses the activity's price, free-time and hint tables. It reports
 * completion through OnAfterPayListener instead of finishing an activity. mWebPop and
 * progressDialog are overwritten on each onShowChargeDialog or showAiliPay call, so one instance
 * follows one payment at a time, and ChargeWebViewClient reads them.
 */
package com.brabevel.endurance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevel.http.TUrl;
import com.brabevel.user.User;
import com.brabevel.util.IFactory;
import com.brabevel.util.TPop;
import com.brabevel.view.ViewHelper;

import org.apache.http.util.EncodingUtils;

public class ChargeItemHelper {
    TPop mWebPop;
    private ProgressDialog progressDialog;

    public void onShowChargeDialog(final Context context,
                                   final int mOriginLevel,
                                   final int mTargetLevel,
                                   final OnAfterPayListener l) {

        // A new dialog is made on each call and is later shown and hidden by ChargeWebViewClient
        // while pages load.
        progressDialog = new ProgressDialog(context);

        // Donation branch: targets 4 to 6 map to column and hint index 0 to 2. For example, target
        // 4 gives 6 and the first hint.
        if (mOriginLevel == 3) {
            // 显示捐赠对话框
            ViewHelper.showDialog(context, "请确认您的捐赠", String.format("你愿意以￥%d.00的价格为拓词捐赠%s吗?",
                    ChargeGuideActivity.CHARGE_PRICES[mOriginLevel][mTargetLevel - mOriginLevel - 1],
                    ChargeGuideActivity.DONATE_HINTS[mTargetLevel - mOriginLevel - 1]), "购买", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Converts the target into a donation tier, 0 to 2, before starting payment.
                    int selected = mTargetLevel - mOriginLevel - 1;
                    showAiliPay(context, mOriginLevel, selected, false, l);
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // Example: origin 1 and target 3 give price CHARGE_PRICES[1][1] = 88, the letters 'B'
            // and 'D', and CHARGE_FREE_TIMES[2] = 200.
            ViewHelper.showDialog(context, "请确认您的软件内购买", String.format("你想以￥%d.00的价格买一个%c级跳到%c级的权利(日拓权直接提升到%d分钟)吗?",
                    ChargeGuideActivity.CHARGE_PRICES[mOriginLevel][mTargetLevel - mOriginLevel - 1],
                    0x41 + mOriginLevel,
                    0x41 + mTargetLevel,
                    ChargeGuideActivity.CHARGE_FREE_TIMES[mTargetLevel - 1]), "购买", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAiliPay(context, mOriginLevel, mTargetLevel, true, l);
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }


    private void showAiliPay(final Context context, int orgLevel, int tLevel, boolean isPurchase, final OnAfterPayListener l) {
        // 显示支付页面
        mWebPop = TPop.make(context, 0);
        // 购买
        String data;
        if (isPurchase) {
            mWebPop.setTitle("付费升级");
            data = "userId=" + User.id +
                    "&srvLevel=" + EnduranceData.UserLevel.values()[orgLevel].toString() + "2" + EnduranceData.UserLevel.values()[tLevel].toString();
        } else { //打赏
            mWebPop.setTitle("捐赠拓词");
            data = "userId=" + User.id + "&srvLevel=";
            // Any tier other than 0, 1 or 2 leaves srvLevel empty.
            switch (tLevel) {
                case 0:
                    data += "D1D";
                    break;
                case 1:
                    data += "D1W";
                    break;
                case 2:
                    data += "D1M";
                    break;
            }
        }


        WebView wv = new WebView(context);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new ChargeWebViewClient());


        wv.postUrl(TUrl.toServer("hhp://www.vocab-app.example/API/alipay/alipayapi.jsp"), EncodingUtils.getBytes(data, "utf8"));

        // Both closing paths go through afterPay with the same listener, so the caller is told
        // whichever way the pop closes.
        mWebPop.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                afterPay(context, l);
            }
        });
        mWebPop.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                afterPay(context, l);
            }
        });
        mWebPop.setView(wv);
        mWebPop.show();
    }

    /**
     * Refreshes the timeline before the reload flag is set and the caller is notified, so the
     * listener runs only after GetTimelineTask completes.
     */
    private void afterPay(Context context, final OnAfterPayListener l) {
        new GetTimelineTask(context)
                .setOnCompleteListener(new IFactory.IWorkerP() {
                    @Override
                    public void dowork(Intent p) {
                        WeekData.shouldReload = true;
                        // The listener is optional; null skips the notification but keeps the
                        // reload flag.
                        if (l != null)
                            l.afterPay();
                    }
                }).executeOnMutile(new Void[0]);
    }

    /**
     * Callback the helper runs after a payment attempt, once the timeline refresh has completed.
     */
    public interface OnAfterPayListener {
        void afterPay();
    }

    class ChargeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL containing the callback page ends the flow by dismissing the pop, which fires
            // afterPay. Any other URL is loaded in place.
            if (!url.contains("call_back_url.jsp")) {
                view.loadUrl(url);
                return true;
            } else {
                mWebPop.dismiss();
            }
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown only if it is not already visible, so a chain of redirects keeps a single
            // spinner until onPageFinished hides it.
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage("正在处理中...");
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }
}
