/*
 * Connects a remote microblogging API wrapper to the app's content provider. Fetch methods pull
 * home-timeline tweets, replies, favorites, direct messages, trends and follower or friend lists,
 * write them in batches of BATCH_LIMIT operations, and report which rows the provider actually
 * inserted. Read methods rebuild Tweet, DirectMessage and User objects from provider cursors,
 * converting stored seconds back to milliseconds, and watermark queries return the highest or
 * lowest stored id for each kind of message. Every network call first goes through ensureApi,
 * which logs in once and saves the token on the default account. Long loops call checkPause so a
 * registered PauseChecker can act between items, and helpers shorten links, resolve place names
 * and render a tweet as HTML.
 */
package com.htc.htctwitter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.htc.htctwitter.misc.AuthToken;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterApiWrapper.DirectMessage;
import com.htc.htctwitter.misc.TwitterApiWrapper.Trend;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterApiWrapper.User;
import com.htc.htctwitter.misc.TwitterException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiPlus implements Constants {
	public static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * Pending operations are sent to the provider whenever the list size reaches a multiple of
	 * this value, plus once for any remainder, so 120 items go out as batches of 50, 50 and 20.
	 */
	public static final int BATCH_LIMIT = 50;
	public static final int CHIRP_PREFERENCE = 701;
	/**
	 * Column defaults are written as quoted text such as '0', which SQLite stores as the integer 0
	 * under integer affinity.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table accounts (id integer primary key, username text DEFAULT '', password text DEFAULT '',apiurl text DEFAULT '', enablessl integer default '0', user_id integer default '0', defaultaccount integer default '0', finish_setup integer default '0');";
	/**
	 * created_at holds seconds, because every writer here divides getTime() by 1000 and every
	 * reader multiplies by 1000L; is_public 0 marks a direct message sharing this table with
	 * tweets.
	 */
	private static final String CREATE_TABLE_MESSAGES = "create table messages (id integer primary key, sender_id int DEFAULT 0, message text DEFAULT '', created_at integer DEFAULT 0,  is_public int(11) DEFAULT 1, deleted int(11) DEFAULT 0,in_reply_to_user_id  integer default 0, in_reply_to_status_id  integer default 0,tsource text DEFAULT '', purge int(11) DEFAULT 0,favorite  integer default 0, user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar text DEFAULT '',reply_user text DEFAULT '');";
	public static final String CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches (id integer primary key AUTOINCREMENT, searchstring text DEFAULT '',  enablealert integer default '0');";
	public static final String CREATE_TABLE_USERS = "create table users (_id integer primary key, name text DEFAULT '', screenname text DEFAULT '',status text DEFAULT '', location text DEFAULT '', description text DEFAULT '', profileimageurl text DEFAULT '',  url text DEFAULT '',lastupdate integer default '0',dirty integer default '0',device_updates integer default '0', follwer integer DEFAULT '0', friend integer DEFAULT '0');";
	public static final String FOLLOWER = "follower";
	public static final String FRIEND = "friend";
	private static final String MESSAGES_TABLE = "messages";
	public static final String SAVEDSEARCHES_TABLE = "savedsearches";
	/**
	 * Compared in insertMessage and getInsertedMessage with now minus the creation time: a message
	 * 25 hours old exceeds 86400000 ms and is stored with is_unread 0.
	 */
	private static final long UNREAD_DATE = 86400000L; // 24h
	public static final String USERS_TABLE = "users";
	/**
	 * Static, so switching it off silences the per-batch debug logs of every instance at once.
	 */
	public static boolean DEBUG = true;

	/**
	 * Static and overwritten by setMaxTweets, so a new value applies to every instance, not only
	 * the one it was set on.
	 */
	private static int MAX_TWEETS = 80;
	private static String TAG = "TwitterApiPlus";
	private static String DATABASE_NAME = "htcchirp.db";
	private static boolean hasMessages = false;
	int DB_VERSION = 1;
	private TwitterApiWrapper api;

	private Context ctx;
	/**
	 * Overwritten on every getDateFormat call with either the system setting or the fallback
	 * pattern.
	 */
	private String mDateFormat;
	static TwidroidPreferences prefs;

	public void setMaxTweets(int m) {
		MAX_TWEETS = m;
		Log.i(TAG, "Set MaxTweets to " + m);
	}

	/**
	 * Instance shortcut that runs the static login check with this object's wrapper and context;
	 * the network methods call it before touching api.
	 */
	private void ensureApi() throws TwitterException {
		ensureApi(api, ctx);
	}

	/**
	 * Public and static, taking the wrapper and context as arguments, so it works without an
	 * instance. When the wrapper already holds auth nothing else happens, so calling it before
	 * every request costs one hasAuth check; api must not be null.
	 */
	public static void ensureApi(TwitterApiWrapper api, Context context) throws TwitterException {
		// Log in once and store the new token on the default account
		if (!api.hasAuth()) {
			// verifyLogin hands back the token pair in a Bundle under the two keys read below; if
			// it throws a TwitterException, neither the wrapper nor the stored account is changed.
			Bundle result = api.verifyLogin();

			String authToken = result.getString("oauth_token");
			String authSecret = result.getString("oauth_token_secret");

			AuthToken token = new AuthToken();
			token.setAuthToken(authToken);
			token.setAuthTokenSecrete(authSecret);
			// The wrapper gets the token before it is persisted, so the current session can carry
			// on even if the account update below matches no row.
			api.setAuth(token);

			android.content.ContentValues values = new android.content.ContentValues();
			values.put("auth_token", authToken);
			values.put("oauth_token_secret", authSecret);
			values.put("apiurl", "api.twitter.com");
			// Only rows with defaultaccount=1 receive the token and apiurl; any other stored
			// account keeps its old values.
			context.getContentResolver().update(TwitterAccount.CONTENT_URI, values, "defaultaccount=1", null);
		}

	}

	/**
	 * Runs the login check first, so callers always receive a wrapper that already holds auth.
	 */
	public TwitterApiWrapper getApi() throws TwitterException {
		ensureApi();
		return api;
	}

	public void setApi(TwitterApiWrapper api) {
		this.api = api;
	}

	public TwitterApiPlus() {
	}

	/**
	 * The DB methods need only ctx; the network methods also need a non-null wrapper.
	 */
	public TwitterApiPlus(Context ctx, TwitterApiWrapper api) {
		this.api = api;
		this.ctx = ctx;
	}

	/**
	 * Leaves api null; the Update methods that test api then return empty results until setApi
	 * supplies a wrapper.
	 */
	public TwitterApiPlus(Context ctx) {
		this(ctx, null);
	}

	// ******************* DB Functions ***************///

	public int dbFollowersCount() {
		// The whole SQL statement is passed as the selection of the raw query URI; a count
		// aggregate always yields exactly one row, so moveToFirst and getInt(0) read the total
		// directly.
		Cursor c = this.ctx.getContentResolver().query(
				TwitterProvider.rawQuery,
				null,
				"select count(_id) from " + USERS_TABLE + " where " + FOLLOWER + " = 1",
				null, null);
		c.moveToFirst();
		int followerscount = c.getInt(0);
		c.close();
		return followerscount;
	}

	public int dbFriendsCount() {
		// Same single-row count as dbFollowersCount, filtered on the friend column instead of
		// follower.
		Cursor c = this.ctx.getContentResolver()
				.query(TwitterProvider.rawQuery,
						null,
						"select count(_id) from " + USERS_TABLE + " where " + FRIEND
								+ " = 1", null, null);
		c.moveToFirst();
		int friendscount = c.getInt(0);
		c.close();
		return friendscount;
	}

	public int dbMessageGetNextId() {
		// Adds one to the largest id in the messages table, counting tweets and direct messages
		// alike, so a largest id of 500 gives 501.
		Cursor c = this.ctx.getContentResolver().query(TwitterProvider.rawQuery, null,
				"select max(id)+1 from  " + MESSAGES_TABLE, null, null);
		c.moveToFirst();
		int nextId = c.getInt(0);
		c.close();
		return nextId;
	}

	public boolean status_exists(long message_id) {
		Cursor c = this.ctx.getContentResolver().query(TwitterProvider.rawQuery, null,
				"select message from " + MESSAGES_TABLE + " where id=" + message_id, null,
				null);
		boolean exists;
		// Any row with this id counts, including direct messages and rows flagged deleted, because
		// the query filters on id alone.
		if (c.getCount() == 0) {
			c.close();
			exists = false;
		}
		else {
			c.close();
			exists = true;
		}
		return exists;
	}

	public long deleteOldData(long user_id, int limit) {
		// Selects the newest limit public, non-favorite tweets that are not replies to user_id,
		// ordered by created_at, so the last cursor row is the oldest one to keep.
		Cursor c = this.ctx
				.getContentResolver()
				.query(TwitterProvider.rawQuery,
						null,
						"select id from "
								+ MESSAGES_TABLE
								+ " where in_reply_to_user_id <> "
								+ user_id
								+ " and favorite=0 and is_public=1 order by created_at desc limit "
								+ limit, null, null);
		if (c != null) {
			try {
				// moveToLast fails on an empty result; the method then returns Long.MAX_VALUE,
				// which is the value DBgetTimeline maps back to 0.
				if (c.moveToLast()) {
					long min_id = c.getLong(0);
					// Example: with limit 80 and 200 matching rows, the id of the 80th newest row
					// becomes min_id and matching rows with a smaller id are deleted; favorites,
					// direct messages and replies to user_id are never touched.
					this.ctx.getContentResolver().delete(
							TwitterApiWrapper.Tweet.CONTENT_URI,
							"id < " + min_id + " and in_reply_to_user_id <> " + user_id
									+ " and favorite=0 and is_public=1", null);
					return min_id;
				}
			}
			finally {
				c.close();
			}
		}
		return Long.MAX_VALUE;
	}

	public void cleanupdb(long user_id) {
		try {
			// Mark and sweep: every public non-favorite row is flagged purge=1, rows returned by
			// DBgetTimeline(0) and DBReplies(user_id, 0) are unflagged one update at a time, and
			// whatever stays flagged is deleted.
			ContentValues value = new ContentValues();
			value.put("purge", 1);
			this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, value,
					"is_public=1 and favorite=0", null);
			// DBgetTimeline(0) returns every public, non-deleted row with a positive id, so the
			// rows left flagged are public non-favorites that are marked deleted or have an id of
			// zero or less.
			List<Tweet> s = DBgetTimeline(0);
			Iterator<Tweet> iterator = s.iterator();
			ContentValues value2 = new ContentValues();
			value2.put("purge", 0);
			while (iterator.hasNext()) {
				Tweet m = iterator.next();
				this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, value2,
						"id=" + m.id, null);
			}
			iterator = DBReplies(user_id, 0).iterator();
			while (iterator.hasNext()) {
				Tweet m = iterator.next();
				this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, value2,
						"id=" + m.id, null);
			}
			// The is_public=1 clause keeps direct messages out of the sweep whatever their purge
			// column holds.
			this.ctx.getContentResolver().delete(TwitterApiWrapper.Tweet.CONTENT_URI,
					"purge=1 and is_public=1", null);
		}
		catch (SQLException e) {
			// An SQLException stops the sweep partway; rows already unflagged stay that way and
			// the final delete may not have run.
			Log.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
		}
		Log.i("CLEANUPThread", "CleanUp finished");
	}

	public String urlShortTo(String url) throws TwitterException {
		ensureApi();
		String page = api.apiGetShort("http://" + "short.to" + "/s.txt?url=" + URLEncoder.encode(url.replace("http://http://", "http://")),
				null, false);
		Log.i("Shortified URL", "Shortified URL -" + page + "-");
		return page;
	}

	public String urlSaily(String url) throws TwitterException {
		ensureApi();
		// Same flow as urlShortTo against a different host, except that the long URL is appended
		// to the href parameter as given, without URLEncoder.
		String page = api.apiGetShort("http://" + "sailing-blogs.appspot.com" + "/new.txt?href="
				+ url.replace("http://http://", "http://"), null, false);
		Log.i("Shortified URL", "Shortified URL -" + page + "-");
		return page;
	}

	public String urlTinyUrl(String url) throws TwitterException {
		ensureApi();
		// The raw response body of the create call is returned as the short URL, with no parsing.
		String page = api.apiGetShort("http://" + "tinyurl.com" + "/api-create.php?url="
				+ URLEncoder.encode(url.replace("http://http://", "http://")), null, false);
		Log.i("Shortified URL", "Shortified URL -" + page + "-");
		return page;
	}

	public String urlTrIm(String url) throws TwitterException {
		String page;
		String shortUrl = url;
		ensureApi();
		// Unlike the other shorteners, this service answers with JSON, so the body is parsed below
		// instead of being returned directly.
		page = api.apiGetShort("http://" + "tr.im" + "/api/trim_url.json?api_key=YOUR_TRIM_API_KEY&url="
				+ URLEncoder.encode(url.replace("http://http://", "http://")), null, false);
		try {
			JSONObject obj = new JSONObject(page);
			Log.i("Shortified URL", "Shortified URL -" + obj.getString("url") + "-");
			// If the body is not JSON or lacks a url field, shortUrl still holds the original url,
			// so the caller gets the long link back instead of an exception.
			shortUrl = obj.getString("url");
		}
		catch (JSONException e1) {
			Log.i("Tr.IM Service", "Shortening failed: " + e1.toString());
		}
		return shortUrl;
	}

	public String urlIsGd(String url) throws TwitterException {
		ensureApi();
		// Returns the service's plain response body, like urlShortTo.
		String page = api.apiGetShort("http://" + "is.gd" + "/api.php?longurl=" + URLEncoder.encode(url.replace("http://http://", "http://")), null, false);
		Log.i("Shortified URL", "Shortified URL -" + page + "-");
		return page;
	}

	public String getShortifiedUrl(String url, String shorteningService) {
		String shortened;
		try {
			Log.i("TwitterApiPlus", "Shortify with: " + shorteningService + " url: " + url);
			// Dispatches on the exact service name; "disabled" returns the link unchanged, and any
			// other unmatched name falls through to urlShortTo.
			if (shorteningService.equals("tr.im")) {
				shortened = urlTrIm(url);
			}
			else if (shorteningService.equals("tinyurl.com")) {
				shortened = urlTinyUrl(url);
			}
			else if (shorteningService.equals("is.gd")) {
				shortened = urlIsGd(url);
			}
			else if (shorteningService.equals("short.to")) {
				shortened = urlShortTo(url);
			}
			else if (shorteningService.equals("disabled")) {
				shortened = url;
			}
			else {
				shortened = this.urlShortTo(url);
			}
		}
		catch (Exception e) {
			// Catching Exception turns every failure, including network errors and a null service
			// name reaching equals, into returning the original url, so callers still get usable
			// text.
			shortened = url;
		}
		return shortened;
	}

	public String shortify_text(String text, String shorteningService) {
		String out = "";
		// Only long http/https links are shortened
		String text_parts[] = text.split(" ");
		for (int i = 0; i < text_parts.length; i++) {
			String text_part = text_parts[i];
			// Only links longer than 35 characters are sent out, so a 30-character link stays as
			// typed; each qualifying link costs one network request through getShortifiedUrl.
			if ((text_part.startsWith("http://") || text_part.startsWith("https://")) && text_part.length() > 35) {
				out = out + " " + this.getShortifiedUrl(text_part, shorteningService);
			}
			else {
				out = out + " " + text_parts[i];
			}
			Log.i("TwitterApiPlus", "Shortify Text: " + out);
		}
		return out;
	}

	// Match placenames

	public String getNearestPlaceName(Double latitude, Double longitude) throws JSONException, TwitterException {
		// By default we use the device locale, if there is no result we use
		// the english locale

		try {
			// try with LOCALE
			String location = getNearestPlaceName(latitude, longitude, Locale.getDefault());
			// A result that trims to empty moves on to the English attempt. When the default
			// locale is English, a lookup that finds no address throws from the first call
			// instead, because the three-argument overload throws for that locale.
			if (location.trim().length() > 0) {
				return location;
			}

			// try with ENGLISH
			location = getNearestPlaceName(latitude, longitude, Locale.ENGLISH);
			if (location.trim().length() > 0) {
				return location;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// IOException from the geocoder is wrapped, so callers handle only TwitterException
			// and JSONException.
			throw new TwitterException(e);
		}

		// Reached only when the first attempt returned blank text and the English attempt found an
		// address whose lines all trim to empty.
		throw new TwitterException("Location not found");
	}

	public String getNearestPlaceName(Double latitude, Double longitude, Locale locale) throws TwitterException, IOException {
		// Asks the platform geocoder for at most one address at this position, in the given
		// locale.
		Geocoder coder = new Geocoder(ctx, locale);
		String result = "";

		List<Address> addresses = coder.getFromLocation(latitude, longitude, 1);

		if (addresses.size() > 0) {
			Address addr = addresses.get(0);

			StringBuilder ret = new StringBuilder();
			// getMaxAddressLineIndex is -1 for an address with no lines, so the loop is skipped
			// and the result stays empty; otherwise each line follows a space, so lines A and B
			// give " A B".
			for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
				ret.append(" ").append(addr.getAddressLine(i));
			}

			result = addr.getLocality();

			result = ret.toString();
		}
		else {
			// Only the English attempt reports a missing address as an error, with code 3; other
			// locales return an empty string, and the two-argument overload then tries English.
			if (locale.equals(Locale.ENGLISH)) {
				throw new TwitterException("Location not found", 3);
			}
		}

		return result;
	}

	public String getNearestIntersection(Double latitude, Double longitude) throws JSONException, TwitterException {
		if (TwidroidActivity.DEBUG_ENABLE) {
			// Fixed test location in debug builds
			latitude = new Double(37.451);
			longitude = new Double(-122.19);
		}

		// Queries the public GeoNames nearest-intersection service and formats its intersection
		// object as "street1 & street2, placename, adminCode1"; a response missing that object or
		// any of those fields throws JSONException.
		ensureApi();
		String json = api.apiGetShort("http://ws.geonames.org/findNearestIntersectionJSON?lat=" + latitude + "&lng="
				+ longitude, null, false);
		JSONObject obj = (new JSONObject(json)).getJSONObject("intersection");
		return obj.getString("street1") + " & " + obj.getString("street2") + ", " + obj.getString("placename") + ", "
				+ obj.getString("adminCode1");
	}

	// *************** Static Functions ****************//
	public static String getCreatedAsDistance(Date date, Context context) {
		// Whole minutes elapsed; null is returned for a day or more, and callers then fall back to
		// a date format. Example:
		// 90 minutes gives "1" with hr_ago, and 150 gives "2" with hours_ago.
		long diff_in_mins = (System.currentTimeMillis() - date.getTime()) / (1000 * 60);
		// Zero, one and negative minute counts, the last coming from a date in the future, take
		// min_ago; 2 to 59 take mins_ago, so 45 gives "45" followed by mins_ago.
		String distance = null;
		if (diff_in_mins < 60) {
			distance = String.valueOf(diff_in_mins)
					+ context.getString(diff_in_mins <= 1 ? R.string.min_ago : R.string.mins_ago);
		}
		else if (diff_in_mins < 1440) {
			// From 60 to 118 minutes the singular string is used. Integer division still shows 1
			// at 119, so 119 gives "1" with hours_ago, and 120 gives "2".
			if (diff_in_mins < 119) {
				distance = Long.toString(diff_in_mins / 60) + context.getString(R.string.hr_ago);
			}
			else {
				distance = Long.toString((diff_in_mins / 60)) +
				context.getString(R.string.hours_ago);
			}

		}
		return distance;
	}

	private static String regex_url = "http://([^ ]*)";
	static Pattern lengthUrlPattern = null;
	/**
	 * Compiled on first use by linkify and shared through static fields, so every instance reuses
	 * the same compiled patterns.
	 */
	static Pattern linkUrlPattern = null;
	static Pattern linkUserPattern = null;
	private static String regex = "http://([^ ]*)";
	/**
	 * An optional non-alphanumeric character before @ is part of the match, so linkify replaces it
	 * together with the mention.
	 */
	private static String regex_user = "[^0-9a-zA-Z]?@([a-zA-Z0-9_]+)";

	public static String linkify(String message) {
		if (linkUrlPattern == null) {
			linkUrlPattern = Pattern.compile(regex);
		}
		String s = linkUrlPattern.matcher(message).replaceAll(" <a  href=\"http://$1\">" + "http://$1" + "</a> ");
		if (linkUserPattern == null) {
			linkUserPattern = Pattern.compile(regex_user);
		}
		s = linkUserPattern.matcher(s).replaceAll(" <a href=\"twitter://$1\">@$1</a> ");
		return s;
	}

	// Escape html characters
	public String htmlEscape(String original) {
		// Replaces the five HTML-significant characters with entities and copies everything else,
		// so a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;; an empty string gives an empty string,
		// and null throws.
		StringBuilder builder = new StringBuilder();
		char[] cs = original.toCharArray();
		for (char c : cs) {
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '\'':
				builder.append("&#039;");
				break;
			default:
				builder.append(c);
				break;
			}
		}
		return builder.toString();
	}

	public String statusViewerNoAvatar(Tweet tmessage, boolean checkfollowers, boolean showrealnames, Context context) {
		try {

			String dateText;
			// Relative time is tried first, and for tweets a day old or more the system date
			// format is used. The source has its markup stripped by a non-greedy tag regex and is
			// then escaped, and the text is escaped before linkify, so only the generated anchors
			// remain live HTML; a null or "null" source omits the from part.
			dateText = getCreatedAsDistance(tmessage.createdAt, context);
			if (dateText == null) {
				dateText = DateFormat.format(getDateFormat(), tmessage.createdAt).toString();
			}
			// display "from" source if not null
			String st = "<div class=\"tweet\"  >" + "<div class=\"tweet-head\">"
					+ "<span class=\"tweet-date\">"
					+ dateText
					+ (tmessage.source != null && !tmessage.source.equals("null") ? " "
							+ context.getString(R.string.from) + " " + htmlEscape(tmessage.source.replaceAll("\\<.*?>", "")) : "")
					+ "</span>" + "</div>" + "<div class=\"tweet-body\">" +

					"<div class=\"tweet-text\" >" + linkify(htmlEscape(tmessage.text)) + "</div>" + "</div></div>"
					+ "<div class=\"cl\"></div>\n";

			return st;
		}
		catch (Exception e) {
			// Any exception while building the markup, such as a null text or date, yields an
			// empty string instead of propagating.
			Log.i("StatusViewer", e.toString());
			return "";
		}
	}

	public boolean isFollowing(int user_id) {

		// True whenever a user row with this _id exists, whatever its follower and friend flags
		// hold.
		Cursor c = this.ctx.getContentResolver().query(TwitterApiWrapper.User.CONTENT_URI, null,
				"_id=" + user_id, null, null);
		boolean following;
		if (c.getCount() > 0) {
			c.close();
			following = true;
		}
		else {
			c.close();
			following = false;
		}
		return following;
	}

	public List<Tweet> searchIdentica(String search) throws TwitterException {
		ensureApi();
		// Sends the search term URL-encoded to the scan service and hands the raw JSON to
		// Tweet.getTweetScanResults; results are not stored.
		String json = api.apiGet("http://tweetscan.com/json.php?ak=YOUR_TWEETSCAN_KEY&src=id&s="
				+ URLEncoder.encode(String.valueOf(search)), null, false);
		return Tweet.getTweetScanResults(json);

	}

	/**
	 * Static flag that UpdateDirectMessages resets at the start of each run and raises when a
	 * batch inserts at least one message; shared by all instances.
	 */
	public static boolean hasNewDirectMessages = false;

	public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
		// Pass-throughs to the wrapper after login; nothing is written to the provider.
		ensureApi();
		return api.getDirectMessages();
	}

	public List<DirectMessage> getDirectMessages(Date since) throws TwitterException {
		ensureApi();
		return api.getDirectMessages(since);
	}

	public ArrayList<Tweet> DBgetDirectMessages(long since) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		Cursor c = null;

		try {
			// since is compared with created_at, which holds seconds, so callers must pass seconds
			// rather than milliseconds; rows come back in descending id order.
			c = this.ctx
					.getContentResolver()
					.query(TwitterApiWrapper.Tweet.CONTENT_URI,
							new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource",
									"favorite", "user_name", "user_screenname", "user_avatar" },
							"is_public=0 and deleted=0 and created_at>" + since, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				// The projection order fixes these constructor indices, and created_at seconds are
				// multiplied by 1000L to rebuild the Date; inserting a column anywhere but the end
				// shifts every index.
				Tweet message = new Tweet(c.getLong(0), c.getLong(1), c.getString(2),
						new Date(c.getLong(3) * 1000L), c.getInt(4) != 0, c.getString(5), c.getInt(6),
						c.getString(7), c.getString(8), c.getString(9));
				messages.add(message);
				c.moveToNext();
			}
			return messages;
		}
		catch (SQLException ex) {
			// On SQLException the rows read so far are returned, and the finally block still
			// closes the cursor.
			Log.e("Twidroid", ex.toString());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	public ArrayList<Tweet> DBgetTimeline(long since) {

		// Long.MAX_VALUE is what deleteOldData returns when nothing matched; mapping it to 0 makes
		// the id>since filter return every stored tweet.
		if (since >= Long.MAX_VALUE) {
			since = 0;
		}
		Log.d(TAG, "since=" + since);
		ArrayList<Tweet> messages = new ArrayList<Tweet>();

		Cursor c = null;
		try {
			Log.d(TAG, "max_tweets " + MAX_TWEETS);
			long t = System.currentTimeMillis();
			// Here since is an id watermark, not a time. Replies are included because only
			// is_public and deleted are filtered, and no sort order is requested.
			c = this.ctx.getContentResolver().query(
					TwitterApiWrapper.Tweet.CONTENT_URI,
					new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource", "favorite",
							"user_name", "user_screenname", "user_avatar" },
					"is_public=1 and deleted=0 and id>" + since, null, null);

			// moveToNext from the position before the first row visits every row and ends cleanly
			// on an empty cursor.
			while (c.moveToNext()) {
				Tweet message = new Tweet(c.getLong(0), c.getLong(1), c.getString(2),
						new Date(c.getLong(3) * 1000L), c.getInt(4) != 0, c.getString(5), c.getInt(6),
						c.getString(7), c.getString(8), c.getString(9));
				messages.add(message);
			}
			Log.d(TAG, "query time:" + (System.currentTimeMillis() - t));
			return messages;
		}
		catch (SQLException ex) {
			Log.e(TAG, ex.toString());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	public ArrayList<Tweet> DBReplies(long user_id, long since) {

		ArrayList<Tweet> messages = new ArrayList<Tweet>();

		Cursor c = null;
		Log.d(TAG, "user id = " + user_id);
		try {
			// Filters on in_reply_to_user_id, which UpdateReplies sets to the account's user id
			// before storing, and on created_at in seconds; rows are sorted newest first.
			c = this.ctx.getContentResolver().query(
					TwitterApiWrapper.Tweet.CONTENT_URI,
					new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource", "favorite",
							"user_name", "user_screenname", "user_avatar" },
					"is_public=1 and deleted=0 and in_reply_to_user_id=" + user_id + " and created_at>" + since,
					null, "created_at desc");

			int numRows = c.getCount();
			Log.i(TAG, "Replies Messages Count: " + numRows);
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getLong(1), c.getString(2),
						new Date(c.getLong(3) * 1000L), c.getInt(4) != 0, c.getString(5), c.getInt(6),
						c.getString(7), c.getString(8), c.getString(9));
				messages.add(message);
				c.moveToNext();
			}
			return messages;
		}
		catch (SQLException ex) {
			Log.e("Twidroid Replies Error", ex.toString());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	public ArrayList<Tweet> DBgetFavorites() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();

		Cursor c = null;
		try {
			// Only public, non-deleted rows with favorite=1 are read, newest first; direct
			// messages are never included.
			c = this.ctx.getContentResolver().query(
					TwitterApiWrapper.Tweet.CONTENT_URI,
					new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource", "favorite",
							"user_name", "user_screenname", "user_avatar" },
					"is_public=1 and deleted=0 and favorite=1", null, "created_at desc");
			int numRows = c.getCount();
			Log.i(TAG, "Messages Count: " + numRows);
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getLong(1), c.getString(2),
						new Date(c.getLong(3) * 1000L), c.getInt(4) != 0, c.getString(5), c.getInt(6),
						c.getString(7), c.getString(8), c.getString(9));
				messages.add(message);
				c.moveToNext();
			}
			return messages;
		}
		catch (SQLException ex) {
			Log.e("Twidroid", ex.toString());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	/**
	 * Get DB watermarks for Direct messages
	 * 
	 * @return since_id (long)
	 */
	long getDMWatermark() {
		Cursor c = null;
		try {
			// Largest stored direct-message id, counting rows flagged deleted; any value not above
			// zero is returned as 0.
			c = this.ctx.getContentResolver().query(
					TwitterProvider.rawQuery,
					null,
					"select max(id) from " + MESSAGES_TABLE + " where is_public=0", null, null);

			c.moveToFirst();
			Log.i(TAG, "DirectMessages since_id=" + c.getInt(0));
			if (c.getLong(0) <= 0) {
				return 0;
			}
			else {
				return c.getLong(0);
			}
		}
		finally {
			// Make sure we close the resource after using it
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Load older/newer Direct Messages from Twitter
	 * 
	 * @return newMessages List of DirectMessage
	 * @throws TwitterException
	 */
	public List<DirectMessage> UpdateDirectMessages(long sinceId, long maxId) throws TwitterException {
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(0);
		// With no wrapper, the empty list comes back without any request. Otherwise the messages
		// between sinceId and maxId are fetched and queued as inserts, and only results carrying a
		// URI are added to the returned list.
		if (api != null) {

			// checkPause runs before the fetch, after it and before each message, so a registered
			// PauseChecker can act at each of those points.
			checkPause();
			hasNewDirectMessages = false;
			int new_messages_count = 0;
			ensureApi();

			List<DirectMessage> messages = api.getDirectMessages(sinceId, maxId);
			checkPause();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			Iterator<DirectMessage> it = messages.iterator();
			if (DEBUG) {
				Log.d(TAG, "before UpdateDirectMessages applyBatch, count = " + messages.size());
			}
			while (it.hasNext()) {
				checkPause();
				DirectMessage nMessage = it.next();
				operations.add(getInsertedMessage(nMessage).build());

				if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
					try {
						ContentProviderResult[] results = this.ctx.getContentResolver().applyBatch(
								"com.htc.chirp.provider.Tweet", operations);
						if (DEBUG) {
							Log.d(TAG, "UpdateDirectMessages applyBatch, count = " + operations.size());
						}
						for (int i = 0; i < results.length; i++) {
							ContentProviderResult result = results[i];
							if (result.uri != null) {
								// Maps result i back to its message: nMessage closes the batch, so
								// indexOf(nMessage)+1-results.length is the batch's first index.
								// With 120 messages, the first flush closes at index 49 and gives
								// i, the second closes at 99 and gives 50+i.
								newMessages.add(messages.get(messages.indexOf(nMessage) + 1 - results.length + i));
								new_messages_count++;
								hasNewDirectMessages = true;
							}
						}
					}
					catch (OperationApplicationException e) {
						// A failed batch is logged and dropped; its messages are neither returned
						// nor flagged, but later batches still run.
						Log.d(TAG, "UpdateDirectMessages exception: " + e.toString());
					}
					catch (RemoteException e) {
						Log.d(TAG, "UpdateDirectMessages exception: " + e.toString());
					}
					// Clearing after each flush keeps the modulo check aligned, so the list never
					// holds more than BATCH_LIMIT operations.
					operations.clear();
				}
			}
			if (operations.size() > 0) {
				try {
					ContentProviderResult[] results = this.ctx.getContentResolver().applyBatch(
							"com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "UpdateDirectMessages applyBatch, count = " + operations.size());
					}
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						if (result.uri != null) {
							// The remainder batch is always the tail of messages, so result i maps
							// to index size-results.length+i; with 120 messages and 20 left over,
							// that is 100+i.
							newMessages.add(messages.get(messages.size() - results.length + i));
							new_messages_count++;
							hasNewDirectMessages = true;
							Log.d(TAG, "has new message");
						}
					}
				}
				catch (OperationApplicationException e) {
					Log.d(TAG, "UpdateDirectMessages exception: " + e.toString());
				}
				catch (RemoteException e) {
					Log.d(TAG, "UpdateDirectMessages exception: " + e.toString());
				}
			}
			Log.i(TAG, "Finished UpdateDirectMessages with NEW: " + newMessages.size());
		}
		return newMessages;
	}

	/**
	 * Load older/newer replies from Twitter
	 * 
	 * @return newMessages List of Statuses
	 * @throws TwitterException
	 */
	public List<Tweet> UpdateReplies(long user_id, long sinceWatermark, long maxWaterMark) throws TwitterException {
		List<Tweet> newMessages = new ArrayList<Tweet>(0);
		if (api != null) {

			int new_messages = 0;

			checkPause();
			ensureApi();

			// Fetches mentions between the two watermarks; the batching and the mapping from
			// results back to messages mirror UpdateDirectMessages.
			List<Tweet> messages = api.getReplies(sinceWatermark, maxWaterMark);
			checkPause();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			Iterator<Tweet> it = messages.iterator();
			if (DEBUG) {
				Log.d(TAG, "before UpdateReplies applyBatch, count = " + messages.size());
			}
			while (it.hasNext()) {
				checkPause();
				Tweet nstatus = it.next();
				// Stamping each fetched tweet with the account's user_id is what lets DBReplies
				// find it and makes getWaterMark and deleteOldData skip it.
				nstatus.in_reply_to_user_id = user_id;
				operations.add(getInsertedTweet(nstatus).build());

				if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
					try {
						ContentProviderResult[] results = ctx.getContentResolver().applyBatch(
								"com.htc.chirp.provider.Tweet", operations);
						if (DEBUG) {
							Log.d(TAG, "UpdateReplies applyBatch, count = " + operations.size());
						}
						for (int i = 0; i < results.length; i++) {
							ContentProviderResult result = results[i];
							if (result.uri != null) {
								newMessages.add(messages.get(messages.indexOf(nstatus) + 1 - results.length + i));
								new_messages++;
							}
						}
					}
					catch (OperationApplicationException e) {
						Log.d(TAG, "UpdateReplies exception: " + e.toString());
					}
					catch (RemoteException e) {
						Log.d(TAG, "UpdateReplies exception: " + e.toString());
					}
					operations.clear();
				}
			}
			if (operations.size() > 0) {
				try {
					ContentProviderResult[] results = ctx.getContentResolver().applyBatch(
							"com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "UpdateReplies applyBatch, count = " + operations.size());
					}
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						if (result.uri != null) {
							newMessages.add(messages.get(messages.size() - results.length + i));
							new_messages++;
						}
					}
				}
				catch (OperationApplicationException e) {
					Log.d(TAG, "UpdateReplies exception: " + e.toString());
				}
				catch (RemoteException e) {
					Log.d(TAG, "UpdateReplies exception: " + e.toString());
				}
			}
			Log.i(TAG, "Finished UpdateReplies > " + new_messages + " " + newMessages.size() + "  real:"
					+ messages.size());
		}
		return newMessages;
	}

	public List<Tweet> UpdateFavorites(int page_id) throws TwitterException {
		List<Tweet> oldMessages = new ArrayList<Tweet>(0);
		List<Tweet> newMessages = new ArrayList<Tweet>(0);

		if (api != null) {

			int new_messages = 0;

			checkPause();
			ensureApi();
			List<Tweet> messages;
			// A positive page_id requests that page; zero or a negative value calls the
			// parameterless getFavorites.
			if (page_id > 0) {
				messages = api.getFavorites(page_id);
			}
			else {
				messages = api.getFavorites();
			}

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			Iterator<Tweet> it = messages.iterator();
			if (DEBUG) {
				Log.d(TAG, "before UpdateFavorates applyBatch, count = " + messages.size());
			}
			while (it.hasNext()) {
				Tweet nstatus = it.next();
				// Stored through getInsertedTweet, so the favorite column takes each tweet's own
				// favorite field rather than being forced to 1; this loop makes no per-item
				// checkPause call.
				operations.add(getInsertedTweet(nstatus).build());

				if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
					try {
						ContentProviderResult[] results = ctx.getContentResolver().applyBatch(
								"com.htc.chirp.provider.Tweet", operations);
						if (DEBUG) {
							Log.d(TAG, "UpdateFavorites applyBatch, count = " + operations.size());
						}
						for (int i = 0; i < results.length; i++) {
							ContentProviderResult result = results[i];
							if (result.uri != null) {
								newMessages.add(messages.get(messages.indexOf(nstatus) + 1 - results.length + i));
								new_messages++;
							}
						}
					}
					catch (OperationApplicationException e) {
						Log.d(TAG, "UpdateFavorites exception: " + e.toString());
					}
					catch (RemoteException e) {
						Log.d(TAG, "UpdateFavorites exception: " + e.toString());
					}
					operations.clear();
				}
			}
			if (operations.size() > 0) {
				try {
					ContentProviderResult[] results = ctx.getContentResolver().applyBatch(
							"com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "UpdateFavorites applyBatch, count = " + operations.size());
					}
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						if (result.uri != null) {
							newMessages.add(messages.get(messages.size() - results.length + i));
							new_messages++;
						}
					}
				}
				catch (OperationApplicationException e) {
					Log.d(TAG, "UpdateFavorites exception: " + e.toString());
				}
				catch (RemoteException e) {
					Log.d(TAG, "UpdateFavorites exception: " + e.toString());
				}
			}
			Log.i(TAG, "Finished UpdateFavorites > " + new_messages + " " + messages.size());
		}
		return newMessages;
	}

	// *****************************//

	public void UpdateTrends() throws TwitterException {
		List<Trend> currentTrends = new ArrayList();
		List<Trend> dailyTrends = new ArrayList();
		List<Trend> weeklyTrends = new ArrayList();
		if (api != null) {
			checkPause();
			ensureApi();

			// All three lists are fetched before anything is deleted, so a failed request throws
			// out of the method and leaves the stored trends untouched.
			currentTrends = api.getCurrentTrends();
			Log.d(TAG, "currentTrends size " + currentTrends.size());
			dailyTrends = api.getDailyTrends();
			Log.d(TAG, "dailyTrends size " + dailyTrends.size());
			weeklyTrends = api.getWeeklyTrends();
			Log.d(TAG, "weeklyTrends size " + weeklyTrends.size());

			// delete old trends before inserting the new ones
			this.ctx.getContentResolver().delete(TwitterApiWrapper.Trend.CONTENT_URI, null, null);
			// Insert failures after the delete are only logged inside insertTrends, so a failed
			// batch leaves that type empty until the next run.
			insertTrends(currentTrends, Trend.CURRENT_TYPE);
			insertTrends(dailyTrends, Trend.DAILY_TYPE);
			insertTrends(weeklyTrends, Trend.WEEKLY_TYPE);

			Log.i(TAG, "Finished Update Trends");
		}

	}

	/**
	 * Get DB watermarks for PUBLIC messages
	 * 
	 * @return since_id (long)
	 */
	public long getWaterMark(long user_id) {
		Cursor c = null;

		try {
			// Highest stored id among public, non-deleted tweets that are not replies to user_id;
			// only column 0 is read from the result.
			c = this.ctx
					.getContentResolver()
					.query(TwitterProvider.rawQuery,
							null,
							"select max(id),max(created_at) from " + MESSAGES_TABLE
									+ " where is_public=1 and deleted=0 and in_reply_to_user_id <> " + user_id,
							null, null);

			if (c.getCount() == 0) {
				return 0;
			}
			c.moveToFirst();
			Log.i(TAG, "PublicMessages since_id=" + c.getLong(0));
			return c.getLong(0);
		}
		finally {
			// Make sure we close the resource after using it
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Get DB watermarks for REPLIES
	 * 
	 * @return since_id (long)
	 * 
	 */
	public long getReplyWaterMark(long user_id) {
		Cursor c = null;

		try {
			// Orders this account's stored replies by id and takes one row, so the newest reply id
			// is returned, or 0 when none is stored.
			c = this.ctx
					.getContentResolver()
					.query(TwitterProvider.rawQuery,
							null,
							"select id,created_at from " + MESSAGES_TABLE
									+ " where is_public=1 and deleted=0 and in_reply_to_user_id=" + user_id
									+ " order by id desc LIMIT 1", null, null);
			if (c.getCount() == 0) {
				return 0;
			}
			c.moveToFirst();
			Log.i(TAG, "Replies since_id=" + c.getLong(0));
			return c.getLong(0);
		}
		finally {
			// Make sure we close the resource after using it
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Load older/newer messages from Twitter
	 * 
	 * 
	 * @param max
	 *            number of messages to return
	 * @return newMessages List of Statuses
	 * @throws TwitterException
	 */
	public List<Tweet> UpdateMessages(boolean dismiss_own, long user_id, long sinceWaterMark, long maxWaterMark, int max)
			throws TwitterException {

		List<Tweet> newMessages = new ArrayList<Tweet>(0);

		// Needs a non-null api, since ensureApi dereferences it immediately; up to max
		// home-timeline tweets between the two watermarks are fetched.
		ensureApi();

		List<Tweet> messages = api.getHomeTimeline(sinceWaterMark, maxWaterMark, max);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		checkPause();

		Iterator<Tweet> it = messages.iterator();
		int newTweets = 0;
		if (DEBUG) {
			Log.d(TAG, "before load old Messages applyBatch, count = " + messages.size());
		}
		while (it.hasNext()) {
			Tweet nstatus = it.next();
			checkPause();
			operations.add(getInsertedTweet(nstatus).build());

			if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
				try {
					ContentProviderResult[] results = ctx.getContentResolver().applyBatch(
							"com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "UpdateMessages applyBatch, count = " + operations.size());
					}
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						if (result.uri != null) {
							// The batch result is mapped back to its tweet exactly as in
							// UpdateDirectMessages: the closing tweet's index plus one, minus the
							// batch length, plus i.
							Tweet tweet = messages.get(messages.indexOf(nstatus) + 1 - results.length + i);
							// With dismiss_own false every inserted tweet is returned; with it
							// true, tweets whose author's screen name equals api.getName() are
							// stored but left out of the result.
							if (!dismiss_own) {
								newTweets++;
								newMessages.add(tweet);
							}
							else if (!api.getName().equals(tweet.getUser().screenName)) {
								newMessages.add(tweet);
								newTweets++;
							}
						}
					}
				}
				catch (OperationApplicationException e) {
					Log.d(TAG, "UpdateMessages exception: " + e.toString());
				}
				catch (RemoteException e) {
					Log.d(TAG, "UpdateMessages exception: " + e.toString());
				}
				operations.clear();
			}
		}
		if (operations.size() > 0) {
			try {
				ContentProviderResult[] results = ctx.getContentResolver().applyBatch("com.htc.chirp.provider.Tweet",
						operations);
				if (DEBUG) {
					Log.d(TAG, "UpdateMessages applyBatch, count = " + operations.size());
				}
				for (int i = 0; i < results.length; i++) {
					ContentProviderResult result = results[i];
					if (result.uri != null) {
						Tweet tweet = messages.get(messages.size() - results.length + i);
						if (!dismiss_own) {
							newTweets++;
							newMessages.add(tweet);
						}
						else if (!api.getName().equals(tweet.getUser().screenName)) {
							newMessages.add(tweet);
							newTweets++;
						}
					}
				}
			}
			catch (OperationApplicationException e) {
				Log.d(TAG, "UpdateMessages exception: " + e.toString());
			}
			catch (RemoteException e) {
				Log.d(TAG, "UpdateMessages exception: " + e.toString());
			}
		}

		return newMessages;
	}

	// ******************* Buddy Functions ***********//

	public boolean UpdateFollowers(boolean more) throws TwitterException {
		ArrayList<User> userList = new ArrayList<User>();
		// "-1" starts the cursor walk, and a cursor of "0" read from a page ends it.
		String next_cursor = "-1";
		boolean successful = false;
		int count = 0;
		List<User> followers = null;
		// Caps the walk at 15 pages, so a single call makes at most 15 getFollowers requests.
		int upperBound = 15;
		checkPause();
		// Sweep setup: setDirtyBit runs with 1 before fetching, every fresh user is inserted with
		// dirty=0 by getInsertedUser, and after the insert the rows still dirty=1 are deleted.
		TwitterUtil.setDirtyBit(this.ctx, 1);

		List<User> dbusers = DBgetUsers();
		dbusers.iterator();

		try {
			while (true) {
				checkPause();
				if (followers != null) {
					followers.clear();
				}
				ensureApi();
				followers = api.getFollowers(next_cursor);

				Iterator<User> it = followers.iterator();
				while (it.hasNext()) {
					User u = it.next();
					// Set before the insert so getInsertedUser writes follower=1 for this row.
					u.isFollower = true;
					checkPause();

					if (u.getId() <= 0) {
						// an entry without a valid id carries the next cursor in its name
						next_cursor = u.getName();
						continue;
					}

					userList.add(u);
				}

				count++;

				if (next_cursor.equals("0") || count >= upperBound) {
					break;
				}
			}
			successful = true;
		}
		catch (Exception e) {
			// Any exception during the walk, including one thrown by a pause check inside the
			// loop, leaves successful false, so no user is inserted and nothing is deleted.
			Log.i(TAG, "UpdateFollowers Exception " + e.toString());
		}
		if (successful) {
			this.insertUsers(userList);

			// some followers are our friends, so don't set them dirty
			String selection = "dirty=1 and friend=1";
			TwitterUtil.clearDirtyBitForFriendNotFollower(this.ctx, selection, null);

			selection = "dirty=1";
			this.ctx.getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI, selection, null);
		}
		else {
			// On failure setDirtyBit is called with 0 and no stored user is removed.
			TwitterUtil.setDirtyBit(this.ctx, 0);
		}
		return true;
	}

	public List<User> UpdateFriends(boolean more) throws TwitterException {

		ArrayList<User> userList = new ArrayList<User>();
		String next_cursor = "-1";

		int count = 0;
		boolean successful = false;

		int upperBound = 15;
		List<User> friends = null;
		checkPause();
		TwitterUtil.setDirtyBit(this.ctx, 1);
		try {
			while (true) {
				checkPause();
				if (friends != null) {
					friends.clear();
				}
				ensureApi();
				// Same cursor walk and 15-page cap as UpdateFollowers, but isFriend is set so rows
				// get friend=1; the fetched list is returned on success and null on failure.
				friends = api.getFriends(next_cursor);
				Log.d(TAG, "next_curcor = " + next_cursor);
				Iterator<User> it = friends.iterator();
				while (it.hasNext()) {
					User u = it.next();
					u.isFriend = true;
					checkPause();

					if (u.getId() <= 0) {
						// an entry without a valid id carries the next cursor in its name
						next_cursor = u.getName();
						continue;
					}

					userList.add(u);
				}

				count++;

				if (next_cursor.equals("0") || count >= upperBound) {
					break;
				}
			}
			successful = true;
		}
		catch (Exception e) {
			Log.i(TAG, "UpdateFriends Exception " + e.toString());
		}
		// check errors
		if (successful) {
			insertUsers(userList);

			// some friends are our followers, so don't set them dirty
			String selection = "dirty=1 and follower=1";
			TwitterUtil.clearDirtyBitForFollowerNotFriend(this.ctx, selection, null);

			selection = "dirty=1";
			this.ctx.getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI, selection, null);
		}
		else {
			TwitterUtil.setDirtyBit(this.ctx, 0);
		}

		return successful ? userList : null;
	}

	public void insertUsers(ArrayList<User> userList) {
		// Batches inserts in groups of BATCH_LIMIT; a failing batch is logged and dropped while
		// later batches still run, so the caller cannot tell that some users were not stored.
		int size = userList.size();

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < size; i++) {
			operations.add(getInsertedUser(userList.get(i)).build());
			if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
				try {
					this.ctx.getContentResolver().applyBatch("com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "insertUser applyBatch, count = " + operations.size());
					}
				}
				catch (Exception e) {
					Log.d(TAG, "insert User failed: " + e.toString());
				}
				operations.clear();
			}
		}
		if (operations.size() > 0) {
			try {
				this.ctx.getContentResolver().applyBatch("com.htc.chirp.provider.Tweet", operations);
				if (DEBUG) {
					Log.d(TAG, "insertUser applyBatch, count = " + operations.size());
				}
			}
			catch (Exception e) {
				Log.d(TAG, "insert User failed: " + e.toString());
			}
		}
	}

	private boolean in_array(ArrayList<Long> haystack, Long needle) {
		for (int i = 0; i < haystack.size(); i++) {
			// Linear scan comparing unboxed values; an empty haystack returns false, and a null
			// needle throws when it is unboxed.
			if (haystack.get(i).longValue() == needle) {
				return true;
			}
		}
		return false;
	}

	public String nullify(String s) {
		// Keeps null out of the text columns written by getInsertedUser and getUpdatedUser.
		return (s != null ? s : "");
	}

	/**
	 * Use this method to prepare a builder for inserting updates. This is added
	 * to support performing updates in batches.
	 * 
	 * @param u
	 *            The user object
	 * @return ContentProviderOperation.BUilder
	 */
	public Builder getInsertedUser(User u) {
		ContentValues values = new ContentValues();
		// getProfileImageUrl must not be null, since toString is called on it unconditionally;
		// status and website are written only when present.
		values.put("_id", u.getId());
		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		if (u.getStatus() != null) {
			values.put("status", u.getStatus().toString());
		}
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		// lastupdate is stored in whole seconds, so 5,500 ms since the epoch is stored as 5.
		values.put("lastupdate", new Date().getTime() / 1000);
		// Flags are written only when true; a false flag is left out of the values, so the insert
		// does not set that column.
		if (u.isFollower) {
			values.put(FOLLOWER, 1);
		}
		if (u.isFriend) {
			values.put(FRIEND, 1);
		}

		Builder builder = ContentProviderOperation.newInsert(TwitterApiWrapper.User.CONTENT_URI);
		builder.withValues(values);

		return builder;
	}

	/**
	 * Use this method to prepare a builder for updating a user. This is added
	 * to support performing updates in batches.
	 * 
	 * @param u
	 *            The user object
	 * @return ContentProviderOperation.BUilder
	 */
	public Builder getUpdatedUser(User u) {
		ContentValues values = new ContentValues();
		// Same values as getInsertedUser minus _id, applied to the row whose _id matches; because
		// false flags are omitted, an update can set follower or friend but never clears them.
		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		if (u.getStatus() != null) {
			values.put("status", u.getStatus().toString());
		}
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		values.put("lastupdate", new Date().getTime() / 1000);
		if (u.isFollower) {
			values.put(FOLLOWER, 1);
		}
		if (u.isFriend) {
			values.put(FRIEND, 1);
		}

		Builder builder = ContentProviderOperation.newUpdate(TwitterApiWrapper.User.CONTENT_URI);
		builder.withValues(values);
		builder.withSelection("_id=?", new String[] { Long.toString(u.getId()) });
		return builder;
	}

	public boolean deleteFollower(long userId) {
		// Removes the user row by _id whatever its flags, and reports whether at least one row was
		// deleted.
		return this.ctx.getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI,
				"_id=" + userId, null) > 0;
	}

	// ******************* Message Functions ***********//

	public boolean insertMessage(DirectMessage m) {
		ContentValues values = new ContentValues();
		// Direct messages go into the same table as tweets and are told apart by is_public=0; the
		// sender and its profile image URL must not be null.
		values.put("id", m.getId());
		values.put("sender_id", m.getSender().id);
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt().getTime() / 1000);
		values.put("is_public", 0);
		values.put("user_name", m.getSender().name);
		values.put("user_screenname", m.getSender().screenName);
		values.put("user_avatar", m.getSender().profileImageUrl.toString());

		// messages older than a day are stored as read
		values.put("is_unread", (System.currentTimeMillis() - m.getCreatedAt().getTime()) > UNREAD_DATE ? 0
				: 1);

		// Example: a message created 30 hours ago exceeds UNREAD_DATE and is stored with is_unread
		// 0, while one from 2 hours ago gets 1; success means the provider returned a URI for the
		// new row.
		return this.ctx.getContentResolver().insert(TwitterApiWrapper.Tweet.CONTENT_URI, values) != null;

	}

	/**
	 * Use this method to prepare a builder for inserting updates. This is added
	 * to support performing updates in batches.
	 * 
	 * @param m
	 *            The direct message
	 * @return ContentProviderOperation.BUilder
	 */
	public Builder getInsertedMessage(DirectMessage m) {
		ContentValues values = new ContentValues();
		// Builds the same values as insertMessage but returns an insert builder for the batch loop
		// in UpdateDirectMessages, where only results carrying a URI count as new messages.
		values.put("id", m.getId());
		values.put("sender_id", m.getSender().id);
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt().getTime() / 1000);
		values.put("is_public", 0);
		values.put("user_name", m.getSender().name);
		values.put("user_screenname", m.getSender().screenName);
		values.put("user_avatar", m.getSender().profileImageUrl.toString());

		// messages older than a day are stored as read
		values.put("is_unread", (System.currentTimeMillis() - m.getCreatedAt().getTime()) > UNREAD_DATE ? 0
				: 1);

		Builder builder = ContentProviderOperation.newInsert(TwitterApiWrapper.Tweet.CONTENT_URI);
		builder.withValues(values);
		return builder;

	}

	public long insertTweet(Tweet m) {

		ContentValues values = new ContentValues();
		// Returns 1 or 0 rather than a row id. m.source must not be null, because the
		// tag-stripping replaceAll runs on it directly, and an SQLException becomes 0.
		values.put("id", m.getId());
		values.put("sender_id", m.getUser().id);
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt().getTime() / 1000);
		values.put("in_reply_to_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("is_public", 1);
		values.put("deleted", 0);
		values.put("tsource", m.source.replaceAll("\\<.*?>", ""));
		values.put("user_name", m.getUser().name);
		values.put("user_screenname", m.getUser().screenName);
		values.put("user_avatar", m.getUser().profileImageUrl.toString());
		values.put("favorite", m.favorite);
		values.put("purge", 0);

		try {
			boolean inserted = (this.ctx.getContentResolver().insert(TwitterApiWrapper.Tweet.CONTENT_URI, values) != null);
			return inserted ? 1 : 0;
		}
		catch (SQLException e) {
			Log.i("insertStatus", "SQL Error " + e.toString());
			return 0;
		}
	}

	/**
	 * Use this method to prepare a builder for inserting updates. This is added
	 * to support performing updates in batches.
	 * 
	 * @param m
	 *            The tweet
	 * @return ContentProviderOperation.BUilder
	 */
	public Builder getInsertedTweet(Tweet m) {
		ContentValues values = new ContentValues();
		// Null text, source, names and avatar become empty strings here, but the user and the
		// creation date must be present.
		values.put("id", m.getId());
		values.put("sender_id", m.getUser().id);
		values.put("message", m.getText() == null ? "" : m.getText());
		values.put("created_at", m.getCreatedAt().getTime() / 1000);
		values.put("in_reply_to_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("is_public", 1);
		values.put("deleted", 0);
		// The non-greedy regex removes each span from < to the next >, so a source of <a
		// href="x">web</a> is stored as web.
		values.put("tsource", m.source != null ? m.source.replaceAll("\\<.*?>", "") : "");
		values.put("user_name", m.getUser().name == null ? "" : m.getUser().name);
		values.put("user_screenname", m.getUser().screenName == null ? "" : m.getUser().screenName);
		values.put("user_avatar", m.getUser().profileImageUrl == null ? "" : m.getUser().profileImageUrl.toString());
		values.put("favorite", m.favorite);
		values.put("purge", 0);

		Builder builder = ContentProviderOperation.newInsert(TwitterApiWrapper.Tweet.CONTENT_URI);
		builder.withValues(values);
		return builder;
	}

	/**
	 * Use this method to prepare a builder that marks a tweet as favorite.
	 * This is added to support performing updates in batches.
	 * 
	 * @param m
	 *            The tweet
	 * @return ContentProviderOperation.BUilder
	 */
	public Builder getUpdatedTweet(Tweet m) {
		ContentValues values = new ContentValues();
		// Sets only favorite to 1, on the row whose id matches m.id; nothing else in m is read.
		values.put("favorite", 1);

		Builder builder = ContentProviderOperation.newUpdate(TwitterApiWrapper.Tweet.CONTENT_URI);
		builder.withValues(values);
		builder.withSelection("id=?", new String[] { Long.toString(m.id) });
		return builder;
	}

	public int updateTweet(long tweetId, Tweet m) {
		// The existence check and the update both key on m.getId(). With no such row it returns 0
		// without writing; otherwise it returns 1 when any row changed, and purge is not written,
		// so the row keeps its purge mark.
		if (!status_exists(m.getId())) {
			return 0;
		}
		else {
			ContentValues values = new ContentValues();
			values.put("id", m.getId());
			values.put("sender_id", m.getUser().id);
			values.put("message", m.getText());
			values.put("created_at", m.getCreatedAt().getTime() / 1000);
			values.put("in_reply_to_user_id", m.in_reply_to_user_id);
			values.put("in_reply_to_status_id", m.in_reply_to_status_id);
			values.put("is_public", 1);
			values.put("deleted", 0);
			values.put("tsource", m.source.replaceAll("\\<.*?>", ""));
			values.put("user_name", m.getUser().name);
			values.put("user_screenname", m.getUser().screenName);
			values.put("user_avatar", m.getUser().profileImageUrl.toString());
			values.put("favorite", m.favorite);

			try {
				boolean inserted = (this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, values,
						"id=" + m.getId(), null) > 0);
				return inserted ? 1 : 0;
			}
			catch (SQLException e) {
				Log.i("insertStatus", "SQL Error " + e.toString());
				return 0;
			}
		}
	}

	public void insertTrends(List<Trend> trends, int type) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Caps are 10 current, 20 daily and 30 weekly trends, and any other type stores the whole
		// list; every cap is below BATCH_LIMIT, so those three types always go out in the single
		// final batch.
		int count = trends.size();

		// cap the number of trends stored per type
		switch (type) {
		case Trend.CURRENT_TYPE:
			count = Math.min(count, 10);
			break;
		case Trend.DAILY_TYPE:
			count = Math.min(count, 20);
			break;
		case Trend.WEEKLY_TYPE:
			count = Math.min(count, 30);
			break;
		}

		for (int i = 0; i < count; i++) {
			ContentValues value = new ContentValues();
			// The index stays within the list because count never exceeds trends.size().
			value.put("name", trends.get(i).getName());
			value.put("query", trends.get(i).getQuery());
			value.put("type", type);

			Builder builder = ContentProviderOperation.newInsert(Trend.CONTENT_URI);
			builder.withValues(value);
			operations.add(builder.build());
			if (operations.size() > 0 && operations.size() % BATCH_LIMIT == 0) {
				try {
					this.ctx.getContentResolver().applyBatch("com.htc.chirp.provider.Tweet", operations);
					if (DEBUG) {
						Log.d(TAG, "insertTrends applyBatch, count = " + operations.size());
					}
				}
				catch (OperationApplicationException e) {
					Log.d(TAG, "insertTrends exception: " + e.toString());
				}
				catch (RemoteException e) {
					Log.d(TAG, "insertTrends exception: " + e.toString());
				}
				operations.clear();
			}
		}
		if (operations.size() > 0) {
			try {
				this.ctx.getContentResolver().applyBatch("com.htc.chirp.provider.Tweet", operations);
				if (DEBUG) {
					Log.d(TAG, "insertTrends applyBatch, count = " + operations.size());
				}
			}
			catch (OperationApplicationException e) {
				Log.d(TAG, "insertTrends exception: " + e.toString());
			}
			catch (RemoteException e) {
				Log.d(TAG, "insertTrends exception: " + e.toString());
			}
		}
	}

	public boolean deleteMessage(Long messageId) {
		boolean deleted;
		try {
			// Soft delete: the row stays but gets deleted=1, which every DB reader here filters
			// out. It returns true even when no row has that id, and messageId must not be null.
			ContentValues value = new ContentValues();
			value.put("deleted", 1);
			this.ctx.getContentResolver().update(Tweet.CONTENT_URI, value, "id=" + messageId.toString(), null);
			deleted = true;
		}
		catch (SQLException e) {
			e.printStackTrace();
			deleted = false;
		}
		return deleted;
	}

	public Cursor getUserListCursor() {
		// The caller owns the returned cursor and must close it; DBgetUsers depends on this exact
		// column order.
		Cursor c = this.ctx.getContentResolver().query(
				TwitterApiWrapper.User.CONTENT_URI,
				new String[] { "_id", "name", "screenname", "location", "profileimageurl", "url", "dirty",
						FOLLOWER, FRIEND }, null, null, null);
		return c;
	}

	public List<User> DBgetUsers() {
		User user;
		ArrayList<User> users = new ArrayList<User>();

		Cursor c = null;
		try {
			c = getUserListCursor();

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				// Reads columns 0 to 5 in projection order, passes false, then dirty from column 6
				// and follower from column 7; the friend column at index 8 is not read.
				user = new User(c.getInt(0), c.getString(1), c.getString(2), // screenname
				c.getString(3), c.getString(4), c.getString(5), false, c.getInt(6), c.getInt(7));
				users.add(user);
				c.moveToNext();
			}
			return users;
		}
		catch (SQLException ex) {
			Log.i("DBgetUsers", "SQL Error " + ex.toString());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return users;
	}

	public Cursor querySearchFollower(String search) {
		// Prefix match on screen name or name, with the term bound as an argument so quotes cannot
		// break the SQL; a % or _ typed by the user still acts as a LIKE wildcard, and the caller
		// closes the cursor.
		return this.ctx.getContentResolver().query(
				TwitterApiWrapper.User.CONTENT_URI,
				new String[] { "_id", "name", "screenname", "location", "profileimageurl", "url", "lastupdate",
						"dirty" },
				"screenname LIKE ? or name LIKE ?", new String[] { search + "%", search + "%" }, "name asc");
	}

	public List<Tweet> querySearchMessage(String search, boolean userName) {
		Tweet m;
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		String nameMatch;
		// userName switches the name match from screen name to display name; the term is wrapped
		// in % for a substring match over message text, that name column and source.
		if (userName) {
			nameMatch = "user_name";
		}
		else {
			nameMatch = "user_screenname";
		}
		String pattern = "%" + search + "%";
		Cursor c = this.ctx
				.getContentResolver()
				.query(TwitterApiWrapper.Tweet.CONTENT_URI,
						new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource",
								"favorite", "user_name", "user_screenname", "user_avatar" },
						"(message LIKE ? or " + nameMatch + " LIKE ? or tsource LIKE ?) and is_public=1 and deleted=0",
						new String[] { pattern, pattern, pattern }, "created_at desc");
		while (c.moveToNext()) {
			m = new Tweet(c.getLong(0), c.getLong(1), c.getString(2), new Date(c.getLong(3) * 1000L),
					c.getInt(4) != 0, c.getString(5), c.getInt(6), c.getString(7), c.getString(8), c.getString(9));
			messages.add(m);
		}
		c.close();
		return messages;
	}

	// ***************************//
	/**
	 * Delete! Clear all messages, accounts and users
	 */
	public void clearall() {
		// Empties messages, accounts and users; saved searches and trends are left as they are.
		this.ctx.getContentResolver().delete(TwitterApiWrapper.Tweet.CONTENT_URI, null, null);
		this.ctx.getContentResolver().delete(TwitterAccount.CONTENT_URI, null, null);
		this.ctx.getContentResolver().delete(TwitterApiWrapper.User.CONTENT_URI, null, null);
	}

	// ***************** Actions *******************//
	public void createFavorite(long status_id) throws TwitterException {
		// The remote call comes first, so a TwitterException leaves the local row untouched; the
		// local flag is set only when the tweet is stored.
		ensureApi();
		api.createFavorite(status_id);
		if (status_exists(status_id)) {
			try {
				ContentValues value = new ContentValues();
				value.put("favorite", 1);
				this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, value,
						"id=" + status_id, null);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroyFavorite(long status_id) throws TwitterException {
		// Mirror of createFavorite that clears the flag, which makes the row eligible again for
		// deleteOldData and the cleanupdb sweep, since both require favorite=0.
		ensureApi();
		api.destroyFavorite(status_id);
		if (status_exists(status_id)) {
			try {
				ContentValues value = new ContentValues();
				value.put("favorite", 0);
				this.ctx.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, value,
						"id=" + status_id, null);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public Tweet dbGetTweet(long status_id) {
		Tweet message;

		Cursor c = null;
		try {
			// Returns null when no public, non-deleted row has this id, or on SQLException; the
			// finally block closes the cursor on every path, early returns included.
			c = this.ctx.getContentResolver().query(
					TwitterApiWrapper.Tweet.CONTENT_URI,
					new String[] { "id", "sender_id", "message", "created_at", "is_public", "tsource", "favorite",
							"user_name", "user_screenname", "user_avatar" },
					"is_public=1 and deleted=0 and id=" + status_id, null, "created_at desc");
			if (!c.moveToFirst()) {
				return null;
			}
			message = new Tweet(c.getLong(0), c.getLong(1), c.getString(2), new Date(c.getLong(3) * 1000L),
					c.getInt(4) != 0, c.getString(5), c.getInt(6), c.getString(7), c.getString(8), c.getString(9));

		}
		catch (SQLException ex) {
			Log.i("dbGetTweet", "SQL Error " + ex.toString());
			return null;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return message;
	}

	public DirectMessage DBgetMessage(int message_id) {
		DirectMessage message;

		Cursor c = null;
		try {
			c = this.ctx
					.getContentResolver()
					.query(TwitterApiWrapper.Tweet.CONTENT_URI,
							new String[] { "id", "sender_id", "message", "created_at", "is_public", "user_name",
									"user_screenname", "user_avatar" },
							"is_public=0 and deleted=0 and id=" + message_id, null, "id desc");

			if (!c.moveToFirst()) {
				return null;
			}
			// The constructor gets the id, a null second argument, the text, the date rebuilt from
			// seconds, then user name, screen name and avatar, and finally sender_id from column
			// 1.
			message = new DirectMessage(c.getInt(0), null, c.getString(2), new Date(c.getLong(3) * 1000L),
					c.getString(5), c.getString(6), c.getString(7), c.getInt(1));
		}
		catch (SQLException ex) {
			Log.i("Twidroid>> DBgetMessage failed: ", ">>>>>>>>>>>" + ex.toString());
			return null;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return message;
	}

	public static int shortened_length(String message, String shorteningService) {
		int length;
		if (shorteningService.equals("disabled")) {
			length = message.length();
		}
		else {
			// count each URL as a short.to link
			lengthUrlPattern = Pattern.compile(regex_url);
			length = lengthUrlPattern.matcher(message).replaceAll("http://" + "short.to" + "/111111111").length();
		}
		return length;
	}

	public String getTwitterSphere() throws TwitterException {
		StringBuffer st = new StringBuffer();
		ensureApi();
		// Builds an HTML list of escaped link and title pairs from a JSON array; a parse error
		// keeps the items built so far and still wraps them in ul tags.
		String json = api.apiGet("http://twittersphere.com/j/", null, false);
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				st.append("<li><a href=\"" + htmlEscape(obj.getString("link")) + "\">" + htmlEscape(obj.getString("title")) + "</a></li>");
			}
		}
		catch (JSONException e) {
			Log.i("TwitterSphere", e.toString());
		}
		return "<ul>" + st.toString() + "</ul>";
	}

	public List<Tweet> searchTwitter(String search) throws TwitterException {

		ensureApi();
		// rpp=50 asks for up to 50 results; the raw JSON goes to Tweet.getSearchResults, and
		// nothing is stored.
		String json = api.apiGet("http://search.twitter.com/search.json?rpp=50&q=" + URLEncoder.encode(String.valueOf(search)),
				null, false);
		return Tweet.getSearchResults(json);
	}

	public List<Tweet> searchTwitter(String search, long since_id) throws TwitterException {

		ensureApi();
		// Same search, limited to results with ids above since_id.
		String json = api.apiGet("http://search.twitter.com/search.json?rpp=50&since_id=" + since_id + "&q="
				+ URLEncoder.encode(String.valueOf(search)), null, false);
		return Tweet.getSearchResults(json);
	}

	public List<Tweet> searchTwitterLocation(double latitude, double longitude, int radius) throws TwitterException {
		ensureApi();
		// %2C is the encoded comma between latitude, longitude and radius, so 37.4, -122.1 and 5
		// give geocode=37.4%2C-122.1%2C5km.
		String json = api.apiGet("http://search.twitter.com/search.json?rpp=50&geocode=" + latitude + "%2C" + longitude
				+ "%2C" + radius + "km", null, false);
		return Tweet.getSearchResults(json);
	}

	private String getDateFormat() {
		// When the system date format is unset or empty, the fallback pattern is written back into
		// system settings, so this getter also changes the device setting that every app reads.
		mDateFormat = Settings.System.getString(this.ctx.getContentResolver(), Settings.System.DATE_FORMAT);

		if (TextUtils.isEmpty(mDateFormat)) {
			mDateFormat = "EE, MMM dd, yyyy";
			Settings.System.putString(this.ctx.getContentResolver(), Settings.System.DATE_FORMAT, mDateFormat);
		}

		return mDateFormat;
	}

	/**
	 * Null by default, in which case checkPause does nothing.
	 */
	PauseChecker mPauseChecker = null;
	static interface PauseChecker {
		public void check();
	}
	/**
	 * Called between requests and per item in the update loops; an unchecked exception from
	 * check() propagates out of those methods, except inside the cursor loops of UpdateFollowers
	 * and UpdateFriends, whose catch absorbs it.
	 */
	void checkPause() {
		if(mPauseChecker != null) mPauseChecker.check();
	}
	void setPauseChecker(PauseChecker pauseChecker) {
		mPauseChecker = pauseChecker;
	}
	
	public long getOldestWaterMark(int type, long user_id) {
		Cursor c = null;
		// Builds a min(id),min(created_at) query: for LOAD_MORE_DM it covers non-deleted direct
		// messages, and otherwise public non-favorites split by whether in_reply_to_user_id equals
		// user_id. For mentions with user 42 the clause reads: deleted=0  and is_public=1 and
		// favorite = 0 and is_public=1 and in_reply_to_user_id = 42.
		StringBuilder builder = new StringBuilder();
		builder.append("select min(");
		builder.append("id").append("),min(");
		builder.append("created_at").append(") from ");
		builder.append(MESSAGES_TABLE).append(" where ");
		builder.append("deleted").append("=0 ");
		// type 3: direct messages, type 2: replies, otherwise timeline
		if(type == LOAD_MORE_DM) {
			builder.append(" and ");
			builder.append("is_public").append("=0");
		} else {
			builder.append(" and ");
			builder.append("is_public").append("=1 and ");
			builder.append("favorite").append(" = 0");
			if(type == LOAD_MORE_MENTIONS) {
				builder.append(" and ");
				builder.append("is_public").append("=1 and ");
				builder.append("in_reply_to_user_id").append(" = ");
			} else {
				builder.append(" and ");
				builder.append("is_public").append("=1 and ");
				builder.append("in_reply_to_user_id").append(" <> ");
			}
			builder.append(user_id);
		}
		
		try {
			c = this.ctx
					.getContentResolver()
					.query(TwitterProvider.rawQuery, null,
							builder.toString(), null, null);

			if (c.getCount() == 0) {
				return 0;
			}
			c.moveToFirst();
			Log.i(TAG, "PublicMessages since_id=" + c.getLong(0));
			// Only the smallest matching id, from column 0, is returned.
			return c.getLong(0);
		}
		finally {
			// Make sure we close the resource after using it
			if (c != null) {
				c.close();
			}
		}
	}
	public void cancelUpdate() {
		// Forwards to the wrapper without a login check, so api must already be set.
		api.cancelUpdate();
	}
}
