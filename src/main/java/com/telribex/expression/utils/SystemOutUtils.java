/*
 * Print hook with an empty body; any message passed is ignored.
 */
package com.telribex.expression.utils;

public class SystemOutUtils {
	public static void println(Object msg) {
	}
}
