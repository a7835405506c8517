/*
 * encode fixes the places where URLEncoder's form encoding differs from OAuth percent encoding.
 * encodeParameters joins entries in the map's own iteration order, so OAuthFactory passes sorted
 * maps.
 */
package com.htc.htctwitter.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * OAuth parameter encoding (RFC 5849 3.6): unreserved characters stay, every other byte of the
 * UTF-8 form becomes %XX.
 */
public class Signature {
    public static String encode(String value) {
        try {
            // URLEncoder writes a space as + (a literal + is already %2B), leaves * bare and
            // escapes ~, and these replaces undo that: "a b*~" becomes "a%20b%2A~". Null is
            // encoded as empty.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20")
                    .replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the encoded pairs as k=v (or k="v" when quote is set) with the separator between them.
     */
    public static String encodeParameters(Map<String, String> params, String separator, boolean quote) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The separator goes only between entries, so an empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(encode(e.getKey())).append('=');
            sb.append(quote ? "\"" + encode(e.getValue()) + "\"" : encode(e.getValue()));
        }
        return sb.toString();
    }
}
