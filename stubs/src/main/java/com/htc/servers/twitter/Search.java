package com.htc.servers.twitter;

import com.htc.servers.twitter.Twitter.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * search.twitter.com: search.json (every word of q in the text, or from:name; since_id, rpp, page;
 * geocode=lat,lng,radius in km or mi, against the coordinates in the author's location) and
 * trends/current, daily and weekly.json (the hashtags most used in the last hour, day and week).
 */
final class Search implements HttpHandler {
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");

    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)");

    private final Twitter t;

    Search(Twitter twitter) {
        t = twitter;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Request r = new Request(exchange);
        try {
            synchronized (t) {
                if (r.path.equals("/search")) {
                    search(r);
                } else if (r.path.equals("/trends/current")) {
                    trends(r, 3600000L, 10);
                } else if (r.path.equals("/trends/daily")) {
                    trends(r, 86400000L, 20);
                } else if (r.path.equals("/trends/weekly")) {
                    trends(r, 7 * 86400000L, 30);
                } else {
                    r.error(404, "Sorry, that page does not exist");
                }
            }
        } catch (JSONException e) {
            r.error(500, e.toString());
        }
    }

    private void search(Request r) throws IOException, JSONException {
        String q = r.param("q") == null ? "" : r.param("q").toLowerCase(Locale.US);
        double[] near = null;
        String geocode = r.param("geocode");
        if (geocode != null) {
            String[] g = geocode.split(",");
            double radius = Double.parseDouble(g[2].replaceAll("[a-z]", ""));
            near = new double[] { Double.parseDouble(g[0]), Double.parseDouble(g[1]), g[2].endsWith("mi") ? radius * 1.609 : radius };
        } else if (q.trim().length() == 0) {
            r.error(403, "Missing or invalid url parameter.");
            return;
        }
        List<Status> all = new ArrayList<Status>();
        for (Status s : t.statuses.values()) {
            if (matches(s, q) && (near == null || within(s.user.location, near))) {
                all.add(s);
            }
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray results = new JSONArray();
        for (Status s : Twitter.page(all, r.params, 15)) {
            results.put(new JSONObject().put("id", s.id).put("text", Twitter.escape(s.text))
                    .put("created_at", date.format(s.createdAt)).put("from_user", s.user.screenName)
                    .put("from_user_id", s.user.id).put("profile_image_url", t.pictureUrl(s.user))
                    .put("source", Twitter.escape(s.source)).put("location", s.user.location)
                    .put("to_user_id", s.inReplyTo == null ? JSONObject.NULL : (Object) s.inReplyTo.user.id));
        }
        // The reply holds only results, query, since_id and page; the public search also sends
        // fields such as max_id, results_per_page and next_page.
        r.respond(200, new JSONObject().put("results", results).put("query", r.param("q") == null ? "" : r.param("q"))
                .put("since_id", Twitter.number(r.param("since_id"), 0)).put("page", Twitter.number(r.param("page"), 1))
                .toString());
    }

    private static boolean matches(Status s, String q) {
        // Only two forms are understood: plain words, all of which must occur in the text, and
        // from:name. The public search also takes OR, quoted phrases and excluded words, which
        // here are matched as plain text.
        for (String word : q.split("\\s+")) {
            boolean hit = word.startsWith("from:") ? s.user.screenName.equalsIgnoreCase(word.substring(5))
                    : s.text.toLowerCase(Locale.US).contains(word);
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /** Whether the coordinates in a location lie within near[2] km of near[0], near[1]. */
    private static boolean within(String location, double[] near) {
        Matcher m = COORDINATES.matcher(location);
        if (!m.find()) {
            return false;
        }
        double lat1 = Math.toRadians(Double.parseDouble(m.group(1)));
        double lat2 = Math.toRadians(near[0]);
        double dLng = Math.toRadians(Double.parseDouble(m.group(2)) - near[1]);
        double c = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, c))) <= near[2];
    }

    /** The top hashtags of the statuses younger than span, most used first. */
    private void trends(Request r, long span, int top) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Status s : t.statuses.values()) {
            if (s.createdAt.getTime() > now - span) {
                Matcher m = HASHTAG.matcher(s.text);
                while (m.find()) {
                    String tag = m.group().toLowerCase(Locale.US);
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(top, sorted.size()))) {
            list.put(new JSONObject().put("name", e.getKey()).put("query", e.getKey()));
        }
        String asOf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(now));
        r.respond(200, new JSONObject().put("trends", new JSONObject().put(asOf, list)).put("as_of", now / 1000).toString());
    }
}
