/*
 * Wraps a set of Twitter REST endpoints around one static Apache HttpClient and turns the JSON
 * replies into the nested Tweet, DirectMessage, User and Trend types. Each public endpoint method
 * builds a URL from TWITTER_HOSTNAME and calls apiGet or apiPost. Both lead into apiReguest, which
 * merges query-string parameters into the parameter map, signs the request through mAuthFactory
 * when asked, runs it and reads the body with getResponse. The retrying apiGet variants catch a
 * failure, pause and call once more, unless cancelUpdate has set userCancel. Every constructor
 * calls initHttpClient first so the shared client exists, and abortableRequest links a running
 * request to cancelUpdate.
 */
package com.htc.htctwitter.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps around a subset of Twitter's REST APIs.
 * 
 */
public final class TwitterApiWrapper extends HttpTransport {
    /**
     * the limit of http entity as payload size
     */
    public static final int ENTITY_LIMIT = 512000;

    /**
     * @param entity
     * @return response
     */
    private String getResponse(HttpEntity entity)
            throws UnsupportedEncodingException, IllegalStateException, IOException {
        // Reads the whole entity body as a string. A positive declared length sizes both the
        // StringBuffer and the char array, and the body is decoded as UTF-8. A length of 0, or -1
        // when the server sends no length, takes the writeTo branch instead. The int cast is
        // applied only to lengths that apiReguest has already checked against ENTITY_LIMIT.
        int len = (int)entity.getContentLength();
        String ret;
        if (len >= 1) {
            StringBuffer stringBuffer = new StringBuffer(len);
            InputStreamReader inputStreamReader;
            // Only a Content-Encoding value of exactly "gzip" is unzipped. Any other value, or no
            // header at all, is decoded straight from the raw content stream.
            if (null != entity.getContentEncoding()
                    && entity.getContentEncoding().getValue().equals("gzip")) {
                inputStreamReader = new InputStreamReader(new GZIPInputStream(entity.getContent()),
                        "UTF-8");
            }
            else {
                inputStreamReader = new InputStreamReader(entity.getContent(), "UTF-8");
            }
            char[] buff = new char[len];
            int cnt;
            // Each read fills at most len - 1 chars of buff. The chunks are appended in arrival
            // order until read reports no more data.
            while ((cnt = inputStreamReader.read(buff, 0, len - 1)) > 0) {
                stringBuffer.append(buff, 0, cnt);
            }
            ret = stringBuffer.toString();
            // Closing the reader also closes the entity content stream under it, which lets the
            // connection go back to the pool.
            inputStreamReader.close();
        }
        else { // no content length
            // With no declared length, the whole body is buffered in memory by writeTo.
            // ByteArrayOutputStream.toString() decodes it with the platform default charset rather
            // than the explicit UTF-8 used in the other branch.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            entity.writeTo(outputStream);
            ret = outputStream.toString();
        }
        return ret;
    }

    /**
     * Aborts the request that apiReguest stored most recently. The execute() call blocked on it
     * then ends with an IOException, which apiReguest turns into a TwitterException. userCancel is
     * set before the abort so the retrying apiGet variants rethrow that exception instead of
     * trying again. Nothing happens when no request has been started yet.
     */
    public void cancelUpdate() {
        if (abortableRequest != null) {
            Log.d(TAG, "abort!!");
            userCancel = true;
            abortableRequest.abort();
        }
    }

    /**
     * set when the user cancels a request
     */
    boolean userCancel;

    /**
     * a uri request, supporting abort
     */
    AbortableHttpRequest abortableRequest;

    /**
     * Exchanges the stored username and password for an OAuth token pair through the xAuth
     * client_auth mode. The request always goes to the HTTPS host, whatever enableSSL says. The
     * stored token is cleared before the request is built, because the same factory produces this
     * call's Authorization header. Returns null only when the body equals the exact rejection
     * text. Otherwise it returns a Bundle of the reply's key/value pairs.
     */
    public Bundle verifyLogin() throws TwitterException {

        mAuthFactory.clearToken();
        Bundle ret = null;

        Map<String, String> vars = asMap("x_auth_username", name, "x_auth_password", password,
                "x_auth_mode", "client_auth");

        // With authenticate true, apiReguest feeds these parameters into the signed header. It
        // also appends them to the URL as a query string, because apiReguest sends every parameter
        // that way, even for POST.
        Response resp = apiPost(TWITTER_SSL_HOSTNAME + "/oauth/access_token", true, vars);

        /*
         * return value: oauth_token= &oauth_token_secret=
         */
        if (resp.response.equals("Invalid user name or password")) {
            ret = null;
        }
        else {
            // The reply is form-encoded. For example, "oauth_token=abc&oauth_token_secret=def"
            // becomes two Bundle entries, oauth_token=abc and oauth_token_secret=def.
            String[] value = resp.response.split("&");

            ret = new Bundle();
            for (String s : value) {
                String[] keyValue = s.split("=");
                // Only a piece that splits into exactly two parts is kept. "flag" and "k=v=w" are
                // skipped, and so is "k=", because split drops the trailing empty part.
                if (keyValue.length == 2) {
                    String paName = keyValue[0];
                    String pvalue = keyValue[1];
                    ret.putString(paName, pvalue);
                }
            }
        }

        return ret;
    }

    /**
     * @param screenName user screen name
     * @param users Caution: users must not be null
     * @return the result user or null
     */
    public static User getUser(String screenName, List<User> users) {
        // Linear scan that returns the first user whose screenName equals screenName exactly, case
        // included. It returns null when nothing matches or the list is empty. The assert is
        // checked only when assertions are enabled; otherwise a null list fails at the loop.
        assert screenName != null && users != null;
        User user = null;
        for (User u : users) {
            if (screenName.equals(u.screenName)) {
                user = u;
                break;
            }
        }
        return user;
    }

    /**
     * Returns the value under key in its string form, so a JSON number 12 becomes "12". Returns
     * null when the key is absent. For an explicit JSON null, opt returns JSONObject.NULL, whose
     * toString is "null", so that case yields the four-letter string rather than null.
     */
    protected static String jsonGet(String key, JSONObject json) {
        Object val = json.opt(key);
        String ret = null;
        if (val != null) {
            ret = val.toString();
        }
        return ret;
    }

