/*
 * Lets the signed-in user view and edit nickname, phone, email, password and avatar. Table row
 * clicks open an edit dialog chosen by row index. Phone, email and password first pass a password
 * check, and phone also goes through an SMS code. sendPost sends each change off the UI thread and
 * applies the reply to the cached UserShot and the table. Dialog steps share fields (_nowType,
 * editText, _isChecked, _phone, mThirdPartPsw), so each dialog reads what the previous step left;
 * the avatar goes pick, crop, then multipart upload, and a rightward fling closes the screen.
 */
package com.brabevel.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.concurrent.ProgressThreadCode;
import com.brabevel.http.TUrl;
import com.brabevel.login.LoginActivity;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.perference.LocalSetting;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.OfflineUtil;
import com.brabevel.view.RoundAvatarDrawable;
import com.brabevel.view.ViewHelper;
import com.brabevel.view.uitableview.BasicItem;
import com.brabevel.view.uitableview.UITableView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPageActivity extends Activity {
	ProgressDialog _pdialog;
	private AlertDialog _adialog;
	UITableView uiTableView;
	ImageView userPic;
	private String _phone;
	private EditText editText;
	private View mBtnBack;	
	
	private GestureDetector mDetector;	
	/**
	 * Set in onCreate from the stored register type, and switched to true after a third-party user
	 * saves a password.
	 */
	boolean mIsNormal = false;	//是否是用户名密码方式登陆,否则为第三方登陆
	/**
	 * Password typed in the check dialog by a third-party user; sendPost sends its MD5 as the new
	 * password.
	 */
	private String mThirdPartPsw = "";
	
	/**
	 * Type of the dialog in progress; these codes double as table row indexes 0-2 and as indexes
	 * into TITLE_STRING.
	 */
	private short _nowType = 0;
	private final short DIALOG_USERNAME = 0;
	private final short DIALOG_PHONE = 1;
	private final short DIALOG_EMAIL = 2;
	private final short DIALOG_CODE = 3;
	private final short DIALOG_PASSWORD = 4;
	private final String[] TITLE_STRING = new String[] { "输入昵称", "输入手机",
			"输入邮箱", "输入验证码", "输入新密码" };
	/**
	 * Set once the password check passes and never reset, so later phone, email or password edits
	 * on this screen skip the check.
	 */
	private boolean _isChecked = false;
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_page);
		mDetector = new GestureDetector(this, gestureListener);

		// Any register type other than SNS counts as a username/password login.
		mIsNormal = (OfflineUtil.getIntCookie(Constants.REGISTER_TYPE) != LoginActivity.REGTYPE_SNS);
				
		mBtnBack = findViewById(R.id.sp_title_leftview);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		uiTableView = (UITableView) findViewById(R.id.tbvUserBasic);
		uiTableView.setClickListener(new CustomClickListener());
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		String mobile = userShot.getMobile();
		String email = userShot.getEmail();
		String userName = userShot.getUserName();
		// Both contact rows get the red-eye mark only when neither phone nor email is set;
		// updateUI clears them once either is saved.
		boolean isShowRedEye = TextUtils.isEmpty(mobile) && TextUtils.isEmpty(email);
		// Row order matters: nickname, phone and email land at indexes 0, 1 and 2, matching
		// DIALOG_USERNAME, DIALOG_PHONE and DIALOG_EMAIL.
		uiTableView.addBasicItem("昵称", userName);
		uiTableView.addBasicItem(isShowRedEye, "手机", mobile);
		uiTableView.addBasicItem(isShowRedEye, "邮箱", email);
		
		updateBtnPwdState();
		
		uiTableView.commit();

		userPic = (ImageView)findViewById(R.id.userpic);
		View itemAvatar = findViewById(R.id.userPicLay);
		itemAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeImage();
			}
		});

		try{
			// A missing or unreadable portrait gives a null bitmap and keeps the layout's default
			// image; other exceptions are only printed.
			Bitmap bitmap = BitmapFactory.decodeFile(userShot.getPortraitFile().toString());
			if(bitmap != null)
				userPic.setImageDrawable(new RoundAvatarDrawable(bitmap));

			userPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Third-party logins have no old password to confirm, so the change-password button is hidden;
	 * sendPost calls this again after they set one, which wires the button up.
	 */
	private void updateBtnPwdState() 
	{
		View btnChangePwd = findViewById(R.id.setting_change_password);
		if( mIsNormal )
		{
			btnChangePwd.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					showEditDialog(DIALOG_PASSWORD);
				}
			});
		}
		else
		{
			btnChangePwd.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a one-field dialog whose OK either verifies the current password (normal login) or
	 * collects a new one of at least 6 characters (third-party login). Success sets _isChecked and
	 * reopens showEditDialog with the saved _nowType, which now skips this check.
	 */
	private void checkPassword(String title) {
		LinearLayout ly = new LinearLayout(this);
		ly.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		editText = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 0, 5, 0);
		editText.setLayoutParams(lp);
		editText.setSingleLine(true);
		ly.addView(editText);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setView(ly);
	
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				// The length rule applies only to third-party users, who are choosing a password
				// here rather than confirming one.
				if (!mIsNormal	&& editText.getText().toString().length() < 6) {
					ActivityUtil.toast("密码长度要不小于6位");
				} else {
					TowordsApp.dataMgr.getUserShot();

					// Normal users must type exactly the cached plain password, ignoring
					// surrounding spaces.
					if( mIsNormal &&
						!User.password.equals(	editText.getText().toString().trim()))
					{
						new AlertDialog.Builder(InfoPageActivity.this).
								setTitle("密码错误").setMessage("请输入正确密码")
								.setPositiveButton("确定", null).show();
					}
					else {
						_isChecked = true;
						mThirdPartPsw = editText.getText().toString().trim();
						showEditDialog(_nowType);
					} 					
				}
			}
		});
		ad.show();	
	}

	/**
	 * Offline mode blocks every edit; otherwise a new edit dialog opens only when none is showing.
	 */
	private void showEditDialog(short type) {		
		if (LocalSetting.offlineMode) {
			ViewHelper.showDialog(this, "离线时不能进行此操作，请检查网络确保在线。", "知道了");
		} else if (_adialog == null || !_adialog.isShowing()) {
			UserShot userShot =	TowordsApp.dataMgr.getUserShot();
			_nowType = type;

			// Third-party users who have no email (or, below, no phone) yet are asked to set a
			// password; everyone else confirms theirs.
			if (type == DIALOG_EMAIL && !_isChecked){
				//check email
				if( !mIsNormal && userShot.getEmail().length()==0 )				
					checkPassword("请您首先设置一个密码");				
				else					
					checkPassword("请输入密码");					
			}
			else if (type == DIALOG_PHONE && !_isChecked) {
				//check phone
				if( !mIsNormal && userShot.getMobile().length()==0 )				
					checkPassword("请您首先设置一个密码");				
				else					
					checkPassword("请输入密码");				
			} 
			else if (type == DIALOG_PASSWORD && !_isChecked) {
				checkPassword("请输入旧密码");
			}
			else {
				LinearLayout ly = new LinearLayout(this);
				ly.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				editText = new EditText(this);
				// Only the nickname dialog is prefilled; other fields start empty.
				switch (type) {
				case DIALOG_USERNAME:
					editText.setText(userShot.getUserName());
					break;
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(5, 0, 5, 0);
				editText.setLayoutParams(lp);
				editText.setSingleLine(true);
				ly.addView(editText);
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(TITLE_STRING[type]);
				ad.setIcon(android.R.drawable.ic_dialog_info);
				ad.setView(ly);

				// OK is routed by _nowType rather than by this dialog, so the code dialog opened
				// from getCode reuses the same listener.
				ad.setPositiveButton("确定", new EditDialogListener());
				ad.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								// Restores the showing flag that the password OK path may have
								// cleared, so the dialog really closes.
								setDialogOn(dialogInterface, true);
							}
						});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						setDialogOn(dialogInterface, true);
					}					
				});
				_adialog = ad.create();
				_adialog.show();
			}
		}
	}

	/**
	 * Writes the private mShowing field declared on the dialog's superclass by reflection; with
	 * false, the dialog's own dismiss after a button click leaves it on screen. Failures are only
	 * printed.
	 */
	private void setDialogOn(DialogInterface dialogInterface, boolean isOn){
		try {
			Field field = dialogInterface.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialogInterface, isOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the phone number, starts the SMS code request on a ProgressThreadCode and swaps the
	 * phone dialog for the code dialog at once, without waiting for the reply. The handler treats
	 * total 100 as sent; any other reply shows its message and closes the code dialog.
	 */
	private void getCode() {
		_phone = editText.getText().toString().trim();
		
		ProgressThreadCode ptc = new ProgressThreadCode(new Handler() {
			@Override
			public void handleMessage(Message msg) {

				int total = msg.getData().getInt("total");
				String mess = msg.getData().getString("mess");
				if (total == 100) {
					ActivityUtil.toast("短信已发出，请注意查收");
				} else {
					ActivityUtil.toast(mess);
					if (_adialog != null) {
						_adialog.dismiss();
					}
				}
			}
		}, _phone);

		ptc.start();
		
		isSend = true;
		if (_adialog != null) {
			_adialog.dismiss();
		}
		showEditDialog(DIALOG_CODE);		
	}

	/**
	 * The request is built when the progress dialog appears, so it reads _nowType and editText at
	 * that moment. Each call posts one field change plus oldPassword. The JSON reply (OK, message)
	 * is applied on the UI thread, and the progress dialog closes whether it succeeded or not.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void sendPost() {
		_pdialog = new ProgressDialog(this);
		_pdialog.setTitle("正在保存");
		_pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_pdialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				short type = _nowType;
				String value = editText.getText().toString().trim();
				HashMap<String, String> postPara = new HashMap<String, String>();
				switch (type) {
				case DIALOG_USERNAME:
					postPara.put("userName", value);
					break;
				case DIALOG_EMAIL:
					postPara.put("email", value);
					break;

				case DIALOG_PASSWORD:
				{
					if( mIsNormal )
					{						
						// Passwords travel as lowercase MD5 hex; a third-party user's new password
						// is the one typed in checkPassword, not the text field.
						postPara.put("password", 
								BaseUtil.MD5(value).toLowerCase());					
					}
					else
					{						
						postPara.put("password", 
								BaseUtil.MD5(mThirdPartPsw).toLowerCase());
					}					
				}
					break;
				case DIALOG_CODE:
					postPara.put("phoneNum", _phone);
					postPara.put("verifyCode", value);
					break;
				}
				
				final UserShot userShot = TowordsApp.dataMgr.getUserShot();
				// oldPassword is the MD5 of the cached plain password for normal logins, otherwise
				// the stored UserShot password as is.
				postPara.put(
						"oldPassword", 
						mIsNormal ? BaseUtil.MD5(User.password).toLowerCase() : userShot.getPassword());
				
				// The request runs off the UI thread; its reply is handled back on it.
				final short nowType = type;
				final String nowValue = value;
				new Thread() {
					@Override
					public void run() {
						final String s = Constants.client.postMethod("hhp://www.vocabapp.example/API/saveUserInfo.jsp", postPara);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								short type = nowType;
								String value = nowValue;
								try {
									JSONObject jo = new JSONObject(s);
									// A false OK is turned into a JSONException so it shares the
									// failure toast with malformed replies.
									if (!jo.getBoolean("OK"))
										throw new JSONException(jo.getString("message"));
									switch (type) {
									case DIALOG_USERNAME:						
										userShot.setUserName(value);						
										break;
									case DIALOG_CODE:
										// The phone number becomes the username as well as the
										// mobile.
										userShot.setUserName(_phone);
										userShot.setMobile(_phone);

										// A third-party user who has just bound a phone becomes
										// phone-registered, and a second sendPost saves the
										// password from the check step.
										if( !mIsNormal )			
										{
											OfflineUtil.setCookie(Constants.REGISTER_TYPE, LoginActivity.REGTYPE_PHONE);
											_nowType = DIALOG_PASSWORD;
											sendPost();
										}
										// A code reply updates the phone row (index 1) with the
										// number rather than the code.
										type = DIALOG_PHONE;
										value = _phone;
										break;
									case DIALOG_EMAIL:
										userShot.setUserName(value);
										userShot.setEmail(value);
						
										if( !mIsNormal )			
										{
											OfflineUtil.setCookie(Constants.REGISTER_TYPE, LoginActivity.REGTYPE_EMAIL);
											_nowType = DIALOG_PASSWORD;
											sendPost();
										}
										break;
									case DIALOG_PASSWORD:												
										// -1 tells updateUI to skip the table and only toast.
										type = (short) -1;
										if( !mIsNormal )			
										{
											// Switching to normal login reveals the
											// change-password button.
											userShot.setPassword(mThirdPartPsw);	
											mIsNormal = true;
											updateBtnPwdState();
										}	
										else {
											// The new plain password is cached and stored under
											// the pw cookie, so later checks and oldPassword use
											// it.
											userShot.setPassword(value);
											User.password = value;
											OfflineUtil.setCookie(TowordsApp.AppContext, "pw", User.password);
										}
						
										TowordsApp.dataMgr.getLoginShot().update();
										break;
									}					

									updateUI(type, value);					
								} catch (JSONException e) {
									ActivityUtil.toast("修改失败:" + e.getMessage());
								}
								dialogInterface.dismiss();
							}
						});
					}
				}.start();
			}
		});
		_pdialog.show();
	}

	/**
	 * type is the table row index. Saving a non-empty phone or email clears the red-eye flags on
	 * both contact rows.
	 */
	private void updateUI(short type, String value) {
		if(type != -1){
			BasicItem bi = (BasicItem) uiTableView.getItem(type);
			bi.setSubtitle(value);
			if((type == DIALOG_EMAIL||type == DIALOG_PHONE)
					&&!TextUtils.isEmpty(value)){
				((BasicItem) uiTableView.getItem(DIALOG_EMAIL)).setRedEyeFlag(false);
				((BasicItem) uiTableView.getItem(DIALOG_PHONE)).setRedEyeFlag(false);
			}
			uiTableView.update();
		}
		ActivityUtil.toast("修改成功");
	}

	final String IMAGE_UNSPECIFIED = "image/*";
	final int RESULT_CHOOSE_IMAGE = 1;
	final int RESULT_LOAD_IMAGE = 2;
	
	/**
	 * API 19 and later use ACTION_PICK, older versions ACTION_GET_CONTENT; the chosen image comes
	 * back to onActivityResult under RESULT_CHOOSE_IMAGE.
	 */
	public void changeImage() {
		Intent intent = new Intent();
		intent.setType(IMAGE_UNSPECIFIED);
		if(Build.VERSION.SDK_INT >= 19) {
			intent.setAction(Intent.ACTION_PICK);
		}
		else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		startActivityForResult(intent, RESULT_CHOOSE_IMAGE);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked image goes to cropping only on RESULT_OK; the crop result is handled whenever
		// it carries data, whatever the result code.
		if (resultCode == RESULT_OK) {
			if (requestCode == RESULT_CHOOSE_IMAGE) {
				startPhotoZoom(data.getData());
			}
		}
		if (requestCode == RESULT_LOAD_IMAGE) {
			if (data != null) {
				doPhoto(data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The crop activity returns the bitmap itself under the data extra because return-data was
	 * requested.
	 */
	private void doPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			userPic.setImageBitmap(photo);
			uploadFile(photo);
		}
	}

	/**
	 * Asks the system crop activity for a square 300x300 crop returned inline.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_LOAD_IMAGE);
	}

	/**
	 * Compresses to JPEG at quality 75, posts it as multipart part "request" with the session id
	 * in the URL, and counts success only when the JSON message equals the server's success text.
	 * The same JPEG bytes then overwrite the local portrait file. Any exception, including a
	 * message mismatch, gives the failure toast.
	 */
	private void uploadFile(final Bitmap bm)
	{
		// The upload runs off the UI thread; its toast is shown back on it.
		new Thread() {
			@Override
			public void run() {
				String mess;
				try{
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					byte[] data= bos.toByteArray();
					HttpClient httpClient=new DefaultHttpClient();
					HttpPost postRequest=new HttpPost(TUrl.toServer("hhp://www.vocabapp.example/API/savePortrait.jsp?toWords_sId="
							+ TowordsApp.dataMgr.getLoginShot().getToWords_sId()));
					ByteArrayBody bab=new ByteArrayBody(data, "forest.jpg");
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					reqEntity.addPart("request", bab);
					postRequest.setEntity(reqEntity);

					HttpResponse response = httpClient.execute(postRequest);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String sResponse;
					StringBuilder s = new StringBuilder();
					// Lines are joined without separators before JSON parsing.
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse);
					}
					JSONObject jo = new JSONObject(s.toString());
					if(!jo.getString("message").equals("上传成功"))
						throw new JSONException("");

					UserShot userShot = TowordsApp.dataMgr.getUserShot();
					BufferedOutputStream bof = new BufferedOutputStream(
							new FileOutputStream(userShot.getPortraitFile()));
					bof.write(data, 0, data.length);
					bof.close();
					mess = "头像上传成功";
				} catch(Exception e) {
					e.printStackTrace();
					mess = "头像上传失败";
				}
				final String toast = mess;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActivityUtil.toast(toast);
					}
				});
			}
		}.start();
	}

	/**
	 * Dispatches on _nowType: phone requests an SMS code, password checks its length first, and
	 * the other types save directly.
	 */
	private class EditDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			switch (_nowType) {
			case DIALOG_CODE:
				sendPost();
				break;
			case DIALOG_USERNAME:
				sendPost();
				break;
			case DIALOG_PHONE:
				getCode();
				break;
			case DIALOG_EMAIL:
				sendPost();
				break;
			
			case DIALOG_PASSWORD:
				// Marking the dialog as not showing keeps it open if the new password is under 6
				// characters; it is marked showing again before saving, so it closes.
				setDialogOn(dialogInterface, false);
				if (editText.getText().toString().length() < 6) {
					ActivityUtil.toast("密码长度要不小于6位");
				} else {
					setDialogOn(dialogInterface, true);
					sendPost();
				}
				break;
			}
		}
	}

	/**
	 * The row index is passed straight through as the dialog type.
	 */
	private class CustomClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			showEditDialog((short)index);
		}
	}

	//增加滑动手势
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {

		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {

		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only a rightward swipe of more than 150 px with under 100 px of vertical drift
			// counts, and it closes the screen.
			if (e2.getX() - e1.getX() > 150
					&& Math.abs(e2.getY() - e1.getY()) < 100) {
				return flingRight();
			}
			return false;
		}
	};
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through the detector first; only a matching fling is consumed here, and
		// everything else reaches the views.
		if (mDetector.onTouchEvent(ev))
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}
	protected boolean flingRight() {
		finish();
		return true;
	}
}
