package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.BeaconData;
import unnamed.BeaconReport;
import unnamed.MapPoint;
import unnamed.RecommendationResponse;

/**
 * Stand-in for the app's server, which can't be had here: it places each caller on the venue's
 * map from the beacons it reports, answers the recommendations of the beacons near it, and serves
 * the venue's images. Its data lies in stubs/server/data.
 */
public class DeckServer implements HttpHandler {
    /** The weakest signal at which a beacon's recommendation is still given. */
    static final int NEAR_RSSI = -75;

    static class Venue {
        String map;
        VenueBeacon[] beacons;
    }

    static class VenueBeacon {
        String uuid;
        int major, minor;
        float x, y;
        Offer recommendation;
    }

    static class Offer {
        int id;
        String title, message, image;
        int delaySeconds;
    }

    private final Gson gson = new Gson();
    private final File dataDir;
    private final Venue venue;
    private final HttpServer httpServer;
    /** Per caller's address, the last position computed from its reports. */
    private final Map<String, float[]> positions = new ConcurrentHashMap<>();

    public DeckServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (FileReader reader = new FileReader(new File(dataDir, "venue.json"))) {
            venue = gson.fromJson(reader, Venue.class);
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this);
        httpServer.start();
    }

    /** Usage: DeckServer [port [data dir]]; port 0 or none takes a free one. */
    public static void main(String[] args) throws IOException {
        DeckServer server = new DeckServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println(server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/beacons")) {
            BeaconReport report = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), BeaconReport.class);
            reply(exchange, 200, "application/json", gson.toJson(recommend(caller, report)).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/mse")) {
            MapPoint point = new MapPoint();
            float[] position = positions.get(caller);
            point.id = position == null ? -1 : 0;
            if (position != null) {
                point.x = position[0];
                point.y = position[1];
            }
            point.imageUrl = getUrl() + "/" + venue.map;
            reply(exchange, 200, "application/json", gson.toJson(point).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && new File(dataDir, path).isFile()) {
            reply(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path).toPath()));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Moves the caller to the mean of its known beacons' positions, weighted by their signal, and
     * returns the recommendations of those near it, strongest first. Unknown beacons count for
     * nothing.
     */
    RecommendationResponse recommend(String caller, BeaconReport report) {
        final Map<VenueBeacon, Integer> heard = new HashMap<>();
        for (BeaconData data : report.beacons) {
            for (VenueBeacon beacon : venue.beacons) {
                if (beacon.uuid.equalsIgnoreCase(data.uuid) && beacon.major == data.major && beacon.minor == data.minor) {
                    heard.put(beacon, data.rssi);
                }
            }
        }
        double x = 0, y = 0, weights = 0;
        List<VenueBeacon> near = new ArrayList<>();
        for (Map.Entry<VenueBeacon, Integer> entry : heard.entrySet()) {
            // Received power in milliwatts: -60 dBm weighs ten times as much as -70 dBm.
            double weight = Math.pow(10, entry.getValue() / 10.0);
            x += entry.getKey().x * weight;
            y += entry.getKey().y * weight;
            weights += weight;
            if (entry.getValue() >= NEAR_RSSI) {
                near.add(entry.getKey());
            }
        }
        if (weights > 0) {
            positions.put(caller, new float[]{(float) (x / weights), (float) (y / weights)});
        }
        Collections.sort(near, new Comparator<VenueBeacon>() {
            @Override
            public int compare(VenueBeacon a, VenueBeacon b) {
                return heard.get(b) - heard.get(a);
            }
        });
        RecommendationResponse response = new RecommendationResponse();
        response.recommendations = new RecommendationResponse.Recommendation[near.size()];
        for (int i = 0; i < near.size(); i++) {
            Offer offer = near.get(i).recommendation;
            RecommendationResponse.Recommendation recommendation = new RecommendationResponse.Recommendation();
            recommendation.id = offer.id;
            recommendation.title = offer.title;
            recommendation.message = offer.message;
            recommendation.imageUrl = getUrl() + "/" + offer.image;
            recommendation.delaySeconds = offer.delaySeconds;
            response.recommendations[i] = recommendation;
        }
        return response;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
