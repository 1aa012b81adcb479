/*
 * Shows two web pages in a swipeable pager, with a tab label for each, and keeps the labels and
 * the pager in step whichever one the user touches. Each page is a fragment whose WebView loads
 * its address through TUrl.toServer and hands downloads to another app. File picks go through this
 * activity: the fragment's chrome client stores the WebView callback in mUploadMessage and starts
 * a chooser. onActivityResult then passes the picked Uri to that callback and clears it.
 */
package com.brabevel.taobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.http.TUrl;
import com.brabevel.view.CustomWebViewClient;

public class TaoBaoAdActivity extends FragmentActivity {

    /**
     * Request code that ties the chooser started by the fragments to the result handled in
     * onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending WebView upload callback. The fragment sets it before the chooser opens, and it is
     * null when no pick is awaited.
     */
    private ValueCallback<Uri> mUploadMessage;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taobao);

        mDemoCollectionPagerAdapter =
                new DemoCollectionPagerAdapter(
                        getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.vp_taobao);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // Swipes update the labels here, and the label clicks below move the pager, so both paths
        // end with the same label selected.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, matching the two addresses in the adapter; any
                // other position leaves the labels unchanged.
                if (position == 0){
                    setTextViewSelected(false, mBtnAd2);
                    setTextViewSelected(true, mBtnAd1);
                }else if (position == 1){
                    setTextViewSelected(false, mBtnAd1);
                    setTextViewSelected(true, mBtnAd2);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        View btnBack = findViewById(R.id.iv_back_taobao);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnAd1 = (TextView) findViewById(R.id.tv_btn_taobao1);
        mBtnAd2 = (TextView) findViewById(R.id.tv_btn_taobao2);
        // The pager starts on page 0, so the first label is marked selected before any swipe.
        setTextViewSelected(true, mBtnAd1);
        mBtnAd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected(false, mBtnAd2);
                setTextViewSelected(true, mBtnAd1);
                // The check skips setCurrentItem when that page is already showing. When the pager
                // does move, onPageSelected repeats the same label update.
                if (mViewPager.getCurrentItem() != 0){
                    mViewPager.setCurrentItem(0);
                }
            }
        });
        mBtnAd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected(false, mBtnAd1);
                setTextViewSelected(true, mBtnAd2);
                if (mViewPager.getCurrentItem() != 1){
                    mViewPager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Selected labels take the head blue color and unselected ones opaque white (ARGB 0xffffffff),
     * alongside the view's selected state.
     */
    public void setTextViewSelected(boolean selected, TextView textView){
        textView.setSelected(selected);
        if (selected){
            textView.setTextColor(getResources().getColor(R.color.towords_head_blue));
        }else{
            textView.setTextColor(0xffffffff);
        }
    }

    /**
     * Returns false for every key without calling the superclass, so this activity handles no key
     * press itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == FILECHOOSER_RESULTCODE) {

            // Without a pending callback there is nothing to answer, so the result is ignored.
            if (null == mUploadMessage){
                return;
            }
            Uri result = null;
            // A cancelled pick or a missing intent leaves result null. The callback is still
            // answered so the WebView's pending upload ends. It is then cleared so the next
            // chooser can set a new one.
            if (intent != null && resultCode == RESULT_OK) {
                result= intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * A FragmentStatePagerAdapter that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    ViewPager mViewPager;
    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    private TextView mBtnAd1, mBtnAd2;
    class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page addresses by position. TITLES must keep the same length, because getPageTitle
         * indexes it with the same positions and getCount uses this array's length.
         */
        public final String[] TAOBAO_URLS = new String[]{
                "hhp://m.taobao.com/channel/chn/mobile/tejia_taoke.php?pid=YOUR_TAOBAO_PID_1",
                "hhp://m.taobao.com/go/act/mobile/itaobao.htm?pid=YOUR_TAOBAO_PID_2"
        };
        public final String[] TITLES = new String[]{"天天特价", "爱淘宝"};

        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int i) {
            // Each call builds a new fragment with its address in the arguments, which the
            // fragment manager keeps when it recreates the fragment.
            Fragment fragment = new DemoObjectFragment();
            Bundle args = new Bundle();
            args.putString(DemoObjectFragment.ARG_OBJECT, TAOBAO_URLS[i]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TAOBAO_URLS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    // Instances of this class are fragments representing a single
    // object in our collection.
    // Public and static, as the fragment manager recreates it by name.
    public static class DemoObjectFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View rootView = inflater.inflate(R.layout.layout_taobao_ad, container, false);
            Bundle args = getArguments();

            WebView webView = (WebView) rootView.findViewById(R.id.wv_taobao);
            // JavaScript is enabled and may open new windows on its own.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebViewClient(new CustomWebViewClient(getActivity()));
            webView.setWebChromeClient(new WebChromeClient() {
                // These openFileChooser overloads are not part of the public WebChromeClient API,
                // so they have no @Override. Older WebView versions find them by signature. Each
                // one stores the callback for the activity's onActivityResult, asks through the
                // activity so the request code reaches it unchanged, and offers only images.
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
                {
                    ((TaoBaoAdActivity) getActivity()).mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    getActivity().startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
                {
                    ((TaoBaoAdActivity) getActivity()).mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    getActivity().startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    ((TaoBaoAdActivity) getActivity()).mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    getActivity().startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
                }
            });

            // Downloads are not saved here. The address is opened with ACTION_VIEW so another app
            // on the device handles it.
            webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            // Reads the address stored by getItem under ARG_OBJECT; the key must match for the
            // lookup to find it.
            webView.loadUrl(TUrl.toServer(args.getString(ARG_OBJECT)));

            return rootView;
        }
    }
}
