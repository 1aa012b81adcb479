/*
 * Holds the in-app announcement and builds the daily reminder notification. show compares a
 * locally stored announcement version with noteVersion, and if the stored one is lower it loads
 * noteUrl into a web view inside a TPop dialog with a share button; dismissing the dialog stores
 * noteVersion so the same announcement does not show again. showNofitication, called by
 * AlarmBroadcastReceiver with a null message, chooses its text from the cached login data: the
 * endurance task time when no order time is set, otherwise the review count from the offline
 * database, and it posts nothing when that data is missing or the count is zero. launchActicity
 * sends a notification tap to Towords or to LaunchActivity.
 */
package com.brabevel.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.brabevel.LaunchActivity;
import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Share;
import com.brabevel.db.TowordsDB;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.http.TUrl;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.FileUtil;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;

import org.json.JSONException;
import org.json.JSONObject;

public class TNotify {
    /**
     * The alarm broadcast's action; AlarmBroadcastReceiver compares against it.
     */
    public static final String ACTION_NOTIFY = "com.brabevel.selfnofity";
    /**
     * Starts at 0, and the stored local version also defaults to 0, so nothing shows until
     * noteVersion is set above the stored value.
     */
    public static int noteVersion = 0;
    public static String noteUrl;
    public static String noteLink;
    public static String noteText;
    public static String noteIcon;

    private static boolean shouldShow() {
        // The setting is read back as a string and parsed. With the default 0, an announcement of
        // version 1 or higher shows on first run.
        int local = Integer.parseInt(LocalSetting.getDefConf(LocalSetting.ConfigName.U_LOCAL_NOTE_VERSION, 0));
        return (local < noteVersion);
    }

    public static boolean show(Activity c) {
        boolean show = shouldShow();
        if (show) {
            final TPop tp = TPop.make(c, 0);
            tp.setTitle("拓词公告");
            WebView wv = new WebView(c);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new NoChoiceWebView(c));

            // Files linked from the announcement page are handed to whatever activity handles
            // ACTION_VIEW for the URL, not downloaded inside the web view.
            wv.setDownloadListener(new DownloadListener() {

                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    c.startActivity(intent);
                }
            });
            wv.loadUrl(TUrl.toServer(noteUrl));
            setShare((ImageView) tp.findViewById(R.id.btn_right), c);
            tp.setView(wv);
            tp.show();
            // The version is written only when the dialog is dismissed, not when it is shown.
            tp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    LocalSetting.setConfig(LocalSetting.ConfigName.U_LOCAL_NOTE_VERSION, noteVersion);
                }
            });

        }
        return show;
    }


    private static void setShare(ImageView v,final Activity act) {
        v.setImageResource(R.drawable.share_w);
        final float scale = v.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels, rounding to the nearest: at density 2.0, (int)(20 + 0.5) gives
        // 20 px.
        int padding_in_px = (int) (10 * scale + 0.5f);
        v.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("message", noteText);
                    jo.put("link", noteLink);
                    jo.put("icon", noteIcon);
                    // The share parameters carry the current user id and the announcement URL.
                    jo.put("params", String.format("id=%d&link=%s", User.id, noteUrl));
                } catch (JSONException e) {
                    // On a JSON error the object is nulled, so no share dialog opens.
                    jo = null;
                    e.printStackTrace();
                }
                if (jo != null)
                    new Share(act, 1).setShareObj(jo).show();
            }
        });
    }

    private static final int FILECHOOSER_RESULTCODE = 1;
    private static ValueCallback<Uri> mUploadMessage;

    public static void showNofitication(Context c, String message) {
        String notice = "约定拓词";
        String title = "开始拓词了";
        // Only a null or empty message takes the automatic path below; a caller-supplied message
        // is posted as given, with the default notice and title.
        if (message == null || message.length() == 0) {
            message = "约定的时间到了，开始拓词吧";

            String offlineLoginData = OfflineUtil.getCookie("Info_Login");
            Gson gson = new Gson();
            // Gson returns null for null or empty input, so without cached login data, or without
            // level info in it, no notification is posted.
            LoginShot loginShot = gson.fromJson(offlineLoginData, LoginShot.class);
            if (loginShot == null || loginShot.getLevelInfo() == null)
                return;
            // An empty "orderTime" means no time was set: the endurance task text is used only
            // when EnduranceData.isOn, otherwise the default message stays. With a time set, the
            // review count decides.
            if (OfflineUtil.getCookie(c, "orderTime").length() == 0) {//如果没有约定
                EnduranceData.setData(loginShot.getLevelInfo());
                if (EnduranceData.isOn) {
                    notice = "拓词任务";
                    String level = loginShot.getLevelInfo().getActivateLevel();
                    message = "今日拓词任务" + EnduranceData.getMaxTime(level) + "分钟";
                }
            } else {
                // Picks a resource path from the SD card state when none is set yet, before the
                // offline database is opened.
                if (LocalSetting.getResourcePath() == null) {
                    if (FileUtil.isSDCardMounted())
                        LocalSetting.setResourcePath(true);
                    else
                        LocalSetting.setResourcePath(false);
                }
                TowordsDB db;
                int count = 0;
                // Any failure while opening the database or counting leaves count at 0, which then
                // suppresses the notification.
                try {
                    db = OfflineData.Instance(loginShot.getUser().getId(), (int) loginShot.getBook().getBookId()).getDB();

                    count = db.getReviewCount();
                } catch (Exception e) {
                }
                if (count <= 0)
                    return;
                // For example, a count of 12 puts 12 into the sentence. notice takes the same
                // text, so the ticker shows the full review message.
                message = String.format("今天你有%d个已掌握单词已经到了遗忘临界点，简单复习一下，就会记的更牢", count);
                notice = message;
            }
        }
        NotificationManager ntm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the old Notification constructor with notice as ticker text; title and message are
        // attached by setLatestEventInfo below.
        Notification notification = new Notification(R.drawable.icon, notice, System.currentTimeMillis());
        Intent intent = new Intent(c, LaunchActivity.class);
        intent.putExtra("FLG", 1);
        // Request code 0 with flags 0 reuses any existing matching pending intent, whose extras
        // hold FLG=1.
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, 0);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.setLatestEventInfo(c, title, message, contentIntent);
        notification.audioStreamType = 1;
        // The fixed id R.string.service_start makes a new reminder replace the previous one
        // instead of stacking.
        ntm.notify(R.string.service_start, notification);
    }

    //launch from notification
    public static void launchActicity(Context context, Intent aIntent) {
        // NEW_TASK lets the activity start from a context that is not an activity, such as a
        // broadcast receiver.
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BookShot[] bookShots = TowordsApp.dataMgr.getBookShots();
        // Goes to LaunchActivity when no book shots are loaded or no Towords instance exists; only
        // when both are present does it open Towords directly.
        if (bookShots == null || Towords.Inst() == null) {
            aIntent.setClass(context, LaunchActivity.class);
        } else {
            aIntent.setClass(context, Towords.class);
        }
        context.startActivity(aIntent);
    }
}
