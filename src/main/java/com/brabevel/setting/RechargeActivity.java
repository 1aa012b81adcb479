/*
 * onCreate starts two background reads. One thread fetches the product list and posts the raw
 * reply to handlerPacks, which adds one buy button per product. refreshBalance reads the diamond
 * count on another thread and posts it to handlerBalance. Both handlers are created with the
 * activity on the main thread, so every view update happens there. A button's buy opens the
 * payment page for that many diamonds. After the payment page closes, its callback calls
 * refreshBalance(true) to reset the cached count before reading it again.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.MyHttpClient;
import com.brabevel.taobao.TaobaoPayHelper;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钻石充值：显示余额和服务器的钻石包，经支付页面（srvLevel "<n>DM"）购买，支付页关闭后重新向服务器取余额。
 */
public class RechargeActivity extends Activity {

	private TextView mTextBalance;

	// 余额（"count"，-1 表示未取到）
	final Handler handlerBalance = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long count = msg.getData().getLong("count");
			mTextBalance.setText(count < 0 ? "获取失败" : String.valueOf(count));
		}
	};

	// 钻石包（服务器的产品列表，"result"）
	final Handler handlerPacks = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LinearLayout packs = (LinearLayout) findViewById(R.id.recharge_packs);
			try {
				// If the reply is not JSON, or lacks "products", "diamonds" or "price", a
				// JSONException is thrown. Buttons added before the failing product stay, and one
				// toast is shown.
				JSONArray products = new JSONObject(msg.getData().getString("result")).getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					// count is final, so each click listener keeps its own product's diamond
					// count.
					final int count = products.getJSONObject(i).getInt("diamonds");
					Button btn = new Button(RechargeActivity.this);
					btn.setText(count + "钻石 ￥" + products.getJSONObject(i).getString("price"));
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							buy(count);
						}
					});
					packs.addView(btn);
				}
			} catch (JSONException e) {
				ActivityUtil.toast("获取钻石包失败");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_activity);

		mTextBalance = (TextView) findViewById(R.id.recharge_balance);
		findViewById(R.id.recharge_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		new Thread() {
			@Override
			public void run() {
				Message msg = handlerPacks.obtainMessage();
				Bundle b = new Bundle();
				b.putString("result", new MyHttpClient().getMethod(Constants.URLGetProductInfo, true));
				msg.setData(b);
				handlerPacks.sendMessage(msg);
			}
		}.start();
		refreshBalance(false);
	}

	private void buy(int count) {
		TaobaoPayHelper.getInstance().showAiliPay(this, count, true, new TaobaoPayHelper.OnAfterPayListener() {
			@Override
			public void afterPay(Intent intent, Dialog pop) {
				// 支付页关闭（无论是否付款）后以服务器的余额为准
				refreshBalance(true);
			}
		});
	}

	/**
	 * getCurrentDiamondCount 在线时会访问服务器，所以放到线程里；reload 时丢弃缓存的余额。
	 */
	private void refreshBalance(final boolean reload) {
		// The placeholder shows until the worker posts a count or -1.
		mTextBalance.setText("...");
		new Thread() {
			@Override
			public void run() {
				if (reload) {
					// The reset runs on the same worker thread just before the read, so the read
					// always follows it.
					RechargeUtils.mCurrentDiamondCount = -1;
				}
				long count = RechargeUtils.getCurrentDiamondCount();
				Message msg = handlerBalance.obtainMessage();
				Bundle b = new Bundle();
				b.putLong("count", count);
				msg.setData(b);
				handlerBalance.sendMessage(msg);
			}
		}.start();
	}
}
