/*
 * Plain holder of one user's progress on one word: score, wrong and right tallies, a signal value,
 * modification and grasp times, and a sync flag. Every field has a getter and setter that pass the
 * value straight through, with no checks and no link between fields. Unlike Word and BookWord, it
 * does not implement Serializable.
 */
package com.brabevel.db;

public class OfflineWord {
	private long score;
	private long wrong;
	private int userId;
	private int signal;
	private long wordId;
	/**
	 * Times are raw longs here, where BookWord uses Date.
	 */
	private long modifyTime;
	private int rightTime;
	private long graspTime;
	/**
	 * Read through getSyncTag, not isSyncTag; defaults to false.
	 */
	private boolean syncTag;
	public long getScore() {
		return score;
	}
	public void setScore(long score) {
		this.score = score;
	}
	public long getWrong() {
		return wrong;
	}
	public void setWrong(long wrong) {
		this.wrong = wrong;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getSignal() {
		return signal;
	}
	public void setSignal(int signal) {
		this.signal = signal;
	}
	public long getWordId() {
		return wordId;
	}
	public void setWordId(long wordId) {
		this.wordId = wordId;
	}
	public long getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}
	public int getRightTime() {
		return rightTime;
	}
	public void setRightTime(int rightTime) {
		this.rightTime = rightTime;
	}
	public long getGraspTime() {
		return graspTime;
	}
	public void setGraspTime(long graspTime) {
		this.graspTime = graspTime;
	}
	public boolean getSyncTag() {
		return syncTag;
	}
	public void setSyncTag(boolean syncTag) {
		this.syncTag = syncTag;
	}

}
