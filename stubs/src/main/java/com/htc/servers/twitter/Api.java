package com.htc.servers.twitter;

import com.htc.servers.LocalServers;
import com.htc.servers.twitter.Twitter.Status;
import com.htc.servers.twitter.Twitter.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The REST API of api.twitter.com as the client calls it (paths with or without "/1"), the xAuth
 * login, and the profile pictures on a0.twimg.com. Each call but the login and a named user's
 * timeline needs an OAuth header whose token the login handed out; the signature is not checked,
 * as any consumer is accepted. Each token has 150 calls an hour.
 */
final class Api implements HttpHandler {
    static final int HOURLY_LIMIT = 150;

    /** Users per page of statuses/friends and statuses/followers. */
    static final int USERS_PAGE = 5;

    private final Twitter t;

    private final SecureRandom random = new SecureRandom();

    private final Map<User, List<Long>> calls = new HashMap<User, List<Long>>();

    Api(Twitter twitter) {
        t = twitter;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Request r = new Request(exchange);
        try {
            synchronized (t) {
                route(r);
            }
        } catch (JSONException e) {
            r.error(500, e.toString());
        }
    }

    private void route(Request r) throws IOException, JSONException {
        String[] p = r.path.substring(1).split("/");
        String call = p[0] + (p.length > 1 ? "/" + p[1] : "");
        String arg = p.length > 2 ? p[2] : null;
        if (call.equals("oauth/access_token")) {
            login(r);
            return;
        }
        User me = t.tokens.get(r.token());
        if (call.equals("statuses/user_timeline") && me == null && r.param("id") != null) {
            timeline(r, null, t.user(r.param("id")));
            return;
        }
        // Only the login and a named user's timeline pass without a token in this stub; the public
        // v1 API also served reads of public data, such as statuses/show and users/show, without
        // authentication.
        if (me == null) {
            r.error(401, "Could not authenticate you.");
            return;
        }
        if (!count(me) && !call.equals("account/rate_limit_status")) {
            r.error(400, "Rate limit exceeded. Clients may not make more than " + HOURLY_LIMIT + " requests per hour.");
            return;
        }
        boolean post = r.method.equals("POST");
        if (call.equals("statuses/home_timeline") || call.equals("statuses/friends_timeline")) {
            timeline(r, me, null);
        } else if (call.equals("statuses/mentions")) {
            List<Status> all = new ArrayList<Status>();
            for (Status s : t.statuses.values()) {
                if (s.text.toLowerCase(Locale.US).contains("@" + me.screenName.toLowerCase(Locale.US))
                        || s.inReplyTo != null && s.inReplyTo.user == me) {
                    all.add(s);
                }
            }
            statuses(r, me, Twitter.page(all, r.params, 20));
        } else if (call.equals("statuses/user_timeline")) {
            timeline(r, me, r.param("id") == null ? me : t.user(r.param("id")));
        } else if (call.equals("statuses/show")) {
            Status s = t.statuses.get(Twitter.number(arg, -1));
            if (s == null) {
                r.error(404, "No status found with that ID.");
            } else {
                r.respond(200, t.json(s, me, true).toString());
            }
        } else if (post && call.equals("statuses/update")) {
            update(r, me);
        } else if (post && call.equals("statuses/destroy")) {
            Status s = t.statuses.get(Twitter.number(arg, -1));
            if (s == null || s.user != me) {
                r.error(s == null ? 404 : 403, s == null ? "No status found with that ID." : "You may not delete another user's status.");
            } else {
                t.statuses.remove(s.id);
                r.respond(200, t.json(s, me, true).toString());
            }
        } else if (call.equals("direct_messages") && arg == null && !post) {
            List<Status> all = new ArrayList<Status>();
            for (Status m : t.messages.values()) {
                if (m.recipient == me) {
                    all.add(m);
                }
            }
            JSONArray a = new JSONArray();
            for (Status m : Twitter.page(all, r.params, 20)) {
                a.put(t.message(m));
            }
            r.respond(200, a.toString());
        } else if (post && call.equals("direct_messages/new")) {
            User to = t.user(r.param("user"));
            String text = r.param("text");
            if (to == null) {
                r.error(404, "Not found");
            } else if (!to.friends.contains(me)) {
                r.error(403, "You cannot send messages to users who are not following you.");
            } else if (text == null || text.trim().length() == 0 || text.length() > 140) {
                r.error(403, "The text of your direct message is empty or over 140 characters.");
            } else {
                Status m = new Status(t.ids.incrementAndGet(), me, to, text, "web", null);
                t.messages.put(m.id, m);
                r.respond(200, t.message(m).toString());
            }
        } else if (post && call.equals("direct_messages/destroy")) {
            Status m = t.messages.get(Twitter.number(arg, -1));
            if (m == null || m.user != me && m.recipient != me) {
                r.error(404, "No direct message with that ID found.");
            } else {
                t.messages.remove(m.id);
                r.respond(200, t.message(m).toString());
            }
        } else if (p[0].equals("favorites") && !post && p.length <= 2) {
            User who = p.length == 2 ? t.user(p[1]) : me;
            List<Status> all = new ArrayList<Status>();
            for (Status s : t.statuses.values()) {
                if (who != null && who.favorites.contains(s.id)) {
                    all.add(s);
                }
            }
            statuses(r, me, Twitter.page(all, r.params, 20));
        } else if (post && (call.equals("favorites/create") || call.equals("favorites/destroy"))) {
            Status s = t.statuses.get(Twitter.number(arg, -1));
            if (s == null) {
                r.error(404, "No status found with that ID.");
            } else {
                if (call.endsWith("create")) {
                    me.favorites.add(s.id);
                } else {
                    me.favorites.remove(s.id);
                }
                r.respond(200, t.json(s, me, true).toString());
            }
        } else if (call.equals("statuses/friends") || call.equals("statuses/followers")) {
            User who = r.param("id") == null ? me : t.user(r.param("id"));
            List<User> all = new ArrayList<User>(call.endsWith("friends") ? who.friends : who.followers);
            // Cursors in this stub are plain offsets into the list, and a page holds USERS_PAGE
            // users, so cursor -1 and 0 both start at the first user; the public API hands out
            // opaque cursor values and pages these lists 100 users at a time.
            int from = (int) Math.max(0, Twitter.number(r.param("cursor"), -1));
            JSONArray a = new JSONArray();
            for (User u : all.subList(Math.min(from, all.size()), Math.min(from + USERS_PAGE, all.size()))) {
                a.put(t.json(u, true));
            }
            long next = from + USERS_PAGE < all.size() ? from + USERS_PAGE : 0;
            r.respond(200, new org.json.JSONObject().put("users", a).put("next_cursor", next)
                    .put("previous_cursor", from == 0 ? 0 : -from).toString());
        } else if (post && (call.equals("friendships/create") || call.equals("friendships/destroy"))) {
            User other = t.user(arg);
            boolean follow = call.endsWith("create");
            if (other == null) {
                r.error(404, "Not found");
            } else if (other == me || me.friends.contains(other) == follow) {
                r.error(403, follow ? "Could not follow user: " + other.screenName + " is already on your list."
                        : "You are not friends with the specified user.");
            } else {
                if (follow) {
                    me.friends.add(other);
                    other.followers.add(me);
                } else {
                    me.friends.remove(other);
                    other.followers.remove(me);
                }
                r.respond(200, t.json(other, true).toString());
            }
        } else if (call.equals("friendships/exists")) {
            User a = t.user(r.param("user_a"));
            User b = t.user(r.param("user_b"));
            if (a == null || b == null) {
                r.error(404, "Not found");
            } else {
                r.respond(200, String.valueOf(a.friends.contains(b)));
            }
        } else if (call.equals("users/show")) {
            User u = t.user(arg != null ? arg : r.param("screen_name") != null ? r.param("screen_name") : r.param("id"));
            if (u == null) {
                r.error(404, "Not found");
            } else {
                r.respond(200, t.json(u, true).toString());
            }
        } else if (call.equals("users/search")) {
            String q = String.valueOf(r.param("q")).toLowerCase(Locale.US);
            JSONArray a = new JSONArray();
            for (User u : t.users.values()) {
                if (u.screenName.toLowerCase(Locale.US).contains(q) || u.name.toLowerCase(Locale.US).contains(q)) {
                    a.put(t.json(u, true));
                }
            }
            r.respond(200, a.toString());
        } else if (post && call.equals("account/update_profile_image")) {
            byte[] image = r.part("image");
            if (image == null || image.length == 0) {
                r.error(400, "There was a problem with your picture.");
            } else {
                me.picture = image;
                me.pictureVersion++;
                // This stub always answers this call in XML, whatever suffix the path has; the
                // public API answers in the format the path names.
                r.respond(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><id>" + me.id + "</id><screen_name>"
                        + me.screenName + "</screen_name><profile_image_url>" + t.pictureUrl(me)
                        + "</profile_image_url></user>");
            }
        } else if (call.equals("account/rate_limit_status")) {
            long hour = System.currentTimeMillis() / 3600000;
            r.respond(200, new org.json.JSONObject().put("remaining_hits", HOURLY_LIMIT - calls.get(me).size())
                    .put("hourly_limit", HOURLY_LIMIT).put("reset_time_in_seconds", (hour + 1) * 3600).toString());
        } else {
            r.error(404, "Sorry, that page does not exist");
        }
    }

