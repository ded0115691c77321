/*
 * Single callback asking for a redraw and returning an int result.
 */
package com.telribex.expression.gif;

public interface GifReDraw {
	public int reDraw();
}
