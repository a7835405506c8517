package com.htc.servers.twitter;

import com.htc.servers.LocalServers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the Twitter stand-in: its path without the "/1" version and the format suffix,
 * and its parameters from the query and from a form body.
 */
final class Request {
    final HttpExchange exchange;

    final String method, path, format;

    final Map<String, String> params = new HashMap<String, String>();

    final byte[] body;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String p = exchange.getRequestURI().getPath();
        p = p.startsWith("/1/") ? p.substring(2) : p;
        int dot = p.lastIndexOf('.');
        format = dot > p.lastIndexOf('/') ? p.substring(dot + 1) : "json";
        path = dot > p.lastIndexOf('/') ? p.substring(0, dot) : p;
        parse(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        body = out.toByteArray();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parse(String raw) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
    }

    String param(String name) {
        return params.get(name);
    }

    /** The OAuth token of the Authorization header, or null. */
    String token() {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return null;
        }
        for (String pair : auth.substring(6).split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("oauth_token")) {
                return URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The bytes of the multipart part with this name, or null. */
    byte[] part(String name) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + 9).trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = part.substring(head + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    void respond(int status, String body) throws IOException {
        String type = format.equals("xml") ? "text/xml; charset=UTF-8"
                : body.startsWith("{") || body.startsWith("[") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
        LocalServers.respond(exchange, status, type, body);
    }

    void error(int status, String message) throws IOException {
        respond(status, "{\"error\":" + org.json.JSONObject.quote(message) + ",\"request\":"
                + org.json.JSONObject.quote(exchange.getRequestURI().getPath()) + "}");
    }
}
