/*
 * A background task that, when executed, initializes the stored setting state and reads the screen
 * brightness for the host Towords activity.
 */
package com.brabevel.main;

import android.os.AsyncTask;

import com.brabevel.Towords;
import com.brabevel.util.ActivityUtil;

public class MainViewInitTask extends AsyncTask<Void, Integer, Void> {
	private Towords mTowords;
	public MainViewInitTask(Towords t)
	{
		mTowords=t;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		initSettingValue();
		return null;
	}
	
	private void init()
	{
	}
	
	private void initSettingValue()
	{
		ActivityUtil.initSettingState();
		ActivityUtil.getScreenBrightness(mTowords);
	}
}
