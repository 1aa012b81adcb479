/*
 * Lists three third-party accounts and binds or unbinds each one on tap. Bound state is shown by
 * swapping each icon between a light and a plain drawable. That state lives in static flags on
 * Punch, which updateConnectInfo reads after each change. Binding goes through ThirdPartyView, or
 * through RenRenVerifyActivity started with request code 3. Unbinding asks for confirmation, then
 * sends a synchronous request with the provider domain held in Constants.bindFrom and clears that
 * provider's flags on success.
 */
package com.brabevel.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brabevel.R;
import com.brabevel.bind.IPunch;
import com.brabevel.bind.Punch;
import com.brabevel.bind.ThirPartyData;
import com.brabevel.bind.ThirdPartyView;
import com.brabevel.http.RequestProxy;
import com.brabevel.util.Constants;
import com.brabevel.view.ViewHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ThirdPartBindingActivity extends BaseActivity implements View.OnClickListener, IPunch {
	private ImageView mBtnBack;
	private View mItemWeibo;
	private View mItemQQ;
	private View mItemRenRen;
	private View mIconWeibo;
	private View mIconQQ;
	private View mIconRenRen;

	/**
	 * Passes this activity as the IPunch listener, so onGetBind and onBindComplete arrive here.
	 */
	public Punch punch = new Punch(this).setContext(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thridparty);
		mBtnBack = (ImageView) findViewById(R.id.btn_thirdpart_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button always reports RESULT_OK to the caller.
				setResult(RESULT_OK);
				finish();
			}
		});
		mItemWeibo = findViewById(R.id.binding_item_weibo);
		mItemQQ = findViewById(R.id.binding_item_qq);
		mItemRenRen = findViewById(R.id.binding_item_renren);
		mIconWeibo = findViewById(R.id.setting_thirdpart_icon_weibo);
		mIconQQ = findViewById(R.id.setting_thirdpart_icon_qq);
		mIconRenRen = findViewById(R.id.setting_thirdpart_icon_renren);
		mItemWeibo.setOnClickListener(this);
		mItemQQ.setOnClickListener(this);
		mItemRenRen.setOnClickListener(this);

		updateConnectInfo();
	}

	@Override
	public void onClick(View v) {
		// A bound account opens the unbind dialog with its domain, and an unbound one starts
		// binding.
		if (v == mItemWeibo) {
			if (Punch.weiboBind) {
				unBindDialog("weibo.com");
			} else {
				new ThirdPartyView(this, ThirdPartyView.Type.WEIBO, false);
			}
		} else if (v == mItemQQ) {
			if (Punch.qqBind) {
				unBindDialog("qq.com");
			} else {
				new ThirdPartyView(this, ThirdPartyView.Type.QQ, false);
			}

		} else if (v == mItemRenRen) {
			if (Punch.renrenBind) {
				unBindDialog("renren.com");
			} else {
				Intent intent = new Intent(this, RenRenVerifyActivity.class);
				intent.putExtra("from_binding", true);
				// The static listener refreshes the icons when verification reports a result;
				// onActivityResult for request code 3 refreshes them again.
				RenRenVerifyActivity.setVerifyListener(new RenRenVerifyActivity.VerifyListener() {
					@Override
					public void onResult() {
						updateConnectInfo();
					}
				});
				startActivityForResult(intent, 3);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to ThirdPartyView first, since its binding flows start from
		// this activity. Request code 3 comes from the RenRenVerifyActivity launch.
		ThirdPartyView.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3:// after finish RenRenVerify
			updateConnectInfo();
			break;
		default:
			break;
		}
	}

	private void unBindDialog(final String bindFrom) {
		String bindName = "";
		// The domain is stored in the shared Constants.bindFrom before the dialog appears, because
		// unBind reads it from there rather than taking a parameter. An unknown domain leaves the
		// name in the title blank.
		Constants.bindFrom = bindFrom;
		if (bindFrom.equals("qq.com")) {
			bindName = "QQ";
		} else if (bindFrom.equals("weibo.com")) {
			bindName = "新浪微博";
		} else if (bindFrom.equals("renren.com")) {
			bindName = "人人";
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final String title = "解除与" + bindName + "的绑定";
		ad.setTitle(title);
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// unBind returns only after the server response is handled, so the icons refreshed
				// next already reflect any flags it cleared.
				unBind();
				updateConnectInfo();
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.show();
	}

	@SuppressWarnings("unchecked")
	private void unBind() {
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("bindFrom", Constants.bindFrom);
		paras.put("access_token", ThirPartyData.BIND_TOKEN);
		RequestProxy rp = new RequestProxy();
		// Request type 16 carries the provider domain and the stored bind token.
		String response = rp.processTowordsRequest(16, null, paras);
		Map result = null;
		try {
			result = (Map) Constants.mapper.parse(response);
			Long unbinded = (Long) result.get("unbinded");
			Long error_code = (Long) result.get("error_code");
			// Success needs unbinded to be 1 and error_code to be 0. If either key is missing or
			// is not a Long, the check throws and the catch shows msg. Any other values show the
			// server's msg.
			if (unbinded == 1 && error_code == 0) {
				if (Constants.bindFrom.equals("qq.com")) {
					Punch.qqBind = false;
					// Unbinding QQ also turns off both publishing flags tied to it.
					Punch.qzonePublish = false;
					Punch.qweiboPublish = false;
				} else if (Constants.bindFrom.equals("weibo.com")) {
					Punch.weiboBind = false;
					Punch.weiboPublish = false;
				} else if (Constants.bindFrom.equals("renren.com")) {
					Punch.renrenBind = false;
					Punch.renrenPublish = false;
					// This shared-preferences file is deleted as well, but only when it exists as
					// a plain file.
					File file = new File("/data/data/com.brabevel/shared_prefs/renren_sdk_config.xml");
					if (file.isFile()) {
						file.delete();
					}
				}
			} else {
				ViewHelper.showDialog(this, "" + result.get("msg"), "知道了");
			}
		} catch (Exception e) {
			// If parsing itself failed, result is null and nothing is shown.
			if (result != null) {
				ViewHelper.showDialog(this, "" + result.get("msg"), "知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * 更新绑定信息
	 */
	public void updateConnectInfo() {
		// The icons depend only on the static Punch flags, so this must run after any change to
		// them for the icons to stay in step.
		if (Punch.renrenBind) {
			// 分享人人开启
			mIconRenRen.setBackgroundResource(R.drawable.setting_icon_renren_light);
		} else {
			mIconRenRen.setBackgroundResource(R.drawable.setting_icon_renren);
		}
		if (Punch.weiboBind) {
			// 微博开启
			mIconWeibo.setBackgroundResource(R.drawable.setting_icon_weibo_light);
		} else {
			mIconWeibo.setBackgroundResource(R.drawable.setting_icon_weibo);
		}
		if (Punch.qqBind) {
			// QQ开启
			mIconQQ.setBackgroundResource(R.drawable.setting_icon_qq_light);
		} else {
			mIconQQ.setBackgroundResource(R.drawable.setting_icon_qq);
		}

	}

	@Override
	public void onGetBind(Map paras) {
		// Bind parameters from a third-party login are handed to Punch.goSNS, and onBindComplete
		// below refreshes the icons.
		punch.goSNS(paras);
	}

	@Override
	public void onBindComplete() {
		updateConnectInfo();
	}

	@Override
	public void onPushComplete(boolean result) {

	}

}
