/*
 * Serves fixed JSON for current weather and a short forecast from a small city table over a local
 * HTTP server, picking the city by name or by nearest coordinates.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather service that OpenWeatherMapSource speaks to (a stub, not the real
 * service): GET /weather and /forecast with q=City[,CC] or lat=..&lon=.., answered from the few
 * cities below, coordinates through the nearest of them. Unknown cities give 404.
 * Run: java stubs/weather/WeatherStub.java [port]   (default 8089, bound to 127.0.0.1)
 */
public class WeatherStub {
    /** name, country, latitude, longitude, description, icon, then the temperature now and the next three. */
    static final String[][] CITIES = {
            {"London", "GB", "51.5074", "-0.1278", "light rain", "10d", "11.5", "12.0", "10.2", "9.1"},
            {"Paris", "FR", "48.8566", "2.3522", "clear sky", "01d", "14.2", "15.8", "13.0", "11.4"},
            {"Hanoi", "VN", "21.0285", "105.8542", "broken clouds", "04d", "27.6", "29.1", "26.3", "24.8"},
            {"New York", "US", "40.7128", "-74.0060", "snow", "13d", "-2.4", "-1.0", "-3.5", "-4.2"},
            {"Tokyo", "JP", "35.6762", "139.6503", "few clouds", "02d", "9.8", "10.6", "8.9", "7.7"},
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("weather stub on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Any appid or units parameter is read but ignored: the real service refuses calls without
        // a valid appid and reports Kelvin unless units asks otherwise, while here temperatures
        // are returned as listed.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String[] city = find(query);
        int status = 200;
        String body;
        if (city == null) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else if (path.endsWith("/weather")) {
            body = "{" + entry(city, 6) + ",\"name\":\"" + city[0] + "\",\"sys\":{\"country\":\"" + city[1]
                    + "\"},\"coord\":{\"lat\":" + city[2] + ",\"lon\":" + city[3] + "}}";
        } else if (path.endsWith("/forecast")) {
            StringBuilder list = new StringBuilder();
            long dt = System.currentTimeMillis() / 1000 / 10800 * 10800;
            // Only three forecast entries are built, where the real forecast returns forty
            // three-hour steps.
            for (int i = 7; i < city.length; i++) {
                list.append(i > 7 ? "," : "").append("{\"dt\":").append(dt + (i - 6) * 10800L).append(",").append(entry(city, i)).append("}");
            }
            body = "{\"city\":{\"name\":\"" + city[0] + "\",\"country\":\"" + city[1] + "\"},\"list\":[" + list + "]}";
        } else {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String entry(String[] city, int temp) {
        return "\"main\":{\"temp\":" + city[temp] + "},\"weather\":[{\"description\":\"" + city[4]
                + "\",\"icon\":\"" + city[5] + "\"}]";
    }

    /** By name (and country when given), or the city nearest to lat/lon. */
    static String[] find(Map<String, String> query) {
        if (query.containsKey("q")) {
            String[] place = query.get("q").split(",");
            for (String[] city : CITIES) {
                if (city[0].equalsIgnoreCase(place[0].trim())
                        && (place.length < 2 || city[1].equalsIgnoreCase(place[1].trim()))) return city;
            }
            return null;
        }
        try {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            String[] best = null;
            double bestDistance = Double.MAX_VALUE;
            for (String[] city : CITIES) {
                double dLat = lat - Double.parseDouble(city[2]);
                double dLon = (lon - Double.parseDouble(city[3])) * Math.cos(Math.toRadians(lat));
                double distance = dLat * dLat + dLon * dLon;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = city;
                }
            }
            return best;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
