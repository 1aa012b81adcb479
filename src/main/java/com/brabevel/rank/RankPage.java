/*
 * Drives the ranking screen, which has two lists: the day ranking and the week ranking. showRank
 * takes each ranking from today's cookie cache, or starts a ThreadRank for it when it is missing
 * or when update is true, and shows a spinner while that runs. Each thread reports to
 * topRankHandler; on success the handler calls showRank(false), which now finds the cached JSON.
 * showRankView binds each ranking's userRanks array to its ListView through RankAdapter, then
 * posts a scroll to the current user's row. A banner ad is attached once its container has been
 * laid out.
 */
package com.brabevel.rank;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.ad.AdHelper;
import com.brabevel.book.Book;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;
import com.brabevel.view.ViewHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankPage {
    /**
     * These codes are sent as the rankType query parameter and choose the cookie key suffix.
     */
    public static final int TYPE_WEEK = 201;// 访问上周排名
    public static final int TYPE_DAY = 202;// 访问昨天排名

    public int nowType;// 当前显示的排名类型

    /**
     * Null means not loaded. Each one is refilled from the cookie cache or the server by showRank.
     */
    private JSONObject mDayRankJson = null;
    private JSONObject mWeekRankJson = null;

    /**
     * Index of the current user's row from the last scan. It stays unchanged when the user is not
     * in the list.
     */
    private int mDayScrollPostion = 0;
    private int mWeekScrollPostion = 0;

    /**
     * Stays null until initAd first runs; once set, later calls skip the setup.
     */
    RelativeLayout mAdContainer;
    /**
     * One spinner is shared by fetches that run together.
     */
    private ProgressDialog mInitDialog; // 初始化的等待对话框
    private Towords _towords;
    private final View mView;

    public RankPage(Towords towords, View view) {
        _towords = towords;
        mView = view;
    }

    public View getView()
    {
        return mView;
    }

    /**
     * 显示排名界面
     */
    public void showRank(boolean update) {
        mView.findViewById(R.id.riv_me_month)
                .setVisibility(View.GONE);
        // With update true both rankings are fetched again; with false, today's cached copies are
        // used where they exist.
        if (update) {
            mDayRankJson = null;
            mWeekRankJson = null;
        } else {
            mDayRankJson = getLocalRank(TYPE_DAY);
            mWeekRankJson = getLocalRank(TYPE_WEEK);
        }
        int type;
        // Each ranking still missing starts its own fetch. When both are cached, no fetch starts.
        if (mDayRankJson == null) {
            type = TYPE_DAY;
            getRank(type);
        }

        if (mWeekRankJson == null) {
            type = TYPE_WEEK;
            getRank(type);
        }
        // Shows whichever ranking is ready. A null one makes its getJSONArray call throw inside
        // showRankView's catch, so that list stays as it was.
        if (mDayRankJson != null || mWeekRankJson != null) {
            showRankView();
        }

        initAd();
    }

    /**
     * 从服务种获取封装好的排名
     *
     * @param type
     */
    public void getRank(int type) {
        // Reuses the dialog that is already showing, so two fetches started together share it; the
        // first handler message dismisses it.
        if (mInitDialog == null || !mInitDialog.isShowing()) {
            // 初始化进度条,在下载进度的时候使用
            mInitDialog = new ProgressDialog(mView.getContext());
            mInitDialog.setMessage("正在获取排行榜数据");
            mInitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mInitDialog.show();
        }
        // The thread caches its result and answers through topRankHandler.
        ThreadRank progressThreadRank = new ThreadRank(topRankHandler, type);
        progressThreadRank.start();
    }

    /**
     * 从cookie中获取久的排名内容，不为空，返回，否则返回空
     *
     * @param rankType 排名类型
     */
    public JSONObject getLocalRank(int rankType) {
        JSONObject rank = null;
        try {
            String today = DateUtil.getDateString(System.currentTimeMillis());
            // The key is dated, so rankings saved on an earlier day are not used today. Book 3,
            // user 42 and type 202 give "3_42_<today>_yestodayRank".
            String key = Book.id + "_" + User.id + "_" + today + "_"
                    + (rankType == TYPE_DAY ? "yestodayRank" : "lastWeekRank");
            String rankStr = OfflineUtil.getCookie(TowordsApp.AppContext, key);
            // When the stored text does not parse as a JSON object, the constructor throws, the
            // catch logs it, and null is returned; showRank then starts a fetch.
            rank = new JSONObject(rankStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rank;
    }

    /**
     * 显示排名布局，更新日志时间
     */
    private void showRankView() {
        OfflineUtil.setCookie("Rank_Last_Update_Time",
                new Date().getTime());
        final ListView lnyWeek;

        // 显示昨天的排名
        ImageView weekTitle = (ImageView) mView.findViewById(R.id.iv_rank_title_week);
        // With endurance on, the title shows the last-week image when getDateInWeek returns 1 and
        // the this-week image otherwise. With it off, the today image is used.
        if(EnduranceData.isOn){
            if(DateUtil.getDateInWeek(DateUtil.getTodayTime()) == 1){
                weekTitle.setImageResource(R.drawable.rank_split_last_week);
            } else {
                weekTitle.setImageResource(R.drawable.rank_split_this_week);
            }
        } else {
            weekTitle.setImageResource(R.drawable.rank_split_today);
        }

        // The day ranking goes into the list with id slv_rank_week.
        lnyWeek = (ListView) mView.findViewById(R.id.slv_rank_week);
        try {
            createRankLayout(lnyWeek, mDayRankJson.getJSONArray("userRanks"));
            // Posting defers the scroll until the list has handled its new adapter. The run scans
            // userRanks for User.id: a user at index 7 selects row 7, and when the user is absent
            // the earlier position is used.
            lnyWeek.post(new Runnable() {// 等待加载ok后，定位到自己的位置

                @Override
                public void run() {
                    try {
                        JSONArray array = mDayRankJson.getJSONArray("userRanks");
                        for (int i = 0; i < array.length(); i++) {
                            if (array.getJSONObject(i).getLong("userId") == User.id) {
                                mDayScrollPostion = i;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    lnyWeek.setSelection(mDayScrollPostion);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 显示本月排名
        ImageView monthTitle = (ImageView) mView.findViewById(R.id.iv_rank_title_month);
        if(EnduranceData.isOn){
            // Same rule as the first title, but based on getDateInMonth. With endurance off, the
            // last-week image is shown.
            if(DateUtil.getDateInMonth(DateUtil.getTodayTime()) == 1){
                monthTitle.setImageResource(R.drawable.rank_split_last_month);
            } else {
                monthTitle.setImageResource(R.drawable.rank_split_this_month);
            }
        } else {
            monthTitle.setImageResource(R.drawable.rank_split_last_week);
        }

        // The week ranking goes into the list with id slv_rank_month, scrolled the same way as the
        // first list.
        final ListView lnyMonth = (ListView) mView.findViewById(R.id.slv_rank_month);
        try {
            createRankLayout(lnyMonth, mWeekRankJson.getJSONArray("userRanks"));

            lnyMonth.post(new Runnable() {// 等待加载ok后，定位到自己的位置

                @Override
                public void run() {
                    try {
                        JSONArray array = mWeekRankJson.getJSONArray("userRanks");
                        for (int i = 0; i < array.length(); i++) {
                            if (array.getJSONObject(i).getLong("userId") == User.id) {
                                mWeekScrollPostion = i;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    lnyMonth.setSelection(mWeekScrollPostion);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建Rank Layout，返回我的item index
     */
    private int createRankLayout(ListView lv, JSONArray jo) {
        int rst = -1;
        if (lv == null)
            return rst;
        RankAdapter rankAdapter;
        // The first call attaches a new adapter; later calls swap in the new array and redraw.
        if (lv.getAdapter() == null) {
            rankAdapter = new RankAdapter(mView.getContext(), jo);
            lv.setAdapter(rankAdapter);
        } else {
            rankAdapter = (RankAdapter) lv.getAdapter();
            rankAdapter.updateDatas(jo);
        }
        // mPos is written by getView as rows are drawn, so here it still holds the position from
        // earlier drawing (0 before any). The +1 makes it 1-based.
        rst = rankAdapter.mPos + 1;
        return rst;
    }

    /**
     * 设置广告
     */
    public void initAd() {
        // Only the first call builds the ad.
        if (mAdContainer == null) {
            initDomobAdView(1, null, null);
        }
    }
    private void initDomobAdView(int type, final String publisherId,
                                 final String slotId) {
        // Only type 1 does any work. The id arguments are not read in this path.
        if (type == 1) {
            mAdContainer = (RelativeLayout) mView.findViewById(R.id.adcontainer);

            ViewTreeObserver observer = mAdContainer.getViewTreeObserver();

            // The container's height is known only after layout, so the ad is built in a layout
            // listener. The listener is removed only once an ad was added; when no ad comes back,
            // the container is hidden and later layout passes try again.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    Display display = ViewHelper.getWindowDisplay(mView.getContext());
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);

                    // The ad is as wide as the display and as tall as the container.
                    View adView = AdHelper.getBannerAdView(mView.getContext(),
                            dm.widthPixels, mAdContainer.getHeight());
                    if (adView == null) {
                        mAdContainer.setVisibility(View.GONE);
                    } else {
                        mAdContainer.addView(adView);
                        // API 16 added removeOnGlobalLayoutListener; older releases only have
                        // removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= 16) {
                            mAdContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            mAdContainer.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                }

            });
        }
    }

    /**
     * 排名列表的适配器
     */
    private class RankAdapter extends BaseAdapter {
        private final Context mContext;
        private JSONArray mDatas;
        /**
         * Last position whose row reported the current user. It is not cleared when the data
         * changes.
         */
        private int mPos;

        public RankAdapter(Context context, JSONArray datas) {
            mContext = context;
            mDatas = datas;
        }

        public void updateDatas(JSONArray datas) {
            mDatas = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null array gives an empty list.
            return mDatas == null ? 0 : mDatas.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows read mDatas directly, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; setRankInfo resets its portrait, arrow and
            // highlight.
            RankItemView rankView;
            if (convertView == null) {
                rankView = new RankItemView(mView.getContext());
                convertView = rankView;
            } else {
                rankView = (RankItemView) convertView;
            }
            try {
                JSONObject juser = mDatas.getJSONObject(position);
                rankView.rankJson = juser;
                boolean isme = rankView.setRankInfo(position, juser);
                if (isme) {
                    mPos = position;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

    // 获取排名成功
    public final Handler topRankHandler = new Handler() {
        // The no-argument Handler is bound to the looper of the thread that built this RankPage,
        // so this runs there.
        public void handleMessage(Message msg) {

            // getRank always creates the dialog before starting a thread, so it exists by the time
            // a reply arrives.
            mInitDialog.dismiss();
            int total = msg.getData().getInt("total");
            // total comes from ThreadRank. 100 means the reply was cached, so showRank(false)
            // reads it back and displays it. 101 shows a toast. Values below 100 do nothing.
            if (total < 100) {
            } else if (total == 100) {
                showRank(false);
            } else {
                ActivityUtil.toast("没有获得努力榜数据");
            }
        }

    };
}
