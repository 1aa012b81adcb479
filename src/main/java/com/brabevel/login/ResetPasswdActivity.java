/*
 * Shows the screen where a user enters a new password and the SMS code sent to Constants.phoneNum,
 * then runs the reset on a ProgressThreadReset while a progress dialog is up. Submit stores the
 * entered values in static Constants fields, checks the length and calls showDialog;
 * onPrepareDialog starts the thread, and handlerReset takes its result, removes the dialog and
 * either returns to login or shows the message and closes.
 */
package com.brabevel.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.concurrent.ProgressThreadReset;
import com.brabevel.http.TUrl;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;

/**
 * 功能：重新设置密码界面
 *
 */
public class ResetPasswdActivity extends FragmentActivity implements View.OnClickListener {
    private EditText newPwd;
    private View pwdCodeCommit;
    private EditText codeMsg;
    private ImageView regback;
    private ImageView PwdSubmit;
    /**
     * Static, so it is shared by every instance of this activity; it holds the last dialog built
     * by onCreateDialog.
     */
    static ProgressDialog progressDialogReset;
    /**
     * Dialog id shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog, so all
     * four refer to the same progress dialog.
     */
    final static int PROGRESS_DIALOG_RESET = 30;
    static ProgressThreadReset progressThreadReset;

    /**
     * 功能：创建界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwdphonenext);
        TextView msg = (TextView) findViewById(R.id.regMsg);
        msg.setText("已经向您的手机:" + Constants.phoneNum + "发送短信");
        newPwd = (EditText) findViewById(R.id.pwdtext);
        codeMsg = (EditText) findViewById(R.id.regCode);
        regback = (ImageView) findViewById(R.id.regback);
        PwdSubmit = (ImageView) findViewById(R.id.pwdReCommit);
        regback.setOnClickListener(this);
        PwdSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ActivityUtil.hideSoftInput(v, this);
        if (regback == v) {
            finish();
        } else if (v == PwdSubmit) {
            onCommit();
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch dialogs and start activities. A total of 100 means success; any other value,
     * including 0 when the key is absent from the Bundle, is treated as failure and mess is
     * toasted.
     */
    final Handler handlerReset = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            String mess = msg.getData().getString("mess");
            // removeDialog discards the dialog rather than only
            // hiding it, so the next showDialog builds it again through onCreateDialog.
            removeDialog(PROGRESS_DIALOG_RESET);
            if (total == 100) {
                ActivityUtil.toast("修改成功,请使用新密码登陆");
                Intent intent = new Intent(ResetPasswdActivity.this, LoginActivity.class);
                // CLEAR_TOP finishes the activities above an existing LoginActivity in the task,
                // so this screen does not stay on the back stack in that case.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                ActivityUtil.toast(mess);
                finish();
            }
        }
    };

    /**
     * 功能：显示修改中的进度对话框
     */
    public void goResetPwd() {
        showDialog(PROGRESS_DIALOG_RESET);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Runs on every showDialog, unlike onCreateDialog, so each submit starts a fresh
            // thread and replaces the static reference.
            case PROGRESS_DIALOG_RESET:
                progressThreadReset = new ProgressThreadReset(handlerReset);
                progressThreadReset.start();
                break;
            default:
                break;
        }
    }

    /**
     * 功能：创建进度对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG_RESET:
                progressDialogReset = new ProgressDialog(ResetPasswdActivity.this);
                progressDialogReset.setMessage("修改中...");
                return progressDialogReset;
            default:
                return null;
        }
    }

    /**
     * 功能：提交修改的密码
     */
    private void onCommit() {
        // Lowercasing and trimming happen before the length check, so "  Abc123 " is stored as
        // "abc123" (6 characters) and passes, while a 5-character entry only shows the toast and
        // no dialog or thread starts.
        Constants.rePwText = newPwd.getText().toString().toLowerCase().trim();
        Constants.captcha = codeMsg.getText().toString();
        if (Constants.rePwText.length() < 6 || Constants.rePwText.length() > 50) {
            ActivityUtil.toast("密码必须6-50字符\n");
        } else {
            goResetPwd();
        }
    }

    /**
     * 功能：网页跳转
     *
     * @param url
     */
    void goUrl(String url) {
        // Opens the address produced by TUrl.toServer in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(TUrl.toServer(url)));
        startActivity(intent);
    }

}
