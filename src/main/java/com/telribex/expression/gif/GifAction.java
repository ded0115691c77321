/*
 * Callback for decoder results, reported as one of four return codes, and loop end.
 */
package com.telribex.expression.gif;

public interface GifAction {

	public static final int RETURN_FIRST = 1;
	public static final int RETURN_FINISH = 2;
	public static final int RETURN_CACHE_FINISH = 3;
	public static final int RETURN_ERROR = 4;
	
	void parseReturn(int ret);
	void loopEnd();
}
