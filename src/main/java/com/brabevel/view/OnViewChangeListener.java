/*
 * Declares one callback taking the int position of a changed view.
 */
package com.brabevel.view;

public interface OnViewChangeListener
{
	public void OnViewChange(int position);
}
