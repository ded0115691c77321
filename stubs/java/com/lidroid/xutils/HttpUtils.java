// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: a file download over HTTP on
// a background thread, its callbacks posted to the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Downloads url into target. With autoResume a partial target is continued from its length.
     * autoRename would take the server's file name; the target's own name is always kept here.
     */
    public void download(final String url, final String target, final boolean autoResume,
            boolean autoRename, final RequestCallBack<File> callBack) {
        callBack.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    file.getParentFile().mkdirs();
                    long done = autoResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (done > 0) {
                        conn.setRequestProperty("Range", "bytes=" + done + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new HttpException("HTTP " + code);
                    }
                    if (code == HttpURLConnection.HTTP_OK) {
                        done = 0;
                    }
                    final long total = done + conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, done > 0);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        final long current = done;
                        // This stub posts onLoading for every chunk read, while xUtils throttles
                        // progress calls to the callback's rate.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onLoading(total, current, false);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpException error = e instanceof HttpException
                                    ? (HttpException) e : new HttpException(e.toString());
                            callBack.onFailure(error, error.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
