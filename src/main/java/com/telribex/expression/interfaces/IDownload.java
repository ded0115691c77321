/*
 * Callback for a file download ending in completion or failure.
 */
package com.telribex.expression.interfaces;

/**
 * 文件下载回调接口
 */
public interface IDownload {
    void complete();

    void failure();
}
