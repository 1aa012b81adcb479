/*
 * Sets up process-wide static state when the app starts. On start it configures the MobclickAgent
 * analytics agent, publishes the application context for static helpers such as LocalSetting, and
 * reads the package version. reload and reloadAfterBook reset user, book and week state in an
 * order that lets Constants.refresh run after Book.id is zeroed. A static connectivity receiver,
 * which callers register and unregister, keeps LocalSetting.offlineMode in step with network
 * broadcasts, and the version helpers build the strings used for login and display.
 */
package com.brabevel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.book.BookUpdrade;
import com.brabevel.endurance.WeekData;
import com.brabevel.login.data.tool.DataMgr;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.umeng.analytics.MobclickAgent;

public class TowordsApp extends Application {

    /**
     * Set in onCreate; static helpers such as getUmentgConfig read it, so they work only after the
     * Application has been created.
     */
    public static Context AppContext;
    /**
     * Stays empty when the package reports a versionCode of zero or less, or when the package
     * lookup fails.
     */
    public static String AppVerCode = "";
    public static String AppVerName = "";
    public static final String PRODUCT_ID = "11";
    public static final int INNER_VERSION = 481;
    /**
     * One shared holder; AdHelper reads the login snapshot from it on every ad decision.
     */
    public static DataMgr dataMgr = new DataMgr();

    @Override
    public void onCreate() {
        super.onCreate();
        startUmeng();
        AppContext = getApplicationContext();
        // Must follow the assignment above, since LocalSetting receives the stored context.
        LocalSetting.setContext(AppContext);
        // Filled here at startup so the version strings are ready before any activity asks for
        // them.
        setVersion();
        ActivityUtil.getDeviceID();
    }

    @Override
    public void onTerminate() {
        TLog.Instant().close();//不能保证一定执行到！！
        UserGuide.eventEnd();
        super.onTerminate();
    }

    private void startUmeng() {
        MobclickAgent.setDebugMode(false);
        MobclickAgent.updateOnlineConfig(this);
    }

    /**
     * Reads a parameter of the online configuration requested by updateOnlineConfig in startUmeng,
     * through the AppContext set in onCreate.
     */
    public static String getUmentgConfig(String key) {
        return MobclickAgent.getConfigParams(AppContext, key);

    }

    private void setVersion() {
        try {
            // Flag 0 asks only for the basic package info, which already carries versionName and
            // versionCode.
            PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            AppVerName = pi.versionName;
            // A non-positive code leaves AppVerCode at its previous value, which starts out empty.
            if (pi.versionCode > 0) {
                AppVerCode = String.valueOf(pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Book.id is zeroed before reloadAfterBook runs, so Constants.refresh works from the reset
     * book id.
     */
    public static void reload() {
        User.reload();
        Book.id = 0;
        BookUpdrade.shouldUpgrade = false;

        WeekData.reload();
        reloadAfterBook();
    }

    /**
     * Also callable on its own after a book is chosen; it clears the pending Punch flag and
     * rebuilds Constants for the current Book.id.
     */
    public static void reloadAfterBook() {
        Punch.remPunch = false;
        Constants.refresh(); // should after book.id set;
    }


    /**
     * One static instance serves both register and unregister, so unregisterReceiver gets the same
     * object that was registered.
     */
    private static BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取连接被断开的信息
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // 判断如果noConnectivity为false则表明网络已经连接
            if (noConnectivity) {
                // The extra defaults to false when absent, so a broadcast without it clears
                // offline mode.
                LocalSetting.offlineMode = true;
            } else {
                LocalSetting.offlineMode = false;
            }
        }
    };

    public static void registNetworkStateReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Any failure is swallowed, so callers get no sign that registration did not happen.
            context.registerReceiver(mNetworkReceiver, filter);
        } catch (Exception ex) {
        }
    }

    public static void unRegistNetworkStateReceiver(Context context) {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // and the catch lets callers call this without tracking state.
            context.unregisterReceiver(mNetworkReceiver);
        } catch (Exception ex) {
        }
    }

    public static final String getLoginVer() {
        // Example: a versionName of "1.2" gives "ANDROID|1.2".
        return "ANDROID|" + AppVerName;
    }



    public static String getAppVerName() {
        // Example: a versionName of "1.2" gives "1.2.481", with INNER_VERSION appended.
        return AppVerName + "." + INNER_VERSION;
    }
}
