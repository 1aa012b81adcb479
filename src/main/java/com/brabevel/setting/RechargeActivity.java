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
import com.brabevel.taobao.TaobaoPayHelper;

/**
 * 钻石充值：显示余额和钻石包，经支付页面（srvLevel "<n>DM"）购买，支付页关闭后重新向服务器取余额。
 */
public class RechargeActivity extends Activity {

	// 可购买的钻石数
	private static final int[] DIAMOND_PACKS = { 100, 300, 500, 1000 };

	private TextView mTextBalance;

	// 余额（"count"，-1 表示未取到）
	final Handler handlerBalance = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long count = msg.getData().getLong("count");
			mTextBalance.setText(count < 0 ? "获取失败" : String.valueOf(count));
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

		LinearLayout packs = (LinearLayout) findViewById(R.id.recharge_packs);
		for (final int count : DIAMOND_PACKS) {
			Button btn = new Button(this);
			btn.setText(count + "钻石");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(count);
				}
			});
			packs.addView(btn);
		}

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
		mTextBalance.setText("...");
		new Thread() {
			@Override
			public void run() {
				if (reload) {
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
