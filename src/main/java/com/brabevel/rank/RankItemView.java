/*
 * A list row that inflates rank_item_view into itself and fills it from one JSON rank entry: rank
 * position, user name, study time, change against the previous rank with an arrow icon, and a
 * highlight when the entry is the current user. setRankInfo is the bind step and is called again
 * each time the row is reused. It clears the portrait state, cancels the earlier entry's
 * DownImageTask and starts a new one when the entry has a portrait. The task decodes a cached file
 * from the cache directory, or downloads it once, then sets the scaled bitmap on the UI thread.
 * onMeasure keeps the first nonzero row size and portrait size in static fields that every row
 * shares.
 */
package com.brabevel.rank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.http.MyHttpClient;
import com.brabevel.perference.TEnviroment;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

public class RankItemView extends LinearLayout {
    /**
     * Shared by every row: filled from the first measure that returns a nonzero value, and kept
     * after that.
     */
    public static int itemHeight = 0;
    public static int itemWidth = 0;

    /**
     * Filled by setMax from the portrait view's measured size. They are read again on each measure
     * until both are nonzero.
     */
    private static int sMaxWidth;// 头像的最大宽度
    private static int sMaxheight;// 头像的最大高度

    private DisplayMetrics metrics;
    /**
     * Assigned by the adapter to the entry being bound, just before setRankInfo is called with the
     * same object.
     */
    public JSONObject rankJson = null;
    /**
     * After initView this points to rank_layout_root inside the inflated layout, and every child
     * lookup goes through it.
     */
    private View mLay = null;// 布局对象
    /**
     * Set true when the rank fell and false when it rose. Branches with no computed change leave
     * it as it was.
     */
    private boolean mIsDown = false;// 排名等级是否下降
    /**
     * True once onPostExecute has placed a bitmap. Cleared on every bind.
     */
    private boolean mHasImage = false;
    /**
     * Set after the first download attempt, whether or not it succeeded. Cleared on every bind, so
     * a recycled row downloads the portrait of its new entry.
     */
    private boolean mIsImgDownload = false;
    private DownImageTask mImageTask = null;// 当前条目的头像任务

