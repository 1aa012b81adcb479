/*
 * Talks to the server about the user's diamond balance and bonuses, and caches the balance both in
 * a static field and in an offline cookie keyed by user id. Both request methods send the current
 * timestamp encrypted two ways as k1 and k2 and post the form. When the reply is marked OK, they
 * decrypt its "r" field into the new balance through setAndDecryptRemainDiamnod.
 * getCurrentDiamondCount fills the cache on first use, from the server when online or from the
 * cookie when offline.
 */
package com.brabevel.endurance;

import android.util.Log;

import com.brabevel.http.MyHttpClient;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.DesUtil;
import com.brabevel.util.OfflineUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeUtils {
    public static final String TAG_DIAMOND_COUNT = "Diamond_Count";
    /**
     * Because consumeMoney also returns -1 on failure, a failed fetch leaves the cache unset and
     * the next getCurrentDiamondCount call tries again.
     */
    public static long mCurrentDiamondCount = -1;   // -1代表未设置

    public static int BONUS_TYPE_PUNCH = 1;
    public static int BONUS_TYPE_AD = 18;

    public static long getDiamondCountFromServer() {
        // Money type 2 with zero amounts serves as the balance query.
        return consumeMoney(2, 0, 0);
    }

    public static long consumeMoney(int money_type, long p1, long p2) {
        long count = -1;
        String url = "hhp://www.api-server.example/API/consumeMoney.jsp";
        Map<String, String> params = new HashMap<String, String>();

        long now = new Date().getTime();
        params.put("k1", DesUtil.encryptK1(String.valueOf(now)));
        params.put("k2", DesUtil.encryptK2(now));
        params.put("p1", String.valueOf(money_type));
        // Only p1 is encrypted, with the same timestamp as k2; p2 is sent as plain text under p3.
        params.put("p2", DesUtil.encryptK2(now, String.valueOf(p1)));
        params.put("p3", String.valueOf(p2));

        MyHttpClient hc = new MyHttpClient();
        String result = hc.postMethod(url, params);

        try {
            JSONObject jsonObject = new JSONObject(result);
            // Any other msg value leaves count at -1. A missing key throws JSONException, which
            // also yields -1.
            if (jsonObject.getString("msg").equals("OK")) {
                count = setAndDecryptRemainDiamnod(jsonObject.getString("r"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    public static long setAndDecryptRemainDiamnod(String descryptValue) {
        // A NumberFormatException here is not caught by the JSONException handlers in consumeMoney
        // or bonusDiamond, so it propagates to their callers.
        long count = Long.parseLong(DesUtil.decryptK1(descryptValue));
        mCurrentDiamondCount = count;
        OfflineUtil.setCookie(TAG_DIAMOND_COUNT + "_" + User.id, mCurrentDiamondCount);
        return count;
    }

    public static long getCurrentDiamondCount() {
        if (mCurrentDiamondCount == -1) {
            if (! LocalSetting.offlineMode) {
                mCurrentDiamondCount = getDiamondCountFromServer();
            } else {
                // The cookie default of -1 keeps the cache unset when no balance has been stored
                // offline.
                mCurrentDiamondCount = OfflineUtil.getLongCookie(TAG_DIAMOND_COUNT + "_" + User.id, -1);
            }
        }
        return mCurrentDiamondCount;
    }

    public static long bonusDiamond(int bonusType, Object key) {
        String url = "hhp://www.api-server.example/API/checkDiamond.jsp";
        Map<String, String> params = new HashMap<String, String>();

        long returnCount = 0;
        long now = new Date().getTime();
        params.put("k1", DesUtil.encryptK1(String.valueOf(now)));
        params.put("k2", DesUtil.encryptK2(now));
        params.put("k4", String.valueOf(bonusType));
        // The key is sent only for the ad bonus type.
        if (bonusType == BONUS_TYPE_AD) {
            params.put("k6", String.valueOf(key));
        }

        MyHttpClient hc = new MyHttpClient();
        String result = hc.postMethod(url, params);
        Log.d("TWA", "bonus: " + result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            // This reply uses "message" rather than "msg". A non-OK reply returns 0 while a parse
            // failure returns -1, so callers can tell them apart.
            if (jsonObject.getString("message").equals("OK")) {
                setAndDecryptRemainDiamnod(jsonObject.getString("r"));
                // Bonus count
                returnCount = Long.parseLong(DesUtil.decryptK1(jsonObject.getString("q")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            returnCount = -1;
        }
        return returnCount;
    }
}
