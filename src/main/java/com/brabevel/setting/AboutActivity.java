/*
 * Shows the app label from the package manager and "版本 " followed by TowordsApp.getAppVerName().
 * The back view only finishes the activity.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.TowordsApp;

/**
 * 关于：应用名称与版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.about_version)).setText("版本 " + TowordsApp.getAppVerName());
		findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
