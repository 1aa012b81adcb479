package com.brabevel.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.bind.Punch;
import com.brabevel.bind.Share;
import com.brabevel.forum.Forum;
import com.brabevel.grasp.GraspData;
import com.brabevel.grasp.GraspPageView;
import com.brabevel.hd.HDUtil;
import com.brabevel.hd.TowordsHD;
import com.brabevel.logs.TDebug;
import com.brabevel.offline.OfflineData;
import com.brabevel.rank.RankPage;
import com.brabevel.recite.ReciteViewNormal;
import com.brabevel.schedule.Schedule;
import com.brabevel.setting.SettingView;
import com.brabevel.util.DateUtil;
import com.brabevel.util.IFactory;
import com.brabevel.view.PullToRefreshView;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * 主view
 * 
 * 
 */
public class MainContentFragment extends Fragment {

	/**
	 * Page indexes for setCurrentPage. The sidebar passes its list position straight in, so 0 to 4
	 * must follow the order of its icon list.
	 */
	public static final int INDEX_SCHEDULE = 0;
	
	public static final int INDEX_GRASP = 1;
	
	public static final int INDEX_RANK = 2;
	/**
	 * 论坛频道
	 */
	public static final int INDEX_FORUM = 3;
	
	public static final int INDEX_SETTING = 4;
	
	/**
	 * The report page is outside the five-entry sidebar list and is reached only by calling
	 * setCurrentPage directly.
	 */
	public static final int INDEX_REPORT = 10;

	/**
	 * -1 means no page has been shown yet, which is how init knows to show the schedule page only
	 * the first time.
	 */
	protected int mCurrentPageIndex = -1;
	private Towords mTowords;

	private FrameLayout mMainLayout;
	private View mLayoutActionBarHint;
	private TextView mActionBarHintText;

	/**
	 * The flag set here makes the first visit to the grasp page show its progress dialog. The view
	 * lookups below need the host's layout to be in place already.
	 */
	public MainContentFragment(Towords t) {
		this.mTowords = t;
		mSchedule = new Schedule(t);
		if(HDUtil.isHD){
			towordsHD = new TowordsHD(t);
		}
		GraspData.firstGetGrasp = true;
		mMainLayout = (FrameLayout) findViewById(R.id.vPager);
		mLayoutActionBarHint = findViewById(R.id.towords_actionbar_hint);
		mActionBarHintText = (TextView) findViewById(R.id.actionbar_hint_text);
		mTopBar = findViewById(R.id.top_bar);
		mTopTitleImage = (ImageView) findViewById(R.id.sp_title_img);
		initTitlle();
	}

