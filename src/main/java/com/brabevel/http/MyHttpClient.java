/*
 * Wraps the Apache HttpClient for the app's server calls: GET and form POST that return the body
 * as one string, a file download, a HEAD size probe, and client factories. Session state lives
 * outside the object. getMethod and postMethod read the session id and toWords_sId from
 * TowordsApp.dataMgr and add them to requests. The cookie header is kept in the static
 * Constants.cookieHeader and is replaced from Set-Cookie responses. Register and login POSTs also
 * parse session values out of their cookies and write them back to dataMgr, so later calls carry
 * them. Each request method builds a fresh client through createHttpClient.
 */
package com.brabevel.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.logs.TDebug;
import com.brabevel.util.Constants;
import com.brabevel.util.FileUtil;
import com.brabevel.util.SSLSocketFactoryEx;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class MyHttpClient {

	private Proxy proxy;
	private final static String USER_AGENT_VALUE = "Mozilla/5.0";
	private String cookie = null;
	
	/**
	 * Sends a GET and returns the body with line breaks removed. With keepCookie true it sends the
	 * stored cookie; with false it replaces the stored cookie from the response. The loop makes at
	 * most two attempts: only a failure inside execute retries, any other exception stops the
	 * loop, and an empty string comes back when nothing was read.
	 */
	public String getMethod(String url, boolean keepCookie) {
		url = url.trim();
		// A raw | is not legal in a java.net.URI, so it is percent-encoded before the URL reaches
		// HttpGet.
		url = url.replace("|", "%7C");
		StringBuffer SB = new StringBuffer();
		InputStream httpInputStream;
		BufferedReader httpBufferedReader;
		for (int j = 0; j < 2; j++) {
			try {
				String Jsessionid = TowordsApp.dataMgr.getJsessionId();
				String towordsSId = TowordsApp.dataMgr.getTowordsSId();
				HttpClient httpclient = createHttpClient();
				// Session parameters are added only when the static Constants.Jsessionid is set,
				// but the values written come from dataMgr.
				if (Constants.Jsessionid != null) {
					if (url.indexOf("?") > -1) {
						String baseUrl = url.substring(0, url.indexOf("?"));
						String queryString = url
								.substring(url.indexOf("?") + 1, url.length());
						// Session pairs go in front of the existing query: a/b.jsp?x=1 becomes
						// a/b.jsp?mySessionId=S&toWords_sId=T&x=1, where S and T are the dataMgr
						// values.
						url = baseUrl + "?mySessionId=" + Jsessionid
								+ "&toWords_sId=" + towordsSId + "&" + queryString;
					} else {
						url = url + "?mySessionId=" + Jsessionid
								+ "&toWords_sId=" + towordsSId;
					}
				}

				HttpGet httpget = new HttpGet(TUrl.toServer(url));
				if (keepCookie && Constants.cookieHeader != null) {
					httpget.setHeader("Cookie", Constants.cookieHeader.getValue());
				}

				HttpResponse response;
				try {
					Log.i("GET", "IN");
					response = httpclient.execute(httpget);
					// 日志中不记录带会话标识的查询参数
					int query = url.indexOf("?");
					TDebug.d("GET OK " + (query > -1 ? url.substring(0, query) : url));
				} catch (Exception e) {
					// A failed execute moves on to the next attempt; after the second failure the
					// loop ends with the buffer still empty.
					continue;
				}

				// Without keepCookie, the stored header is overwritten with the first Set-Cookie
				// of this response, which is null when the server sends none.
				if (!keepCookie) {
					Header h = response.getFirstHeader("Set-Cookie");
					Constants.cookieHeader = h;
				}

				httpInputStream = response.getEntity().getContent();
				httpBufferedReader = new BufferedReader(
						new InputStreamReader(httpInputStream, "UTF-8"), 8192);
				SB.append(readBufferedContent(httpBufferedReader));
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return SB.toString();
	}

	public String postMethod(String url, Map parameters) {
		return postMethod(url, parameters, true);
	}

	/**
	 * Posts the parameters as a UTF-8 form and returns the body joined without line breaks. The
	 * caller's map is changed in place, because session keys are added to it. Only a failed
	 * execute is retried, with two attempts at most, and two failed executes give an empty string.
	 */
	public String postMethod(String url, Map parameters, boolean keepCookie) {
		StringBuffer SB = new StringBuffer();
		for (int j = 0; j < 2; j++) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String Jsessionid = TowordsApp.dataMgr.getJsessionId();
				String towordsSId = TowordsApp.dataMgr.getTowordsSId();

				// Both ids must be non-empty; the login URL is left out so it is sent without the
				// old session keys.
				if (Jsessionid != null && !Jsessionid.equals("") && towordsSId != null
						&& !towordsSId.equals("")) {
					if (url.indexOf("hhp://www.vocabapp.example/API/userLoginAndTowords.jsp") < 0) {
						parameters.put("mySessionId", Jsessionid);
						parameters.put("toWords_sId", towordsSId);
					}
				}
				httpclient = createHttpClient();
				HttpPost httpost = new HttpPost(TUrl.toServer(url));
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (Iterator iter = parameters.entrySet().iterator(); iter
						.hasNext();) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
							.next();
					nvps.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
				httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				httpost.getParams().setParameter(ClientPNames.COOKIE_POLICY,
						CookiePolicy.BROWSER_COMPATIBILITY);

				HttpResponse response;
				try {
					response = httpclient.execute(httpost);
				} catch (Exception ee) {
					// The finally block still runs on continue, so the client of a failed attempt
					// is shut down before the retry.
					continue;
				}
				InputStream httpInputStream = response.getEntity().getContent();
				BufferedReader httpBufferedReader = new BufferedReader(
						new InputStreamReader(httpInputStream, "UTF-8"), 8192);
				SB.append(readBufferedContent(httpBufferedReader));
				// Only the first Set-Cookie header whose value contains toWords_sId replaces the
				// stored cookie; when none matches, the previous one is kept.
				Header[] headers = response.getHeaders("Set-Cookie");
				Header cookie = null;
				for (Header h : headers) {
					if (h.getValue().contains("toWords_sId")) {
						cookie = h;
						break;
					}

				}

				if (cookie != null) {
					Constants.cookieHeader = cookie;
				}

				// For register and login responses, every Set-Cookie value is split on ; and then
				// on , and each piece is checked for jsessionid and towords_sid, ignoring case.
				// Example: JSESSIONID=abc; Path=/ yields the piece JSESSIONID=abc, so abc is saved
				// as the session id. A later piece with the same name overwrites an earlier one.
				if (url.indexOf("hhp://www.vocabapp.example/API/register.jsp") > -1
						|| url.indexOf("hhp://www.vocabapp.example/API/userLoginAndTowords.jsp") > -1) {
					Header[] setCookies = response.getHeaders("Set-Cookie");
					for (int index =0 ; index < setCookies.length ; index++) {
						String headerValue = setCookies[index].getValue();
						String[] cookievalues = headerValue.split(";");
						for (int i1 = 0; i1 < cookievalues.length; i1++) {

							if (cookievalues[i1] != null
									&& cookievalues[i1].indexOf(",") > -1) {

								String[] cookieParts = cookievalues[i1]
										.split(",");
								for (int a = 0; a < cookieParts.length; a++) {
									String id = getCookieValue("jsessionid",
											cookieParts[a]);
									String sid = getCookieValue("towords_sid",
											cookieParts[a]);
									if (id != null) {
										TowordsApp.dataMgr.setJsessionId(id);
									}
									if (sid != null) {
										TowordsApp.dataMgr.setTowordsSId(sid);
									}
								}
							} else {
								String id = getCookieValue("jsessionid", cookievalues[i1]);
								String sid = getCookieValue("towords_sid",
										cookievalues[i1]);
								if (id != null) {
									TowordsApp.dataMgr.setJsessionId(id);
								}
								if (sid != null) {
									TowordsApp.dataMgr.setTowordsSId(sid);
								}

							}

						}

					}

				}

				break;
			} catch (Exception e) {
				// Any error outside execute, such as one while reading the body, ends the call
				// with an empty string instead of a retry.
				e.printStackTrace();
				// 发生异常
				return "";
			} finally {
				// 关闭连接,释放资源
				httpclient.getConnectionManager().shutdown();
			}
		}
		if (SB.toString() != null) {
			TDebug.d("POST result:" + url);
		}
		return SB.toString();
	}

	/**
	 * Reads the whole entity as bytes, inflates it when Content-Encoding names gzip, and decodes
	 * it as UTF-8, so line breaks are kept. An IOException or IllegalStateException leaves the
	 * result as an empty string, since the result is only assigned after the full read.
	 */
	public static String readHttpResponse(HttpResponse response) {
		String result = "";
		HttpEntity entity = response.getEntity();

		try {
			InputStream inputStream = entity.getContent();

			ByteArrayOutputStream content = new ByteArrayOutputStream();

			// Read response into a buffered stream
			byte[] sBuffer = new byte[512];

			
			Header contentEncoding = response
					.getFirstHeader("Content-Encoding");
			if (contentEncoding != null 
					&& contentEncoding.getValue().toLowerCase()
							.indexOf("gzip") > -1) {   //如果采用的是gzip压缩是需要解压数据才行，否则数据会显示为乱码
				inputStream = new GZIPInputStream(inputStream);
							
			}

			int readBytes = 0;
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}

			// Return result from buffered stream
			result = new String(content.toByteArray(), "UTF-8");

		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Parses one name=value piece: the text before the first = is the trimmed key, and the text
	 * between the first and second = is the trimmed value. The value is returned only when the key
	 * equals name, ignoring case, so JSESSIONID=abc gives abc for jsessionid. A piece without =
	 * gives an empty value, and a=b=c gives b.
	 */
	private String getCookieValue(String name, String cookieString) {
		try {
			String[] keyPair = cookieString.split("=");
			String key = keyPair[0].trim();
			String value = "";
			if (keyPair.length > 1) {
				value = keyPair[1].trim();
			}

			if (key.equalsIgnoreCase(name)) {
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sets the Mozilla/5.0 User-Agent on the given connection; a null connection is ignored.
	 */
	private void settingHttpRequestHeader(HttpURLConnection httpURLConnection) {
		if (httpURLConnection != null) {
			// User-Agent
			httpURLConnection.setRequestProperty("User-Agent",
					USER_AGENT_VALUE);
		}
	}

	// 读取HTTP请求返回结果
	// bufferedReader:BufferedReader对象
	// 返回返回的内容
	private String readBufferedContent(BufferedReader bufferedReader) {
		// Lines are appended without separators, so a body of a, newline, b comes back as ab. A
		// null reader gives null, and an IOException part way through discards what was read and
		// also gives null.
		String http_response = null;
		if (bufferedReader != null) {
			StringBuffer SB = new StringBuffer();
			String http_response_temp;
			try {
				while ((http_response_temp = bufferedReader.readLine()) != null) {
					SB.append(http_response_temp);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return http_response;
			}
			http_response = SB.toString();
		}
		return http_response;
	}

	// 创建连接和读取超时均为30秒的HttpClient对象
	public static HttpClient createHttpClient() {
		// Each call makes a new DefaultHttpClient with its own connection manager, so no
		// connections are shared between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return httpClient;
	}

	/**
	 * Downloads url to localfile, encoding spaces as %20 and sending the stored cookie if there is
	 * one. A connect timeout returns quietly, and a status other than 200 or an empty entity
	 * writes nothing. Other errors are thrown to the caller. Missing parent directories are
	 * created before the body is copied in 1024-byte chunks.
	 */
	public static void download(String url, String localfile) throws Exception {
		HttpClient httpClient = MyHttpClient.createHttpClient();
		HttpGet httpget = new HttpGet(
			TUrl.toServer(url.replace(" ", "%20")));
		if (Constants.cookieHeader != null) {
			httpget.addHeader("Cookie",
					Constants.cookieHeader.getValue());
		}
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpget);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return;
		}

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				FileUtil.hideAudioFiles();
				File storeFile = new File(localfile);
				if (!storeFile.getParentFile().exists()) {
					storeFile.getParentFile().mkdirs();
				}
				FileOutputStream output = new FileOutputStream(storeFile);
				InputStream input = entity.getContent();
				byte b[] = new byte[1024];
				int j = 0;
				while ((j = input.read(b)) != -1) {
					output.write(b, 0, j);
				}
				output.flush();
				output.close();
				entity.consumeContent();
			}
		}
	}

	/**
	 * Sends one message whose Bundle holds p under the key total; a null handler sends nothing.
	 */
	private static void publishProgress(Handler mHandler, int p) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", p);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns the Content-Length of a HEAD request. It returns -1 when the header is missing, the
	 * status is not 200, the value is not an int, or the request fails. Example: Content-Length
	 * 2048 returns 2048.
	 */
	public static int getRemoteFileSize(String filePath) {
		int size = -1;
		try {
			HttpClient httpClient = MyHttpClient.createHttpClient();
			size = getDownloadFileSize(httpClient, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 调用该方法请确保参数fileUrl不为空
	 * */
	private static int getDownloadFileSize(HttpClient httpClient, String fileUrl)
			throws Exception {
		int fileSize = -1;
		// Only headers are fetched, and abort afterwards releases the connection.
		HttpHead httpHead = new HttpHead(TUrl.toServer(fileUrl));
		HttpResponse response = httpClient.execute(httpHead);
		int statusCode = response.getStatusLine().getStatusCode();
		// 请求成功
		if (statusCode == HttpStatus.SC_OK) {
			Header[] arr = response.getHeaders("Content-Length");
			if (arr.length > 0) {
				fileSize = Integer.valueOf(arr[0].getValue());
			}
		} else {
			// 资源不存在
			throw new Exception("资源不存在!");
		}
		httpHead.abort();
		return fileSize;
	}

	/**
	 * Builds a client whose https scheme on port 443 uses SSLSocketFactoryEx over an empty
	 * KeyStore, with plain http on port 80. It sets HTTP/1.1 and a UTF-8 content charset and pools
	 * connections with a thread-safe connection manager. Any exception while building falls back
	 * to a plain DefaultHttpClient.
	 */
	public static org.apache.http.client.HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}
}
