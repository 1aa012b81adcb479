/*
 * Describes one book entry from the books array of the login JSON, filled by Gson through its
 * fields. Only difficulty and the three share fields have setters; the rest have getters alone and
 * take their values from parsing.
 */
package com.brabevel.login.data.type;

import com.google.gson.annotations.SerializedName;

public class BookShot extends BaseType {
    /**
     * Numeric fields missing from the JSON stay 0, so an absent id reads the same as id 0.
     */
    private long id;
    private String des;
    private long classSize;
    private int difficulty;
    private String nameZh;
    private int state;
    private int sort;
    private String category;
    private long grasped;
    private long wordCount;
    private int soundtype;
    private String planDate;
    private String intro;
    /**
     * Gson rejects a fractional JSON number for these int fields, failing the whole parse.
     */
    private int price;
    private int buy;
    private int discount;
    private String booktype;
    private String publisher;
    /**
     * The JSON key is logo, not logoUrl, so both parsing and toJson use "logo"; renaming the field
     * keeps the mapping.
     */
    @SerializedName("logo")
    private String logoUrl;

    /**
     * The share fields are the only strings with setters, letting app code fill them after
     * parsing.
     */
    private String shareInfo;
    private String sharePic;
    private String shareUrl;

    public long getId() {
        return id;
    }

    public String getDes() {
        return des;
    }

    public long getClassSize() {
        return classSize;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getNameZh() {
        return nameZh;
    }

    public int getState() {
        return state;
    }

    public int getSort() {
        return sort;
    }

    public String getCategory() {
        return category;
    }

    public long getGrasped() {
        return grasped;
    }

    public long getWordCount() {
        return wordCount;
    }

    public int getSoundtype() {
        return soundtype;
    }

    public String getPlanDate() {
        return planDate;
    }

    public String getIntro() {
        return intro;
    }

    public int getPrice() {
        return price;
    }

    public int getBuy() {
        return buy;
    }

    public int getDiscount() {
        return discount;
    }

    public String getBooktype() {
        return booktype;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(String shareInfo) {
        this.shareInfo = shareInfo;
    }

    public String getSharePic() {
        return sharePic;
    }

    public void setSharePic(String sharePic) {
        this.sharePic = sharePic;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @Override
    public String toString() {
        // Leaves out the three share fields; use toJson for a complete dump.
        return "BookShot{" +
                "id=" + id +
                ", des='" + des + '\'' +
                ", classSize=" + classSize +
                ", difficulty=" + difficulty +
                ", nameZh='" + nameZh + '\'' +
                ", state=" + state +
                ", sort=" + sort +
                ", category='" + category + '\'' +
                ", grasped=" + grasped +
                ", wordCount=" + wordCount +
                ", soundtype=" + soundtype +
                ", planDate='" + planDate + '\'' +
                ", intro='" + intro + '\'' +
                ", price=" + price +
                ", buy=" + buy +
                ", discount=" + discount +
                ", booktype='" + booktype + '\'' +
                ", publisher='" + publisher + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                '}';
    }
}
