/*
 * Entry screen with login and register buttons. Each time the fragment's activity is created it
 * first resets shared state through Constants.refresh and TowordsApp.reload. The two buttons use
 * their own anonymous listeners that call LoginActivity, so the inherited onClick does nothing.
 */
package com.brabevel.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.util.Constants;

/**
 * 登陆/注册页面框架
 */
public class FrameLoginMain extends BaseFragment {

	private View mBtnRegister, mBtnLogin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_main, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 起到重置作用
		Constants.refresh();
		// Runs on every onActivityCreated, including when the user returns to this screen from the
		// login or register fragments.
		TowordsApp.reload();

		mBtnLogin = findViewById(R.id.fragment_login_btn);
		
		mBtnRegister = findViewById(R.id.fragment_register_btn);

		mBtnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).onBtnLogin();
			}
		});

		mBtnRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).onBtnRegister();
			}
		});
	}

	/**
	 * Required by BaseFragment's OnClickListener. The buttons' anonymous listeners handle their
	 * clicks instead.
	 */
	@Override
	public void onClick(View v) {

	}

}
