/*
 * Login form fragment. It prefills the account field from User.loginName, falling back to the
 * "user" and "pw" cookies, and normalises what the user types. Input without an '@' is treated as
 * a phone number and gets an "86-" prefix. The register type cookie is recorded before validation,
 * and login itself is handed to LoginActivity.waitLogin.
 */
package com.brabevel.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.brabevel.view.ToastHelper;
import com.umeng.analytics.MobclickAgent;

public class FrameLogin extends BaseFragment {

	private View mBtnBack, mBtnLogin, mTxtForgetPwd;
	private EditText mEditorUserName, mEditorPassword;

	private String mEmailOrPhone, mPasswd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBtnBack = findViewById(R.id.login_actionbar_back);
		mBtnLogin = findViewById(R.id.login_actionbar_login);

		mTxtForgetPwd = findViewById(R.id.fragment_login_forgetpwd);
		mEditorUserName = (EditText) findViewById(R.id.fragment_login_username);
		mEditorPassword = (EditText) findViewById(R.id.fragment_login_password);

		mBtnBack.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mTxtForgetPwd.setOnClickListener(this);

		mEditorUserName.requestFocus();
		showSoftInput(mEditorUserName);

		initUserInfo();
	}

	private void initUserInfo() {

		// Falls back to the cookies only when the in-memory login name is null or blank.
		if (User.loginName == null || User.loginName.trim().length() < 1) {
			User.loginName = OfflineUtil.getCookie(TowordsApp.AppContext,
					"user");
			User.password = OfflineUtil.getCookie(TowordsApp.AppContext, "pw");
		}

		mEmailOrPhone = "";
		mPasswd = "";
		// An email-style name is shown as is. A phone name shows only its second dash-separated
		// part, for example "86-13800000000" shows "13800000000". The password field always starts
		// empty.
		if (User.loginName.indexOf("@") > -1) {
			mEmailOrPhone = User.loginName;
		} else {
			String[] phoneStr = User.loginName.split("-");
			if (phoneStr.length >= 2) {
				mEmailOrPhone = phoneStr[1];
			}
		}

		mEditorUserName.setText(mEmailOrPhone);
		mEditorPassword.setText(mPasswd);

	}

	@Override
	public void onClick(View v) {

		if (v == mBtnBack) {
			// Hides the keyboard before LoginActivity switches views.
			hidenSoftInput();
			((LoginActivity) getActivity()).returnMainView();
		} else if (v == mBtnLogin) {
			onLogin();
		} else if (v == mTxtForgetPwd) {
			findPassword();
		}

	}

	private void findPassword() {

		// In offline mode a toast appears instead of the recovery screen.
		if (LocalSetting.offlineMode) {
			ToastHelper.show("请先确保网络畅通.");
		} else {
			startActivity(new Intent(getActivity(), FindPasswdActivity.class));
		}

	}

	private void onLogin() {

		// Lowercased before trimming. The password, by contrast, is used exactly as typed.
		mEmailOrPhone = mEditorUserName.getText().toString().toLowerCase()
				.trim();

		// Non-empty input without '@' is taken as a phone number, for example "13800000000"
		// becomes "86-13800000000". Empty input falls to the email branch and is left for
		// loginValidate to reject.
		if (mEmailOrPhone.indexOf("@") < 0 && mEmailOrPhone.length() > 0) {
			OfflineUtil.setCookie(Constants.REGISTER_TYPE, BootActivity.REGTYPE_PHONE);
			mEmailOrPhone = "86-" + mEmailOrPhone;
		}else{
			OfflineUtil.setCookie(Constants.REGISTER_TYPE, BootActivity.REGTYPE_EMAIL);
		}
		mPasswd = mEditorPassword.getText().toString();

		// Validation runs on the prefixed value, so the register type cookie is already written
		// even if validation fails.
		String validErr = ActivityUtil.loginValidate(mEmailOrPhone, mPasswd);
		if (validErr != null && validErr.length() > 0) {
			ActivityUtil.toast(validErr);
		} else {
			((LoginActivity) getActivity()).waitLogin(getActivity(), true,
					mEmailOrPhone, mPasswd);
			MobclickAgent.onEvent(getActivity(), "A001_LoginInLoginPage");
		}

	}
}
