/*
 * Checks HttpUtils' request helpers: the codes they return for mismatched name and value arrays,
 * null when no server listens, and what a GET sends.
 */
package com.telribex.expression.utils;

import com.telribex.expression.Harness;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HttpUtilsTest extends Harness {

    @Test
    public void mismatchedParametersAreRefusedAndAnUnreachableServerGivesNull() throws Exception {
        String url = server.url();
        // Empty arrays give "-2"; arrays of different lengths (1 against 2, or 2 against 1) give
        // "-3", for both methods.
        assertEquals("-2", HttpUtils.postMethod(url, new String[0], new String[0]));
        assertEquals("-3", HttpUtils.postMethod(url, new String[] { "f" }, new String[] { "version", "{}" }));
        assertEquals("-2", HttpUtils.getMethod(url, new String[0], new String[0]));
        assertEquals("-3", HttpUtils.getMethod(url, new String[] { "f", "body" }, new String[] { "version" }));
        int closed;
        // Binding and then closing a socket yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNull(HttpUtils.postMethod("http://127.0.0.1:" + closed + "/", new String[] { "f" }, new String[] { "version" }));
    }

    @Test
    public void getMethodSendsAGetWithItsValuesEncoded() throws Exception {
        List<String> requests = answerEveryCallWith("ok");
        // The reply comes back with the line separator appended.
        assertEquals("ok" + System.getProperty("line.separator"), HttpUtils.getMethod(ExpressionApplication.url,
                new String[] { "f", "body" }, new String[] { "search", "{\"keyword\":\"小猫 & 小狗=\"}" }));
        // The server sees the JSON value whole, so its space, & and = were encoded rather than
        // splitting the query.
        assertEquals("GET f=search&body={\"keyword\":\"小猫 & 小狗=\"} ", requests.get(0));
    }
}
