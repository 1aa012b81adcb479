package com.brabevel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;


import com.brabevel.Host;
import com.brabevel.Servers;
import com.brabevel.TowordsApp;
import com.brabevel.setting.InfoPageActivity;
import com.brabevel.state.Fresh;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.OfflineUtil;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {

	/** Job 35: Settings → account; change the nickname, then the phone with its SMS code (saved off the main thread). */
	@Test
	public void nicknameAndPhoneChange() throws Exception {
		Host h = accountPage("info");
		Backend b = Servers.start();
		List<String> fromMain = Servers.sentFromMainThread();
		assertEquals(InfoPageActivity.class, h.top().getClass());
		h.tap("昵称");
		h.settle();
		Fresh.answerDialog(h, "小明");
		assertEquals("小明", TowordsApp.dataMgr.getUserShot().getUserName());
		assertTrue(h.texts(), h.texts().contains("小明"));
		assertFalse(fromMain.toString(), fromMain.contains("POST /API/saveUserInfo.jsp"));

		String phone = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
		h.tap("手机");
		h.settle();
		Fresh.answerDialog(h, Fresh.PW);
		Fresh.answerDialog(h, phone);
		Fresh.answerDialog(h, b.smsCode(phone));
		assertTrue(h.texts(), h.texts().contains(phone));
		assertEquals(phone, TowordsApp.dataMgr.getUserShot().getMobile());
	}

	/** Job 35: the avatar, picked and cropped by the phone's gallery, is uploaded as the user's portrait (off the main thread). */
	@Test
	public void avatarUpload() throws Exception {
		Host h = accountPage("info3");
		List<String> fromMain = Servers.sentFromMainThread();
		h.tap("userPicLay");
		h.settle();
		Activity page = h.top();
		shadowOf(page).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		h.settle(); // the app asks the gallery to crop it
		Intent crop = new Intent("com.android.camera.action.CROP");
		crop.setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/*");
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		h.settle();
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TowordsApp.dataMgr.getUserShot().getPortraitFile().length() > 0);
		assertFalse(fromMain.toString(), fromMain.contains("POST /API/savePortrait.jsp"));
	}

	/** A wrong SMS code changes nothing and says why. */
	@Test
	public void wrongCodeKeepsPhone() throws Exception {
		Host h = accountPage("info2");
		h.tap("手机");
		h.settle();
		Fresh.answerDialog(h, Fresh.PW);
		Fresh.answerDialog(h, "13800000001");
		Fresh.answerDialog(h, "000000");
		assertEquals("", TowordsApp.dataMgr.getUserShot().getMobile());
		assertTrue(h.screen().contains("修改失败"));
	}

	/** Job 35: the password, after the old one, is changed on the backend: the new one logs in. */
	@Test
	public void passwordChange() throws Exception {
		Host h = accountPage("info4");
		h.tap("setting_change_password");
		h.settle();
		Fresh.answerDialog(h, Fresh.PW);
		Fresh.answerDialog(h, "newpass9");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login(Fresh.email, "newpass9").contains("登陆成功"));
		assertEquals("newpass9", OfflineUtil.getCookie("pw")); // the next start logs in with it
		h.tap("昵称"); // the next change on the page sends the new one as the old password
		h.settle();
		Fresh.answerDialog(h, "小红");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小红", TowordsApp.dataMgr.getUserShot().getUserName());
	}

	/** Job 35: the e-mail, after the password, is changed on the backend: the user logs in with it. */
	@Test
	public void emailChange() throws Exception {
		Host h = accountPage("info5");
		h.tap("邮箱");
		h.settle();
		Fresh.answerDialog(h, Fresh.PW);
		String email = "new" + System.nanoTime() + "@t.local";
		Fresh.answerDialog(h, email);
		assertTrue(h.texts(), h.texts().contains(email));
		assertTrue(login(email, Fresh.PW).contains("登陆成功"));
	}

	/** A fresh user's account page, opened from the settings page as a user does. */
	private static Host accountPage(String tag) throws Exception {
		Host h = Fresh.login(tag);
		Fresh.sidebar(h, 4);
		h.tap("setting_item_account");
		h.settle();
		return h;
	}

	private static String login(String email, String pw) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Servers.start().address() + "/API/userLogin2.jsp").openConnection();
		c.setDoOutput(true);
		OutputStream o = c.getOutputStream();
		o.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&passwd=" + BaseUtil.MD5(pw).toLowerCase()).getBytes("UTF-8"));
		o.close();
		return IOUtils.toString(c.getInputStream(), "UTF-8");
	}
}
