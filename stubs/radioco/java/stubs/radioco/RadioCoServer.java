/*
 * Stand-in for the Radio.co API (not reachable here): a small HTTP server on loopback serving the
 * station config from stubs/radioco/station.json, the status and history APIs worked out from the
 * playlist in that file and the clock, as a station's playout would, and generated PNG pictures.
 * The config's "active" (the station's app subscription) is false unless a test calls setActive(true).
 */
package stubs.radioco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

public class RadioCoServer {
    private final HttpServer server;
    private final String base;
    private boolean active = false;
    /** The station's config as served, the playlist left out; a test may edit it. */
    public JSONObject config;
    /** The playlist the status and history are worked out from; a test may edit its tracks. */
    public final JSONArray playlist;
    /** The station's clock in milliseconds; a test may hand it the host's clock. */
    public LongSupplier clock = new LongSupplier() {
        @Override
        public long getAsLong() {
            return System.currentTimeMillis();
        }
    };

    public RadioCoServer(File stationFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(stationFile.toPath()), StandardCharsets.UTF_8);
        config = new JSONObject(text.replace("${base}", base));
        playlist = (JSONArray) config.remove("playlist");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String configUrl() {
        return base + "/config";
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/config")) {
            JSONObject body = new JSONObject(config.toString());
            synchronized (this) {
                body.put("active", active);
            }
            send(exchange, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/status")) {
            JSONObject body = new JSONObject().put("current_track", track(currentIndex()));
            send(exchange, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/history")) {
            // the tracks played before the current one, latest first
            JSONArray tracks = new JSONArray();
            int current = currentIndex();
            for (int i = 1; i < playlist.length(); i++) {
                tracks.put(track((current - i + playlist.length()) % playlist.length()));
            }
            send(exchange, "application/json", new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/art/") && path.endsWith(".png")) {
            send(exchange, "image/png", picture(path, path.contains("large") ? 300 : 100));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** The playlist plays round and round from the epoch: the track whose time it is now. */
    private int currentIndex() throws Exception {
        long total = 0;
        for (int i = 0; i < playlist.length(); i++) {
            total += playlist.getJSONObject(i).getLong("duration");
        }
        long position = (clock.getAsLong() / 1000) % total;
        int index = 0;
        while (position >= playlist.getJSONObject(index).getLong("duration")) {
            position -= playlist.getJSONObject(index).getLong("duration");
            index++;
        }
        return index;
    }

    private JSONObject track(int index) throws Exception {
        return new JSONObject()
                .put("title", playlist.getJSONObject(index).getString("title"))
                .put("artwork_url", base + "/art/track" + index + ".png")
                .put("artwork_url_large", base + "/art/track" + index + "-large.png");
    }

    private static byte[] picture(String name, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
