/*
 * Defines integer codes for the word-book categories, plus two drawable tables in
 * ArcMenuBgResources. Codes 0–5 line up with the order of both tables, so
 * getCircleBgResources(WORDS_ITEM_WRONG) returns the wrong-words drawable. An index outside 0–5
 * throws ArrayIndexOutOfBoundsException.
 */
package com.brabevel.grasp;

import com.brabevel.R;

public class WordsBookResParser 
{
	public static final int WORDS_ITEM_REVIEW = 0;

	public static final int WORDS_ITEM_LEARN = 1;

	public static final int WORDS_ITEM_GRASP = 2;

	public static final int WORDS_ITEM_WRONG = 3;

	public static final int WORDS_ITEM_FAVOURITE = 4;

	public static final int WORDS_ITEM_CHAR = 5;

	public static class ArcMenuBgResources
	{
		private static final int[] PIC_ARCMENU_ITEMS = 
			{
				R.drawable.gpw_review_button,
				R.drawable.gpw_newlearn_button, 
				R.drawable.gpw_date_button,
				R.drawable.gpw_wrong_button,
				R.drawable.gpw_favourite_button,
				R.drawable.gpw_char_button,
			};

		private static final int[] PIC_ARCBUTOTN_ITEMS = 
			{
				R.drawable.arc_review_button,
				R.drawable.arc_newlearn_button, 
				R.drawable.arc_date_button,
				R.drawable.arc_wrong_button,
				R.drawable.arc_favourite_button,
				R.drawable.arc_char_button,	
			};

		public static int getCircleBgResources(int index)
		{
			return PIC_ARCMENU_ITEMS[index];
		}

		public static int getButtomBgResources(int index)
		{
			return PIC_ARCBUTOTN_ITEMS[index];
		}

		public static int getItemCounts()
		{
			// Counted from the first table; both tables hold six entries.
			return PIC_ARCMENU_ITEMS.length;
		}

	}
}