	/**
	 * 重载的onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pages are not inflated here; they are added to the host's vPager layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void init() {
		if (mCurrentPageIndex == -1) {
			setCurrentPage(INDEX_SCHEDULE);
		}
	}

	private View findViewById(int id) {
		return mTowords.findViewById(id);
	}

	/**
	 * Builds the endurance page inside a pull-to-refresh wrapper. Pulling shows the last upload
	 * time as a subtitle, and releasing uploads offline words to the server.
	 */
	private void initEndurance() {
		LayoutInflater inflater = mTowords.getLayoutInflater();
		
		TDebug.d("initViewPager grasp");
		View sch = inflater.inflate(R.layout.endurance_main, null);
		mSchedule.setEndurancePage(sch);
		TDebug.d("initViewPager endurance-view");

		mEndurancePullView = new PullToRefreshView(mTowords, sch, new PullToRefreshView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					OfflineData.Instance().uploadWordsToServer(true, new IFactory.IWorkerP() {
								@Override
								public void dowork(Intent data) {
									// The refresh indicator is ended whatever the outcome. The
									// hint is hidden only when the "result" extra is true, and a
									// missing extra counts as false.
									mEndurancePullView.onRefreshComplete();
									if (data.getBooleanExtra("result", false)) {
										setActionBarHintVisible(false);
									}
								}
							});
				}
				@Override
				public void onStartPull() {
					long lastUpdateTime = OfflineData.Instance().getLastUploadTime();
					setRefreshHeaderSubTitle(mEndurancePullView, lastUpdateTime);					
				}
			});
		
		// On HD, the TowordsHD pager is set up after the endurance page exists.
		if(HDUtil.isHD)towordsHD.initViewPager();
	}

	//init main_rankview.xml
	private void initRank() {
		// The rank view is inflated only once, but every visit still calls showRank(false).
		if (mRankPage == null) {
			LayoutInflater inflater = mTowords.getLayoutInflater();
			View rankView = inflater.inflate(R.layout.main_rankview, null);
			mRankPage = new RankPage(mTowords, rankView);
			TDebug.d("initViewPager rank-view");
		}
	}

	private PullToRefreshView mEndurancePullView;
	private SettingView mSettingView;
	public Schedule mSchedule;
	private ImageView mTopSettingImage;
	public GraspPageView mGraspPageView;
	protected RankPage mRankPage;
	public Forum forum;
	public TowordsHD towordsHD;

	ImageView mTopTitleImage;
	View mTopBar;

	/**
	 * On HD the menu button is hidden. Otherwise its image depends on the Punch checks, and a
	 * click opens the sliding pane.
	 */
	private void initTitlle() {
		mTopSettingImage = (ImageView) findViewById(R.id.sp_title_leftview);
		if(HDUtil.isHD)mTopSettingImage.setVisibility(View.GONE);
		else {
			if (Punch.canPunch() && Punch.isNotPunched()){
				mTopSettingImage.setImageResource(R.drawable.button_menu_new);
			}else{
				mTopSettingImage.setImageResource(R.drawable.button_menu);
			}
			mTopSettingImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTowords.slidingPane.openPane();
				}
			});
		}
	}

	/**
	 * Creates the forum and its WebView client. The sidebar also calls this method so it can read
	 * unread counts before the forum page has been shown.
	 */
	public void setForumView() {
		forum = new Forum(mTowords);
		forum.forumView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
			}

			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				boolean isOverride = true;
				if (url.startsWith("towords://")) {
					// Start and slide must match exactly after trimming, while share only needs
					// the untrimmed URL to begin with the prefix.
					if (url.trim().equals("towords://start")) {
						mSchedule.onStartRecite();
					} else if (url.trim().equals("towords://slide")) {
						if(!HDUtil.isHD)mTowords.slidingPane.openPane();
					}else if(url.startsWith("towords://share")){
						try{
							List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
							JSONObject jo = new JSONObject();
							
							for (NameValuePair np : params) {
								if(np.getName().equals("title")){
									jo.put("message", np.getValue());
								}
								if(np.getName().equals("url")){
									jo.put("link", np.getValue());
								}
							}
							jo.put("icon", Share.DEFAULT_ICON);
							new Share(mTowords, 1).setShareObj(jo).show();
						}catch(Exception e) {e.printStackTrace();}
					} 
				}else {
					isOverride = super.shouldOverrideUrlLoading(v, url);
				}
				return isOverride;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The failed page is replaced with a local blank asset, and then the forum shows
				// its own error state.
				view.loadUrl("file:///android_asset/android/blank.html");
				MainContentFragment.this.forum.showError();
			}
		});
	}

	/**
	 * Both hint setters skip the update when the view was not found in the host layout.
	 */
	public void setActionBarHintVisible(boolean visible) {
		if (mLayoutActionBarHint != null) {
			mLayoutActionBarHint.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setActionBarHintText(String text) {
		if (mActionBarHintText != null) {
			mActionBarHintText.setText(text);
		}
	}

	private void setRefreshHeaderSubTitle(PullToRefreshView view, long lastUpdateTime) {
		// The subtitle is the last upload time formatted as a date with time.
		view.setSubTitle(DateUtil.getDateStringWithTime(lastUpdateTime));
	}

	/**
	 * Every switch makes the top bar visible again, and the forum and report pages hide it. An
	 * index that matches no case still empties the layout and is recorded.
	 */
	public void setCurrentPage(int index) {
		if (mCurrentPageIndex != index) {
			mTopBar.setVisibility(View.VISIBLE);
			mMainLayout.removeAllViews();

			switch (index) {
			case INDEX_SCHEDULE:
				mTopTitleImage.setImageResource(R.drawable.new_title_progress);
				if (mEndurancePullView == null) {
					initEndurance();
				}
				mMainLayout.addView(mEndurancePullView);
				break;
			case INDEX_GRASP:
				mTopTitleImage.setImageResource(R.drawable.new_title_handdle);
				if (mGraspPageView == null) {
					mGraspPageView = new GraspPageView(mTowords);
				}
				// The progress dialog is shown on the first grasp visit since construction, or
				// whenever GraspPageView.getSelected() returns 0.
				if (GraspPageView.getSelected() == 0 || GraspData.firstGetGrasp) {
					GraspData.firstGetGrasp = false;
					mTowords.showDialog(Towords.PROGRESS_DIALOG_GRASP);
				}
				mMainLayout.addView(mGraspPageView);
				break;
			case INDEX_RANK:
				mTopTitleImage.setImageResource(R.drawable.new_title_rank);
				initRank();
				mRankPage.showRank(false);
				mMainLayout.addView(mRankPage.getView());
				break;
			case INDEX_FORUM:
				mTopBar.setVisibility(View.GONE);
				if (forum == null) {
					setForumView();
				}
				forum.showForum();
				mMainLayout.addView(forum.forumView);
				break;
			case INDEX_SETTING:
				mTopTitleImage.setImageResource(R.drawable.new_title_setting);
				if (mSettingView == null) {
					mSettingView = new SettingView(mTowords);
				}
				mMainLayout.addView(mSettingView);
				mSettingView.updateGeneralInfo();
				break;
			case INDEX_REPORT:
				mTopBar.setVisibility(View.GONE);
				// The report page reuses the forum WebView, so the forum must already exist, for
				// example from setForumView.
				forum.showReport();
				mMainLayout.addView(forum.forumView);
				break;
			}
			// The index is recorded only after the new view is added, so the guard above compares
			// against the page actually shown.
			mCurrentPageIndex = index;
		}
	}

	public void onStartRecite() {
		if (mSchedule != null) {
			mSchedule.onStartRecite();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings codes refresh the matching part of the settings view. Code 100 applies the
		// score-wall score, and the recite code returns to the schedule page with a popup.
		switch (requestCode) {
		case SettingView.TYPE_ACCOUNT:
			mSettingView.updateAccountInfo();
			break;
		case SettingView.TYPE_CONNECT:
			mSettingView.updateConnectInfo();
			break;
		case SettingView.TYPE_RENREN:
			mSettingView.updateConnectInfo();
			break;
		case 100:
			mSchedule.useScoreWallScore();
			break;
		case ReciteViewNormal.CODE:
			showEndureancePop(resultCode);
			break;
		}
		// This check runs separately from the switch, so code 2000 reaches the forum only when the
		// forum has been created.
		if(requestCode == 2000 && forum!=null){
			forum.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showEndureancePop(int resultCode) {
		// The schedule page is switched in first so that its popup appears on the visible page.
		setCurrentPage(INDEX_SCHEDULE);
		mSchedule.showEndureancePop(resultCode);
	}
}
