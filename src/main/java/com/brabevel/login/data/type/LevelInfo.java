/*
 * Holds the r1 block of the login JSON, whose short keys r1a to r1j map onto named fields. Three
 * getters pass the stored text through DesUtil.decryptK1, so fields and setters hold the encoded
 * form while those getters return the decoded one; toString prints the stored, encoded values.
 */
package com.brabevel.login.data.type;

import com.google.gson.annotations.SerializedName;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.DesUtil;

import java.util.HashMap;

public class LevelInfo extends BaseType {
    @SerializedName("r1a")
    private String activateLevel;// 跟激活有关的等级

    @SerializedName("r1b")
    private String freeTime;// 每天剩余免费次数 只显示数字

    @SerializedName("r1c")
    private String levelParam;// 建议遗忘率

    /**
     * Raw HashMap: Gson fills it with its default types, so JSON numbers arrive as Double and
     * nested objects as maps.
     */
    @SerializedName("r1d")
    private HashMap levelMsg;// 等级介绍

    /**
     * adCode has no getter or setter here; it is reached through toJson or toString.
     */
    @SerializedName("r1e")
    private int adCode;// adCode用来判断显示哪种广告

    @SerializedName("r1f")
    private HashMap levelTimeInfo;// 测专业值的时间段的内容

    @SerializedName("r1g")
    private String finishTaskHint;// 完成每天任务时的提示

    @SerializedName("r1h")
    private int activateTaskTime;//第七次登陆显示的多久激活Defiant

    @SerializedName("r1i")
    private String weekPlanMark;//注明本周的单词是第日到第周六。

    @SerializedName("r1j")
    private float unknowRate;//遗忘率

    /**
     * Decrypts on every call with no null or empty guard, so whatever is stored, null included, is
     * passed straight to decryptK1.
     */
    public String getActivateLevel() {
        return DesUtil.decryptK1(activateLevel);
    }

    public String getFreeTime() {
        return freeTime;
    }

    public int getActivateTaskTime() {
        return activateTaskTime;
    }

    public String getWeekPlanMark() {
        return weekPlanMark;
    }

    public HashMap getLevelTimeInfo() {
        return levelTimeInfo;
    }

    public String getLevelParam() {
        // Null or empty returns "" without decrypting; any other value is decrypted on each call.
        return BaseUtil.isNullOrEmpty(levelParam) ? "" : DesUtil.decryptK1(levelParam);
    }

    public HashMap getLevelMsg() {
        return levelMsg;
    }

    public String getFinishTaskHint() {
        // Only null is short-circuited to ""; an empty string still goes to decryptK1.
        return finishTaskHint == null ? "" : DesUtil.decryptK1(finishTaskHint);
    }

    public float getUnknowRate() {
        return unknowRate;
    }

    public void setWeekPlanMark(String weekPlanMark) {
        this.weekPlanMark = weekPlanMark;
    }

    public void setUnknowRate(float unknowRate) {
        this.unknowRate = unknowRate;
    }

    public void setFinishTaskHint(String finishTaskHint) {
        this.finishTaskHint = finishTaskHint;
    }

    public void setActivateTaskTime(int activateTaskTime) {
        this.activateTaskTime = activateTaskTime;
    }

    /**
     * Stores the value as given; the getter decrypts it, so pass the encoded form.
     */
    public void setActivateLevel(String activateLevel) {
        this.activateLevel = activateLevel;
    }

    public void setFreeTime(String freeTime) {
        this.freeTime = freeTime;
    }

    public void setLevelTimeInfo(HashMap levelTimeInfo) {
        this.levelTimeInfo = levelTimeInfo;
    }

    public void setLevelParam(String levelParam) {
        this.levelParam = levelParam;
    }

    public void setLevelMsg(HashMap levelMsg) {
        this.levelMsg = levelMsg;
    }

    @Override
    public String toString() {
        return "LevelInfo{" +
                "weekPlanMark='" + weekPlanMark + '\'' +
                ", unknowRate=" + unknowRate +
                ", finishTaskHint='" + finishTaskHint + '\'' +
                ", activateTaskTime=" + activateTaskTime +
                ", activateLevel='" + activateLevel + '\'' +
                ", freeTime='" + freeTime + '\'' +
                ", adCode=" + adCode +
                ", levelTimeInfo=" + levelTimeInfo +
                ", levelParam='" + levelParam + '\'' +
                ", levelMsg=" + levelMsg +
                '}';
    }
}
