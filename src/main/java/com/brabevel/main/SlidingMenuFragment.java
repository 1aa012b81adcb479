/*
 * Side menu with five page icons, whose list positions map directly to MainContentFragment page
 * indexes. It also has a user header (avatar and name), a version label, a sound-package download
 * entry and a report entry with an unread marker. The host must call setTowords; until then, icon
 * clicks do nothing. The sound-package views are static so the download code can update them
 * through the static methods, which only work after init has run. reflashView updates the name,
 * the sound entry and the forum unread marker from the current user snapshot.
 */
package com.brabevel.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.concurrent.PTDownload;
import com.brabevel.hd.HDUtil;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.perference.RedEye;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.setting.InfoPageActivity;
import com.brabevel.user.User;
import com.brabevel.view.RoundAvatarDrawable;

import java.io.File;

/**
 * 侧边view
 * 
 * 
 */
public class SlidingMenuFragment extends Fragment {
	/**
	 * This field is static so the static progress methods can reach it. It is set only in init.
	 */
	public static TextView mDownLoadHint;
	private static View mSoundPackage;
	private ImageView mUserAvatar;
	private TextView mUserName;
	private ListView mListView;
	private TextView mVersionText;
	private View mReportView;
	private Towords mTowords;
	/**
	 * In HD mode, holds the icon currently shown as selected so it can be cleared when another
	 * icon is clicked.
	 */
	private View mlastSelectView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sidebar_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception during setup is printed and swallowed, which may leave later fields null.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order must match the page indexes: position 2 (the trylist icon) opens INDEX_RANK, and
	 * position 4 opens settings.
	 */
	private static final int[] LIST_ITEMS = { R.drawable.sidebar_schedule, R.drawable.sidebar_grasp,
			R.drawable.sidebar_trylist, R.drawable.sidebar_forum, R.drawable.sidebar_setting };
	private BaseAdapter mListAdapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.sidebar_item, null);
			final ImageView itemIcon = (ImageView) view.findViewById(R.id.sidebar_item_icon);
			// The position is stored in the tag so the shared click listener can read it back from
			// the clicked icon.
			itemIcon.setTag(position);
			itemIcon.setImageResource(LIST_ITEMS[position]);

			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mTowords != null) {
						// On phones the pane closes after a choice. On HD, only the last clicked
						// icon stays selected.
						if(!HDUtil.isHD){
							mTowords.closePane();
						}else{
							if(mlastSelectView != null)mlastSelectView.setSelected(false);
							mlastSelectView = v;
							v.setSelected(true);
						}
						mTowords.mainContents.setCurrentPage(position);
					}
				}
			};

			// The settings icon gets its click listener through a RedEye wrapper at position 1
			// rather than directly.
			if (position == MainContentFragment.INDEX_SETTING) {
				new RedEye(RedEye.Type.TOWORDS_SETTING).setPosition(1).setEye(itemIcon, click);
			} else {
				itemIcon.setOnClickListener(click);
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			// The item id is the icon's drawable resource id.
			return LIST_ITEMS[position];
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return LIST_ITEMS.length;
		}

	};

	private void init() {
		mListView = (ListView) findViewById(R.id.sidebar_list);
		mListView.setAdapter(mListAdapter);
		mUserName = (TextView) findViewById(R.id.sidebar_head_username);
		mUserAvatar = (ImageView) findViewById(R.id.sidebar_head_avatar);
		mVersionText = (TextView) findViewById(R.id.sidebar_version);
		mReportView = (View) findViewById(R.id.sidebar_towords_logo);
		mSoundPackage = (View) findViewById(R.id.sidebar_soundpackage);
		mDownLoadHint = (TextView) findViewById(R.id.sidebar_soundpackage_down_hint);

		// The user name uses a font loaded from the app's assets folder.
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts" + File.separator
				+ "HelveticaNeueLTPro-ThEx.otf");

		mUserName.setTypeface(type);
		mVersionText.setText("V:" + TowordsApp.getAppVerName());
		// With no portrait file, the default avatar is used. If decoding returns null, the
		// layout's image is left unchanged.
		if (!User.getPortaint().exists()) {
			mUserAvatar.setImageResource(R.drawable.default_avatar);
		} else {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(User.getPortaint().toString());
				if (bitmap != null) {
					mUserAvatar.setImageDrawable(new RoundAvatarDrawable(bitmap));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(mTowords, InfoPageActivity.class);
				mTowords.startActivity(i);
			}
		});
	}

	public void reflashView() {
		// Nothing is refreshed when no user snapshot is available.
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		if (userShot != null) {
			mUserName.setText(userShot.getUserName());
			// The entry is hidden once the sound zip has been downloaded. Otherwise it is shown
			// only when no download is running, and a click shows the file size.
			if (SoundZipDownloader.checkSoundZipDown()) {
				mSoundPackage.setVisibility(View.GONE);
			} else {
				if(!PTDownload.isDownloading())mSoundPackage.setVisibility(View.VISIBLE);
				mSoundPackage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundZipDownloader.showFileSize(mTowords);
					}
				});
			}
			
			// The forum is created here if needed, only to read its unread count.
			if(mTowords.mainContents.forum == null){
				mTowords.mainContents.setForumView();
			}
			mTowords.mainContents.forum.refreshUnread();
			// The marker is red when lastUnreadNum is above 0, and a click loads the report view.
			new RedEye().setRed(mTowords.mainContents.forum.lastUnreadNum>0 ? true:false).setPosition(1).setEye(
					mReportView, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTowords.loadReportView();
					}
			}); 

		}

	}

	public static void setSoundBtnVisibility(int visibility) {
		mSoundPackage.setVisibility(visibility);
	}

	/**
	 * For example, percent 40 shows "语音包下载进度 ...40%". When finished is true, the text is cleared
	 * straight away.
	 */
	public static void updateDownLoadPercentage(int percent, boolean finished) {
		mDownLoadHint.setText("语音包下载进度 ..." + percent + "%");
		if (finished) {
			mDownLoadHint.setText("");
		}
	}

	public static void finishDownLoadSound() {
		mDownLoadHint.setText("");
		mSoundPackage.setVisibility(View.GONE);
	}

	public void setTowords(Towords t) {
		mTowords = t;
	}

	/**
	 * Searches this fragment's own inflated view, so it works only after onCreateView.
	 */
	private Object findViewById(int id) {
		return this.getView().findViewById(id);
	}

	/**
	 * Returns true for null, empty or whitespace-only strings.
	 */
	private boolean isNullOrEmpty(String str) {
		if (str == null || str.trim().equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}
}
