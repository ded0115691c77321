/*
 * Builds a JSON request body by filling one static Params object with a param map and a client
 * map, then serializing it with fastjson. The state is static and shared by all callers, so each
 * setter call replaces what the previous call set, and create serializes whatever was set last.
 */
package com.telribex.expression.utils;

import com.alibaba.fastjson.JSON;
import com.telribex.expression.data.Params;

import java.util.HashMap;
import java.util.Map;

public class GenerateParams {
	private static Params params = new Params();
	private static Map<String, Object> map;

	public static void setParams(String[] names, Object[] objs) {
		map = new HashMap<String, Object>();
		if (names != null) {
			// The loop runs over objs.length, so names must have at least as many entries. A null
			// names array gives an empty map.
			for (int i = 0; i < objs.length; i++) {
				map.put(names[i], objs[i]);
			}
		}
		params.setParam(map);
	}

	public static void setClient(String[] names, String[] values) {
		map = new HashMap<String, Object>();
		if (names != null) {
			for (int i = 0; i < values.length; i++) {
				map.put(names[i], values[i]);
			}
		}
		params.setClient(map);
	}
	
	public static void setDefaultClient() {
		map = new HashMap<String, Object>();
		// The default client identifiers come from static fields on ExpressionApplication.
		map.put("type", "android");
		map.put("uuid", ExpressionApplication.imei);
		map.put("osVersion", ExpressionApplication.osVersion);
		map.put("clientVersion", ExpressionApplication.clientVersion);
		params.setClient(map);
	}
	
	public static String create() {
		return JSON.toJSONString(params);
	}
	
}