    /**
     * 构造方法
     *
     * @param context 上下文对象
     * @param attrs   属性列表
     */
    public RankItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so that getResources and getContext are available.
        initView();
    }

    /**
     * 初始化加载布局
     */
    private void initView() {
        metrics = getResources().getDisplayMetrics();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, the inflated layout is attached as a child and the root itself is
        // returned, so the next line searches inside it.
        mLay = inflater.inflate(R.layout.rank_item_view, this);
        mLay = mLay.findViewById(R.id.rank_layout_root);
    }

    public RankItemView(Context context) {
        super(context);
        initView();
    }

    public void setSelf(JSONObject rankJson) {
    }

    /**
     * 设置排名布局中的内容
     *
     * @param jo 排名数据
     * @return 此rank item是否是我
     */
    public boolean setRankInfo(int index, JSONObject jo) {
        // A missing key throws JSONException into the catch, which leaves the row partly filled
        // and returns false.
        try {
            int rankPos = jo.getInt("rank"); // 排名
            TextView txvRankIndex = (TextView) mLay
                    .findViewById(R.id.txv_rank_index);
            // Positions of 1000 and above collapse to one label: 999 shows as "999", 1000 shows as
            // "1k+".
            if (rankPos < 1000) {
                txvRankIndex.setText(String.valueOf(rankPos));
            } else {
                txvRankIndex.setText("1k+");
            }
            ((TextView) mLay.findViewById(R.id.txv_rank_name))
                    .setText(jo.getString("userName"));// 姓名
            TextView tContrast = ((TextView) mLay
                    .findViewById(R.id.txv_rank_count));// 对比结果
            ImageView countImage = (ImageView) mLay
                    .findViewById(R.id.imv_rank_count);
            // Hidden by default and shown again only in the rose or fell branches, so a reused row
            // drops the arrow of its earlier entry.
            countImage.setVisibility(View.INVISIBLE);// 隐藏趋势图片
            ((ImageView) mLay.findViewById(R.id.imv_rank_portrait))
                    .setImageResource(R.drawable.rank_default_other_portrait);// 头像默认图片
            // Cleared so a recycled row always starts a new portrait load for its new entry; the
            // earlier entry's load is cancelled, so its portrait never lands on this row.
            mHasImage = false;
            mIsImgDownload = false;
            if (mImageTask != null) {
                mImageTask.cancel(false);
                mImageTask = null;
            }
            // Makes the background transparent so a reused row loses the self highlight; it is set
            // again below only for the current user.
            mLay.setBackgroundColor(0x00FFFFFF);

            TextView tValue = (TextView) mLay.findViewById(R.id.txv_rank_time);// 排名值
            long rankValue = jo.getLong("rankValue");

            // A rankValue of 0 shows the not-studied label instead of a formatted time.
            if (rankValue == 0) {
                tValue.setText("未学习");
            } else {
                tValue.setText(DateUtil.getTimeString(rankValue));// 记忆时长
            }
            int rank = jo.getInt("rank");
            // Rank 0 means no placement. A null contrast means the entry has no earlier rank.
            if (rank == 0) {
                tContrast.setText("没有名次");
            } else if (jo.isNull("contrast")) {
                tContrast.setText("新入榜");
            } else {
                // contrast holds the earlier rank, so a positive difference means a rise. Contrast
                // 5 and rank 3 give 2, shown as "上升2名"; contrast 3 and rank 5 give -2, shown as
                // "下降2名".
                int changeCount = jo.getInt("contrast") - jo.getInt("rank");
                if (changeCount == 0) {
                    // An unchanged rank at list index 0 gets the title-defended text; any other
                    // unchanged row gets the no-change text.
                    if(index == 0){
                        tContrast.setText("卫冕");
                    } else {
                        tContrast.setText("没有变化");
                    }
                } else if (changeCount > 0) {// 排名上升
                    tContrast.setText("上升" + changeCount + "名");
                    countImage.setVisibility(View.VISIBLE);
                    mIsDown = false;
                    countImage.setImageResource(R.drawable.rank_count);
                } else {// 排名下降
                    tContrast.setText("下降" + changeCount * -1 + "名");
                    countImage.setVisibility(View.VISIBLE);
                    mIsDown = true;
                    countImage.setImageResource(R.drawable.rank_count_down);
                }
            }

            // mHasImage was just cleared, so a load starts whenever the entry has a non-null
            // portrait.
            if (!jo.isNull("portrait") && !mHasImage) {
                // 启动线程获取头像
                mImageTask = new DownImageTask();
                mImageTask.execute(jo.getString("portrait"));
            }
            // The true result lets the adapter record which list position belongs to the current
            // user.
            if (jo.getLong("userId") == User.id) {
                mLay.setBackgroundResource(R.drawable.rank_item_self);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only through the catch.
        return false;
    }

    /**
     * 如果是下降的，翻转图片
     */
    private void changImage() {
        if (!mIsDown || mLay == null)
            return;

        ImageView countImage = (ImageView) mLay
                .findViewById(R.id.imv_rank_count);

        // Rotates 180 degrees about the origin, then shifts the image back into view. With w=40,
        // h=40 and ih=20 the shift is (40, 30), so the image spans y 10..30 and is centred
        // vertically.
        Matrix matrix = new Matrix();
        countImage.setScaleType(ImageView.ScaleType.MATRIX);
        int ih = countImage.getDrawable().getIntrinsicHeight();
        int w = countImage.getMeasuredWidth();
        int h = countImage.getMeasuredHeight();
        matrix.setRotate(180);

        matrix.postTranslate(w, (h + ih) / 2);

        countImage.setImageMatrix(matrix);
        countImage.invalidate();
    }

    /**
     * 异步线程，下载头像
     *
     */
    class DownImageTask extends AsyncTask<String, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute on the UI thread; AsyncTask
         * orders the two.
         */
        private Bitmap bm = null;

        @Override
        protected Void doInBackground(String... imgName) {

            FileInputStream in = null;// 本地缓存的图片
            // imgName[0] is the entry's portrait value, resolved against the cache directory.
            File local = new File(TEnviroment.getCacheDir(), imgName[0]);
            try {
                // Stops without loading when the name resolves outside the cache directory, for
                // example through "..".
                if (!isInsideDir(new File(TEnviroment.getCacheDir(), ""), local)) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // The cached copy is tried first; when decodeStream cannot read the file it returns
            // null and the download branch below runs.
            if (local.exists()) {
                try {
                    in = new FileInputStream(local);
                    bm = BitmapFactory.decodeStream(in);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Downloads only when the cache gave no bitmap and this bind has not already tried.
            if (bm == null && !mIsImgDownload) {
                String imgURl = "hhp://static.wordapp.example/portrait/" + imgName[0]
                        + "?v=481";
                try {
                    // The download writes to the same local path, so a later bind of this portrait
                    // reads it from the cache.
                    MyHttpClient.download(imgURl, local.getAbsolutePath());
                    // 读取本地图片
                    in = new FileInputStream(local);
                    bm = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even when the download or the decode failed, unless a new bind took the row.
                if (!isCancelled())
                    mIsImgDownload = true;
            }
            return null;
        }

        private boolean isInsideDir(File base, File file) throws IOException {
            // Canonical paths resolve ".." and links. The trailing separator stops a sibling such
            // as /data/cache2 from matching the base /data/cache.
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A cancelled task never reaches onPostExecute, so a portrait from an earlier entry
            // cannot land here. When bm is null the default portrait stays.
            if (bm != null) {
                ImageView imv = ((ImageView) mLay
                        .findViewById(R.id.imv_rank_portrait));
                // Scaled to the view's current size plus 5 pixels each way, without filtering: a
                // 60x60 view gets a 65x65 bitmap.
                imv.setImageBitmap(Bitmap.createScaledBitmap(bm,
                        imv.getWidth() + 5, imv.getHeight() + 5, false));
                mHasImage = true;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first so this row and its children have measured sizes to read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 计算头像的大小
        setMax();

        if (itemHeight == 0) {
            itemHeight = getMeasuredHeight();
        }
        if (itemWidth == 0) {
            itemWidth = getMeasuredWidth();
        }
    }

    /**
     * 计算头像的大小
     */
    private void setMax() {
        // A product of zero means at least one size is still unknown, so it is read again on the
        // next measure.
        if (sMaxheight * sMaxWidth == 0) {
            ImageView imv = (ImageView) mLay
                    .findViewById(R.id.imv_rank_portrait);
            sMaxWidth = imv.getMeasuredWidth();
            sMaxheight = imv.getMeasuredHeight();
        }
    }

    private void showImage() {
        if (mLay == null)
            return;
        ImageView countImage = (ImageView) mLay
                .findViewById(R.id.imv_rank_count);
        int w = countImage.getDrawable().getIntrinsicWidth();
        int h = countImage.getDrawable().getIntrinsicHeight();
        int mw = countImage.getMeasuredWidth();
        int mh = countImage.getMeasuredHeight();

        // Returns when all four sizes are zero. Otherwise the sizes are logged at error level
        // under the tag TWA.
        if (w + h + mw + mh == 0)
            return;
        Log.e("TWA", String.format("w=%d, h=%d, mw=%d, mh=%d", w, h, mw, mh));
    }
}
