/*
 * Three decoding modes, each carrying an integer kept in nativeInt.
 */
package com.telribex.expression.gif;

public enum GifImageType {
	WAIT_FINISH (0),
	SYNC_DECODER (1),
	COVER (2);
	GifImageType(int i) {
		nativeInt = i;
	}
	final int nativeInt;
}
