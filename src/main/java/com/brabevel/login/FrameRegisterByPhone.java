/*
 * Second step of phone registration: the user enters the SMS code, a nickname and a password,
 * while a 45-second countdown holds back a new code request. Clicks all pass through onClick. The
 * resend label restarts the countdown and asks the hosting LoginActivity for a new code, and a
 * Handler built for that request only shows a toast. The register button copies the inputs into
 * static Constants fields, validates them and hands off to LoginActivity.goRegister.
 */
package com.brabevel.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.http.TUrl;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.CountDownTime;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;

/**
 * 注册界面
 * 
 */

public class FrameRegisterByPhone extends BaseFragment {
	private View mBtnBack;
	private View mBtnRegister;
	private EditText mEditorAuthCode; // 注册码
	private EditText mEditorNickName; // 用户名
	private EditText mEditorPassword; // 注册密码
	private TextView mTextReGetTime;
	private View mTextServiceMsg;

	/**
	 * Replaced on every restart; the previous timer is cancelled first so two timers never write
	 * the same label.
	 */
	private CountDownTime mCDTReGet; // 重新获取计时

	// 计时是否结束
	private boolean countDownOver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_phone, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBtnBack = findViewById(R.id.register_actionbar_back);
		mBtnRegister = findViewById(R.id.register_actionbar_register);
		mEditorAuthCode = (EditText) findViewById(R.id.fragment_register_authcode);
		mTextReGetTime = (TextView) findViewById(R.id.fragment_register_regettime);
		mEditorNickName = (EditText) findViewById(R.id.fragment_register_nickname);
		mEditorPassword = (EditText) findViewById(R.id.fragment_register_password);
		mTextServiceMsg = findViewById(R.id.fragment_register_service_msg);
		mBtnBack.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mTextServiceMsg.setOnClickListener(this);
		mTextReGetTime.setOnClickListener(this);

		// The keyboard is raised only if the code field actually took focus.
		if (mEditorAuthCode.requestFocus()) {
			showSoftInput(mEditorAuthCode);

		}
		// Starting the countdown on arrival keeps the resend label disabled for 45 seconds after
		// the guide screen's request.
		prepareReGetCountDown();
	}

	/**
	 * Disables the resend label, cancels any running timer and starts a fresh one; only onFinish
	 * enables the label again, so a resend is possible only after a full countdown.
	 */
	private void prepareReGetCountDown() {
		mTextReGetTime.setEnabled(false);
		if (mCDTReGet != null) {
			mCDTReGet.cancel();
		}
		countDownOver = false;
		// 45000 ms in total with a tick every 1000 ms.
		mCDTReGet = new CountDownTime(45000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// 返回计时时间
				if (!countDownOver || null == mCDTReGet) {
					// Integer division drops the fraction: with 30500 ms left the label reads
					// 重新获取(30).
					mTextReGetTime.setText("重新获取(" + millisUntilFinished / 1000
							+ ")");
				}
			};

			@Override
			public void onFinish() {
				mTextReGetTime.setText("重新获取");
				countDownOver = true;
				mTextReGetTime.setEnabled(true);
			}
		};
		mCDTReGet.start();
	}

	@Override
	public void onClick(View v) {
		// Back goes to the phone-number guide screen, not to the main view.
		if (v == mBtnBack) {
			((LoginActivity) getActivity()).onRegisterGuide();
		} else if (v == mBtnRegister) {
			onBtnRegister();
		} else if (v == mTextServiceMsg) {
			onTextServiceMsg();
		} else if (v == mTextReGetTime) {
			onTextReGet();
		}
	}

	private void onTextServiceMsg() {
		// The popup holds a WebView with JavaScript enabled, and the address goes through
		// TUrl.toServer before it loads.
		TPop tp = TPop.make(getActivity(), 0);
		tp.setTitle("注册条款");
		WebView wv = new WebView(getActivity());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new NoChoiceWebView(getActivity()));
		wv.loadUrl(TUrl.toServer("http://www.wordapp.example/about.jsp"));
		tp.setView(wv);
		tp.show();

	}

	private void onTextReGet() {
		// Restarting the countdown first disables the label at once, so it can't be tapped again
		// until this countdown finishes.
		prepareReGetCountDown();
		((LoginActivity) getActivity()).goGetCode(getCodeHandler());
	}

	/**
	 * A fresh Handler per request: a total of 100 means the SMS went out; any other total shows
	 * the mess text from the same message. Unlike the guide screen's handler, it stays on this
	 * screen.
	 */
	private Handler getCodeHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				String mess = msg.getData().getString("mess");
				if (total == 100) {
					ActivityUtil.toast("短信已发出，请注意查收");
				} else {
					ActivityUtil.toast(mess);
				}
			}
		};
	}

	private void onBtnRegister() {
		// The phone register type is stored first; LoginActivity's register handler reads it to
		// copy the phone credentials into User on success.
		OfflineUtil.setCookie(Constants.REGISTER_TYPE, LoginActivity.REGTYPE_PHONE);
		// The code is kept as typed, while the password and nickname below are trimmed.
		Constants.captcha = mEditorAuthCode.getText().toString();
		Constants.regPw = mEditorPassword.getText().toString().trim();
		Constants.regUn = mEditorNickName.getText().toString().trim();
		String validErr = ActivityUtil.regPhoneValidate();
		// Any non-empty message from regPhoneValidate blocks registration and is shown as a toast;
		// null or empty lets goRegister run.
		if (validErr != null && validErr.length() > 0) {
			ActivityUtil.toast(validErr);
		} else {
			Statistical("A015_GetRegCaptcha");
			((LoginActivity) getActivity()).goRegister();
		}
	}

}
