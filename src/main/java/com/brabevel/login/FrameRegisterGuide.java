/*
 * First step of phone registration: takes a phone number, validates it and asks LoginActivity to
 * send an SMS code. It moves to the code-entry screen only when the send reports success. The
 * number is written to static Constants fields, which the activity's code-request thread and the
 * later register step read. Back returns to the main view, and a separate control switches to
 * email registration.
 */
package com.brabevel.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabevel.R;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;

/**
 * 手机注册导航界面
 * 
 */
public class FrameRegisterGuide extends BaseFragment {

	private View mBtnBack;
	private View mBtnNext;
	private EditText mEditorPhoneNum; // 手机号
	private View mRegisterByEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_guide, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBtnBack = findViewById(R.id.register_actionbar_back);
		mBtnNext = findViewById(R.id.register_actionbar_next);
		mEditorPhoneNum = (EditText) findViewById(R.id.fragment_register_phonenum);
		mRegisterByEmail = findViewById(R.id.register_switch_email);
		mBtnBack.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mRegisterByEmail.setOnClickListener(this);

		if (mEditorPhoneNum.requestFocus()) {
			showSoftInput(mEditorPhoneNum);
		}
		// A number already held in Constants.telephone pre-fills the field; null or empty leaves
		// it blank.
		if (Constants.telephone != null && Constants.telephone.length() > 0) {
			mEditorPhoneNum.setText(Constants.telephone);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {

			// The keyboard opened in onActivityCreated is hidden before going back to the main
			// view.
			hidenSoftInput();
			((LoginActivity) getActivity()).returnMainView();
		} else if (v == mBtnNext) {
			onBtnNext();
		} else if (v == mRegisterByEmail) {
			((LoginActivity) getActivity()).onRegisterByEmail();
		}

	}

	private void onBtnNext() {
		// Recorded before validation, so every tap counts, even with an invalid number.
		Statistical("A009_NextStepInMobileRegProcess");
		// Must be set before goGetCode, because onPrepareDialog hands Constants.phoneNum to the
		// code thread.
		Constants.phoneNum = mEditorPhoneNum.getText().toString().trim();
		// Adds the 86- prefix, so 12345 becomes 86-12345; after a phone registration succeeds,
		// LoginActivity uses this value as the login name.
		Constants.regUser = "86-" + Constants.phoneNum;
		String validateErr = ActivityUtil.regPhoneValidate(Constants.phoneNum);
		if (validateErr != null && validateErr.length() > 0) {
			ActivityUtil.toast(validateErr);
		} else {
			// 发请求
			((LoginActivity) getActivity()).goGetCode(getCodeHandler());
		}
	}

	/**
	 * On a total of 100 the activity switches to FrameRegisterByPhone; any other total shows the
	 * returned message and stays on this screen.
	 */
	private Handler getCodeHandler() {

		return new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				String mess = msg.getData().getString("mess");
				if (total == 100) {
					ActivityUtil.toast("短信已发出，请注意查收");
					((LoginActivity) getActivity()).onRegisterByPhone();
				} else {
					ActivityUtil.toast(mess);
				}
			}
		};
	}
}
