package com.htc.servers.twitter;

import com.htc.servers.LocalServers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Twitter service that the Twitter client calls: api.twitter.com (the REST API and
 * the xAuth login, over http and https; {@link Api}), search.twitter.com (search and trends;
 * {@link Search}) and a0.twimg.com (the profile pictures it hands out; {@link Api#images}). The
 * accounts and their passwords are read at start from a data file (accounts.txt beside this class);
 * statuses, direct messages, follows, favourites and pictures come from the requests and are kept
 * in memory.
 */
public class Twitter {
    /** One account: screen name, password, name and location (which may hold "lat,lng"). */
    static final class User {
        final long id;

        final String screenName, password, name, location;

        final Set<User> friends = new LinkedHashSet<User>(), followers = new LinkedHashSet<User>();

        final Set<Long> favorites = new LinkedHashSet<Long>();

        byte[] picture;

        int pictureVersion;

        User(long id, String screenName, String password, String name, String location) {
            this.id = id;
            this.screenName = screenName;
            this.password = password;
            this.name = name;
            this.location = location;
        }
    }

    /** A status (recipient null) or a direct message. */
    static final class Status {
        final long id;

        final User user, recipient;

        final String text, source;

        final Date createdAt = new Date();

        final Status inReplyTo;

        Status(long id, User user, User recipient, String text, String source, Status inReplyTo) {
            this.id = id;
            this.user = user;
            this.recipient = recipient;
            this.text = text;
            this.source = source;
            this.inReplyTo = inReplyTo;
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();

    /** Statuses and direct messages share one id sequence, so ids grow with time. */
    final Map<Long, Status> statuses = new LinkedHashMap<Long, Status>();

    final Map<Long, Status> messages = new LinkedHashMap<Long, Status>();

    /** Access token: user and secret. */
    final Map<String, User> tokens = new LinkedHashMap<String, User>();

    final Map<String, String> secrets = new LinkedHashMap<String, String>();

    final AtomicLong ids = new AtomicLong(1000);

    /** Reads the accounts, one a line: screen name, password, name, location, separated by '|'. */
    public Twitter(InputStream accounts) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(accounts, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.split("\\|");
            if (f.length == 4 && !line.startsWith("#")) {
                users.put(f[0].toLowerCase(Locale.US), new User(ids.incrementAndGet(), f[0], f[1], f[2], f[3]));
            }
        }
        in.close();
    }

    /** Adds the service's host names to the local servers. */
    public LocalServers serve(LocalServers servers) {
        Api api = new Api(this);
        return servers.host("api.twitter.com", api).host("search.twitter.com", new Search(this))
                .host("a0.twimg.com", api.images);
    }

    /** A user by screen name or id, or null. */
    synchronized User user(String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        User u = users.get(nameOrId.toLowerCase(Locale.US));
        for (User each : users.values()) {
            if (u == null && String.valueOf(each.id).equals(nameOrId)) {
                u = each;
            }
        }
        return u;
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String pictureUrl(User u) {
        return "http://a0.twimg.com/profile_images/" + u.id + "/" + u.pictureVersion + "_normal.png";
    }

    JSONObject json(User u, boolean withStatus) throws JSONException {
        // description is always empty and protected always false in this stub, where the public
        // API gives each account's own values.
        JSONObject o = new JSONObject().put("id", u.id).put("screen_name", u.screenName).put("name", u.name)
                .put("location", u.location).put("description", "").put("profile_image_url", pictureUrl(u))
                .put("protected", false).put("followers_count", u.followers.size())
                .put("friends_count", u.friends.size()).put("favourites_count", u.favorites.size());
        Status latest = null;
        for (Status s : statuses.values()) {
            latest = s.user == u ? s : latest;
        }
        if (withStatus && latest != null) {
            o.put("status", json(latest, null, false));
        }
        return o;
    }

    /** A status as the REST API gives it, favorited as seen by viewer; with or without its user. */
    JSONObject json(Status s, User viewer, boolean withUser) throws JSONException {
        JSONObject o = new JSONObject().put("id", s.id).put("text", escape(s.text))
                .put("created_at", date(s.createdAt)).put("source", s.source).put("truncated", false)
                .put("favorited", viewer != null && viewer.favorites.contains(s.id));
        // in_reply_to_screen_name, which the public API also sends, is left out here.
        o.put("in_reply_to_status_id", s.inReplyTo == null ? JSONObject.NULL : (Object) s.inReplyTo.id);
        o.put("in_reply_to_user_id", s.inReplyTo == null ? JSONObject.NULL : (Object) s.inReplyTo.user.id);
        return withUser ? o.put("user", json(s.user, false)) : o;
    }

    JSONObject message(Status m) throws JSONException {
        return new JSONObject().put("id", m.id).put("text", escape(m.text)).put("created_at", date(m.createdAt))
                .put("sender_id", m.user.id).put("sender_screen_name", m.user.screenName)
                .put("recipient_id", m.recipient.id).put("recipient_screen_name", m.recipient.screenName)
                .put("sender", json(m.user, false)).put("recipient", json(m.recipient, false));
    }

    /** Newest first, ids in (sinceId, maxId], then the page of count. */
    static List<Status> page(List<Status> all, Map<String, String> p, int defaultCount) {
        long since = number(p.get("since_id"), 0);
        long max = number(p.get("max_id"), Long.MAX_VALUE);
        int count = (int) Math.min(200, number(p.get("count"), number(p.get("rpp"), defaultCount)));
        int page = (int) Math.max(1, number(p.get("page"), 1));
        List<Status> picked = new ArrayList<Status>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Status s = all.get(i);
            if (s.id > since && s.id <= max) {
                picked.add(s);
            }
        }
        int from = Math.min(picked.size(), (page - 1) * count);
        return picked.subList(from, Math.min(picked.size(), from + count));
    }

    static long number(String s, long otherwise) {
        try {
            return s == null ? otherwise : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
