/*
 * Fetches the raw bytes at a URL by reading the connection's content stream into memory, and
 * returns null if any step fails.
 */
package com.telribex.expression.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadGifUtils {
    private static final String TAG = "DownloadGifUtils";

    /**
     * For an http URL, getContent performs a plain GET. The cast assumes the content is a stream.
     * Any exception, including a failed cast, is logged and leaves the result null.
     */
    public static byte[] postMethod(String uri) {
        byte[] info = null;
        InputStream is;
        try {
            URL url = new URL(uri);
            is = (InputStream) url.getContent();
            info = InputStreamToByte(is);
            is.close();
        } catch (Exception e) {
            Log.v(TAG, "e = " + e.toString());
        }
        return info;
    }

    public static byte[] InputStreamToByte(InputStream is) {
        byte[] bytes;
        int ch;
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        try {
            // Reads one byte per call until end of stream (-1), so the whole body is held in
            // memory. An IOException makes the method return null.
            while ((ch = is.read()) != -1) {
                bytestream.write(ch);
            }
            bytes = bytestream.toByteArray();
            bytestream.close();
            return bytes;
        } catch (IOException e) {
            LogUtils.v(TAG, "IOException = " + e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
