/*
 * Fetches a URL with a GET and returns the whole body as a string, closing the stream and
 * disconnecting even when the request fails.
 */
package com.htc.sync.provider.weather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GETs. */
public class HttpURLConnectionHelper {
    /**
     * The body that a GET of the URL answers, read in the given charset; an error status, a
     * timeout (in milliseconds) or a failed connection is an IOException.
     */
    public static String getText(String url, String charset, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both timeouts are set before getInputStream, which is the call that actually
            // connects.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream; the whole body is held in
                // memory.
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException.
            return body.toString(charset);
        } finally {
            // Disconnecting in finally frees the connection on success and on every exception.
            connection.disconnect();
        }
    }
}