    /**
     * Parses uri into a java.net.URI and returns null instead of throwing when the syntax is
     * invalid, so User fields built through it may be null. A null argument is not caught here,
     * which is why the JSON-based User constructor checks for null before calling.
     */
    private static URI URI(String uri) {
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException ignored) {

        }
        return u;
    }

    /**
     * The default Twitter API hostname.
     */
    private static final String TWITTER_NO_SSL_HOSTNAME = "http://api.twitter.com";

    /**
     * HTTPS base that verifyLogin uses whatever the SSL flag says. It is also the value
     * TWITTER_HOSTNAME starts from when SSL is enabled.
     */
    private static final String TWITTER_SSL_HOSTNAME = "https://api.twitter.com";

    /**
     * Log tag shared with the nested parser classes.
     */
    static final String TAG = "Twitter";

    /**
     * Base URL for the instance's endpoint calls. The constructors set it from the SSL flag and an
     * optional custom host. getRateLimitStatus and getRateLimitStatusUncaught inspect its text to
     * tell the public service from a custom server.
     */
    private String TWITTER_HOSTNAME = TWITTER_NO_SSL_HOSTNAME;

    /**
     * One client for every instance and thread. initHttpClient builds it once and it is never
     * replaced, so its pool, timeouts and schemes apply to all wrappers.
     */
    static DefaultHttpClient httpClient = null;

    /**
     * Hostname verifier that applies AbstractVerifier's standard name checks in non-strict mode.
     */
    public class MyHostnameVerfier extends AbstractVerifier {

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            // strict=false selects AbstractVerifier's lenient wildcard matching. This is the same
            // mode the library's browser-compatible verifier uses.
            verify(host, cns, subjectAlts, false);
        }
    }

    /**
     * Sent only in verifyLogin's xAuth exchange. getUserTimeline also treats a non-null password
     * as the signal to sign its request.
     */
    private final String password;

    /**
     * Holds the OAuth token and secret and produces every signed Authorization header. The
     * TwitterAccount constructor and setAuth load it, and verifyLogin clears it.
     */
    final OAuthFactory mAuthFactory;

    /**
     * Returns the constructor's username. getFavorites puts it in the URL path, and getUserId
     * looks it up through show.
     */
    public String getName() {
        return name;
    }

    public final String name;

    /**
     * Applied by initHttpClient to the shared client and by updateProfileImage to its own
     * HttpURLConnection. 50 * 1000 is 50 seconds.
     */
    private static final int connectTimeOutMilliSecs = 50 * 1000;

    /**
     * Read (socket) timeout, also 50 seconds. It is used in the same two places as the connect
     * timeout.
     */
    private static final int timeOutMilliSecs = 50 * 1000;

    /**
     * Records the flag passed in. The actual host choice is made once, in the constructors.
     */
    private final boolean enableSSL;

    /**
     * Captures the src value of an img tag whose URL contains "twimg". For example, <img alt="x"
     * src="a/twimg/b.png" /> gives a/twimg/b.png. Because both .* parts are greedy, the capture
     * runs to the last quote on the line that still lets the match succeed.
     */
    final Pattern profilePattern = Pattern.compile("<img.*src=\"(.*twimg.*)\"");

    /**
     * TwitterApiWrapper prepares account username and password
     * 
     * @param name username
     * @param password password
     * @param enableSSl use https for the API host
     */
    public TwitterApiWrapper(String name, String password, boolean enableSSl) {
        // Must run before any request: it creates the static client on first construction and
        // returns at once afterwards.
        initHttpClient();
        this.name = name;
        this.password = password;
        this.enableSSL = enableSSl;
        mAuthFactory = new OAuthFactory();
        // Picks the base host from the SSL flag. The four-argument constructor overwrites this
        // choice right after the call.
        if (enableSSl) {
            TWITTER_HOSTNAME = TWITTER_SSL_HOSTNAME;
        }
        else {
            TWITTER_HOSTNAME = TWITTER_NO_SSL_HOSTNAME;
        }
    }

    public TwitterApiWrapper(String name, String password, boolean enableSSl, String apiBaseUrl) {
        this(name, password, enableSSl);
        if (enableSSl) {
            TWITTER_HOSTNAME = "https://" + apiBaseUrl;
        }
        else {
            TWITTER_HOSTNAME = "http://" + apiBaseUrl;
        }
    }

    /**
     * Builds a wrapper from a stored account. The account's OAuth token and secret are installed
     * only when both are non-empty; otherwise signed calls have no user token until setAuth is
     * called.
     */
    public TwitterApiWrapper(TwitterAccount account) {
        this(account.getUsername(), account.getPassword(), account.isEnableSSL());

        if (!TextUtils.isEmpty(account.getAuthToken())
                && !TextUtils.isEmpty(account.getAuthSecrete())) {
            mAuthFactory.setSignature(account.getAuthToken(), account.getAuthSecrete());
        }
    }

    /**
     * Asks the OAuth factory whether a token pair is loaded.
     */
    public boolean hasAuth() {
        return mAuthFactory.hasAuth();
    }

    /**
     * Installs a token pair. Every signed request made afterwards uses it.
     */
    public void setAuth(AuthToken token) {

        mAuthFactory.setSignature(token.getAuthToken(), token.getAuthTokenSecrete());

    }

    /**
     * @param url method
     * @param var get variable
     * @param authenticate set true the authentication about sign oauth is used
     * @return response
     * @throws TwitterException the exception be thrown which signifies an error
     *             in sending or receiving twitter.
     */
    public String apiGet(String url, Map<String, String> var, boolean authenticate)
            throws TwitterException {
        // Makes one attempt and, on TwitterException, waits 900 ms and makes one more. A second
        // failure reaches the caller. A failure that follows cancelUpdate is rethrown at once
        // without a retry.
        String response;
        try {
            response = apiGet(url, var, authenticate, false, 30 * 1000);
        } catch (TwitterException e) {
            if (userCancel) {
                throw e;
            }

            Log.i(TAG, "RETRY RETRY - connection FAILED connection: " + url);
            try {
                // An interrupt only cuts the pause short; the second attempt still follows.
                Thread.sleep(900);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep for connectio retry interrupted");
            }

            response = apiGet(url, var, authenticate, false, 50 * 1000);

        }
        return response;
    }

    /**
     * Returns the whole Response so callers can read the status code as well as the body. It is
     * null when the client hands back no response.
     */
    private Response apiPost(String uri, boolean authenticate, Map<String, String> vars)
            throws TwitterException {
        return apiReguest("POST", uri, authenticate, vars);
    }

    /**
     * A single GET with no retry that returns only the body text. The response is read straight
     * off apiReguest's result.
     */
    public String apiGet(String uri, Map<String, String> vars, boolean authenticate,
            boolean forcenonessl, int timeOut) throws TwitterException {

        return apiReguest("GET", uri, authenticate, vars).response;
    }

    /**
     * Moves every parameter in uri's query string into vars, URL-decoded, and strips the query, so
     * vars holds all parameters and uri is the bare resource URL. Both are handed to
     * getAuthHeader, because an OAuth 1.0 signature covers the bare URL together with all
     * parameters. furi is then rebuilt from uri plus the encoded vars and sent for both GET and
     * POST, with no request body. The caller's map is changed in place.
     */
    private Response apiReguest(String method, String uri, boolean authenticate,
            Map<String, String> vars) throws TwitterException {
        String furi = uri;
        if (vars == null) {
            vars = new HashMap<String, String>();
        }
        // A '?' at position 0 or as the very last character is not treated as a query separator.
        // Example: "x/m.json?since_id=5" gives index 8, var "since_id=5" and uri "x/m.json".
        int index = uri.lastIndexOf("?");
        if (index > 0 && index < uri.length() - 1) {
            String var = uri.substring(index + 1);

            String[] parms = var.split("&");

            for (String s : parms) {
                String[] kv = s.split("=");
                // Only pieces with exactly two parts are kept, so "a=" and "flag" are dropped. A
                // query value overwrites a caller-supplied value with the same key.
                if (kv.length == 2) {
                    vars.put(kv[0], java.net.URLDecoder.decode(kv[1]));
                }
            }

            uri = uri.substring(0, index);

        }

        // With an empty map, furi stays exactly the uri that was passed in.
        if (vars.size() > 0) {
            furi = uri + "?" + Signature.encodeParameters(vars, "&", false);
        }

        HttpRequestBase httpMethod = null;
        Response resp = new Response();
        try {
            // Any method string other than "POST" is sent as a GET.
            if (method.equals("POST") == true) {

                httpMethod = new HttpPost(furi);
            }
            else {
                httpMethod = new HttpGet(furi);
            }
            // The field is set before execute() starts, so a cancel that arrives while the call is
            // blocked reaches this request. It keeps pointing at the last request after the call
            // finishes.
            abortableRequest = httpMethod; // what cancelUpdate aborts

            // The header is built from the bare uri and the merged parameters. Without
            // authenticate, the request goes out with no Authorization header.
            if (authenticate) {
                httpMethod.setHeader("Authorization",
                        mAuthFactory.getAuthHeader(vars, method, uri));
            }

            // Blocks for up to the client's 50-second connect and read timeouts. An abort, a
            // timeout or a network failure surfaces as an IOException in the catch below.
            HttpResponse response = httpClient.execute(httpMethod);

            if (null != response) {
                // The status is recorded even for error replies. Of the shown callers, only
                // befriend looks at it; the rest see an error body as ordinary response text.
                resp.mStatusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // A declared length above ENTITY_LIMIT (512000 bytes) rejects the reply with code
                // 4 before the body is read. An unknown length is reported as -1 and passes this
                // check.
                if (entity.getContentLength() > ENTITY_LIMIT) {
                    httpMethod.abort(); // gives the connection back to the pool
                    throw new TwitterException("Entity size is larger than 500KB", 4);
                }
                resp.response = getResponse(entity);
            }
            else {
                Log.i(TAG, "got a null response");
                // The null Response is what apiReguest then returns.
                resp = null;
            }

        } catch (final UnsupportedEncodingException e1) {
            // UnsupportedEncodingException is a subclass of IOException, so Java requires this
            // clause to come before the general one. Both give code 1 with the stripped uri in the
            // message.
            throw new TwitterException("Could not connect to "
                    + uri
                    + ":\n"
                    + e1.getMessage(), 1);
        } catch (final IOException e) {
            // Every IOException lands here, including the one caused by cancelUpdate's abort, and
            // becomes TwitterException code 1.
            Log.e(TAG, "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to "
                    + uri
                    + ":\n"
                    + e.getMessage(), 1);
        }
        return resp;
    }

    /**
     * @param url uri of method
     * @param var get variable
     * @param authenticate set true the authentication about sign oauth is used
     * @return response
     * @throws TwitterException the exception be thrown which signifies an error
     *             in sending or receiving twitter.
     */
    public String apiGetShort(String url, Map<String, String> var, boolean authenticate)
            throws TwitterException {
        // Same pattern as the three-argument apiGet: one attempt, a 900 ms pause, then one retry,
        // with a cancelled request rethrown at once.
        String response;
        try {
            response = apiGet(url, var, authenticate, false, 1 * 1000);
        } catch (TwitterException e) {
            if (userCancel) {
                throw e;
            }

            Log.i(TAG, "RETRY RETRY - connection FAILED connection: " + url);
            try {
                Thread.sleep(900);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep for connectio retry interrupted");
            }

            response = apiGet(url, var, authenticate, false, 3 * 1000);

        }
        return response;
    }

    /**
     * <p>
     * Initialize the shared HTTP client.
     * </p>
     * <ul>
     * <li>Initializes HTTP protocol parameters</li>
     * <li>Initializes connection parameters</li>
     * <li>Registers http and https schemes</li>
     * </ul>
     */
    static synchronized void initHttpClient() {
        // Being static synchronized means two constructors running at the same time create only
        // one client. The null check makes every later call a no-op.
        if (httpClient == null) {

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Expect: 100-continue is turned off, so POST requests send their headers and body
            // together instead of waiting for an interim reply.
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpProtocolParams.setUserAgent(params, "HTC-Android/1.0");

            // Pooled connections are not probed before reuse. A connection the server has already
            // closed is discovered only when a request on it fails, and that failure reaches the
            // retrying apiGet variants.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);

            // Both limits are 50 seconds and cover every request made through the shared client.
            HttpConnectionParams.setConnectionTimeout(params, connectTimeOutMilliSecs);
            HttpConnectionParams.setSoTimeout(params, timeOutMilliSecs);

            /**
             * Sets HttpClient to be able to load the data over https
             */

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain HTTP on port 80 and HTTPS on port 443 are the only schemes registered.
            // execute() fails for a URL with any other scheme.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

            // Certificate host names are checked in the library's browser-compatible mode.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            // A thread-safe pooled manager is needed because the one static client serves requests
            // from many threads at once.
            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);

            DefaultHttpClient client = new DefaultHttpClient(mgr, params);

            // Registers only the Basic scheme, with an empty credentials provider. Requests made
            // here authenticate through the OAuth header that apiReguest sets.
            BasicScheme basicScheme = new BasicScheme();
            AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
            authSchemeRegistry.register(basicScheme.getSchemeName(), new BasicSchemeFactory());
            client.setAuthSchemes(authSchemeRegistry);
            client.setCredentialsProvider(new BasicCredentialsProvider());
            // The field is assigned only after the client is fully configured.
            httpClient = client;
        }
    }

    /**
     * @param url uri of method
     * @param var get variable
     * @param authenticate set true the authentication about sign oauth is used
     * @return response
     * @throws TwitterException the exception be thrown which signifies an error
     *             in sending or receiving twitter.
     */
    public String apiGetNoRetry(String url, Map<String, String> var, boolean authenticate)
            throws TwitterException {
        // A single attempt; any failure reaches the caller at once. The rate-limit and login
        // checks use it.
        return apiGet(url, var, authenticate, false, 50 * 1000);
    }

    public User befriend(String screenName) throws TwitterException {
        // A null name fails before any request is built.
        if (null == screenName) {
            throw new NullPointerException();
        }
        Map<String, String> vars = asMap();
        User result;
        // apiReguest moves follow=true from the URL into the signed parameter map.
        Response resp = apiPost(TWITTER_HOSTNAME + "/friendships/create/" + screenName
                + ".json?follow=true", true, vars);
        Log.i("TwitterAPi", "beFriend: " + resp.mStatusCode + ":" + resp.response);
        // Any status other than 200 gives null rather than an exception. On 200 the body is parsed
        // as the followed user, and a body that is not a JSON object raises TwitterException.
        if (resp.mStatusCode != 200) {
            result = null;
        }
        else {
            try {
                result = new User(new JSONObject(resp.response), null);
            } catch (JSONException e) {
                throw new TwitterException(e);
            }
        }
        return result;
    }

    /**
     * Unfollows screenName. The body is parsed as a user whatever the status code, and text that
     * is not a JSON object raises TwitterException.
     */
    public User breakFriendship(String screenName) throws TwitterException {
        Map<String, String> vars = asMap();
        String str = apiPost(TWITTER_HOSTNAME + "/friendships/destroy/" + screenName + ".json",
                true, vars).response;
        Log.i("TwitterAPi", "breakFriendship: " + str);

        // return user condition of break operation

        try {
            JSONObject resp = new JSONObject(str);

            return new User(resp, null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }

    }

    /**
     * The reply is only logged. An error body does not raise; only a transport failure does.
     */
    public void createFavorite(long id) throws TwitterException {
        Map<String, String> vars = asMap();
        String responseStr = apiPost(TWITTER_HOSTNAME + "/favorites/create/" + id + ".json", true,
                vars).response;
        Log.i("TwitterAPi", "createFavorite: " + responseStr);
    }

    /* auxiliary generic functions */

    private String date(Date d) {
        // A null date gives null, which then becomes the value in the parameter map. Otherwise the
        // date is formatted with the legacy Date.toGMTString.
        return d == null ? null : d.toGMTString();
    }

    /**
     * Returns true whenever the request completes, whatever the reply says; only transport
     * failures throw.
     */
    public boolean destroyDirectMessage(long id) throws TwitterException {
        Map<String, String> vars = asMap();
        Response resp = apiPost(TWITTER_HOSTNAME + "/direct_messages/destroy/" + id + ".json", true,
                vars);
        Log.i("Twitter: destroyDirectMessage: ", resp.response);
        return true;
    }

    public void destroyFavorite(long id) throws TwitterException {
        Map<String, String> vars = asMap();
        String responseStr = apiPost(TWITTER_HOSTNAME + "/favorites/destroy/" + id + ".json", true,
                vars).response;
        Log.i("TwitterAPi", "destroyFavorite: " + responseStr);
    }

    @SuppressWarnings("unused")
    private static UrlEncodedFormEntity mapToFormEntity(final Map<String, String> map)
            throws UnsupportedEncodingException {

        // get list of keys and values from hash map

        final ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>(map.size());

        for (final Map.Entry<String, String> pair : map.entrySet()) {
            pairs.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
        }

        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");

        return entity;
    }

    /**
     * Returns true once the POST completes, whatever the body says. The body is only logged.
     */
    public boolean destroyTweet(long id) throws TwitterException {
        Map<String, String> vars = asMap();
        Response resp = apiPost(TWITTER_HOSTNAME + "/statuses/destroy/" + id + ".json", true, vars);
        Log.i("Twitter: destroyStatus: ", resp.response);
        return true;
    }

    public void destroyTweet(Tweet tweet) throws TwitterException {
        // Deletes by the tweet's id through the long overload.
        destroyTweet(tweet.id);
    }

    /**
     * URL-encodes the text form of content, so null becomes "null". The one-argument
     * URLEncoder.encode uses the platform default charset.
     */
    private String encode(Object content) {
        return URLEncoder.encode(String.valueOf(content));
    }

    /**
     * @param url method
     * @param var get variable
     * @param authenticate set true the authentication about sign oauth is used
     * @return response
     * @throws TwitterException the exception be thrown which signifies an error
     *             in sending or receiving twitter.
     */
    public String apiGet(String url, Map<String, String> var, boolean authenticate, Context context)
            throws TwitterException {
        // Like the three-argument apiGet, but before retrying it shows a Toast and waits 2.8
        // seconds. Toast.makeText needs a thread with a Looper, so this variant must be called
        // from such a thread.
        String response;
        try {
            response = apiGet(url, var, authenticate, false, 30 * 1000);
        } catch (TwitterException e) {
            if (userCancel) {
                throw e;
            }

            Log.i(TAG, "RETRY RETRY - connection FAILED connection: " + url);
            Toast.makeText(context, "Connection failed. Retrying...", Toast.LENGTH_LONG).show();
            // wait for a longer period before retrying
            try {
                Thread.sleep(2800);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep for connectio retry interrupted");
            }

            response = apiGet(url, var, authenticate, false, 50 * 1000);

        }
        return response;
    }

    /**
     * Returns true once the POST completes, whatever the reply holds.
     */
    public boolean followUser(String screen_name) throws TwitterException {
        Map<String, String> vars = asMap();
        Response resp = apiPost(TWITTER_HOSTNAME + "/notifications/follow/" + screen_name + ".json",
                true, vars);
        Log.i("Twitter: followUser: ", resp.response);
        return true;
    }

    /* twitter methods */

    /**
     * Returns the authenticating user's recent direct messages.
     * 
     * @throws TwitterException
     */
    public List<DirectMessage> getDirectMessages() throws TwitterException {
        // Same as getRecentDirectMessages: one signed fetch with no parameters.
        return getRecentDirectMessages();
    }

    public List<DirectMessage> getDirectMessages(Date since) throws TwitterException {
        // Sends the date as "since" in the form produced by date().
        Map<String, String> vars = asMap("since", date(since));
        return getDirectMessages(vars);
    }

    /**
     * Only positive ids are sent, so 0 or a negative value means no bound. With both at 0, the
     * request carries no parameters.
     */
    public List<DirectMessage> getDirectMessages(long sinceId, long maxId) throws TwitterException {
        Map<String, String> vars = new HashMap<String, String>();
        if (sinceId > 0) {
            vars.put("since_id", String.valueOf(sinceId));
        }
        if (maxId > 0) {
            vars.put("max_id", String.valueOf(maxId));
        }
        return getDirectMessages(vars);
    }

    private List<DirectMessage> getDirectMessages(Map<String, String> var) throws TwitterException {
        // A signed, retrying GET whose JSON array is parsed into messages.
        String response = apiGet(TWITTER_HOSTNAME + "/direct_messages.json", var, true);
        List<DirectMessage> nextpage = DirectMessage.getMessages(response);
        return nextpage;
    }

    /**
     * Retrieves a user's favorites
     * 
     * @return list of favorite tweets
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getFavorites() throws TwitterException {
        // The account name goes into the path. The request is signed and retried once on failure.
        String response = apiGet(TWITTER_HOSTNAME + "/favorites/" + getName() + ".json", null, true);
        return Tweet.getTweets(response);
    }

    public List<Tweet> getFavorites(int page) throws TwitterException {
        // apiReguest moves the page number from the URL into the signed parameter map.
        String response = apiGet(TWITTER_HOSTNAME + "/favorites/" + getName() + ".json?page="
                + page, null, true);
        return Tweet.getTweets(response);

    }

    /**
     * The cursor is passed as given. The returned list ends with a placeholder User whose name
     * holds the next cursor; see User.getUsers.
     */
    public List<User> getFollowers(String nextCursor) throws TwitterException {
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/followers.json?cursor=" + nextCursor,
                null, true);
        List<User> nextpage = User.getUsers(response);
        return nextpage;
    }

    /**
     * Same cursor scheme as getFollowers. The last list element is the placeholder that carries
     * the next cursor.
     */
    public List<User> getFriends(String nextCursor) throws TwitterException {
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/friends.json?cursor=" + nextCursor,
                null, true);
        List<User> nextpage = User.getUsers(response);
        return nextpage;
    }

    /**
     * <p>
     * Returns the authenticating user's friends' most recent tweets.
     * </p>
     * 
     * @return list of the authenticating user's friends' tweets
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getFriendsTimeline(long pageSize) throws TwitterException {
        // count goes in the URL, and apiReguest moves it into the signed parameter map.
        String url = TWITTER_HOSTNAME + "/statuses/friends_timeline.json" + "?count=" + pageSize;
        String response = apiGet(url, null, true);
        List<Tweet> tweets = Tweet.getTweets(response);
        return tweets;
    }

    /**
     * <p>
     * Returns target page of the authenticating user's friends tweets
     * </p>
     * 
     * @param sinceId will be greater than the value specified
     * @param maxId will be lesser than the value specified
     * @param pageSize number of tweets to request
     * @return list of the authenticating user's friends' tweets
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getFriendsTimeline(long sinceId, long maxId, int pageSize)
            throws TwitterException {
        // in case of paging

        StringBuilder st = new StringBuilder();

        // count is always sent. since_id and max_id are appended only when positive, so passing 0
        // leaves a bound out.
        st.append(TWITTER_HOSTNAME);
        st.append("/statuses/friends_timeline.json?count=");
        st.append(pageSize);

        if (sinceId > 0) {
            st.append("&since_id=");
            st.append(sinceId);
        }

        if (maxId > 0) {
            st.append("&max_id=");
            st.append(maxId);
        }

        String response = apiGet(st.toString(), null, true);

        List<Tweet> nextpage = Tweet.getTweets(response);
        return nextpage;
    }

    /**
     * <p>
     * Returns the most recent tweets of the authenticating user's timeline and
     * friends
     * </p>
     * 
     * @return list of tweets of the authenticating user's timeline and friends
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getHomeTimeline(long pageSize) throws TwitterException {
        // The path carries a "/1/" version prefix that most other endpoints here lack.
        String response = apiGet(TWITTER_HOSTNAME + "/1/statuses/home_timeline.json?count="
                + pageSize, null, true);
        List<Tweet> ts = Tweet.getTweets(response);
        return ts;
    }

    /**
     * <p>
     * Returns the authenticating user's home timeline tweets, fetching further
     * pages while full pages keep arriving since the given id
     * </p>
     * 
     * @param sinceId will be greater than the value specified
     * @param maxId will be lesser than the value specified
     * @param pageSize number of tweets per page
     * @return list of the authenticating user's home timeline tweets
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getHomeTimeline(long sinceId, long maxId, int pageSize)
            throws TwitterException {
        // With sinceId 0, exactly one page is fetched. With sinceId above 0, pages 1, 2, 3 and so
        // on are fetched while each one comes back full (size >= pageSize), stopping at the first
        // short page. Example: pageSize 20 with pages of 20, 20 and 7 tweets makes three requests
        // and returns 47 tweets in page order.
        StringBuilder st = new StringBuilder();

        st.append(TWITTER_HOSTNAME);
        st.append("/1/statuses/home_timeline.json");
        Map<String, String> params = asMap("count", String.valueOf(pageSize));
        if (sinceId > 0) {
            params.put("since_id", "" + sinceId);
        }
        if (maxId > 0) {
            params.put("max_id", "" + maxId);
        }
        List<Tweet> allTweets = new ArrayList<Tweet>();
        int page = 0;
        int size;
        do {
            page++;
            // The same map is reused each round; only the page value is replaced. The URL has no
            // query, so apiReguest adds no keys to it.
            params.put("page", "" + page);
            String response = apiGet(st.toString(), params, true);
            List<Tweet> tlist = Tweet.getTweets(response);
            allTweets.addAll(tlist);
            size = tlist.size();
            // lastId is only logged.
            long lastId = -1;
            if (size > 0) {
                lastId = tlist.get(size - 1).getId();
            }
            Log.d(TAG, "size = " + size + " page = " + page + " lastId = " + lastId);
        } while (sinceId > 0 && size >= pageSize);
        return allTweets;
    }

    /**
     * Starts from a default of 10. A host whose text lacks "twitter.com" counts as a custom server
     * and gets 100 with no request. Otherwise remaining_hits is read from the reply. Every
     * failure, including a parse error, is swallowed and the value current at that point, normally
     * 10, is returned.
     */
    public int getRateLimitStatus() {

        int remian_hits = 10;
        if (!this.TWITTER_HOSTNAME.contains("twitter.com")) { // custom server
            remian_hits = 100;
        }
        else {
            try {
                String response = apiGetNoRetry(TWITTER_HOSTNAME + "/account/rate_limit_status.json",
                        null, true);
                try {
                    remian_hits = new JSONObject(response).getInt("remaining_hits");
                } catch (JSONException e) {
                    // This exception is caught by the outer catch right below, so it never leaves
                    // the method.
                    throw new TwitterException(e);
                }
            } catch (Exception e) {

            }
        }

        return remian_hits;
    }

    /**
     * Unlike getRateLimitStatus, the host test here looks for "twitter" anywhere in the text, and
     * transport failures reach the caller. When the first reply cannot be parsed, one more fetch
     * is made through the retrying apiGet. A second parse failure raises TwitterException.
     */
    public int getRateLimitStatusUncaught() throws TwitterException {
        int remian_hits;

        if (!this.TWITTER_HOSTNAME.contains("twitter")) {
            remian_hits = 100;
            Log.i("Twitter", "Check rate limit always OK");
        }
        else {
            String response = apiGetNoRetry(TWITTER_HOSTNAME + "/account/rate_limit_status.json",
                    null, true);
            Log.i("Twitter", "Check rate limit");
            try {
                remian_hits = new JSONObject(response).getInt("remaining_hits");
                Log.d("limit", "limit " + remian_hits);
            } catch (JSONException e) {
                try {
                    response = apiGet(TWITTER_HOSTNAME + "/account/rate_limit_status.json", null,
                            true);
                    remian_hits = new JSONObject(response).getInt("remaining_hits");
                    Log.d("limit", "limit " + remian_hits);
                } catch (JSONException e2) {
                    throw new TwitterException(e2);
                }
            }

        }

        return remian_hits;
    }

    /**
     * <p>
     * Returns the authenticating user's direct messages.
     * </p>
     * 
     * @return list of direct messages
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
        // A signed, retrying GET whose JSON array is parsed into DirectMessage objects.
        String response = apiGet(TWITTER_HOSTNAME + "/direct_messages.json", null, true);
        List<DirectMessage> ds = DirectMessage.getMessages(response);
        return ds;
    }

    /**
     * Fetches the mentions of the account in one signed, retrying request.
     */
    public List<Tweet> getReplies() throws TwitterException {
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json", null, true);
        return Tweet.getTweets(response);
    }

    public List<Tweet> getReplies(Date since) throws TwitterException {
        // The date goes out as "since", in the date() format.
        Map<String, String> var = asMap("since", date(since));
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json", var, true);
        List<Tweet> nextpage = Tweet.getTweets(response);
        return nextpage;
    }

    public List<Tweet> getReplies(int page) throws TwitterException {
        // page is sent as a parameter on the mentions request.
        Map<String, String> var = asMap("page", String.valueOf(page));
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json", var, true);
        List<Tweet> nextpage = Tweet.getTweets(response);
        return nextpage;
    }

    public List<Tweet> getReplies(long sinceId, long maxId) throws TwitterException {
        StringBuilder st = new StringBuilder();

        st.append(TWITTER_HOSTNAME);
        st.append("/statuses/mentions.json");
        // hasPrev picks "&" or "?" before max_id. For example, sinceId 0 and maxId 9 give
        // "?max_id=9", while 5 and 9 give "?since_id=5&max_id=9".
        boolean hasPrev = false;

        if (sinceId > 0) {
            st.append("?since_id=");
            st.append(sinceId);
            hasPrev = true;
        }

        if (maxId > 0) {
            if (hasPrev) {
                st.append("&");
            }
            else {
                st.append("?");
            }
            st.append("max_id=");
            st.append(maxId);
        }

        String response = apiGet(st.toString(), null, true);

        List<Tweet> nextpage = Tweet.getTweets(response);
        return nextpage;
    }

    public Tweet getTweet() throws TwitterException {
        // count=1 asks for only the latest status of the authenticated account. The method returns
        // null when the timeline is empty.
        Map<String, String> vars = asMap("count", "1");
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline.json", vars, true);
        List<Tweet> twittes = Tweet.getTweets(response);
        return twittes.isEmpty() ? null : twittes.get(0);
    }

    public Tweet getTweet(long id) throws TwitterException {

        // The reply must be one status object. An error object raises TwitterException code 501
        // from the Tweet constructor.
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/show/" + id + ".json", null, true);

        try {
            return new Tweet(new JSONObject(response), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Returns the most recent tweet of the specified user.
     * 
     * @param username id or screen name of the user
     * @return the user's latest tweet, or null when the user has posted none
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public Tweet getTweet(String username) throws TwitterException {
        // Unlike the no-argument form, this request is sent unsigned.
        assert username != null;
        Map<String, String> vars = asMap("id", username, "count", "1");

        String response = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline.json", vars, false);
        List<Tweet> twittes = Tweet.getTweets(response);
        return twittes.isEmpty() ? null : twittes.get(0);

    }

    /**
     * Returns the current trends
     * 
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Trend> getCurrentTrends() throws TwitterException {

        // Uses a fixed plain-HTTP search host instead of TWITTER_HOSTNAME, unsigned, so a custom
        // host or the SSL flag has no effect here.
        String response = apiGet("http://search.twitter.com/trends/current.json", null, false);
        List<Trend> trends = Trend.getTrends(response);
        return trends;
    }

    /**
     * Returns the daily trends
     * 
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Trend> getDailyTrends() throws TwitterException {

        // Same fixed host and unsigned request as getCurrentTrends, for the daily list.
        String response = apiGet("http://search.twitter.com/trends/daily.json", null, false);
        List<Trend> trends = Trend.getTrends(response);
        return trends;
    }

    /**
     * Returns the weekly trends
     * 
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Trend> getWeeklyTrends() throws TwitterException {

        // Same fixed host and unsigned request as getCurrentTrends, for the weekly list.
        String response = apiGet("http://search.twitter.com/trends/weekly.json", null, false);
        List<Trend> trends = Trend.getTrends(response);
        return trends;
    }

    public long getUserId() throws TwitterException {
        // One users/show lookup of the account's own name, with show's retries. The id stays 0 if
        // the reply carried none.
        User user = show(getName());
        return user.id;
    }

    public List<Tweet> getUserTimeline() throws TwitterException {
        // Signed, retrying fetch of the authenticated account's own timeline.
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline.json", null, true);
        List<Tweet> tweets = Tweet.getTweets(response);

        return tweets;
    }

    /**
     * @param id id of the user
     * @param count max number of tweets
     * @param maxId only show the tweets up to this id
     * @return list of tweet
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public List<Tweet> getUserTimeline(String id, int count, long maxId) throws TwitterException {
        // id is always sent, while count and maxId are sent only when positive. The request is
        // signed only when both the name and the password are non-null.
        Map<String, String> vars = asMap("id", id);
        if (count > 0) {
            vars.put("count", String.valueOf(count));
        }
        if (maxId > 0) {
            vars.put("max_id", String.valueOf(maxId));
        }
        String response = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline.json", vars,
                getName() != null && password != null);
        List<Tweet> tweets = Tweet.getTweets(response);
        return tweets;
    }

    public boolean isFriendship(String uA, String uB) throws TwitterException {
        // User names are inserted into the query as given, and apiReguest decodes and re-encodes
        // them.
        String response = apiGet(TWITTER_HOSTNAME + "/friendships/exists.json?user_a=" + uA
                + "&user_b=" + uB, null, true);
        Log.i(TAG, "isFriendship " + response);
        // Any body containing "true" anywhere counts as a yes; for example, "true" gives true and
        // "false" gives false.
        return response.contains("true");
    }

    /**
     * Verify the username and password.
     * 
     * @return a boolean value: true if username and password is correct, false
     *         if the server could not authenticate the user.
     * @throws TwitterException Exception thrown if error is encountered while
     *             communicating with the Twitter server.
     */
    public boolean isLoginCorrect() throws TwitterException {
        // Returns true unless the body contains the rejection phrase. Transport failures throw,
        // because this path does not retry.
        String response = apiGetNoRetry(TWITTER_HOSTNAME + "/statuses/friends_timeline.json", null,
                true);

        return !response.contains("Could not authenticate you");
    }

    public boolean leaveUser(String screen_name) throws TwitterException {
        Map<String, String> vars = asMap();
        Response resp = apiPost(TWITTER_HOSTNAME + "/notifications/leave/" + screen_name + ".json",
                true, vars);
        Log.i("Twitter: leaveUser: ", resp.response);
        return true;

    }

    public DirectMessage sendMessage(String user, String text) throws TwitterException {
        // A text over 140 chars is rejected before any network call.
        if (text.length() > 140) {
            throw new IllegalArgumentException("Message is too long.");
        }
        Map<String, String> vars = asMap("user", user, "text", text);
        String responseStr = apiPost(TWITTER_HOSTNAME + "/direct_messages/new.json", true, vars).response;
        // A reply that is not a message object is read as an error object and raised with its
        // "error" text and code 501. If it is not even that, the JSONException is wrapped. An
        // error object is already rejected inside the DirectMessage constructor.
        try {
            return new DirectMessage(new JSONObject(responseStr));
        } catch (JSONException e) {
            try {
                throw new TwitterException(parseError(responseStr.trim()), 501);
            } catch (JSONException e1) {
                throw new TwitterException(e1);
            }

        }
    }

    public Tweet sendReply(String status, long in_reply_to_status_id) throws TwitterException {
        // Texts over 160 chars are rejected before any network call.
        if (status.length() > 160) {
            throw new IllegalArgumentException("Status text must be 160 characters or less");
        }
        // The reply-to id and a fixed source value are sent along with the text.
        Map<String, String> vars = asMap(
                "status",
                status,
                "in_reply_to_status_id",
                new Long(in_reply_to_status_id).toString(),
                "source",
                "htcpeep");
        String responseStr = apiPost(TWITTER_HOSTNAME + "/statuses/update.json", true, vars).response;
        // Parse failures are handled as in sendMessage: the body's "error" text with code 501, or
        // a wrapped JSONException.
        try {
            Log.i(TAG, "sendReply: " + responseStr);
            return new Tweet(new JSONObject(responseStr), null);
        } catch (JSONException e) {
            try {
                throw new TwitterException(parseError(responseStr.trim()), 501);
            } catch (JSONException e2) {
                throw new TwitterException(e2);
            }
        }
    }

    public Tweet sendTweet(String content) throws TwitterException {
        // Posts content through updateTweet, including its length check and single re-post.
        return updateTweet(content);
    }

    /**
     * Any exception on the first fetch leads to an 800 ms pause and a second fetch, and each of
     * these apiGet calls already retries once. A body under 10 chars is treated as missing and
     * fetched again after 300 ms. A body that does not parse as a user object is read as an error
     * object (code 501); otherwise the parse error is raised with code 5.
     */
    public User show(String username) throws TwitterException {

        String responseStr;

        try {
            responseStr = apiGet(TWITTER_HOSTNAME + "/users/show/" + username + ".json", null, true);
        } catch (Exception e) {
            Log.i(TAG, "First show attempt of " + username);
            try {
                Thread.sleep(800);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep interrupted");
            }

            responseStr = apiGet(TWITTER_HOSTNAME + "/users/show/" + username + ".json", null, true);
        }

        if (responseStr.length() < 10) {
            Log.i(TAG, "First show attempt failed - got no respsone for " + username);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep interrupted");
            }

            responseStr = apiGet(TWITTER_HOSTNAME + "/users/show/" + username + ".json", null, true);
        }

        try {
            return new User(new JSONObject(responseStr), null);
        } catch (JSONException e) {
            Log.i(TAG, "Got User, but failed to parse: " + responseStr);
            try {
                throw new TwitterException(parseError(responseStr.trim()), 501);
            } catch (JSONException e1) {
                throw new TwitterException(e1.toString(), 5);
            }
        }

    }

    public List<User> searchUser(String username) throws TwitterException {

        String responseStr;
        // The name is encoded before it goes into the URL. apiReguest decodes it back into the
        // parameter map and encodes it again for the request.
        username = URLEncoder.encode(username);
        try {
            responseStr = apiGet(TWITTER_HOSTNAME + "/users/search.json?q=" + username, null, true);
        } catch (Exception e) {
            Log.i(TAG, "First show attempt of " + username);
            try {
                Thread.sleep(800);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep interrupted");
            }

            responseStr = apiGet(TWITTER_HOSTNAME + "/users/search.json?q=" + username, null, true);
        }

        if (responseStr.length() < 10) {
            Log.i(TAG, "First show attempt failed - got no respsone for " + username);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
                Log.i(TAG, "Thread sleep interrupted");
            }

            responseStr = apiGet(TWITTER_HOSTNAME + "/users/search.json?q=" + username, null, true);
        }
        List<User> userList = new ArrayList<User>();
        try {
            // The reply must be a JSON array of user objects, which become User values in array
            // order. Any parse failure is handled the same way as in show.
            JSONArray jsonArray = new JSONArray(responseStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                User user = new User(jsonArray.getJSONObject(i), null);
                userList.add(user);
            }
            return userList;
        } catch (JSONException e) {
            Log.i(TAG, "Got User, but failed to parse: " + responseStr);
            try {
                throw new TwitterException(parseError(responseStr.trim()), 501);
            } catch (JSONException e1) {
                throw new TwitterException(e1.toString(), 5);
            }
        }

    }

    public String getProfileImageFromWeb(String user) throws TwitterException {

        String ret = apiGet(TWITTER_HOSTNAME + "/account/profile_image/" + user + ".xml", null,
                true);
        // A body naming the rate limit raises TwitterException code 2 before any parsing.
        if (ret.indexOf("Rate limit exceeded") >= 0) {
            throw new TwitterException(
                    "Rate limit exceeded. Clients may not make more than 100 requests per hour.",
                    2);
        }
        // The reply is treated as text and searched with profilePattern. The method returns the
        // first match's src value, or null when nothing matches.
        Matcher m = this.profilePattern.matcher(ret);

        String result = null;
        if (m.find()) {
            result = m.group(1);
        }
        else {
            Log.d("JLNDBG", ret);
        }
        return result;
    }

    public boolean updateLocation(String location) throws TwitterException {

        // Locations over 160 chars are rejected before posting. The method returns true once the
        // POST completes, whatever the reply says.
        if (location.length() > 160) {
            throw new IllegalArgumentException("Status text must be 160 characters or less");
        }
        Map<String, String> vars = asMap("location", location, "source", "twidroid");
        apiPost(TWITTER_HOSTNAME + "/account/update_location.json", true, vars);
        return true;
    }

    public TwitterAccount getAccount(String username, String password) throws TwitterException {
        // Never returns normally: whatever the lengths are, execution reaches the throw below.
        if ((username.length() > 1) && (password.length() > 1)) {
            asMap();
        }
        throw new TwitterException("account error : no username and passwd");
    }

    public Tweet updateTweet(String statusText) throws TwitterException {

        String responseStr;

        // Texts over 160 chars are rejected before posting. The fixed source value goes with every
        // post.
        if (statusText.length() > 160) {
            throw new IllegalArgumentException("Status text must be 160 characters or less");
        }
        Map<String, String> vars = asMap("status", statusText, "source", "htcpeep");
        responseStr = apiPost(TWITTER_HOSTNAME + "/statuses/update.json", true, vars).response;

        Log.i(TAG, "update Result:" + responseStr);
        // If the first reply is not a status object, the same status is posted a second time and
        // parsed again. If that also fails, responseStr holds the second body when the second post
        // returned, or still the first body when the post itself threw. Its "error" text is raised
        // with code 501.
        try {
            return new Tweet(new JSONObject(responseStr), null);
        } catch (JSONException e) {
            try {
                // try twice
                responseStr = apiPost(TWITTER_HOSTNAME + "/statuses/update.json", true, vars).response;
                return new Tweet(new JSONObject(responseStr), null);
            } catch (Exception e2) {
                try {
                    throw new TwitterException(parseError(responseStr.trim()), 501);
                } catch (JSONException e1) {
                    throw new TwitterException(e1);
                }
            }
        }

    }

    /**
     * Decodes the image at reduced size and passes the bitmap to the Bitmap overload. A "content:"
     * string is opened through the ContentResolver; any other string is taken as a file path. A
     * failed decode raises TwitterException.
     */
    public void updateProfileImage(Context context, String imageFile) throws IOException,
            TwitterException {

        final Bitmap bitmap_to_post;
        final BitmapFactory.Options decode_opts = new BitmapFactory.Options();

        Log.i(TAG, "Update Profile Image: " + imageFile);

        // A value of 8 keeps one pixel in eight in each direction, so a 1600x1200 image decodes to
        // 200x150, one sixty-fourth of the memory.
        decode_opts.inSampleSize = 8; // downsample the decoded image

        Log.i("UpdatePhotoWithStatus", "FileUrl: " + imageFile);

        if (imageFile.startsWith("content:")) {
            ContentResolver contentResolver = context.getContentResolver();
            // If the URI cannot be opened, openFileDescriptor throws FileNotFoundException, an
            // IOException that reaches the caller.
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(Uri.parse(imageFile), "r");
            Log.i(TAG, "Decode URI");
            bitmap_to_post = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null,
                    decode_opts);
            // The descriptor is closed once decoding is done, because the bitmap no longer needs
            // it.
            pfd.close();
            if (bitmap_to_post == null)
                throw new TwitterException("Upload failed");

        }
        else {
            Log.i(TAG, "Open File");

            bitmap_to_post = BitmapFactory.decodeFile(imageFile, decode_opts);
            if (bitmap_to_post == null)
                throw new TwitterException("Upload failed");

        }

        updateProfileImage(bitmap_to_post);

    }

    /**
     * Streams a multipart POST over its own HttpURLConnection instead of the shared client. The
     * body is each vars entry as a part, then one image part holding the JPEG bytes, then the
     * closing boundary. The caller blocks until the reply arrives, and the bitmap is recycled
     * before returning, so the caller must not use it afterwards.
     */
    public void updateProfileImage(final Bitmap bitmap_to_post) throws IOException,
            MalformedURLException, ProtocolException {
        Map<String, String> vars = asMap();

        Log.i(TAG, "File Opening done");

        String u = TWITTER_HOSTNAME + "/1/account/update_profile_image.xml";
        URL url = new URL(u);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The signature covers the bare URL and vars only. Parts of a multipart body are not part
        // of an OAuth 1.0 signature.
        connection.setRequestProperty("Authorization", mAuthFactory.getAuthHeader(vars, "POST", u));

        // This boundary must match the one written into the body below; otherwise the server
        // cannot split the parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03333234x");
        connection.setReadTimeout(timeOutMilliSecs);
        connection.setConnectTimeout(connectTimeOutMilliSecs);

        StringBuilder sb = new StringBuilder();
        // Each vars entry becomes one form part, written ahead of the image part.
        for (String name : vars.keySet()) {
            String value = vars.get(name);
            sb.append(getMultiPart(name, value, "AaB03333234x"));
        }

        Log.i("multipart data", sb.toString() + "MULTIPART ENCODED ENDS");

        // Opening the output stream starts the request, so headers cannot change after this point.
        final OutputStream os = connection.getOutputStream();
        os.write(sb.toString().getBytes());
        final String attachmentName = "image";
        final String attachmentFileName = "image.jpg";
        final String crlf = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "AaB03333234x";

        // Each part starts with "--" plus the boundary and CRLF, then its headers, then an empty
        // line before the data.
        os.write((twoHyphens + boundary + crlf).getBytes());
        os.write(("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\""
                + attachmentFileName + "\"" + crlf).getBytes());
        os.write(("Content-Type: image/jpeg" + crlf).getBytes());
        os.write(crlf.getBytes());

        Thread t = new Thread(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {

                // (int)(50 * 1.2) is 60, the JPEG quality from 0 to 100, and the compressed bytes
                // go straight into the request body.
                bitmap_to_post.compress(android.graphics.Bitmap.CompressFormat.JPEG, (int)(50 * 1.2), os);

                // close the multipart body
                try {

                    // The closing delimiter is the boundary with "--" on both sides, which ends
                    // the multipart body.
                    os.write((crlf + twoHyphens + boundary + twoHyphens + crlf)
                            .getBytes());

                    os.flush();

                } catch (IOException e) {
                    try {
                        throw new TwitterException("Upload failed");
                    } catch (TwitterException e1) {
                        e1.printStackTrace();

                    }
                }
            }
        });

        t.start();
        try {
            // join waits until compression and the closing delimiter are written. Without it, the
            // flush and close below could cut the body short.
            t.join();

        } catch (InterruptedException ie) {
            // Ignore

        }

        os.flush();

        Log.i(TAG, " Image Upload Complete");
        close(os);

        // The bitmap is recycled as soon as its bytes are sent. Any later drawing or compressing
        // of it by the caller fails.
        bitmap_to_post.recycle();
        // getInputStream waits for the server's reply. HttpURLConnection throws an IOException
        // here for an HTTP error status.
        String str = profileResp(connection.getInputStream());
        Log.i("ImageUpload", "Upload response: " + str);

    }

    /**
     * Returns the "error" string of a JSON object; for example, {"error":"Not found"} gives "Not
     * found". Callers catch the JSONException thrown for text that is not an object or has no such
     * key.
     */
    public static String parseError(String jsonRet) throws JSONException {
        return new JSONObject(jsonRet).getString("error");
    }

    /**
     * Returns true when obj has a value under "error". getString throws JSONException when the key
     * is absent, which leaves ret false.
     */
    public static boolean isErrorObj(JSONObject obj) {
        boolean ret = false;
        try {
            if (obj.getString("error") != null)
                ret = true;
        } catch (JSONException e) {
        }

        return ret;
    }

    /**
     * Constants only: a content URI and the column names for stored friend and follower paging
     * rounds and cursors.
     */
    public static final class Record {
        public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.twidroid.record";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/records");

        public static final String FRIEND_ROUND = "friend_round";

        public static final String FOLLOWER_ROUND = "follower_round";

        public static final String NEXT_FRIEND_CURSOR = "next_friend_cursor";

        public static final String NEXT_FOLLOWER_CURSOR = "next_follower_cursor";

        public static final String _ID = "_id";
    }

    public static final class Trend {
        /**
         * Numeric codes that tell the current, daily and weekly trend lists apart.
         */
        public static final int CURRENT_TYPE = 0;

        public static final int DAILY_TYPE = 1;

        public static final int WEEKLY_TYPE = 2;

        public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/trend";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trend";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/trends");

        /**
         * Expects an object whose "trends" member maps keys to arrays of {name, query} items. All
         * the arrays are flattened into one list. A blank body gives Collections.emptyList(),
         * which is immutable, so callers must not add to it.
         */
        static List<Trend> getTrends(String raw_json) throws TwitterException {
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }

            List<Trend> trendList;

            try {
                trendList = new ArrayList<Trend>();
                JSONObject trend_base = new JSONObject(raw_json);
                trend_base = trend_base.getJSONObject("trends");
                // JSONObject does not keep key order, so the groups may come out in any order.
                // Within a group, the array order is kept.
                for (Iterator<String> itr = trend_base.keys(); itr.hasNext();) {
                    String key = itr.next();
                    JSONArray arr = trend_base.getJSONArray(key);
                    for (int c = 0; c < arr.length(); c++) {
                        JSONObject item_raw_json = arr.getJSONObject(c);
                        Trend item = new Trend(item_raw_json);
                        trendList.add(item);
                    }
                }
            } catch (JSONException je) {
                throw new TwitterException(je);
            }
            return trendList;
        }

        private String name;

        private String query;

        /**
         * Error objects are rejected with code 501. Both name and query are required, and a
         * missing one raises JSONException to getTrends.
         */
        Trend(JSONObject json) throws JSONException, TwitterException {
            if (TwitterApiWrapper.isErrorObj(json)) {
                throw new TwitterException(json.getString("error"), 501);
            }
            name = json.getString("name");
            query = json.getString("query");
        }

        public String getName() {
            return name;
        }

        public String getQuery() {
            return query;
        }
    }

    /**
     * <p>
     * A single tweet, parsed from the Twitter API.
     * </p>
     * 
     */
    public static final class Tweet implements BaseColumns {
        public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tweet";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tweet";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tweets");

        /**
         * Matches decimal character references such as "&#38;". Hex forms such as "&#x26;" are
         * left as they are.
         */
        static final Pattern numericEntityPattern = Pattern.compile("&#[0-9]+;");

        /**
         * Matches lowercase named references only, so "&amp;" is decoded and "&AMP;" is not.
         */
        static final Pattern namedEntityPattern = Pattern.compile("&[a-z]+;");

        /**
         * This method parses a search.twitter.com response.
         * 
         * @param an json format string
         * @return
         */
        public static List<Tweet> getSearchResults(String raw_json) throws TwitterException {
            // Expects an object with a "results" array. Each result becomes a Tweet built from the
            // flat search fields. Its source is then replaced by the result's "location" when that
            // key exists, unescaped, and stripped of tags. A blank body gives an immutable empty
            // list.
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }
            List<Tweet> tweets;

            try {
                tweets = new ArrayList<Tweet>();
                JSONObject results = new JSONObject(raw_json);
                if (TwitterApiWrapper.isErrorObj(results)) {
                    throw new TwitterException(results.getString("error"), 501);
                }

                JSONArray raw_tweets = results.getJSONArray("results");

                for (int i = 0; i < raw_tweets.length(); i++) {
                    JSONObject raw_tweet = raw_tweets.getJSONObject(i);
                    Tweet tweet = new Tweet(raw_tweet, null);
                    try {
                        tweet.source = raw_tweet.getString("location");
                    } catch (Exception ignored) {
                    }
                    // The lazy .*? stops at the first '>', so each tag is removed on its own; for
                    // example, "<b>hi</b>" becomes "hi".
                    tweet.source = StringUtils
                            .unescapeHTML(tweet.source, 0)
                            .replaceAll("" + "\\<.*?>", "");
                    tweets.add(tweet);

                }
            } catch (JSONException je) {
                throw new TwitterException(je);
            }

            return tweets;
        }

        /**
         * This method parses a json array of statuses, such as a user timeline
         * response.
         * 
         * @param user_timeline a json format string
         * @return
         */
        public static List<Tweet> getTweets(String raw_json) throws TwitterException {
            // A blank body gives an immutable empty list. Otherwise the body must be a JSON array
            // of status objects. When it is not, the whole body is read as an error object and
            // raised with code 501, or the JSONException is wrapped. Errors inside one element are
            // already turned into TwitterException by the Tweet constructor.
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }

            List<Tweet> tweetList;

            try {
                tweetList = new ArrayList<Tweet>();
                JSONArray json_array = new JSONArray(raw_json);

                for (int c = 0; c < json_array.length(); c++) {
                    JSONObject item_raw_json = json_array.getJSONObject(c);
                    Tweet tweet = new Tweet(item_raw_json, null);
                    tweetList.add(tweet);
                }
            } catch (JSONException je) {
                try {
                    Log.e(TAG, "error", je);
                    throw new TwitterException(parseError(raw_json.trim()), 501);
                } catch (JSONException e) {
                    throw new TwitterException(e);
                }
            }

            return tweetList;
        }

        /**
         * @param json json format string
         * @return
         */
        public static List<Tweet> getTweetScanResults(String raw_json) throws TwitterException {
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }

            List<Tweet> tweetList;

            try {
                tweetList = new ArrayList<Tweet>();
                // Drops the first nine and the last two characters and parses what is left as an
                // array. For example, "ABCDEFGHI[{...}]XY" becomes "[{...}]".
                JSONArray json_array = new JSONArray(raw_json.substring(9, raw_json.length() - 2));

                for (int c = 0; c < json_array.length(); c++) {
                    JSONObject item_raw_json = json_array.getJSONObject(c);
                    Tweet tweet = new Tweet(item_raw_json, null);

                    tweetList.add(tweet);
                }
            } catch (JSONException je) {
                try {
                    throw new TwitterException(parseError(raw_json.trim()), 501);
                } catch (JSONException e) {
                    throw new TwitterException(e);
                }
            }

            return tweetList;
        }

        /**
         * Positive for parsed statuses; the non-JSON constructors use 0 or -1.
         */
        public final long id;

        public String text;

        public String user_name, user_screenname, user_avatar;

        public boolean delete = false;

        public long sender_id;

        public String source;

        /**
         * 1 when the status is marked favorited, otherwise 0.
         */
        public int favorite = 0;

        public boolean enableRealNames;

        /**
         * Both reply ids stay 0 when the JSON lacks them or holds null there.
         */
        public long in_reply_to_user_id;

        public long in_reply_to_status_id;

        public final Date createdAt;

        public User user;

        /**
         * Rejects error objects with code 501 and requires a numeric id. The text is
         * entity-decoded. The user comes from flat search fields when "from_user_id" is present;
         * otherwise from the given user or the nested "user" object. Any JSONException becomes
         * TwitterException.
         */
        public Tweet(JSONObject json, User user) throws TwitterException

        {
            try {

                if (TwitterApiWrapper.isErrorObj(json)) {
                    throw new TwitterException(json.getString("error"), 501);
                }

                id = json.getLong("id");

                /* Add XML/HTML decode */
                text = jsonGet("text", json);
                // Numeric references are decoded before named ones, so "&#38;amp;" first becomes
                // "&amp;" and then "&".
                text = convertHtml(text);

                String s_createdAt = jsonGet("created_at", json);
                // The legacy Date(String) constructor parses the text. It throws
                // IllegalArgumentException, which is not caught here, when it cannot read the
                // value.
                createdAt = new Date(s_createdAt);
                try {
                    source = jsonGet("source", json);
                } catch (Exception ignored) {
                    source = "web";
                }

                try {
                    // getLong throws for a missing key or a JSON null, which leaves the field at
                    // 0.
                    this.in_reply_to_user_id = json.getLong("in_reply_to_user_id");
                } catch (Exception ignored) {
                }

                try {
                    this.in_reply_to_status_id = json.getLong("in_reply_to_status_id");
                } catch (Exception ignored) {
                }
                // Search results carry the author as flat fields rather than a nested object. Name
                // and screen name both come from from_user. The user_name, user_screenname and
                // user_avatar fields are filled only in this branch.
                if (json.has("from_user_id")) {
                    this.user = new User(json.getLong("from_user_id"), jsonGet("from_user", json),
                            jsonGet("from_user", json), "", jsonGet("profile_image_url", json), "",
                            false);
                    this.user_name = this.user.name;
                    this.user_screenname = this.user.screenName;
                    this.user_avatar = this.user.profileImageUrl.toString();
                }
                else {
                    // A caller-supplied user is reused as is. The User constructor passes itself
                    // in when it parses its embedded status, which keeps User and Tweet from
                    // parsing each other in turn.
                    this.user = user == null ? new User(json.getJSONObject("user"), this) : user;
                }

                try {
                    // Only the exact string "true" marks a favorite. A missing key keeps the
                    // default of 0.
                    if (json.getString("favorited").equals("true") == true)
                        favorite = 1;
                    else
                        favorite = 0;
                } catch (Exception ignored) {

                }
            }
            catch (JSONException e) {
                throw new TwitterException(e);
            }
        }

        public Tweet(long id, long sender_id, String text, Date created_at, boolean isPublic,
                String source, int favorite, String user_name, String user_screenname,
                String user_avatar) {
            // Builds a Tweet from stored values without JSON. The user object stays null and both
            // reply ids stay 0.
            this.id = id;
            this.text = text;
            this.source = "";

            this.createdAt = created_at;
            this.source = source;
            this.favorite = favorite;
            this.sender_id = sender_id;
            this.user_name = user_name;
            this.user_screenname = user_screenname;
            this.user_avatar = user_avatar;
        }

        /**
         * @param user user
         */
        public Tweet(User user) {
            // Builds a placeholder Tweet from a user, with id 0 and no text or date. The avatar is
            // filled only when the user has a profile image URI.
            this.user_name = user.getName();
            this.user_screenname = user.getScreenName();
            this.text = null;
            this.id = 0;
            this.sender_id = user.id;
            this.createdAt = null;

            if (user.getProfileImageUrl() != null)
                this.user_avatar = user.getProfileImageUrl().toString();
        }

        public Tweet(String sourceText) {
            // A text-only Tweet with id -1 and the current time as its date.
            this.text = sourceText;
            this.id = -1;
            this.createdAt = new Date();
        }

        private String convertHtml(String old_data) {
            StringBuilder ret;
            // Only CRLF pairs are removed; a lone "\n" stays in the text.
            old_data = old_data.replaceAll("\r\n", "");
            ret = convertNumber(old_data);
            ret = convertAlphabet(ret.toString());
            return ret.toString();
        }

        /**
         * Copies the text between matches unchanged and replaces each named reference with what
         * StringUtils.match returns. A reference it does not know (null result) is kept literally.
         * For example, "a&amp;b" becomes "a&b" when "&amp;" is known.
         */
        private StringBuilder convertAlphabet(String data) {
            Matcher m = namedEntityPattern.matcher(data);
            StringBuilder ret = new StringBuilder();

            int old_end = 0;
            while (m.find()) {
                String mKeyword = m.group();
                if (m.start() > old_end) {
                    ret.append(data.subSequence(old_end, m.start()));
                }
                old_end = m.end();
                String result = StringUtils.match(mKeyword);
                if (result == null) {
                    result = mKeyword;
                }
                ret.append(result);
            }

            if (old_end < data.length()) {
                ret.append(data.subSequence(old_end, data.length()));
            }
            return ret;
        }

        /**
         * Copies the text between matches and replaces each reference with its character. For
         * "&#65;", substring(2, length - 1) gives "65", and Character.toChars(65) gives "A". Code
         * points above 0xFFFF become a two-char surrogate pair.
         */
        private StringBuilder convertNumber(String data) {
            Matcher m = numericEntityPattern.matcher(data);
            StringBuilder ret = new StringBuilder();

            int old_end = 0;
            while (m.find()) {
                String mKeyword = m.group();
                if (m.start() > old_end) {
                    ret.append(data.subSequence(old_end, m.start()));
                }
                old_end = m.end();
                int expr = Integer.valueOf(mKeyword.substring(2, mKeyword.length() - 1));
                String result = new String(Character.toChars(expr));
                ret.append(result);
            }

            if (old_end < data.length()) {
                ret.append(data.subSequence(old_end, data.length()));
            }
            return ret;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public User getUser() {
            return user;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    public static final class DirectMessage {
        /**
         * Filled only by the public field-by-field constructor; the JSON constructor leaves it at
         * 0.
         */
        public int sender_id;

        /**
         * Like sender_id, these are set only by the public constructor and stay null for parsed
         * messages.
         */
        public String user_name, user_screenname, user_avatar;

        private final long id;

        private final Date createdAt;

        private final User sender;

        private final String text;

        /**
         * Same shape as Tweet.getTweets: a blank body gives an immutable empty list, and a
         * non-array body is read as an error object (code 501). Unlike getTweets, the body is not
         * trimmed before parseError.
         */
        static List<DirectMessage> getMessages(String raw_json) throws TwitterException {
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }

            List<DirectMessage> messageList;

            try {
                messageList = new ArrayList<DirectMessage>();
                JSONArray json_array = new JSONArray(raw_json);

                for (int c = 0; c < json_array.length(); c++) {
                    JSONObject item_raw_json = json_array.getJSONObject(c);
                    DirectMessage tweet = new DirectMessage(item_raw_json);
                    messageList.add(tweet);
                }
            } catch (JSONException je) {
                try {
                    String error = parseError(raw_json);
                    throw new TwitterException(error, 501);
                }

                catch (JSONException je2) {
                    throw new TwitterException(je2);
                }
            }

            return messageList;
        }

        /**
         * Stores the given values unchanged. The int id is widened to the long field.
         */
        public DirectMessage(int id, User user, String text, Date createdAt, String user_name,
                String user_screenname, String user_avatar, int sender_id) {
            this.id = id;
            this.text = text;
            this.sender = user;
            this.createdAt = createdAt;
            this.user_name = user_name;
            this.user_screenname = user_screenname;
            this.user_avatar = user_avatar;
            this.sender_id = sender_id;
        }

        /**
         * Rejects error objects with code 501, and requires id and text. The sender comes from
         * "sender" when present, else from "user", and stays null when neither key exists.
         */
        DirectMessage(JSONObject json) throws JSONException, TwitterException {

            if (TwitterApiWrapper.isErrorObj(json)) {
                throw new TwitterException(json.getString("error"), 501);
            }

            this.id = json.getLong("id");
            this.text = json.getString("text");
            String s_createdAt = jsonGet("created_at", json);
            this.createdAt = new Date(s_createdAt);

            if (json.has("sender")) {
                this.sender = new User(json.getJSONObject("sender"), null);
            }
            else if (json.has("user")) {
                this.sender = new User(json.getJSONObject("user"), null);
            }
            else {
                this.sender = null;
            }
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public long getId() {
            return id;
        }

        public User getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * <p>
     * Abstraction for a Twitter user. This class also includes a inline
     * Status object which represents the user's most recent Twitter status
     * update.
     * </p>
     * 
     */
    public static final class User {
        public static final String AUTHORITY = "com.htc.chirp.provider.Tweet";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.twidroid.tweet";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.twidroid.tweet";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");

        /**
         * Expects the cursor-paged object with a "users" array. After the real users, it always
         * appends a placeholder User with id -1 whose name holds next_cursor, or "0" when the key
         * is missing. Example: two users with next_cursor 42 give three entries, the last named
         * "42". A blank body gives an immutable empty list without the placeholder.
         */
        static List<User> getUsers(String raw_json) throws TwitterException {
            if (raw_json.trim().equals("")) {
                return Collections.emptyList();
            }

            List<User> users;

            try {
                users = new ArrayList<User>();
                JSONObject json = new JSONObject(raw_json);

                if (TwitterApiWrapper.isErrorObj(json)) {
                    throw new TwitterException(json.getString("error"), 501);
                }

                JSONArray json_array = json.getJSONArray("users");

                for (int c = 0; c < json_array.length(); c++) {
                    JSONObject item_raw_json = json_array.getJSONObject(c);
                    User user = new User(item_raw_json, null);
                    users.add(user);
                }
                // the cursor for the next page is carried in a trailing placeholder user
                String nextCursor = "0";
                try {
                    // getString returns a numeric cursor as its decimal text.
                    nextCursor = json.getString("next_cursor");
                } catch (Exception ignored) {
                    
                }
                User user = new User(-1, nextCursor, "", "", "", "", false);
                users.add(user);

            } catch (JSONException je) {
                try {
                    throw new TwitterException(parseError(raw_json.trim()), 501);
                } catch (JSONException je2) {
                    throw new TwitterException(je2);
                }
            }

            return users;
        }

        /**
         * Empty for users built field by field; from JSON, whatever jsonGet returned.
         */
        public final String description;

        /**
         * Stays 0 when the JSON has no readable id; getUsers sets it to -1 for its cursor
         * placeholder.
         */
        public long id;

        public int in_reply_to_user_id;

        public boolean isFollower = false;

        public boolean isFriend = false;

        public int followers_count;

        public int friends_count;

        public int favorites_count;

        public final String location;

        public final String name;

        public final URI profileImageUrl;

        public boolean protectedUser;

        public final String screenName;

        /**
         * The user's latest status: from the embedded "status" object, from the Tweet that built
         * this user, or null.
         */
        public final Tweet tweet;

        public final String timezone;

        /**
         * The full JSON text for users parsed from JSON, and "" for users built field by field.
         */
        public final String json_src;

        public URI website = null;

        /**
         * Builds a user without JSON. The URL strings go through URI(), so an invalid one becomes
         * null. Description, timezone and json_src are "", the counts are 0, and there is no
         * status.
         */
        public User(long id, String name, String screenName, String location,
                String profileImageUrl, String website, boolean protectedUser) {
            this.id = id;
            this.name = name;
            this.screenName = screenName;
            this.location = location;
            this.description = "";

            this.profileImageUrl = TwitterApiWrapper.URI(profileImageUrl);
            this.website = TwitterApiWrapper.URI(website);
            this.protectedUser = protectedUser;
            tweet = null;

            followers_count = 0;
            friends_count = 0;
            favorites_count = 0;
            timezone = "";
            json_src = "";
        }

        /**
         * Every field is optional: id, the counts and protected keep their defaults when missing
         * or unreadable, and text fields may be null or "null". favorites_count is always 0 here.
         * An embedded "status" is parsed only when no status is passed in.
         */
        public User(JSONObject json, Tweet status) throws TwitterException {
            json_src = json.toString();
            try {
                id = json.getLong("id");
            } catch (Exception ignored) {
                
            }
            name = jsonGet("name", json);
            screenName = jsonGet("screen_name", json);
            location = jsonGet("location", json);
            description = jsonGet("description", json);
            final String pi = jsonGet("profile_image_url", json);
            // The null check is needed because URI() does not catch a null argument.
            profileImageUrl = pi == null ? null : TwitterApiWrapper.URI(pi);
            try {
                final String url = jsonGet("url", json);
                website = url == null ? null : TwitterApiWrapper.URI(url);
            } catch (Exception ignored) {
                
            }
            try {
                protectedUser = json.getBoolean("protected");
            } catch (Exception ignored) {
                
            }

            followers_count = 0;
            friends_count = 0;
            favorites_count = 0;
            try {
                followers_count = json.getInt("followers_count");
            } catch (Exception ignored) {
                
            }
            try {
                friends_count = json.getInt("friends_count");
            } catch (Exception ignored) {
                friends_count = 0;
            }

            timezone = jsonGet("timezone", json);
            if (status == null) {
                final JSONObject statusJson = json.optJSONObject("status");
                // Passing this makes the Tweet reuse this User instead of reading a nested "user"
                // object.
                tweet = statusJson == null ? null : new Tweet(statusJson, this);
            }
            else {
                tweet = status;
            }
        }

        /**
         * Any non-zero follower or friend value sets the matching flag, for example 1 or -1.
         */
        public User(long id, String name, String screenName, String location,
                String profileImageUrl,
                String website, boolean protectedUser, int follower, int friend) {
            this(id, name, screenName, location, profileImageUrl, website, protectedUser);
            this.isFollower = follower != 0;
            this.isFriend = friend != 0;

        }

        public String getDescription() {
            return description;
        }

        public long getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }

        public URI getProfileImageUrl() {
            return profileImageUrl;
        }

        public String getScreenName() {
            return screenName;
        }

        public Tweet getStatus() {
            return tweet;
        }

        public URI getWebsite() {
            return website;
        }

        public boolean isProtectedUser() {
            return protectedUser;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds one reply's status and body text. The status stays -1 until a response arrives.
     */
    public static final class Response {
        String response;

        int mStatusCode = -1;
    }

    // ************************* private ***************************

    private static final int TIME_OUT = 50000;

}
