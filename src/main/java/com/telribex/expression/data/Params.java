/*
 * Request body made of two maps: param carries one call's arguments and client carries client
 * information, both kept by reference.
 */
package com.telribex.expression.data;

import java.util.Map;

/**
 * 请求体：param是本次调用的参数，client是客户端信息
 */
public class Params {
	private Map<String, Object> param;
	private Map<String, Object> client;

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

	public Map<String, Object> getClient() {
		return client;
	}

	public void setClient(Map<String, Object> client) {
		this.client = client;
	}
}