    /** xAuth: the token for a right name and password, else the exact refusal the client looks for. */
    private void login(Request r) throws IOException {
        User u = t.user(r.param("x_auth_username"));
        if (!r.exchange.getRequestMethod().equals("POST") || !"client_auth".equals(r.param("x_auth_mode"))) {
            r.error(400, "Invalid xAuth request");
        } else if (u == null || !u.password.equals(r.param("x_auth_password"))) {
            r.respond(401, "Invalid user name or password");
        } else {
            String token = u.id + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            String secret = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            t.tokens.put(token, u);
            t.secrets.put(token, secret);
            r.respond(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + u.id
                    + "&screen_name=" + u.screenName);
        }
    }

    /** Counts the call in the current hour; false when the hour's calls are used up. */
    private boolean count(User me) {
        List<Long> mine = calls.get(me);
        if (mine == null) {
            calls.put(me, mine = new ArrayList<Long>());
        }
        long now = System.currentTimeMillis();
        while (!mine.isEmpty() && mine.get(0) < now - 3600000) {
            mine.remove(0);
        }
        if (mine.size() >= HOURLY_LIMIT) {
            return false;
        }
        mine.add(now);
        return true;
    }

    /** A user's own statuses, or (user null) the home timeline of me and the users it follows. */
    private void timeline(Request r, User me, User user) throws IOException, JSONException {
        if (user == null && me == null) {
            r.error(404, "Not found");
            return;
        }
        List<Status> all = new ArrayList<Status>();
        for (Status s : t.statuses.values()) {
            if (user != null ? s.user == user : s.user == me || me.friends.contains(s.user)) {
                all.add(s);
            }
        }
        statuses(r, me, Twitter.page(all, r.params, 20));
    }

