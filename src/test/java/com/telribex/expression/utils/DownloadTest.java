/*
 * Drives Download end to end through the Harness: each test starts MainActivity, hands Download a
 * URL and a map with the package's id (and name), then waits for its listener to report. The first
 * test serves zips from a local HttpServer and checks the DownloadDB rows and the files under the
 * biaoqingji folder on external storage. The second points at a path on the harness server and
 * checks that failure is reported and no row is stored.
 */
package com.telribex.expression.utils;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.telribex.expression.Harness;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.interfaces.IDownload;
import com.telribex.expression.main.MainActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadTest extends Harness {

    /**
     * Builds an in-memory zip whose entries are the given names, each holding its own name as
     * UTF-8 bytes; a name ending in a slash is a directory entry.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are written in GBK rather than ZipOutputStream's UTF-8 default, so the paths
        // asserted below hold only if the unpacking reads the names as GBK.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Downloads the zip as package 7 and gives the rows stored then. */
    private static List<DownloadDB> download(MainActivity ma, byte[] zip) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the download URL is
        // built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Giving the exact length sets Content-Length to the zip's size; a 0 here would make
            // the reply chunked.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        http.start();
        Map<String, String> map = new HashMap<>();
        map.put("id", "7");
        map.put("name", "表情七");
        // Only complete() sets this flag; failure() is empty, so a failed download never sets it.
        AtomicBoolean done = new AtomicBoolean();
        Download download = new Download();
        download.setListeners(new IDownload() {
            @Override
            public void complete() {
                done.set(true);
            }

            @Override
            public void failure() {
            }
        });
        download.download(ma, "http://127.0.0.1:" + http.getAddress().getPort() + "/7.zip", map);
        waitFor(done::get);
        // The server is stopped only after the listener has reported completion.
        http.stop(0);
        return downloads();
    }

    @Test
    public void aPackageIsUnpackedWithItsCoverAndStoredOnce() throws Exception {
        MainActivity ma = start(MainActivity.class);
        File root = new File(Environment.getExternalStorageDirectory(), "biaoqingji");
        // Three files sit in 开心/ beside its directory entry, while ../outside.png names a path
        // that climbs out of the folder being unpacked into.
        List<DownloadDB> rows = download(ma, zip("开心/", "开心/001.png", "开心/fm.png", "开心/ab.png", "../outside.png"));
        assertEquals(1, rows.size());
        // The stored image is fm.png, not the first file 001.png.
        assertEquals(root + "/开心/fm.png", rows.get(0).getImgurl());
        assertEquals(root + "/开心/", rows.get(0).getPath());
        assertEquals("表情七", rows.get(0).getName());
        // The three are 001.png, fm.png and ab.png; the directory entry adds no file.
        assertEquals(3, new File(root, "开心").listFiles().length);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.png").exists());
        assertFalse(new File(root, "7.zip").exists());

        // A second zip under the same id 7 still leaves a single row, now pointing at the new
        // folder's cd.png.
        rows = download(ma, zip("难过/", "难过/001.png", "难过/cd.png"));
        assertEquals(1, rows.size());
        // The row's imgID is the "id" value from the map.
        assertEquals("7", rows.get(0).getImgID());
        assertEquals(root + "/难过/cd.png", rows.get(0).getImgurl());
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        MainActivity ma = start(MainActivity.class);
        AtomicBoolean failed = new AtomicBoolean();
        Download download = new Download();
        download.setListeners(new IDownload() {
            @Override
            public void complete() {
            }

            @Override
            public void failure() {
                failed.set(true);
            }
        });
        Map<String, String> map = new HashMap<>();
        map.put("id", "8");
        // Nothing in this test serves this path, and the test expects Download to report failure
        // for it.
        download.download(ma, server.url() + "zip/999.zip", map);
        waitFor(failed::get);
        // A failed download stores no row.
        assertTrue(downloads().isEmpty());
    }
}
