/*
 * The query string is split and decoded as ISO-8859-1; the path picks how a seed and current
 * temperature are derived, and xml turns them into five days starting today, each high and low
 * offset from the current value and each icon cycling with the seed. Unknown paths and a missing
 * loccode get 404, missing or unparsable lat/lon 400.
 */
package com.htc.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the outside weather feed (weather-feed.example) that the weather sync provider
 * reads: /widget/app/lat-lon-search.asp?lat=..&lon=.. and /widget/app/forecast-data_v3.asp?loccode=..
 * answer the current temperature and condition and five forecast days, in XML. The weather is
 * computed from the location asked (warmer nearer the equator; a location code by its letters), so
 * the same location always gets the same weather.
 */
public class WeatherFeed implements HttpHandler {
    private static final int DAYS = 5;

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int temperature;
        int seed;
        try {
            if (path.equals("/widget/app/lat-lon-search.asp")) {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                seed = (int) Math.abs(Math.round(lat * 7 + lon * 13));
                temperature = (int) Math.round(30 - Math.abs(lat) * 0.6) + seed % 5;
            } else if (path.equals("/widget/app/forecast-data_v3.asp") && query.get("loccode") != null) {
                seed = query.get("loccode").hashCode() & 0x7fffffff;
                temperature = seed % 35 - 5;
            } else {
                LocalServers.respond(exchange, 404, "text/plain", "no such feed: " + path);
                return;
            }
        } catch (NullPointerException | NumberFormatException e) {
            LocalServers.respond(exchange, 400, "text/plain", "lat and lon must be numbers");
            return;
        }
        LocalServers.respond(exchange, 200, "text/xml; charset=ISO-8859-1", xml(temperature, seed));
    }

    private static String xml(int current, int seed) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<weather>\n");
        xml.append("  <current>").append(temp("temp", current)).append(icon(seed)).append("</current>\n  <forecast>\n");
        LocalDate day = LocalDate.now();
        for (int i = 0; i < DAYS; i++, day = day.plusDays(1)) {
            int high = current + 2 + (seed + i) % 4;
            int low = current - 4 - (seed + 2 * i) % 5;
            xml.append("    <day><name>").append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
                    .append("</name><date>").append(day.format(DateTimeFormatter.ofPattern("MM/dd")))
                    .append("</date>").append(icon(seed + i)).append(temp("high", high)).append(temp("low", low))
                    .append("</day>\n");
        }
        return xml.append("  </forecast>\n</weather>\n").toString();
    }

    private static String temp(String name, int c) {
        return "<" + name + " c=\"" + c + "\" f=\"" + Math.round(c * 9 / 5.0 + 32) + "\"/>";
    }

    /** One of the feed's eight condition icons, "01" to "08". */
    private static String icon(int seed) {
        return String.format("<condition icon=\"%02d\"/>", seed % 8 + 1);
    }
}
