/*
 * Root object for the login JSON: Gson maps it, with the nested user, books, active book, configs
 * and r1 level block, into one tree. @SerializedName keeps JSON keys such as books, bind_qq and r1
 * apart from field names, in both reading and writing. update serializes the whole tree back to
 * JSON and stores it under the Info_Login cookie, so edits to this object or to objects reached
 * through its getters are persisted when update runs.
 */
package com.brabevel.login.data.type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.brabevel.util.OfflineUtil;

import java.util.Arrays;
import java.util.HashMap;

public class LoginShot extends BaseType {

    /**
     * Static, so Gson skips it when serializing; it names the cookie key update writes to.
     */
    public static final String INFO_LOGIN = "Info_Login";
    private UserShot user;
    @SerializedName("books")
    private BookShot[] bookShots;
    private ActivateBookShot book;
    private String fileMD5_collins;
    private String fileMD5_uk;
    /**
     * The bind fields are JsonElement, so any JSON value, string, number, object or array, parses
     * without a type error; DataMgr.getBindState tests the length of their JSON text.
     */
    @SerializedName("bind_renren")
    private JsonElement bindRenRen;
    @SerializedName("bind_weibo")
    private JsonElement bindWeibo;
    @SerializedName("bind_qq")
    private JsonElement bindQQ;
    private boolean payed;
    private int bookUpgrade;
    private String toWords_sId;
    private String mySessionId;
    private long bookFileSize;
    private String adUrl;
    private int adType;
    private int adPos;//广告位，为0时，广告显示在main、mydefiant、myspelling；为1时，广告显示在main；为2时，广告显示在mydefiant、myspelling
    /**
     * gate and configs are generic maps, so Gson builds typed values: Integer for gate and
     * ConfigShot objects for configs.
     */
    private HashMap<String, Integer> gate;
    private HashMap<String, ConfigShot> configs;
    private String remain;
    private String bookFileUrl;
    private int itb;
    /**
     * Key r1 holds the LevelInfo block whose own fields use r1a to r1j.
     */
    @SerializedName("r1")
    private LevelInfo levelInfo;

    private String notice;
    private boolean hasNewVersion;
    private String loginMessage;

    private BookCategory[] bookCategories;
    private int noteVersion;
    private String noteUrl;
    private String bookUpgradeDes;

    private String noteText;
    private String noteLink;
    private String noteIcon;

    /**
     * 课终测试返回的参数
     */
    private JsonArray freeDiamonds;

    /**
     * The MD5 strings are passed through as received; nothing here checks them against a file.
     */
    public String getFileMD5_collins() {
        return fileMD5_collins;
    }

    public void setFileMD5_collins(String fileMD5_collins) {
        this.fileMD5_collins = fileMD5_collins;
    }

    public String getFileMD5_uk() {
        return fileMD5_uk;
    }

    public void setFileMD5_uk(String fileMD5_uk) {
        this.fileMD5_uk = fileMD5_uk;
    }

    public UserShot getUser() {
        return user;
    }

    /**
     * Returns the live array, not a copy, so element changes show up in this object and in the
     * next update.
     */
    public BookShot[] getBookShots() {
        return bookShots;
    }

    public void setBookShots(BookShot[] bookShots) {
        this.bookShots = bookShots;
    }

    public ActivateBookShot getBook() {
        return book;
    }

    public void setBook(ActivateBookShot book) {
        this.book = book;
    }

    public boolean isPayed() {
        return payed;
    }

    public int getBookUpgrade() {
        return bookUpgrade;
    }

    public String getToWords_sId() {
        return toWords_sId;
    }

    public String getMySessionId() {
        return mySessionId;
    }

    /**
     * bookFileSize is a long, so sizes above the int range parse without overflow.
     */
    public long getBookFileSize() {
        return bookFileSize;
    }

