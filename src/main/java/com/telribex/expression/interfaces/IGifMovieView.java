/*
 * Passes a width and the raw GIF bytes back in one call.
 */
package com.telribex.expression.interfaces;

/**
 * GifMovieView接口 ， 当MovieView初始化完成后回调
 */
public interface IGifMovieView {
    void complete(int width, byte[] gif);
}
