/*
 * Email registration form fragment. It routes clicks to going back, submitting, switching to phone
 * registration or showing the terms. Submitting records the register type, copies the email,
 * password and nickname into User and Constants, then calls the argument-less
 * ActivityUtil.registerValidate. Only when that returns no error does it log the event and call
 * LoginActivity.goRegister. Both back and switch-to-phone call onRegisterGuide.
 */
package com.brabevel.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.http.TUrl;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;

public class FrameRegisterByEmail extends BaseFragment {
	private View mBtnBack, mBtnRegister, mRegisterByPhone;
	private TextView mTextServiceNotice;
	private EditText mEditorNickName, mEditorAddress, mEditorPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_email, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBtnBack = findViewById(R.id.register_actionbar_back);
		mBtnRegister = findViewById(R.id.register_actionbar_register);
		mRegisterByPhone = findViewById(R.id.register_switch_phone);
		mTextServiceNotice = (TextView) findViewById(R.id.register_service_hint);

		mEditorAddress = (EditText) findViewById(R.id.fragment_register_address);
		mEditorNickName = (EditText) findViewById(R.id.fragment_register_nickname);
		mEditorPassword = (EditText) findViewById(R.id.fragment_register_password);

		mBtnBack.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mRegisterByPhone.setOnClickListener(this);
		mTextServiceNotice.setOnClickListener(this);

		// The keyboard is only requested when the email field actually took focus.
		if (mEditorAddress.requestFocus()) {
			showSoftInput(mEditorAddress);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			((LoginActivity) getActivity()).onRegisterGuide();
		} else if (v == mBtnRegister) {
			onBtnRegister();
		} else if (v == mRegisterByPhone) {
			((LoginActivity) getActivity()).onRegisterGuide();
		} else if (v == mTextServiceNotice) {
			onTextServiceMsg();
		}
	}

	/**
	 * Shows the terms page in a popup WebView with JavaScript enabled. Its URL goes through
	 * toServer, so it loads from serverAddress.
	 */
	private void onTextServiceMsg() {
		TPop tp = TPop.make(getActivity(), 0);
		tp.setTitle("注册条款");
		WebView wv = new WebView(getActivity());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new NoChoiceWebView(getActivity()));
		wv.loadUrl(TUrl.toServer("hhp://www.lexicon.example/about.jsp"));
		tp.setView(wv);
		tp.show();
	}

	// 邮箱注册
	private void onBtnRegister() {

		// The register type cookie and the shared fields are written before validation, so they
		// stay set even when validation fails and the method returns early.
		OfflineUtil.setCookie(Constants.REGISTER_TYPE, BootActivity.REGTYPE_EMAIL);
		User.loginName = mEditorAddress.getText().toString().trim();
		// The password is not trimmed, unlike the email address.
		User.password = mEditorPassword.getText().toString();
		Constants.unText = mEditorNickName.getText().toString();

		String validErr = ActivityUtil.registerValidate();
		if (validErr != null && validErr.length() > 0) {
			ActivityUtil.toast(validErr);
			return;
		}

		Statistical("Register");

		((LoginActivity) getActivity()).goRegister();

	}

}
