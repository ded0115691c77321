/*
 * Builds a JSON request body in one static Params object shared by all callers. setParams and
 * setClient or setDefaultClient each replace one part, then create serializes the whole object
 * with fastjson.
 */
package com.telribex.expression.utils;

import com.alibaba.fastjson.JSON;
import com.telribex.expression.data.Params;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryGenerateParams {
	
	private static Params params = new Params();
	private static Map<String, Object> map;
	
	// 将各个参数放入params对象中
	public static void setParams(String[] names, Object[] values) {
		map = new HashMap<String, Object>();
		if (names != null) {
			// Loops over values' length; names must have at least as many entries or this throws.
			for (int i = 0; i < values.length; i++) {
				map.put(names[i], values[i]);
			}
		}
		params.setParam(map);
	}

	// 将客户端的参数放入params对象中
	public static void setClient(String[] names, String[] values) {
		map = new HashMap<String, Object>();
		if (names != null) {
			// The same rule as setParams holds: names needs at least as many entries as values.
			for (int i = 0; i < values.length; i++) {
				map.put(names[i], values[i]);
			}
		}
		params.setClient(map);
	}

	// 设置默认客户端用户
	public static void setDefaultClient() {
		map = new HashMap<String, Object>();
		map.put("type", "android");
		// Client identity comes from static fields on ExpressionApplication, read at call time.
		map.put("uuid", ExpressionApplication.imei);
		map.put("osVersion", ExpressionApplication.osVersion);
		map.put("clientVersion", ExpressionApplication.clientVersion);
		params.setClient(map);
	}

	// 生成post json并返回
	public static String create() {
		return JSON.toJSONString(params);
	}
}
