package com.htc.servers.media;

import com.htc.servers.LocalServers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for geonames' web service ws.geonames.org that the Twitter client asks where the phone
 * is: GET /findNearestIntersectionJSON?lat=..&lng=.. answers the nearest street intersection of a
 * small table, as {"intersection": {"street1", "street2", "placename", "adminCode1", "lat", "lng",
 * "distance" (km)}}.
 */
public class Geonames implements HttpHandler {
    /** street1, street2, place, admin code, latitude, longitude. */
    private static final String[][] INTERSECTIONS = {
        { "Broad St", "Parks Rd", "Oxford", "ENG", "51.7545", "-1.2544" },
        { "Oxford St", "Regent St", "London", "ENG", "51.5154", "-0.1418" },
        { "Broadway", "W 42nd St", "New York", "NY", "40.7564", "-73.9866" },
        { "Market St", "4th St", "San Francisco", "CA", "37.7857", "-122.4056" },
        { "El Camino Real", "Santa Cruz Ave", "Menlo Park", "CA", "37.4530", "-122.1817" },
        { "Rue de Rivoli", "Rue du Louvre", "Paris", "A8", "48.8610", "2.3415" },
        { "State St", "Madison St", "Chicago", "IL", "41.8820", "-87.6278" },
        { "Wilson Blvd", "N Glebe Rd", "Arlington", "VA", "38.8799", "-77.1160" },
    };

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Media.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/findNearestIntersectionJSON")) {
            LocalServers.respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        double lat, lng;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            LocalServers.respond(exchange, 200, "application/json",
                    "{\"status\":{\"message\":\"error parsing parameter\",\"value\":14}}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        // The real service looks up real streets for the intersection nearest the point, while
        // this stub only ever picks among the eight rows above, so a point anywhere on earth gets
        // one of them, with a distance that may be thousands of km.
        for (String[] each : INTERSECTIONS) {
            double d = km(lat, lng, Double.parseDouble(each[4]), Double.parseDouble(each[5]));
            if (d < best) {
                best = d;
                nearest = each;
            }
        }
        StringBuilder json = new StringBuilder("{\"intersection\":{");
        String[] names = { "street1", "street2", "placename", "adminCode1", "lat", "lng" };
        for (int i = 0; i < names.length; i++) {
            json.append(JSONObject.quote(names[i])).append(':').append(JSONObject.quote(nearest[i])).append(',');
        }
        json.append("\"distance\":").append(JSONObject.quote(String.format(Locale.US, "%.2f", best))).append("}}");
        LocalServers.respond(exchange, 200, "application/json", json.toString());
    }

    /** The great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
