/*
 * Holds the access token and secret set by setSignature and builds a fresh Authorization value per
 * request. getAuthHeader gathers the oauth_ fields and merges them with the request parameters in
 * sorted order. It signs the base string of method, URL and parameters with HMAC-SHA1. It then
 * returns only the oauth_ fields, signature included, quoted and comma-separated. A cleared or
 * empty token leaves out oauth_token and signs with an empty token secret.
 */
package com.htc.htctwitter.misc;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with OAuth 1.0a, HMAC-SHA1 (RFC 5849). Without a token it signs with the
 * consumer alone, as the xAuth login needs.
 */
public class OAuthFactory {
    /** The application's registration with the service; the code names none. */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static final SecureRandom RANDOM = new SecureRandom();

    private String token;

    private String tokenSecret;

    public void setSignature(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public void clearToken() {
        setSignature(null, null);
    }

    public boolean hasAuth() {
        return token != null && token.length() > 0;
    }

    /**
     * The Authorization value for a request: params are all its parameters, url has no query.
     */
    public String getAuthHeader(Map<String, String> params, String method, String url) {
        // TreeMap keeps the keys sorted, which the base string needs and which also orders the
        // header fields.
        Map<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", CONSUMER_KEY);
        // A random nonce and the time in whole seconds make each signature unique.
        oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        if (hasAuth()) {
            oauth.put("oauth_token", token);
        }
        // Request parameters enter the base string but not the header; on a name clash, the oauth_
        // value wins because it is put last.
        Map<String, String> all = new TreeMap<String, String>(params);
        all.putAll(oauth);
        // Example: a GET with no parameters gives "GET&" plus the encoded URL, then "&" plus the
        // oauth_ pairs joined by "&" and encoded a second time.
        String base = method.toUpperCase() + "&" + Signature.encode(url) + "&"
                + Signature.encode(Signature.encodeParameters(all, "&", false));
        // The signing key is the two encoded secrets joined by "&"; without a token it simply ends
        // in "&".
        String key = Signature.encode(CONSUMER_SECRET) + "&" + Signature.encode(hasAuth() ? tokenSecret : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return "OAuth " + Signature.encodeParameters(oauth, ",", true);
    }
}
