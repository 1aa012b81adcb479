package com.brabevel.perference;

/**
 * @description 是否第一启动
 * 	   			FIRST_START=0;
 * 				FIRST_SKILL1=1;
 * 				FIRST_SKILL2=2;
 * 				FIRST_SKILL3=3;
 * 				FIRST_SCORE=4;
 * 				FIRST_PROGRESS=5;
 * 				FIRST_PASS_ENABLED=6;
 * 				FIRST_PASS_UNABLED=7;
 * 	            FIRST_REGRET = 8
 */
public enum FirstKind {
	/**
	 * Saved flags are keyed per constant in LocalSetting, not by ordinal, so reordering keeps
	 * them.
	 */
	FIRST_START,
	/**方法一*/
	FIRST_SKILL1,
	/**方法二*/
	FIRST_SKILL2,
	/**方法三*/
	FIRST_SKILL3,
	FIRST_SCORE,
	FIRST_PROGRESS,
	/**有在学*/
	FIRST_PASS_ENABLED,
	/**没有在学*/
	FIRST_PASS_UNABLED,
	FIRST_REGRET,
}