    public void setBookFileSize(long bookFileSize) {
        this.bookFileSize = bookFileSize;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public int getAdType() {
        return adType;
    }

    public int getAdPos() {
        return adPos;
    }

    public JsonElement getBindRenRen() {
        return bindRenRen;
    }

    public JsonElement getBindWeibo() {
        return bindWeibo;
    }

    public JsonElement getBindQQ() {
        return bindQQ;
    }

    public HashMap<String, Integer> getGate() {
        return gate;
    }

    /**
     * The returned map is the stored one; DataMgr.setSoundType edits a ConfigShot inside it, and
     * that edit reaches the cookie when update is called.
     */
    public HashMap<String, ConfigShot> getConfigs() {
        return configs;
    }

    public String getRemain() {
        return remain;
    }

    public String getBookFileUrl() {
        return bookFileUrl;
    }

    public void setBookFileUrl(String bookFileUrl) {
        this.bookFileUrl = bookFileUrl;
    }

    public int getItb() {
        return itb;
    }

    public LevelInfo getLevelInfo() {
        return levelInfo;
    }

    public String getNotice() {
        return notice;
    }

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public BookCategory[] getBookCategories() {
        return bookCategories;
    }

    public String getNoteUrl() {
        return noteUrl;
    }

    public void setNoteUrl(String noteUrl) {
        this.noteUrl = noteUrl;
    }

    public int getNoteVersion() {
        return noteVersion;
    }

    public void setNoteVersion(int noteVersion) {
        this.noteVersion = noteVersion;
    }

    public String getBookUpgradeDes() {
        return bookUpgradeDes;
    }

    public void setBookUpgradeDes(String bookUpgradeDes) {
        this.bookUpgradeDes = bookUpgradeDes;
    }

    public void setBookUpgrade(int bookUpgrade) {
        this.bookUpgrade = bookUpgrade;
    }

    /**
     * Pretty printing only adds whitespace; the stored string keeps the serialized key names, so
     * parsing it with Gson into LoginShot restores the same fields. Default Gson omits nulls, so
     * null fields are left out of the stored JSON.
     */
    public void update() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String string = gson.toJson(this);
        OfflineUtil.setCookie(LoginShot.INFO_LOGIN, string);
    }

    public String getNoteIcon() {
        return noteIcon;
    }

    public void setNoteIcon(String noteIcon) {
        this.noteIcon = noteIcon;
    }

    public String getNoteLink() {
        return noteLink;
    }

    public void setNoteLink(String noteLink) {
        this.noteLink = noteLink;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    @Override
    public String toString() {
        // Omits the fileMD5 fields, the note text, link and icon, and freeDiamonds; toJson covers
        // them.
        return "LoginShot{" +
                "user=" + user +
                ", bookShots=" + Arrays.toString(bookShots) +
                ", book=" + book +
                ", bindRenRen=" + bindRenRen +
                ", bindWeibo=" + bindWeibo +
                ", bindQQ=" + bindQQ +
                ", payed=" + payed +
                ", bookUpgrade=" + bookUpgrade +
                ", toWords_sId='" + toWords_sId + '\'' +
                ", mySessionId='" + mySessionId + '\'' +
                ", bookFileSize=" + bookFileSize +
                ", adUrl='" + adUrl + '\'' +
                ", adType=" + adType +
                ", adPos=" + adPos +
                ", gate=" + gate +
                ", configs=" + configs +
                ", remain='" + remain + '\'' +
                ", bookFileUrl='" + bookFileUrl + '\'' +
                ", itb=" + itb +
                ", levelInfo=" + levelInfo +
                ", notice='" + notice + '\'' +
                ", hasNewVersion=" + hasNewVersion +
                ", loginMessage='" + loginMessage + '\'' +
                ", bookCategories=" + Arrays.toString(bookCategories) +
                ", noteVersion=" + noteVersion +
                ", noteUrl='" + noteUrl + '\'' +
                ", bookUpgradeDes='" + bookUpgradeDes + '\'' +
                '}';
    }

    /**
     * Kept as a raw JsonArray, so callers read its elements with JsonElement accessors.
     */
    public JsonArray getFreeDiamonds() {
        return freeDiamonds;
    }

    public void setFreeDiamonds(JsonArray freeDiamonds) {
        this.freeDiamonds = freeDiamonds;
    }
}
