/*
 * Static helpers that subclasses combine to build requests and read replies. asMap collects
 * parameters in order. getMultiPart writes one text field, and the caller adds the file part and
 * the closing boundary. close swallows errors so finally blocks can call it on streams that may be
 * null. toString, profileResp and toUrl read the whole reply as UTF-8 before looking at it.
 */
package com.htc.htctwitter.misc;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the clients of the Twitter API and of the photo hosts share: request parameters, multipart
 * bodies, Basic authentication and reading replies.
 */
public class HttpTransport {
    /** The tag of the picture link in a photo host's upload reply. */
    protected static final String IMAGE_LINK = "mediaurl";

    /** A mutable map of the given name, value pairs, in their order. */
    protected static Map<String, String> asMap(String... keyValuePairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // A trailing key without a value is dropped, so three arguments give one pair. A repeated
        // key keeps its last value but stays in its first position.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return map;
    }

    /** One form field of a multipart/form-data body. */
    protected static String getMultiPart(String name, String value, String boundary) {
        // The value is written as is, followed by CRLF, and the caller ends the body with the
        // closing boundary line.
        return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value
                + "\r\n";
    }

    protected static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The whole stream as UTF-8 text. */
    protected static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until read returns -1, holding the whole reply in memory.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The reply to a profile picture upload. */
    protected static String profileResp(InputStream in) throws IOException {
        return toString(in);
    }

    /** The text of the first element named tag in an upload reply, or null. */
    protected static String toUrl(InputStream in, String tag) throws IOException {
        // Non-greedy and without DOTALL, so the first element opened and closed on one line is
        // taken: "<mediaurl>a</mediaurl>" gives "a".
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(toString(in));
        return m.find() ? m.group(1) : null;
    }

    protected static void setBasicAuthentication(String user, String password, HttpURLConnection connection) {
        // NO_WRAP keeps the header on one line; the user and password bytes use the platform
        // charset.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
    }
}
