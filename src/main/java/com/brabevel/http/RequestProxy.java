/*
 * Maps a numeric request type to one server endpoint and sends it through a single MyHttpClient
 * kept in Constants.client, which is created on first use. Types that post send the paras map as a
 * form. Types that get either use a fixed page or append urlparas to the host. The body comes back
 * as a string, or as null for type 1, for any type not in the switch, or when an exception
 * escapes.
 */
package com.brabevel.http;

import com.brabevel.book.Book;
import com.brabevel.util.Constants;

import java.util.Map;

public class RequestProxy implements IRequestProxy {

	// 按请求类型访问对应的接口,返回服务器响应内容
	public String processTowordsRequest(int type, String urlparas,
			Map<String, String> paras) {
		// rst stays null unless a case assigns it; postMethod errors give an empty string instead,
		// so callers may see either.
		String rst = null;
		try {
			if (Constants.client == null) {
				Constants.client = new MyHttpClient();
			}
			switch (type) {
			// Type 1 sends nothing and returns null.
			case 1:
				break;
			case 2:
				// postMethod parses the register response's cookies for the session id and
				// toWords_sId. paras must be a mutable map, since postMethod may add session keys
				// to it; a null map makes postMethod return an empty string.
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/register.jsp", paras,
						true);
				break;
			case 3:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/twLite.jsp", paras,
						true);
				break;
			case 4:
				// Types 4 and 8 fetch the same schedule page.
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/API/schedule.jsp", true);
				break;
			case 5:
				// urlparas is a path relative to the host root, possibly with a query; types 5, 9,
				// 12, 13 and 19 all build the URL this way.
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/"
						+ urlparas, true);
				break;
			case 6:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/API/bookList.jsp", true);
				break;
			case 7:
				// urlparas is appended straight after getSoundZipUrl.jsp with no separator, so any
				// query in it must start with ?.
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/API/getSoundZipUrl.jsp"
						+ urlparas, true);
				break;
			case 8:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/API/schedule.jsp", true);
				break;
			case 9:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/"
						+ urlparas, true);
				break;
			case 11:
				rst = Constants.client.postMethod(
						"hhp://www.vocabapp.example/API/"
								+ "saveUserConfigCombination.jsp", paras, true);

				break;
			case 12:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/"
						+ urlparas, true);
				break;
				
			case 13:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/"
						+ urlparas, true);
				break;
			case 14:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/bind_user.jsp",
						paras, true);
				break;
			case 15:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example//API/get_binding_info.jsp",
						paras, true);
				break;
			case 16:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example//API/unbind_user.jsp",
						paras, true);
				break;
			case 17:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example//API/send_feed.jsp",
						paras, true);
				break;
			case 18:
				// For this login URL, postMethod leaves out the old session keys and saves the new
				// ones from the response cookies.
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/userLoginAndTowords.jsp",
						paras, true);
				break;
			case 19:
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/" + urlparas,
						true);
				break;
			case 20:
				// The book id comes from the static Book.id, not from urlparas.
				rst = Constants.client.getMethod("hhp://www.vocabapp.example/API/getWordsForOffline.jsp"
						+ "?bookId=" + Book.id, true);
				break;
			case 21:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/updateAnonymousUserInfo.jsp",
						paras, true);
				break;
			case 22:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/sms/getCode.jsp",
						paras, true);
				break;
			case 23:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/sms/getModifyPwdCode.jsp", paras, true);
				break;
			case 24:
				rst = Constants.client.postMethod("hhp://www.vocabapp.example/API/modifyPwdByPhone.jsp", paras, true);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}

}
