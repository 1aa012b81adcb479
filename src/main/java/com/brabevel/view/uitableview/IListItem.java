package com.brabevel.view.uitableview;

/**
 * Lets a list item turn click handling on or off.
 */
public interface IListItem 
{
	boolean isClickable();			//Status of item
	void setClickable(boolean bClickable);	//Set status of item
}
