/*
 * Builds a pop-up once and then reshows it, for buying free minutes with diamonds: 30 diamonds buy
 * 30 minutes and 50 buy 60. If the balance is below the cost, the recharge screen opens. Otherwise
 * a confirm dialog spends the diamonds, adds the minutes to EnduranceData and refreshes the
 * minutes label on the UI thread.
 */
package com.brabevel.endurance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.setting.RechargeActivity;
import com.brabevel.util.TPop;
import com.brabevel.view.DiamondToast;

public class FreeTimePop {
	private Context mContext;
	private TPop mFreeTimePop;

	public FreeTimePop(Context context) {
		this.mContext = context;
	}
	
	public void showFreeTimePop(){
		if (mFreeTimePop == null) {
			// Created on first show only; the balance text is set here alone, so later shows keep
			// the first balance.
			mFreeTimePop = TPop.make(mContext, 1);
			
			View v = LayoutInflater.from(mContext).inflate(R.layout.endurance_freetime_pop, null);
			TextView remainDiamondCount = (TextView) v.findViewById(R.id.diamond_remain_count);
			remainDiamondCount.setText(String.format("当前钻石余额：%d", RechargeUtils.getCurrentDiamondCount()));
			v.findViewById(R.id.iv_freetime_charge_30).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isComfirmChargeFreeTime(30, 30);
				}
			});
			
			v.findViewById(R.id.iv_freetime_charge_60).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isComfirmChargeFreeTime(50,60);
				}
			});
			
			mFreeTimePop.setView(v);
			updateFreeTimePop();
		}
		
		if (!mFreeTimePop.isShowing()) {
			mFreeTimePop.show();
		}
	}

	private void isComfirmChargeFreeTime(final int cost, final int chargeTime) {

		if (RechargeUtils.getCurrentDiamondCount() < cost) {//钻石余额不足，需充值
			Intent intent = new Intent(getContext(), RechargeActivity.class);
			mContext.startActivity(intent);
			// The dismissed pop-up keeps its instance, and the next showFreeTimePop call reuses
			// it.
			mFreeTimePop.dismiss();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(String.format("确认使用%d钻石兑换%d分钟", cost, chargeTime));
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The diamond toast appears only for a non-negative result from consumeMoney.
					if (RechargeUtils.consumeMoney(5, cost, chargeTime) >= 0) {
						DiamondToast.show(mContext, String.format(" -%d", cost));
					}
					// addFreetime takes minutes, which matches chargeTime.
					EnduranceData.addFreetime(chargeTime);
					updatePop();
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ignore
				}
			});
			builder.show();
		}
	}

	public void updatePop() {
		updateFreeTimePop();
	}
	
	private void updateFreeTimePop(){
		if (mFreeTimePop != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView time = (TextView) mFreeTimePop.findViewById(R.id.txv_e_freetime);
					time.setText(EnduranceData.getFreetimeMinutes() + "");
				}
			});
		}
	}
	public Context getContext() {
		return mContext;
	}

}
