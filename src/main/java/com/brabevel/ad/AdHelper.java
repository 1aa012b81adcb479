/*
 * Chooses, builds and caches advertisement views from settings in the login snapshot held by
 * TowordsApp.dataMgr. The snapshot supplies a provider type, a bitmask of enabled positions and a
 * URL. getFlexibleAdView and getBannerAdView check the position bit, then build either a
 * DomobAdView or a WebView that POSTs size parameters to the server URL. cacheAd downloads a
 * splash page on a background thread into the external files "ad" directory and records its name
 * in LocalSetting, where getCachedAdFile later finds it. When there is no snapshot, every getter
 * falls back to no ad.
 */
package com.brabevel.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;

import com.brabevel.TowordsApp;
import com.brabevel.endurance.DomobUtils;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.view.ViewHelper;

import java.io.File;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class AdHelper {
    /**
     * Provider values compared with getAdType; TYPE_AD_TOWORDS selects the custom WebView path.
     */
    public static final int TYPE_AD_NONE = 0;
    public static final int TYPE_AD_DOMOB = 1;
    public static final int TYPE_AD_TOWORDS = 2;

    /**
     * Bit flags tested against getAdMark; for example, a mark of 5 enables splash (1) and banner
     * (4) but not popup (2).
     */
    public static final int SW_AD_SPLASH = 1;
    public static final int SW_AD_POPUP = 2;
    public static final int SW_AD_BANNER = 4;


    private static int sAdType = 0;
    private static String sAdUrl = "";
    private static int sAdMark = 0;

    /**
     * Reads the snapshot again on each call, so the result follows whatever DataMgr holds at that
     * moment.
     */
    public static int getAdType() {
        LoginShot loginShot = TowordsApp.dataMgr.getLoginShot();
        return (loginShot == null) ? TYPE_AD_NONE : loginShot.getAdType();
    }

    //Set<"splash","popup","banner"> 开屏广告、插屏（悬浮）广告、置顶（吸底）广告
    public static int getAdMark() {
        LoginShot loginShot = TowordsApp.dataMgr.getLoginShot();
        return (loginShot == null) ? 0 : loginShot.getAdPos();
    }

    public static String getAdUrl() {
        LoginShot loginShot = TowordsApp.dataMgr.getLoginShot();
        return (loginShot == null) ? "" : loginShot.getAdUrl();
    }

    // 自定义广告

    public static View getCustomAdView(Context c, String url, int type, int screenWidth, int screenHeight) {
        return getCustomAdView(c, url, type, screenWidth, screenHeight, new AdWebViewClient());
    }

    /**
     * Returns a full-size RelativeLayout that wraps a JavaScript-enabled WebView; the page is
     * fetched by POST so the server receives the slot type and size.
     */
    public static View getCustomAdView(final Context c, String url, int type, int adWidth, int adHeight, WebViewClient client) {
        RelativeLayout view = new RelativeLayout(c);
        view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        WebView wv = new WebView(c);
        wv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(client);
        // Downloads started by the page go to an ACTION_VIEW intent instead of being fetched
        // inside the WebView.
        wv.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                c.startActivity(intent);
            }
        });

        // Example: type 2 at 320 by 50 sends the body "adType=2&adWidth=320&adHeight=50", encoded
        // with the utf8 charset, to the URL produced by TUrl.toServer.
        wv.postUrl(TUrl.toServer(url), EncodingUtils.getBytes("adType=" + type + "&adWidth=" + adWidth + "&adHeight=" + adHeight, "utf8"));

        view.addView(wv);
        return view;
    }


    //Domob广告

    public static View getDomobFlexibleInlineAdView(final Context context) {
        Display display = ViewHelper.getWindowDisplay(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The 300 and 600 dp thresholds are converted to pixels with the resource display metrics
        // so they can be compared with the window's widthPixels.
        float pixels300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300, context.getResources().getDisplayMetrics());
        float pixels600 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                600, context.getResources().getDisplayMetrics());

        String adType;
        // Example: at density 2.0, 300 dp is 600 px and 600 dp is 1200 px, so a 720 px wide window
        // requests "300x250".
        if (displayMetrics.widthPixels < pixels300) {
            adType = "FLEXIBLE_BANNER";
        } else if (displayMetrics.widthPixels < pixels600) {
            adType = "300x250";
        } else {
            adType = "600x500";
        }

        DomobAdView flexibleAdView = new DomobAdView(context, "YOUR_DOMOB_PUBLISHER_ID",
                DomobUtils.FlexibleInlinePPID, adType);

        // Every callback only logs except the last, which supplies the context the ad view uses.
        flexibleAdView.setAdEventListener(new DomobAdEventListener() {
            @Override
            public void onDomobAdReturned(DomobAdView adView) {
                Log.i("DomobSDK", "onDomobAdReturned");
            }

            ;

            @Override
            public void onDomobAdOverlayPresented(DomobAdView adView) {
                Log.i("DomobSDK", "overlayPresented");
            }

            ;

            @Override
            public void onDomobAdOverlayDismissed(DomobAdView adView) {
                Log.i("DomobSDK", "Overrided be dismissed");
            }

            ;

            @Override
            public void onDomobAdClicked(DomobAdView arg0) {
                Log.i("DomobSDK", "onDomobAdClicked");
            }

            ;

            @Override
            public void onDomobAdFailed(DomobAdView arg0, DomobAdManager.ErrorCode arg1) {
                Log.i("DomobSDK", "onDomobAdFailed-" + arg1);
            }

            ;

            @Override
            public void onDomobLeaveApplication(DomobAdView arg0) {
                Log.i("DomobSDK", "onDomobLeaveApplication");
            }

            ;

            @Override
            public Context onDomobAdRequiresCurrentContext() {
                return context;
            }

            ;
        });

        return flexibleAdView;
    }

    public static View getDomobBannerAdView(final Context c) {
        DomobAdView bannerAdView;
        // 创建一个Domob广告视图。
        bannerAdView = new DomobAdView(c, "YOUR_DOMOB_PUBLISHER_ID", "YOUR_DOMOB_BANNER_PLACEMENT_ID",
                "320x50");
        // 设置接收域多盟的广告事件监听器
        bannerAdView.setAdEventListener(new DomobAdEventListener() {
            @Override
            public void onDomobAdReturned(DomobAdView adView) {
                Log.i("DomobSDKDemo", "onDomobAdReturned");
            }

            ;

            @Override
            public void onDomobAdOverlayPresented(DomobAdView adView) {
                Log.i("DomobSDKDemo", "overlayPresented");
            }

            ;

            @Override
            public void onDomobAdOverlayDismissed(DomobAdView adView) {
                Log.i("DomobSDKDemo", "Overrided be dismissed");
            }

            ;

            @Override
            public void onDomobAdClicked(DomobAdView arg0) {
                Log.i("DomobSDKDemo", "onDomobAdClicked");
            }

            ;

            @Override
            public void onDomobAdFailed(DomobAdView arg0, DomobAdManager.ErrorCode arg1) {
                Log.i("DomobSDKDemo", "onDomobAdFailed");
            }

            ;

            @Override
            public void onDomobLeaveApplication(DomobAdView arg0) {
                Log.i("DomobSDKDemo", "onDomobLeaveApplication");
            }

            ;

            @Override
            public Context onDomobAdRequiresCurrentContext() {
                return c;
            }

            ;
        });

        // Wrap-content with CENTER_HORIZONTAL centres the fixed 320x50 banner when its parent is a
        // RelativeLayout.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerAdView.setLayoutParams(layout);

        return bannerAdView;
    }

    /**
     * Returns null unless the popup bit is set and the type is one of the two providers, so
     * callers must handle null; the custom path sends slot type 1.
     */
    public static View getFlexibleAdView(Context c, int w, int h) {
        View view = null;
        if ((getAdMark() & SW_AD_POPUP) != 0) {
            if (getAdType() == TYPE_AD_DOMOB) {
                view = getDomobFlexibleInlineAdView(c);
            } else if (getAdType() == TYPE_AD_TOWORDS) {
                view = getCustomAdView(c, getAdUrl(), 1, w, h);
            }
        }
        return view;
    }

    /**
     * Works like getFlexibleAdView, but is gated by the banner bit and sends slot type 2.
     */
    public static View getBannerAdView(Context c, int w, int h) {
        View view = null;
        if ((getAdMark() & SW_AD_BANNER) != 0) {
            if (getAdType() == TYPE_AD_DOMOB) {
                view = getDomobBannerAdView(c);
            } else if (getAdType() == TYPE_AD_TOWORDS) {
                view = getCustomAdView(c, getAdUrl(), 2, w, h);
            }
        }
        return view;
    }

    /**
     * Uses the full display size in pixels and a client supplied by the caller, so the caller can
     * react to page events.
     */
    public static View getCustomSplashAdView(Context c, WebViewClient client) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return getCustomAdView(c, getAdUrl(), TYPE_AD_NONE, dm.widthPixels, dm.heightPixels, client);
    }

    /**
     * Any navigation inside the ad opens in an external viewer, and returning true keeps the
     * WebView from loading it.
     */
    static class AdWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    public static File getCachedAdFile() {
        // The file name comes from the C_AD_SPLASH setting written by cacheAd, and defaults to
        // "no" when the setting is unset.
        return new File(TEnviroment.getExternalFilesDir() + "/ad/" + LocalSetting.getDefConf(LocalSetting.ConfigName.C_AD_SPLASH, "no"));
    }

    public static void cacheAd(final Context c) {
        String url = getAdUrl();
        // Proceeds only when a URL exists and the splash bit is set; otherwise the stored name is
        // reset to "no".
        if (!url.equals("") && ((getAdMark() & SW_AD_SPLASH) == SW_AD_SPLASH)) {
            Uri uri = Uri.parse(url);
            // The "ver" query parameter names the cached file, so a new version downloads under a
            // new name while an existing file is reused.
            final String adName = uri.getQueryParameter("ver");
            // Only names that resolve directly inside the ad directory pass; "../x" or "a/b"
            // resolve to another parent and reset the setting to "no".
            if (!isInAdDir(adName)) {
                LocalSetting.setConfig(LocalSetting.ConfigName.C_AD_SPLASH, "no");
                return;
            }
            // The name is stored before any download, so getCachedAdFile can return a path whose
            // file does not exist yet.
            LocalSetting.setConfig(LocalSetting.ConfigName.C_AD_SPLASH, adName);
            File f = getCachedAdFile();
            // Downloads only when the file is missing; a failed download therefore leads a later
            // call to try again if nothing was written.
            if (!f.exists()) {
                // Adds the provider, the splash position and the full-screen pixel size to the
                // original URL, which keeps its "ver" parameter.
                Uri.Builder ubuilder = uri.buildUpon();
                ubuilder.appendQueryParameter("adType", String.valueOf(AdHelper.getAdType()));
                ubuilder.appendQueryParameter("adPos", String.valueOf(AdHelper.SW_AD_SPLASH));
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                ubuilder.appendQueryParameter("adWidth", String.valueOf(dm.widthPixels));
                ubuilder.appendQueryParameter("adHeight", String.valueOf(dm.heightPixels));

                // The download runs on a new thread because Android does not allow network I/O on
                // the main thread; errors are only printed.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MyHttpClient.download(ubuilder.toString(), TEnviroment.getExternalFilesDir() + "/ad/" + adName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                Log.i("TWA", ubuilder.toString());
            }
        } else {
            LocalSetting.setConfig(LocalSetting.ConfigName.C_AD_SPLASH, "no");
        }
    }

    /**
     * Compares canonical paths and returns true only when the resolved file's parent is exactly
     * the ad directory; an IOException during resolution counts as false, and a null name becomes
     * the string "null".
     */
    private static boolean isInAdDir(String name) {
        try {
            File dir = new File(TEnviroment.getExternalFilesDir() + "/ad/").getCanonicalFile();
            File f = new File(dir, String.valueOf(name)).getCanonicalFile();
            return dir.equals(f.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

}
