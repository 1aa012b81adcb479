/*
 * Holds a row's data for UITableView, which reads the title, subtitle, red dot flag and
 * clickability each time it builds the row. A changed field shows only after the table rebuilds.
 */
package com.brabevel.view.uitableview;

/**
 * A table row: a title, a subtitle and an optional red dot.
 */
public class BasicItem implements IListItem
{
	/**
	 * Rows are clickable unless setClickable(false) is called.
	 */
	private boolean mClickable = true;
	/**
	 * When true, the row shows a small red dot after its subtitle.
	 */
	private boolean mRedEyeFlag;
	private String mTitle;
	private String mSubtitle;

	public BasicItem(String title, String subtitle)
	{
		this(false, title, subtitle);
	}

	public BasicItem(boolean redEyeFlag, String title, String subtitle)
	{
		mRedEyeFlag = redEyeFlag;
		mTitle = title;
		mSubtitle = subtitle;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSubtitle()
	{
		return mSubtitle;
	}

	public void setSubtitle(String subtitle)
	{
		mSubtitle = subtitle;
	}

	public boolean getRedEyeFlag()
	{
		return mRedEyeFlag;
	}

	public void setRedEyeFlag(boolean redEyeFlag)
	{
		mRedEyeFlag = redEyeFlag;
	}

	@Override
	public boolean isClickable()
	{
		return mClickable;
	}

	@Override
	public void setClickable(boolean bClickable)
	{
		mClickable = bClickable;
	}
}
