/*
 * Logging hooks with empty bodies, so every message is discarded.
 */
package com.telribex.expression.utils;

public class LogUtils {

	public static void v(String tag, String msg) {
	}
	
	public static void e(String tag, String msg) {
	}
}
