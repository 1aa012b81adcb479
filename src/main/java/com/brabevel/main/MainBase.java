/*
 * Keeps a reference to the host Towords activity and forwards view lookups to it, so subclasses
 * can find views in the host's layout.
 */
package com.brabevel.main;

import android.view.View;

import com.brabevel.Towords;

public class MainBase {
	protected Towords mTowords;
	
	public MainBase(Towords t)
	{
		mTowords = t;
	}
	
	protected View findViewById(int id){
		return mTowords.findViewById(id);
	}
}
