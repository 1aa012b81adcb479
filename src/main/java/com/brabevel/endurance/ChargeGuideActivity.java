/*
 * Shows the upgrade guide screen and drives in-app payment. The "Level" extra picks the
 * highlighted cell in the level grid. The jump buttons open a free-time pop, while
 * DialogItemListener shows a price confirmation and then calls showAiliPay. showAiliPay posts a
 * form into a WebView hosted in a TPop. When that pop is cancelled or dismissed, afterPay runs
 * GetTimelineTask, marks WeekData for reload and finishes the activity. mMainLevel and mSubLevel
 * hold the highlighted cell, and mWebPop and progressDialog are shared between the payment methods
 * and ChargeWebViewClient.
 */
package com.brabevel.endurance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevel.R;
import com.brabevel.http.TUrl;
import com.brabevel.user.User;
import com.brabevel.util.IFactory;
import com.brabevel.util.TPop;
import com.brabevel.view.ViewHelper;

import org.apache.http.util.EncodingUtils;

public class ChargeGuideActivity extends Activity implements View.OnClickListener {

    // user level vars
    private EnduranceData.UserLevel mMainLevel = EnduranceData.UserLevel.A;
    private int mSubLevel = 0;
    public final static int CODE = 0x401;

    /**
     * Rows are indexed by a UserLevel's value field and columns by the zero-based sub level, 0 to
     * 3.
     */
    protected final static int[][] LEVEL_TEXT_RESOURCE_ID = {
            {R.id.charge_level_a_1, R.id.charge_level_a_2, R.id.charge_level_a_3, R.id.charge_level_a_4},
            {R.id.charge_level_b_1, R.id.charge_level_b_2, R.id.charge_level_b_3, R.id.charge_level_b_4},
            {R.id.charge_level_c_1, R.id.charge_level_c_2, R.id.charge_level_c_3, R.id.charge_level_c_4},
            {R.id.charge_level_d_1, R.id.charge_level_d_2, R.id.charge_level_d_3, R.id.charge_level_d_4}};

    /**
     * Rows are indexed by origin level and columns by target - origin - 1. Row 3 holds the three
     * donation tiers, reached with targets 4 to 6.
     */
    public static final int CHARGE_PRICES[][] = {
            {12, 40, 98},
            {25, 88},
            {60},
            {6, 30, 128}
    };
    /**
     * Indexed by target level - 1: target 1 gives 40, target 2 gives 100, target 3 gives 200.
     */
    public static final int CHARGE_FREE_TIMES[] = {40, 100, 200};

    /**
     * Uses the same column index as the donation prices in row 3 of CHARGE_PRICES.
     */
    public static final String DONATE_HINTS[] = {
            "一顿早餐",
            "一周早餐",
            "一月早餐"
    };

    // join pop
    private FreeTimePop mFreeTimePop;
    TPop mWebPop;
    // pay pop
    private TPop mChargePop;

    private View mBtnJumpB1, mBtnJumpC1, mBtnJumpD1;
    private View mBtnClose;

