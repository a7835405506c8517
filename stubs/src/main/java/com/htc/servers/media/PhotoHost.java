package com.htc.servers.media;

import com.htc.servers.LocalServers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a photo host that the Twitter client uploads pictures to: twitgoo.com and
 * twitpic.com (POST /api/upload), yfrog.com (POST /api/xauth_upload), phodroid.com (POST
 * /do/post/). The upload is a multipart/form-data body; its picture part ("media", "photo" for
 * phodroid) is kept in memory and served at the link that the answer gives: in the XML element
 * mediaurl, or as plain text for phodroid. An upload without a picture is refused.
 */
public class PhotoHost implements HttpHandler {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";,\\s]+)");

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final String host, uploadPath, picturePart;

    private final boolean plainAnswer;

    /**
     * Uploaded pictures live only in this map, so every link this host gave stops working once the
     * servers stop, unlike the real hosts, which keep a picture after its upload.
     */
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

    private final AtomicInteger ids = new AtomicInteger(1295);

    public PhotoHost(String host, String uploadPath, String picturePart, boolean plainAnswer) {
        this.host = host;
        this.uploadPath = uploadPath;
        this.picturePart = picturePart;
        this.plainAnswer = plainAnswer;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] picture = pictures.get(path.substring(1));
        if (exchange.getRequestMethod().equals("POST") && path.equals(uploadPath)) {
            // Only the picture part is read, so any account details the client sends with the
            // upload are never checked here and every upload succeeds, whereas the real twitpic
            // and yfrog upload APIs refuse an upload without valid credentials.
            String part = parts(exchange).get(picturePart);
            if (part == null || part.isEmpty()) {
                LocalServers.respond(exchange, 400, "text/xml", "<rsp stat=\"fail\"><err msg=\"No picture\"/></rsp>");
                return;
            }
            String id = Integer.toString(ids.incrementAndGet(), 36);
            pictures.put(id, part.getBytes(StandardCharsets.ISO_8859_1));
            String link = "http://" + host + "/" + id;
            LocalServers.respond(exchange, 200, plainAnswer ? "text/plain" : "text/xml", plainAnswer ? link
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\"><mediaid>" + id
                            + "</mediaid><mediaurl>" + link + "</mediaurl></rsp>");
        } else if (exchange.getRequestMethod().equals("GET") && picture != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        } else {
            LocalServers.respond(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The parts of a multipart/form-data body by name, each as ISO-8859-1 text (byte for byte). */
    static Map<String, String> parts(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return parts;
        }
        String[] pieces = body.split("(\r\n)?--" + Pattern.quote(boundary.group(1)));
        for (String piece : pieces) {
            int end = piece.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(end < 0 ? "" : piece.substring(0, end));
            if (name.find()) {
                parts.put(name.group(1), piece.substring(end + 4));
            }
        }
        return parts;
    }
}
