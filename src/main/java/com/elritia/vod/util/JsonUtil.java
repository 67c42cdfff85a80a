/*
 * Decides whether fastjson parses text into an object or an array; scalars such as a bare number
 * or quoted string, and parse errors, return false.
 */
package com.elritia.vod.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

	/** 文本是否为JSON对象或数组（包括"[]"），null、""、"null"及非法文本为false **/
	public static boolean isValidateJson(String text) {
		if (text == null) {
			return false;
		}
		try {
			Object obj = JSON.parse(text);
			return obj instanceof com.alibaba.fastjson.JSONObject
					|| obj instanceof com.alibaba.fastjson.JSONArray;
		} catch (Exception e) {
			return false;
		}
	}
}
