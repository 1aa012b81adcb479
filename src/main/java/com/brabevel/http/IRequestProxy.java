/*
 * Declares one call that sends a typed server request and returns its text.
 */
package com.brabevel.http;

import java.util.Map;

public interface IRequestProxy {
	public String processTowordsRequest(int type, String urlparas,
			Map<String, String> paras);
}
