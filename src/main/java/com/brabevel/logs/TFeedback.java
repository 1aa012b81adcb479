/*
 * Sends named events to a remote event endpoint. The event name is appended to the base URL, and
 * the content is posted together with a default set of device and app fields. getParmas renders
 * the same default fields as a URL-encoded query string.
 */
package com.brabevel.logs;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.http.MyHttpClient;
import com.brabevel.sound.Sound;
import com.brabevel.util.BaseUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class TFeedback {
    public static final String TEVENT_DOWNLOADSOUND = "DownloadSoundFromOriginalSource";

    private static final String sUrl = "hhp://203.0.113.10/API/event/add/";

    public static void sendEvent(String event, String content) {
        HashMap<String, String> paras = getDefaultParams();
        paras.put("content", content);
        MyHttpClient hc = new MyHttpClient();
        hc.postMethod(sUrl + event, paras);
    }

    /**
     * deviceVersion joins both DHCP DNS servers, each converted by BaseUtil.intTopIp, followed by
     * 481, separated by "|". If the WiFi or DHCP lookup throws, only 481 is sent.
     */
    private static HashMap<String, String> getDefaultParams() {
        HashMap<String, String> paras = new HashMap<String, String>();
        try {
            WifiManager wm = (WifiManager) TowordsApp.AppContext.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo di = wm.getDhcpInfo();
            paras.put("deviceVersion", BaseUtil.intTopIp(di.dns1) + "|" + BaseUtil.intTopIp(di.dns2) + "|481");
        } catch (Exception ignored) {
            paras.put("deviceVersion", String.valueOf(481));
        }
        paras.put("osVersion", android.os.Build.VERSION.RELEASE);
        paras.put("appVersion", TowordsApp.getLoginVer());
        paras.put("platform", "Android");
        // sound is 1 when Sound.isUs is true and 2 otherwise.
        paras.put("sound", String.valueOf(Sound.isUs() ? 1 : 2));
        paras.put("bId", String.valueOf(Book.id));
        return paras;
    }

    public static String getParmas() {
        HashMap<String, String> paras = getDefaultParams();
        String s = "";
        // HashMap iteration order is unspecified, so the order of pairs in the string can vary
        // between calls. Only the first pair has no leading "&".
        for (String key : paras.keySet()) {
            try {
                s += (s.length() > 0 ? "&" : "") + key + "=" + URLEncoder.encode(paras.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }
}
