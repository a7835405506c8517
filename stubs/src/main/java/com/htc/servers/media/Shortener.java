package com.htc.servers.media;

import com.htc.servers.LocalServers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for a URL shortener that the Twitter client calls: is.gd (GET /api.php?longurl=..),
 * tinyurl.com (/api-create.php?url=..) and short.to (/s.txt?url=..) answer the short link as plain
 * text, tr.im (/api/trim_url.json?url=..) as {"url": link}. The long URLs are kept in memory; the
 * same long URL gets the same short link, and a GET of a short link redirects to its long URL.
 */
public class Shortener implements HttpHandler {
    private final String host;

    /**
     * Short links exist only in these maps while the process runs, unlike the real shorteners,
     * which keep them, so after a restart an old short link gets 404 here instead of its redirect.
     */
    private final Map<String, String> codes = new HashMap<String, String>();

    private final Map<String, String> longUrls = new HashMap<String, String>();

    public Shortener(String host) {
        this.host = host;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Media.query(exchange);
        String url = query.containsKey("longurl") ? query.get("longurl") : query.get("url");
        String path = exchange.getRequestURI().getPath();
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                LocalServers.respond(exchange, 400, "text/plain", "Error: Please enter a valid URL to shorten");
                return;
            }
            String code = codes.get(url);
            if (code == null) {
                code = Integer.toString(codes.size() + 1296, 36);
                codes.put(url, code);
                longUrls.put(code, url);
            }
            String link = "http://" + host + "/" + code;
            if (path.endsWith(".json")) {
                LocalServers.respond(exchange, 200, "application/json", "{\"url\":" + JSONObject.quote(link) + "}");
            } else {
                LocalServers.respond(exchange, 200, "text/plain", link);
            }
        } else if (longUrls.containsKey(path.substring(1))) {
            exchange.getResponseHeaders().set("Location", longUrls.get(path.substring(1)));
            exchange.sendResponseHeaders(301, -1);
        } else {
            LocalServers.respond(exchange, 404, "text/plain", "Not found");
        }
    }
}