    private void statuses(Request r, User me, List<Status> list) throws IOException, JSONException {
        JSONArray a = new JSONArray();
        for (Status s : list) {
            a.put(t.json(s, me, true));
        }
        r.respond(200, a.toString());
    }

    private void update(Request r, User me) throws IOException, JSONException {
        String text = r.param("status");
        if (text == null || text.trim().length() == 0 || text.length() > 140) {
            r.error(403, "Status is empty or over 140 characters.");
            return;
        }
        for (Status s : t.statuses.values()) {
            if (s.user == me && s.text.equals(text)) {
                r.error(403, "Status is a duplicate.");
                return;
            }
        }
        Status inReplyTo = t.statuses.get(Twitter.number(r.param("in_reply_to_status_id"), -1));
        String source = r.param("source") == null ? "web" : "<a href=\"http://twitter.com/\" rel=\"nofollow\">" + r.param("source") + "</a>";
        Status s = new Status(t.ids.incrementAndGet(), me, null, text, source, inReplyTo);
        t.statuses.put(s.id, s);
        r.respond(200, t.json(s, me, true).toString());
    }

    /** a0.twimg.com/profile_images/{user id}/{version}_normal.png: the uploaded picture, or a plain one. */
    final HttpHandler images = new HttpHandler() {
        public void handle(HttpExchange exchange) throws IOException {
            String[] p = exchange.getRequestURI().getPath().split("/");
            User u = null;
            synchronized (t) {
                u = p.length == 4 && p[1].equals("profile_images") ? t.user(p[2]) : null;
            }
            if (u == null) {
                LocalServers.respond(exchange, 404, "text/plain", "Not found");
                return;
            }
            byte[] bytes = u.picture;
            if (bytes == null) {
                BufferedImage plain = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = plain.getGraphics();
                g.setColor(new java.awt.Color(0x33CCFF));
                g.fillRect(0, 0, 48, 48);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(plain, "png", png);
                bytes = png.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Type", u.picture == null ? "image/png" : "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    };
}