    // dialog
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_guide);

        mBtnJumpB1 = findViewById(R.id.btn_jump_b1);
        mBtnJumpC1 = findViewById(R.id.btn_jump_c1);
        mBtnJumpD1 = findViewById(R.id.btn_jump_d1);
        mBtnClose = findViewById(R.id.charge_btn_close);
        progressDialog = new ProgressDialog(this);

        mBtnJumpB1.setOnClickListener(this);
        mBtnJumpC1.setOnClickListener(this);
        mBtnJumpD1.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);

        // 获取用户等级, 更新界面
        Intent i = getIntent();
        if (i != null) {
            String levelStr = i.getStringExtra("Level");
            if (!TextUtils.isEmpty(levelStr)) {
                // 0x41 is 'A', so "B3" gives 'B' - 0x41 = 1, which is index 1 in
                // UserLevel.values(). Its '3' gives sub level 3 - 1 = 2.
                mMainLevel = EnduranceData.UserLevel.values()[levelStr.charAt(0) - 0x41];
                mSubLevel = Integer.parseInt("" + levelStr.charAt(1)) - 1;

            } else {
                // A missing or empty extra finishes the activity, but setLevel below still runs
                // with the defaults A and 0. A null Intent skips both branches.
                finish();
            }
        }
        setLevel(mMainLevel, mSubLevel);
    }

    public void setLevel(EnduranceData.UserLevel mainLevel, int subLevel) {
        // Clears the highlight on the previously stored cell before storing the new one, so only
        // one cell is framed. On the first call it clears the default cell.
        findViewById(LEVEL_TEXT_RESOURCE_ID[mMainLevel.value][mSubLevel]).setBackgroundDrawable(null);
        mMainLevel = mainLevel;
        mSubLevel = subLevel;
        findViewById(LEVEL_TEXT_RESOURCE_ID[mainLevel.value][subLevel]).setBackgroundResource(R.drawable.charge_current_frame);

    }

    public void setLevel(EnduranceData.UserLevel mainLevel) {
        this.setLevel(mainLevel, 0);
    }

    @Override
    public void onClick(View v) {
        // All three jump buttons open the same pop, which is created lazily once and then reused.
        if (v == mBtnJumpB1 || v == mBtnJumpC1 || v == mBtnJumpD1) {
            // 跳级，显示免费时长弹窗
            if (mFreeTimePop == null) {
                mFreeTimePop = new FreeTimePop(this);
            }
            mFreeTimePop.showFreeTimePop();

        } else if (v == mBtnClose) {
            finish();
        }
    }

    /*
        pop charge dialog
     */
    class DialogItemListener implements View.OnClickListener {

        private int mOriginLevel = 0;
        private int mTargetLevel = 1;

        /**
         * Both arguments are level indices; their difference picks the price column.
         */
        public DialogItemListener(int mOrg, int mTag) {
            mOriginLevel = mOrg;
            mTargetLevel = mTag;
        }

        @Override
        public void onClick(View v) {
            // Closes and drops any open charge pop before the confirmation dialog appears.
            if (mChargePop != null) {
                mChargePop.dismiss();
                mChargePop = null;
            }

            // Origin 3 means a donation. For example, target 5 gives index 5 - 3 - 1 = 1, which is
            // price 30 and the second hint.
            if (mOriginLevel == 3) {
                // 显示捐赠对话框
                ViewHelper.showDialog(ChargeGuideActivity.this, "请确认您的捐赠", String.format("你愿意以￥%d.00的价格为拓词捐赠%s吗?",
                        CHARGE_PRICES[mOriginLevel][mTargetLevel - mOriginLevel - 1],
                        DONATE_HINTS[mTargetLevel - mOriginLevel - 1]), "购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selected = mTargetLevel - mOriginLevel - 1;
                        // Passes the donation tier, 0 to 2, rather than a level.
                        showAiliPay(selected, false);
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                // Example: origin 0 and target 2 give price CHARGE_PRICES[0][1] = 40, the letters
                // 'A' and 'C', and free time CHARGE_FREE_TIMES[1] = 100.
                ViewHelper.showDialog(ChargeGuideActivity.this, "请确认您的软件内购买", String.format("你想以￥%d.00的价格买一个%c级跳到%c级的权利(日拓权直接提升到%d分钟)吗?",
                        CHARGE_PRICES[mOriginLevel][mTargetLevel - mOriginLevel - 1],
                        0x41 + mOriginLevel,
                        0x41 + mTargetLevel,
                        CHARGE_FREE_TIMES[mTargetLevel - 1]), "购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the target level itself is passed, and showAiliPay uses it to index
                        // UserLevel.values().
                        showAiliPay(mTargetLevel, true);
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }


    private void showAiliPay(int tLevel, boolean isPurchase) {
        // 显示支付页面
        mWebPop = TPop.make(this, 0);
        // 购买
        String data;
        if (isPurchase) {
            mWebPop.setTitle("付费升级");
            // The origin comes from the highlighted mMainLevel, not from the listener's origin.
            // The two levels' toString values are joined by "2".
            data = "userId=" + User.id +
                    "&srvLevel=" + mMainLevel.toString() + "2" + EnduranceData.UserLevel.values()[tLevel].toString();
        } else { //打赏
            mWebPop.setTitle("捐赠拓词");
            data = "userId=" + User.id + "&srvLevel=";
            // A tier outside 0 to 2 leaves srvLevel empty.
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


        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new ChargeWebViewClient());


        // The form body is posted as UTF-8 bytes, and the address is passed through TUrl.toServer
        // first.
        wv.postUrl(TUrl.toServer("hhp://www.vocab-app.example/API/alipay/alipayapi.jsp"), EncodingUtils.getBytes(data, "utf8"));

        // Cancel and dismiss both lead to afterPay, so closing the pop in either way refreshes the
        // timeline and ends the activity.
        mWebPop.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                afterPay();
            }
        });
        mWebPop.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                afterPay();
            }
        });
        mWebPop.setView(wv);
        mWebPop.show();
    }

    private void afterPay() {
        new GetTimelineTask(ChargeGuideActivity.this)
                .setOnCompleteListener(new IFactory.IWorkerP() {
                    @Override
                    public void dowork(Intent p) {
                        // Set before finish() so that week data is reloaded once control returns
                        // to other screens.
                        WeekData.shouldReload = true;
                        ChargeGuideActivity.this.finish();
                    }
                }).executeOnMutile(new Void[0]);
    }

    class ChargeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL except the callback page stays inside this WebView. Reaching the callback
            // dismisses the pop, which triggers afterPay through the dismiss listener.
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
            // One shared dialog is reused: a redirect that starts while it is showing does not
            // show it again, and it is dismissed when a page finishes.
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
