/*
 * Builds a share dialog with a grid of seven targets and sends the chosen share content to it. A
 * click fetches a JSON share object (message, link, optional params, icon) on a worker thread.
 * Back on the UI thread it goes to the Weibo, Tencent Weibo or Renren publish path through Punch
 * flags, to a WeChat chat or timeline, or to QQ or Qzone. For the punch type the object is
 * requested from the server with today's learning stats; any other type needs setShareObj first.
 * show both opens the dialog and creates the QQ and WeChat handles, so it must run before any
 * click can share.
 */
package com.brabevel.bind;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.Tencent;
import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.WeekData;
import com.brabevel.hd.HDUtil;
import com.brabevel.http.MyHttpClient;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.OfflineTime;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;
import com.brabevel.view.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Share {
	
	/**
	 * Share types passed to the constructor; only SHARE_TYPE_PUNCH can fetch its share object from
	 * the server.
	 */
	public static final int SHARE_TYPE_PUNCH = 0;
	public static final int SHARE_TYPE_BOOK = 1;
	
	public static final String DEFAULT_ICON = "hhp://s4.mzstatic.com/us/r30/Purple/v4/fd/fd/90/fdfd901c-896e-af47-cedf-af45711c02df/icon170x170.png";
	
	/**
	 * Grid positions that doShare switches on; they must follow the index order of ITEMS_ICON and
	 * ITEMS_TEXT.
	 */
	private final int SHARE_WEIBO   = 0;
	private final int SHARE_WX_FRIEND = 1;
	private final int SHARE_WX_PYQ    = 2;
	private final int SHARE_QZONE   = 3;
	private final int SHARE_TX_WB   = 4;
	private final int SHARE_RENREN  = 5;
	private final int SHARE_QQ 		= 6;

	/**
	 * Parallel to ITEMS_TEXT: entry i of each array makes grid cell i, so both need the same
	 * length and order.
	 */
	private final Integer[] ITEMS_ICON = {
			R.drawable.share_weibo,
			R.drawable.share_wechat_friend,
			R.drawable.share_wechat_pyq,
			R.drawable.share_qzone,
			R.drawable.share_tencent_weibo,
			R.drawable.share_renren,
			R.drawable.share_qq
	};
	private final String[] ITEMS_TEXT = {"微博","微信","微信朋友圈","QQ空间","腾讯微博","人人","QQ"};
		
	/**
	 * Map keys that buildItem binds to the share_item_imv and share_item_txv views of each cell.
	 */
	final String ITEM_ICON = "share_item_imv";
	final String ITEM_TEXT = "share_item_txv";
	
	/**
	 * HD builds register with their own WeChat app id.
	 */
	final String WX_ID = HDUtil.isHD ? "YOUR_WX_APP_ID_HD" : "YOUR_WX_APP_ID";
	
	/**
	 * Cached share content: once set by setShareObj or the first successful fetch, it is reused
	 * for every later click.
	 */
	private JSONObject shareObj;
	
	private AlertDialog mPop;
	
	private int mType;
	
	private Activity mActivity;
	private Tencent qqAuth; 		// QQmobile SDK
	private IWXAPI wxApi;			// Wechat SDK
	
	private Punch mPunch;
	
	@SuppressWarnings("unchecked")
	public Share(Activity activity, int type) {
		this.mActivity = activity;
		this.mType = type;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("分享");
		
		GridView v = (GridView) LayoutInflater.from(this.mActivity).inflate(R.layout.pop_share, null);
		buildItem(v);
		buildClick(v);
		builder.setView(v);

		mPop = builder.create();
		
		// Only a successful push gives feedback (a success toast); the bind callbacks do nothing
		// here.
		mPunch = new Punch(new IPunch() {
			@Override
			public void onGetBind(Map paras) {}
			@Override
			public void onBindComplete() {}
			@Override
			public void onPushComplete(boolean status) {
				if (status) {
					Toast.makeText(Share.this.mActivity, "分享成功", Toast.LENGTH_SHORT).show();
				}
			}
		}).setContext(activity);
	}
	
	/**
	 * Called from show, so qqAuth and wxApi stay null until the dialog is first shown, and each
	 * show creates fresh instances.
	 */
	private void checkQQ() {
		qqAuth = Tencent.createInstance(ThirPartyData.QQ_APP_ID, TowordsApp.AppContext);
		wxApi = WXAPIFactory.createWXAPI(this.mActivity, WX_ID, true);
		wxApi.registerApp(WX_ID);
	}

	public void show() {
		mPop.show();
		checkQQ();
	}
	
	// 分享项
	public void buildItem(GridView gview) {
		// One map per target, so SimpleAdapter copies the label and drawable id into that cell's
		// text and image views.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String,Object>>();
		for(int i = 0 ; i<ITEMS_TEXT.length ; i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(ITEM_TEXT, ITEMS_TEXT[i]);
			map.put(ITEM_ICON, ITEMS_ICON[i]);
			lstImageItem.add(map);  
		}
		
		//生成适配器，数组和图片一一对应  
		SimpleAdapter adapter = new SimpleAdapter(gview.getContext(), //界面所在的Context  
							                     lstImageItem,        //数据来源   
							                     R.layout.pop_share_item,  //每个item的XML布局
							                     new String[]{ITEM_ICON, ITEM_TEXT},      
							                     new int[]{R.id.share_item_imv,R.id.share_item_txv});  
		//添加并且显示  
		gview.setAdapter(adapter); 
	}
	
	// 点击
	private void buildClick(GridView v) {
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// All three publish flags are cleared on every click, so only the one doShare sets
				// for this target stays on when toPublish runs.
				Punch.weiboPublish = false;
				Punch.renrenPublish = false;
				Punch.qweiboPublish = false;
				// The share object is fetched off the UI thread; the share goes on back on it.
				new Thread() {
					@Override
					public void run() {
						// getShareObject may make a blocking HTTP post, so it runs here; the
						// toasts and shares touch the UI and go back to its thread.
						final boolean got = getShareObject();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (got) {
										doShare(position);
									} else {
										Toast.makeText(Share.this.mActivity, "分享失败", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// A reply missing message, link or icon throws here and ends
									// in the same failure toast as a failed fetch.
									Toast.makeText(Share.this.mActivity, "分享失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
			}
		});
	}
	
	private void doShare(int position) throws JSONException {
		switch (position) {
		case SHARE_WEIBO:
			// Posting through Punch needs the matching bind flag. The publish flag marks the
			// target, and the text is the message followed by the link.
			if (Punch.weiboBind) {
				Punch.weiboPublish = true;
				mPunch.toPublish(getShareMsg());
			} else 
				toastBind("新浪微博");
			break;
		case SHARE_WX_FRIEND:
			shareToWX(false);
			break;
		case SHARE_WX_PYQ:
			shareToWX(true);
			break;
		case SHARE_QZONE:
			// QQ and Qzone are refused on HD builds.
			if (HDUtil.isHD) { // QQ目前不支持HD版
				Toast.makeText(this.mActivity, "QQ目前不支持HD版", Toast.LENGTH_SHORT).show();
			} else {
				shareQZone();
			}
			break;
		case SHARE_TX_WB:
			if (Punch.qqBind) {
				Punch.qweiboPublish = true;
				mPunch.toPublish(getShareMsg());
			} else 
				toastBind("QQ");
			break;
		case SHARE_RENREN:
			if (Punch.renrenBind) {
				Punch.renrenPublish = true;
				mPunch.toPublish(getShareMsg());
			} else
				toastBind("人人");
			break;
		case SHARE_QQ:
			if (HDUtil.isHD) { // QQ目前不支持HD版
				Toast.makeText(this.mActivity, "QQ目前不支持HD版", Toast.LENGTH_SHORT).show();
			} else {
				shareQQ();
			}
			break;
		}
	}
	
	private void toastBind(String str) {
		Toast.makeText(this.mActivity, "请先在设置页绑定" + str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Packs the user's learning stats into one JSON string under "info", using keys a through n.
	 * It returns null if any put throws.
	 */
	private HashMap<String, String> buildRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		JSONObject info = new JSONObject();
		ActivateBookShot activateBookShot = TowordsApp.dataMgr.getActivateBookShot();
		OfflineData offlineData = OfflineData.Instance(User.id, Book.id);
		WeekData wd = WeekData.Inst();
		try {
			info.put("a", User.id); // uid
			info.put("b", Book.id); // bid
			// Every '|' in the login version string becomes '_'.
			info.put("c", TowordsApp.getLoginVer().replace('|', '_'));    //version info
			info.put("d", offlineData.getTodayLeantNum()); //当天学习单词量
			info.put("e", offlineData.getTodayGraspNum()); //当天掌握单词量
			info.put("f", offlineData.getTotalGraspNum());  //总共掌握多少单词
			info.put("g", DateUtil.getDateString(new Date().getTime())); //当前日期时间
			info.put("h", activateBookShot.getWordCount());   //该书共有多少词
			info.put("i", offlineData.getTotalLeantNum());  //总共学习单词量
			info.put("j", OfflineTime.Instance().getTotalTime()); //总的学习时间
			info.put("k", EnduranceData.planTime());   //计划时间单次
			info.put("l", wd.getLeanDaysNum()); //记录天数
			info.put("m", DateUtil.getDateString(wd.getStartDate().getTime())); //记录起始日期
			info.put("n", DateUtil.getDateString(wd.getEndDate().getTime())); //记录结束日期
			params.put("info", info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}
	
	public Share setShareObj(JSONObject jo) {
		shareObj = jo;
		return this;
	}
	
	// 获取分享链接
	private boolean getShareObject() {
		if (shareObj == null) {
			if (mType == SHARE_TYPE_PUNCH) {
				MyHttpClient mhc = new MyHttpClient();
				String res = mhc.postMethod("hhp://www.vocabapp.example/API/clockOffMsg.jsp", buildRequestParams());
				if (TextUtil.isEmpty(res))
					return false;
				try {
					shareObj = new JSONObject(res);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private String getShareTitle() throws JSONException {
		return shareObj.getString("message");
	}
	
	private String getShareMsg() throws JSONException {
		// The message runs straight into the link with no separator.
		return shareObj.getString("message") + getShareLink();
	}
	
	/**
	 * With a params key, a link "L" and params "a=1" give "L?a=1"; without one, the link alone.
	 */
	private String getShareLink() throws JSONException {
		return shareObj.has("params") ?
				shareObj.getString("link") + "?" + shareObj.getString("params")
				:
				shareObj.getString("link");
	}
	
	private String getShareIcon() throws JSONException {
		return shareObj.getString("icon");
	}
	

	private void shareQQ() throws JSONException {
		Bundle params = new Bundle();
		params.putString("title", getShareTitle());
		params.putString("imageUrl", getShareIcon());
		params.putString("targetUrl", getShareLink());
		params.putInt("req_type", 1);
		qqAuth.shareToQQ(this.mActivity, params, null);
	}
	
	private void shareQZone() throws JSONException {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", getShareTitle());
		params.putString("targetUrl", getShareLink());
		// Qzone takes a list of image URLs; here it holds only the share icon.
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(getShareIcon());
		params.putStringArrayList("imageUrl", imageUrls);
		qqAuth.shareToQzone(this.mActivity, params, null);
	}
	
	private void shareToWX(boolean toTimeline) throws JSONException {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getShareLink();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getShareTitle();
		// The WeChat thumbnail is the app's own icon, not the share object's icon URL.
		Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.icon);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// toTimeline picks the timeline scene; otherwise the link goes to a single chat session.
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}
		
}
