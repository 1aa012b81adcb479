/*
 * Keeps the login response parsed by Gson into a LoginShot and exposes parts of it, plus a few
 * settings persisted through OfflineUtil cookies. initLoginData must succeed before getBindState,
 * setSoundType and the countdown methods, which read loginShot without a null check; the plain
 * accessors return null or do nothing instead.
 */
package com.brabevel.login.data.tool;

import com.google.gson.Gson;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.login.data.type.ConfigShot;
import com.brabevel.login.data.type.LoginShot;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.util.OfflineUtil;

public class DataMgr {

    private LoginShot loginShot;

    /**
     * A null or empty string returns false and keeps any earlier loginShot; otherwise the field is
     * replaced by Gson's result, and false means that result was null.
     */
    public boolean initLoginData(final String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        Gson gson = new Gson();
        loginShot = gson.fromJson(json, LoginShot.class);
        return loginShot != null;
    }

    public LoginShot getLoginShot() {
        return loginShot;
    }

    public UserShot getUserShot() {
        return loginShot == null ? null : loginShot.getUser();
    }

    public BookShot[] getBookShots() {
        return loginShot == null ? null : loginShot.getBookShots();
    }

    public void setBookShots(BookShot[] bookShots) {
        if (loginShot != null) {
            loginShot.setBookShots(bookShots);
        }
    }

    public ActivateBookShot getActivateBookShot() {
        return loginShot == null ? null : loginShot.getBook();
    }

    public void setActivateBookShot(ActivateBookShot book) {
        if (loginShot != null) {
            loginShot.setBook(book);
        }
    }

    public static final int BIND_QQ_STATE = 0;
    public static final int BIND_WEIBO_STATE = 1;
    public static final int BIND_RENREN_STATE = 2;

    /**
     * A platform counts as bound when the JSON text of its element is non-empty; an unknown state
     * value returns false.
     */
    public boolean getBindState(int state) {
        boolean ret = false;
        switch (state) {
            case BIND_QQ_STATE:
                ret = (loginShot.getBindQQ().toString().length() != 0);
                break;
            case BIND_WEIBO_STATE:
                ret = (loginShot.getBindWeibo().toString().length() != 0);
                break;
            case BIND_RENREN_STATE:
                ret = (loginShot.getBindRenRen().toString().length() != 0);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Reads only the accent cookie, defaulting to 2, while setSoundType also updates the
     * SOUND_TYPE entry in the parsed configs.
     */
    public int getSoundType() {
        return OfflineUtil.getIntCookie("accent", 2);
    }

    public void setSoundType(int type) {
        ConfigShot config = loginShot.getConfigs().get("SOUND_TYPE");
        config.setValue(type);
        OfflineUtil.setCookie("accent", String.valueOf(type));
    }

    public int getCountDownTime() {
        // Keyed per user: user id 42 reads cookie "42Time", defaulting to 7 when unset.
        return OfflineUtil.getIntCookie(loginShot.getUser().getId() + "Time", 7);
    }

    public void setCountDownTime(int time) {
        OfflineUtil.setCookie(loginShot.getUser().getId() + "Time", String.valueOf(time));
    }

    /**
     * Session ids live in cookies, not in loginShot, so they can be read before any login JSON is
     * parsed.
     */
    public String getJsessionId() {
        return OfflineUtil.getCookie("jsessionId");
    }

    public void setJsessionId(String sessionId) {
        OfflineUtil.setCookie("jsessionId", sessionId);
    }

    public String getTowordsSId() {
        return OfflineUtil.getCookie("towordsSid");
    }

    public void setTowordsSId(String towordsSid) {
        OfflineUtil.setCookie("towordsSid", towordsSid);
    }
}
