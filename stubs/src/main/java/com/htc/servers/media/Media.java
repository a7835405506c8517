package com.htc.servers.media;

import com.htc.servers.LocalServers;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside services that the Twitter client's composer calls besides Twitter: the
 * photo hosts ({@link PhotoHost}), the URL shorteners ({@link Shortener}) and geonames
 * ({@link Geonames}), all kept in memory by the local servers.
 */
public final class Media {
    private Media() {
    }

    /** Adds the hosts' names to the local servers. */
    public static LocalServers serve(LocalServers servers) {
        servers.host("twitgoo.com", new PhotoHost("twitgoo.com", "/api/upload", "media", false))
                .host("twitpic.com", new PhotoHost("twitpic.com", "/api/upload", "media", false))
                .host("yfrog.com", new PhotoHost("yfrog.com", "/api/xauth_upload", "media", false))
                .host("phodroid.com", new PhotoHost("phodroid.com", "/do/post/", "photo", true));
        for (String name : new String[] { "is.gd", "tinyurl.com", "short.to", "tr.im" }) {
            servers.host(name, new Shortener(name));
        }
        return servers.host("ws.geonames.org", new Geonames());
    }

    /** The request's query values, decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
