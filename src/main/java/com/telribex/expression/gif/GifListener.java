/*
 * Callback for GIF end status and current frame, with three reporting-mode constants.
 */
package com.telribex.expression.gif;

public interface GifListener {

	static final int LOOP_ONLY = 1;
	static final int FRAME_COUNT_ONLY = 2;
	static final int LOOP_AND_FRAME_COUNT = 3;
	
	public void gifEnd(int status);
	
	public void frameCount(int currentFrame);
}
