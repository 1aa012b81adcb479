/*
 * Shows a settings screen whose rows open feedback and help pages in a popup WebView, try to open
 * the messaging app for following, and, for users whose type is above 1, reset local data. The
 * reset runs as a chain of dialogs: a prompt to sync, an upload through OfflineData, then either a
 * reset confirmation or a retry prompt, and finally the local backup, database deletion and
 * sync-version reset. Web pages can ask for an image file; the WebChromeClient stores the page's
 * callback in mUploadMessage, and onActivityResult delivers the picked Uri back to it.
 */
package com.brabevel.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.BookRestart;
import com.brabevel.http.TUrl;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.WordUploader;
import com.brabevel.perference.LocalSetting;
import com.brabevel.util.IFactory;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.TPop;
import com.brabevel.view.ViewHelper;

public class ReportActivity extends BaseActivity {

	private View mItemReportBug;
	private View mItemUsingHelper;
	private View mItemSuggestion;
	private View mItemFollowWeichat;
	private View mItemResetData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		View backView = findViewById(R.id.sp_title_leftview);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				finish();
			}
		});

		mItemReportBug = findViewById(R.id.item_report_bug);
		mItemUsingHelper = findViewById(R.id.item_report_using_help);
		mItemSuggestion = findViewById(R.id.item_report_suggest);
		mItemFollowWeichat = findViewById(R.id.item_report_follow_weichat);
		mItemResetData = findViewById(R.id.item_report_reset_data);

		// Each of the three web rows passes a server path and a popup title to launchWebSite,
		// which resolves the path through TUrl.toServer before loading it.
		mItemReportBug.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchWebSite("hhp://feedback.example/f/bug-report", "Bug反馈");
			}
		});
		mItemUsingHelper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchWebSite("hhp://faq.example/", "使用帮助");
			}
		});
		mItemSuggestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchWebSite("hhp://feedback.example/f/suggestion", "需求建议");
			}
		});
		mItemFollowWeichat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				follow();
			}
		});
		// 仅对类型大于1的用户开放重置数据
		if (TowordsApp.dataMgr.getUserShot().getType() > 1) {
			mItemResetData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onResetData();
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the row's space in the layout while hiding it, and
			// the row gets no click listener in this branch.
			mItemResetData.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This is the first step of the reset chain: only the positive button continues to the sync,
	 * and the negative button just closes the dialog.
	 */
	protected void onResetData() {
		new AlertDialog.Builder(ReportActivity.this)
				.setTitle("同步提醒")
				.setMessage("重置本地数据前，需要同步本地数据到服务端。")
				.setPositiveButton("立即同步", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						syncForResetData();
					}
				}).setNegativeButton("取消重置", null).show();
	}

	/**
	 * 把本地数据同步给服务端
	 */
	private void syncForResetData() {
		// The uploader is pointed at this activity before the upload starts; resetData later
		// points it back at Towords.Inst().
		WordUploader.setShowContext(this);
		// The callback reads the boolean extra "result" with a default of false, so an Intent
		// without it counts as a failed sync. The retry button calls this method again, so the
		// user can loop until a sync succeeds or they cancel.
		OfflineData.Instance().uploadWordsToServer(true, new IFactory.IWorkerP() {
			@Override
			public void dowork(Intent data) {
				if (data.getBooleanExtra("result", false)) { // 同步成功
					new AlertDialog.Builder(ReportActivity.this)
							.setTitle("重置数据")
							.setMessage("数据已同步，是否重置本地数据")
							.setPositiveButton("重置本地数据", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									resetData();
								}
							}).setNegativeButton("取消重置", null).show();
				} else { // 同步失败
					new AlertDialog.Builder(ReportActivity.this)
							.setTitle("同步失败")
							.setMessage("数据同步失败，不能进行重置本地数据，是否重新同步？")
							.setPositiveButton("重新同步", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									syncForResetData();
								}
							}).setNegativeButton("取消重置", null).show();
				}
			}
		});

	}

	/**
	 * 重置本地数据
	 */
	private void resetData() {
		// This is reached only from the confirmation shown after a successful sync. The backup
		// runs before the database is deleted. The success dialog is not cancelable, so it closes
		// only through its button.
		BookRestart br = new BookRestart(this);
		// 备份本地文件
		br.backupLocal();
		// 删除数据库
		br.deleteDB();
		// 设置同步版本号为0
		LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_SYNC_VERSION, 0);
		// 重置结束
		WordUploader.setShowContext(Towords.Inst());
		new AlertDialog.Builder(ReportActivity.this).setTitle("重置成功").setMessage("重置本地数据成功")
				.setCancelable(false).setPositiveButton("我知道了", null).show();
	}

	/**
	 * 微信关注
	 */
	public void follow() {
		// The IWXAPI is created and registered on every call. When openWXApp returns false, a
		// dialog with manual follow instructions is shown instead.
		String APP_ID = "YOUR_WECHAT_APP_ID";
		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		boolean isOpen = api.openWXApp();
		if (!isOpen) {
			ViewHelper.showDialog(this, "请在微信里搜索“拓词”，关注并发消息给我们", "知道了");
		}
	}

	/**
	 * Request code shared by every file chooser started from a page, and checked in
	 * onActivityResult.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Holds the page's pending upload callback from the start of the chooser until
	 * onActivityResult. A second chooser request that arrives before a result replaces it.
	 */
	private ValueCallback<Uri> mUploadMessage;

	private void launchWebSite(String path, String title) {
		launchWebSite(this, path, title);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void launchWebSite(Context c, String path, String title) {
		TPop tp = TPop.make(c, 0);
		tp.setTitle(title);
		WebView wv = new WebView(c);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= 8) webSettings.setPluginState(WebSettings.PluginState.ON);
		wv.setWebViewClient(new NoChoiceWebView(c));
		wv.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
					String capture) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				ReportActivity.this.startActivityForResult(Intent.createChooser(intent, "选择文件"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				ReportActivity.this.startActivityForResult(Intent.createChooser(intent, "选择文件"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				ReportActivity.this.startActivityForResult(Intent.createChooser(intent, "选择文件"),
						FILECHOOSER_RESULTCODE);
			}
		});

		wv.loadUrl(TUrl.toServer(path));
		tp.setView(wv);
		tp.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancel, a non-OK result or a null Intent delivers null, which still completes the
		// page's request. The field is then cleared so the callback is used only once. Results for
		// other request codes are ignored here.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) return;
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

}
