/*
 * Password recovery by SMS, with a link to a web page for recovery by email. Tapping commit trims
 * and validates the phone number, then shows a managed progress dialog. onPrepareDialog starts
 * ProgressThreadPwd for that dialog. The thread reports to handlerPwd, which removes the dialog
 * and, when "total" is 100, opens ResetPasswdActivity. Otherwise it toasts the thread's message.
 */
package com.brabevel.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.concurrent.ProgressThreadPwd;
import com.brabevel.http.TUrl;
import com.brabevel.setting.BaseActivity;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;

/**
 * 找回密码
 */
public class FindPasswdActivity extends BaseActivity implements
		OnClickListener {

	private EditText pwdPhone;// 手机号
	private TextView nationCode;
	/**
	 * Managed-dialog id used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	final static int PROGRESS_DIALOG_PWD = 29;

	/**
	 * Static, so the thread and dialog references are shared by every instance of this activity.
	 */
	static ProgressThreadPwd progressThreadPwd;
	static ProgressDialog progressDialogPwd;

	// 对话框handler
	final Handler handlerPwd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			String mess = msg.getData().getString("mess");

			// The dialog is removed whatever the result, so the next showDialog creates a fresh
			// one through onCreateDialog.
			removeDialog(FindPasswdActivity.PROGRESS_DIALOG_PWD);

			if (total == 100) {
				ActivityUtil.toast("短信已发出，请注意查收");
				menuPwdCode();
			} else {
				ActivityUtil.toast(mess);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.searchpwd);

		ImageView loginImage = (ImageView) findViewById(R.id.loginpwd);
		TextView pwdEmail = (TextView) findViewById(R.id.getpwdeml);

		ImageView pwdCodeCommit = (ImageView) findViewById(R.id.pwdCodeCommit);
		pwdPhone = (EditText) findViewById(R.id.phonenum);

		nationCode = (TextView) findViewById(R.id.nationsel);
		nationCode.setText("中国");

		pwdEmail.setOnClickListener(this);
		loginImage.setOnClickListener(this);
		pwdCodeCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before every click is handled, including the back button.
		ActivityUtil.hideSoftInput(v, FindPasswdActivity.this);
		
		switch (v.getId()) {
		case R.id.loginpwd:// 返回登录页面，也就是返回首页
			finish();// 返回登陆界面
			break;
		case R.id.getpwdeml:// 邮件找回密码
			// Passed through toServer, so the page opens on serverAddress with the same path.
			goUrl("hhp://www.lexicon.example/register/mobileRequestModifyPassword.jsp");
			break;
		case R.id.pwdCodeCommit:
			// 检测手机号码
			Constants.phoneNum = pwdPhone.getText().toString().trim();
			String validErr = ActivityUtil
					.regPhoneValidate(Constants.phoneNum);
			if (validErr != null && validErr.length() > 0) {
				ActivityUtil.toast(validErr);
				return;
			}
			goGetPwd();

			break;
		default:
			break;
		}
	}

	void goUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(TUrl.toServer(url)));
		startActivity(intent);
	}

	public void goGetPwd() {
		showDialog(FindPasswdActivity.PROGRESS_DIALOG_PWD);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG_PWD:
			progressDialogPwd = new ProgressDialog(this);
			progressDialogPwd.setMessage("发送中...");
			return progressDialogPwd;
		default:
			return null;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PROGRESS_DIALOG_PWD:
			progressThreadPwd = new ProgressThreadPwd(handlerPwd);
			progressThreadPwd.start();
			break;
		default:
			break;
		}
	}

	public void menuPwdCode() {
		Intent intent = new Intent(FindPasswdActivity.this,
				ResetPasswdActivity.class);
		startActivity(intent);
	}
}
