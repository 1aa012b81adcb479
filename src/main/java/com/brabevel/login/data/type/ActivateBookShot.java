/*
 * Holds one book record as Gson fills it from the book key of the login JSON, with a getter and
 * setter for each field and a toString for logging. Since no field carries @SerializedName, JSON
 * keys must match the field names exactly, and a key that is absent leaves the field at 0 or null.
 */
package com.brabevel.login.data.type;

public class ActivateBookShot extends BaseType {
    /**
     * Ids, modifyTime and createTime are long, so 64-bit JSON numbers are kept without truncation.
     */
    private long userId;
    private long bookId;
    private long ref;
    private int skillType;
    private long modifyTime;
    private long createTime;
    /**
     * planDate is kept as text, so no date parsing happens here and whatever format the JSON
     * carries is returned unchanged.
     */
    private String planDate;
    private int classNo;
    private long wordCount;
    private String nameZh;

    /**
     * Apart from unknowTimes, this group is held as strings, so no number conversion happens here
     * and a missing key yields null rather than 0.
     */
    private String reviewTime;
    private String reviews;
    private String onceTimeElapsed;
    private String unknowRate;
    private int unknowTimes;
    private String helperA;

    /**
     * state defaults to 0 when the JSON omits it, which cannot be told apart from an explicit 0.
     */
    private int state;

    /**
     * Accessors neither copy nor check values; Gson sets the fields directly rather than through
     * these setters, so the setters serve app code changing a parsed record.
     */
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getRef() {
        return ref;
    }

    public void setRef(long ref) {
        this.ref = ref;
    }

    public int getSkillType() {
        return skillType;
    }

    public void setSkillType(int skillType) {
        this.skillType = skillType;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getPlanDate() {
        return planDate;
    }

    public void setPlanDate(String planDate) {
        this.planDate = planDate;
    }

    public int getClassNo() {
        return classNo;
    }

    public void setClassNo(int classNo) {
        this.classNo = classNo;
    }

    public long getWordCount() {
        return wordCount;
    }

    public void setWordCount(long wordCount) {
        this.wordCount = wordCount;
    }

    public String getNameZh() {
        return nameZh;
    }

    public void setNameZh(String nameZh) {
        this.nameZh = nameZh;
    }

    public String getReviewTime() {
        return reviewTime;
    }

    public void setReviewTime(String reviewTime) {
        this.reviewTime = reviewTime;
    }

    public String getReviews() {
        return reviews;
    }

    public void setReviews(String reviews) {
        this.reviews = reviews;
    }

    public String getOnceTimeElapsed() {
        return onceTimeElapsed;
    }

    public void setOnceTimeElapsed(String onceTimeElapsed) {
        this.onceTimeElapsed = onceTimeElapsed;
    }

    public String getUnknowRate() {
        return unknowRate;
    }

    public void setUnknowRate(String unknowRate) {
        this.unknowRate = unknowRate;
    }

    public int getUnknowTimes() {
        return unknowTimes;
    }

    public void setUnknowTimes(int unknowTimes) {
        this.unknowTimes = unknowTimes;
    }

    public String getHelperA() {
        return helperA;
    }

    public void setHelperA(String helperA) {
        this.helperA = helperA;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Builds a readable dump of every field; for the JSON form use the inherited toJson.
        return "ActivateBookShot{" +
                "userId=" + userId +
                ", bookId=" + bookId +
                ", ref=" + ref +
                ", skillType=" + skillType +
                ", modifyTime=" + modifyTime +
                ", createTime=" + createTime +
                ", planDate='" + planDate + '\'' +
                ", classNo=" + classNo +
                ", wordCount=" + wordCount +
                ", nameZh='" + nameZh + '\'' +
                ", reviewTime='" + reviewTime + '\'' +
                ", reviews='" + reviews + '\'' +
                ", onceTimeElapsed='" + onceTimeElapsed + '\'' +
                ", unknowRate=" + unknowRate +
                ", unknowTimes=" + unknowTimes +
                ", helperA='" + helperA + '\'' +
                ", state=" + state +
                '}';
    }
}
