/*
 * Holds one word's record as it appears in a book: answer counts, score, text and pronunciation
 * fields in several languages, the ids of the users who created and changed it, times, and a
 * favourite flag. Each private field has a plain getter and setter that store and return the value
 * unchanged, with no validation. Unset numbers therefore read as 0, unset objects as null, and
 * favourited as false. It implements Serializable so instances can be passed as whole objects, and
 * no method ties one field to another.
 */
package com.brabevel.db;

import java.io.Serializable;
import java.util.Date;

public class BookWord implements Serializable {

	/**
	 * Record key, separate from wordId; this id and bookId are ints, while wordId is a long.
	 */
	private int id;
	/**
	 * Counts of wrong and right answers; nothing here keeps them from going negative or relates
	 * them to score.
	 */
	private int wrong;
	private int right;
	private int bookId;
	private long wordId;
	/**
	 * Creation and change stamps are Date objects, unlike learnTime and spentTime below, which are
	 * kept as text and never parsed by this class.
	 */
	private Date createTime;
	private Date modifyTime;
	private int score;
	/**
	 * Stored as an int, the same type ReciteWord uses for its field of the same name.
	 */
	private int polyphone;
	private String skill;
	private String ref;
	private String body;
	private String bodyEn;
	private String bodyZh;
	private String soundmark;
	private String usageEn;
	private String usageZh;
	private String answer;
	private String soundEx;
	private String spentTime;
	/**
	 * Read through isFavourited rather than a get-prefixed getter, following the usual bean form
	 * for booleans.
	 */
	private boolean favourited;

	private int unitNumber;
	
	private int createUserId;
	private int modifyUserId;
	private int rank;
	/**
	 * Kept as an unparsed string; this class gives it no format.
	 */
	private String learnTime;
	private String soundmark2;

	public String getBodyEn() {
		return bodyEn;
	}

	public void setBodyEn(String bodyEn) {
		this.bodyEn = bodyEn;
	}

	public int getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(int unitNumber) {
		this.unitNumber = unitNumber;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getPolyphone() {
		return polyphone;
	}

	public void setPolyphone(int polyphone) {
		this.polyphone = polyphone;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWrong() {
		return wrong;
	}

	public void setWrong(int wrong) {
		this.wrong = wrong;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public long getWordId() {
		return wordId;
	}

	public void setWordId(long wordId) {
		this.wordId = wordId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getSoundmark2() {
		return soundmark2;
	}

	public void setSoundmark2(String soundmark2) {
		this.soundmark2 = soundmark2;
	}

	public String getSpentTime() {
		return spentTime;
	}

	public void setSpentTime(String spentTime) {
		this.spentTime = spentTime;
	}

	public String getLearnTime() {
		return learnTime;
	}

	public void setLearnTime(String learnTime) {
		this.learnTime = learnTime;
	}

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBodyZh() {
		return bodyZh;
	}

	public void setBodyZh(String bodyZh) {
		this.bodyZh = bodyZh;
	}

	public String getSoundmark() {
		return soundmark;
	}

	public void setSoundmark(String soundmark) {
		this.soundmark = soundmark;
	}

	public String getUsageEn() {
		return usageEn;
	}

	public void setUsageEn(String usageEn) {
		this.usageEn = usageEn;
	}

	public String getUsageZh() {
		return usageZh;
	}

	public void setUsageZh(String usageZh) {
		this.usageZh = usageZh;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getSoundEx() {
		return soundEx;
	}

	public void setSoundEx(String soundEx) {
		this.soundEx = soundEx;
	}

	public int getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(int createUserId) {
		this.createUserId = createUserId;
	}

	public int getModifyUserId() {
		return modifyUserId;
	}

	public void setModifyUserId(int modifyUserId) {
		this.modifyUserId = modifyUserId;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setFavourited(boolean favourited){
		this.favourited = favourited;
	}

	public boolean isFavourited(){
		return this.favourited;
	}


}
