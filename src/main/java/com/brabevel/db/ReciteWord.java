/*
 * Extends Word with the text used when reciting: spelling, pronunciation, usage lines, an
 * alternate spelling, and a skill type whose three codes are the constants below.
 */
package com.brabevel.db;

public class ReciteWord extends Word {
	public static final String OTHER_BODY_MKEY = "otherBody";
	public static final int SKILL_EN_TO_ZH = 1;
	public static final int SKILL_SD_TO_ZH = 2;
	public static final int SKILL_ZH_TO_EN = 3;
	public String body;
	public String soundmark;
	public String soundmark2;
	public String usageEn;
	public String usageZh;
	public int polyphone;
	public String bodyZh;
	public String otherBody = "";
	public long ref = 0;
	public boolean isAnswered = false;
	public boolean hasSound = true;
	public int skillType;
	
	/**
	 * Joins the alternate spelling with a slash, e.g. body "colour" and otherBody "color" give
	 * "colour/color"; the empty default leaves body alone.
	 */
	public String getWholeBody(){
		return (otherBody.length()>0)?(body+"/"+otherBody):body;
	}

}
